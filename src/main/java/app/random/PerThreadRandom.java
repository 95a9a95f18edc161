/*
 * Draws from the Random held in randomHolder, fetching it again on every call.
 */
package app.random;

import java.util.Random;

public final class PerThreadRandom extends JavaRandomBase {
	public final OptionsHolder randomHolder = new OptionsHolder();

	@Override
	public Random getRandom() {
		Object random = randomHolder.get();
		return (Random) random;
	}
}
