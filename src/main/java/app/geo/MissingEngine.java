/*
 * start always throws UninitializedPropertyAccessException naming engine and does nothing else.
 */
package app.geo;

import kotlin.jvm.internal.Intrinsics;

/** Fails on use because the engine was never initialized. */
public final class MissingEngine implements RoutingEngine {
	@Override
	public final void start() {
		Intrinsics.throwUninitializedPropertyAccessException("engine");
	}
}
