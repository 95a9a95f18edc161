/*
 * Holds one shared B0.f_2 instance built with the argument 14.
 */
package media.decoder;

public interface DecoderDefaults {
	B0.f_2 DEFAULT_CONFIG = new B0.f_2(14);
}
