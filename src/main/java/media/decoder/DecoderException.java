/*
 * Error type returned by the bitmap decode path; each constructor passes its message and its cause
 * straight to H.e_2.
 */
package media.decoder;

public final class DecoderException extends H.e_2 {

	public DecoderException(String message) {
		super(message);
	}

	public DecoderException(String message, Throwable cause) {
		super(message, cause);
	}

	public DecoderException(Throwable cause) {
		super(cause);
	}
}
