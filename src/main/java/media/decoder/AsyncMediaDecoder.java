/*
 * Decodes queued input buffers into bitmaps through a J.c in mode 0, or through an s0.l_2 codec in
 * mode 1, with decodeThread started at construction. A caller takes a free input with e(), fills
 * it and queues it. decodeNextBuffer pairs the oldest queued input with a free output, decodes
 * outside the lock, recycles the input and publishes the output for d(). Consumers return outputs
 * through g(). Decode errors are stored and rethrown to the caller later.
 */
package media.decoder;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public final class AsyncMediaDecoder implements s0.e_2, H.d {

	/**
	 * Guards every mutable field below and is the monitor that the decode side waits on.
	 */
	public final Object lock = new Object();

	public final ArrayDeque queuedInputBuffers = new ArrayDeque();
	public final ArrayDeque availableOutputBuffers = new ArrayDeque();

	/**
	 * Free input buffers used as a stack; the valid entries are indices 0 to availableInputCount -
	 * 1, and outputBuffers is stacked the same way with availableOutputCount.
	 */
	public final H.g_2[] availableInputBuffers;
	public final H.h_2[] outputBuffers;

	public final H.i_2 decodeThread;

	public Object decoder;
	public int mode;
	public int availableInputCount;
	public int availableOutputCount;

	/**
	 * The buffer handed out by e() and not yet queued; at most one is outstanding at a time.
	 */
	public H.g_2 currentInputBuffer;

	/**
	 * Once set, e(), queueInputBuffer and d() all rethrow it, and it is never cleared.
	 */
	public H.e_2 pendingError;

	/**
	 * Set by flush; the next decode consumes it as a codec reset, and any output that finishes in
	 * the meantime is discarded.
	 */
	public boolean flushing;
	public boolean released;

	// -9223372036854775807L means no start time is set
	public long seekTimeUs = -9223372036854775807L;

	public AsyncMediaDecoder(
		H.g_2[] inputBuffers,
		H.h_2[] outputBuffers
	) {
		this(0, inputBuffers, outputBuffers);
	}

	// The mode has to be known before the buffers are created
	private AsyncMediaDecoder(
		int mode,
		H.g_2[] inputBuffers,
		H.h_2[] outputBuffers
	) {
		this.mode = mode;
		availableInputBuffers = inputBuffers;
		availableInputCount = availableInputBuffers.length;
		for (int i = 0; i < availableInputCount; i++) {
			int capacity = 1;
			switch (mode) {
				case 0: availableInputBuffers[i] = new H.g_2(capacity); break;
				default: availableInputBuffers[i] = new s0.i_2(capacity); break;
			}
		}
		this.outputBuffers = outputBuffers;
		availableOutputCount = this.outputBuffers.length;
		for (int i = 0; i < availableOutputCount; i++) {
			switch (mode) {
				case 0: this.outputBuffers[i] = new BitmapOutputBuffer(this); break;
				default: this.outputBuffers[i] = new s0.c(this); break;
			}
		}

		decodeThread = new H.i_2(this);
		this.decodeThread.start();
	}

	public AsyncMediaDecoder(J.c bitmapDecoder) {
		// One input buffer and one output buffer, so bitmap decoding handles one image at a time.
		this(0, new H.g_2[1], new BitmapOutputBuffer[1]);

		decoder = bitmapDecoder;
	}
	public AsyncMediaDecoder(s0.l_2 codec) {
		this(
			1,
			new s0.i_2[2],
			new s0.c[2]
		);
		E.a_2.i(availableInputCount == availableInputBuffers.length);
		for (H.g_2 inputBuffer : availableInputBuffers) {
			inputBuffer.h(1024);
		}
		decoder = codec;
	}

	@Override
	public void a() {
		synchronized (lock) {
			released = true;
			lock.notify();
		}
		try {
			// Waits for the decode thread to finish; an interrupt during the wait is re-flagged on
			// this thread rather than swallowed.
			decodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public H.e_2 createError(Throwable cause) {
		switch (mode) {
			case 0: return new DecoderException("Unexpected decode error", cause);
			default: return new s0.f_2("Unexpected decode error", cause);
		}
	}

	public H.e_2 decodeBuffer(
		H.g_2 _inputBuffer, H.h_2 _outputBuffer, boolean reset) {
		switch (mode) {
			case 0: {
				J.c bitmapDecoder = (J.c) decoder;
				BitmapOutputBuffer bitmapOutputBuffer = (BitmapOutputBuffer) _outputBuffer;
				try {
					ByteBuffer inputData = _inputBuffer.k;
					// The bitmap decoder reads the backing array from index 0, so the data must be
					// array-backed with no offset.
					E.a_2.i(inputData.hasArray());
					E.a_2.d(inputData.arrayOffset() == 0);
					bitmapOutputBuffer.bitmap = bitmapDecoder.b(inputData.array(), inputData.remaining());
					bitmapOutputBuffer.i = _inputBuffer.m;
					return null;
				} catch (DecoderException e) {
					return e;
				}
			}
			default: {
				s0.l_2 codec = (s0.l_2) decoder;
				s0.i_2 codecInputBuffer = (s0.i_2) _inputBuffer;
				s0.c codecOutputBuffer = (s0.c) _outputBuffer;
				try {
					// Keeps the catch clause below legal for the checked exception
					if (false) {
						throw (s0.f_2) null;
					}
					int offset = 0;
					ByteBuffer inputData = codecInputBuffer.k;
					byte[] bytes = inputData.array();
					int limit = inputData.limit();

					if (reset) {
						codec.a();
					}

					s0.d codecOutput = codec.k(bytes, offset, limit);

					codecOutputBuffer.i = codecInputBuffer.m;
					codecOutputBuffer.k = codecOutput;
					// Uses p unless p holds the Long.MAX_VALUE sentinel; for example, p =
					// MAX_VALUE and m = 5000 give l = 5000.
					codecOutputBuffer.l = codecInputBuffer.p != Long.MAX_VALUE
						? codecInputBuffer.p
						: codecInputBuffer.m;
					codecOutputBuffer.j = false;
					return null;
				} catch (s0.f_2 e) {
					return e;
				}
			}
		}
	}

	public boolean decodeNextBuffer() throws InterruptedException {
		boolean resetDecoder;
		H.g_2 inputBuffer;
		H.h_2 outputBuffer;
		synchronized (lock) {
			// Sleeps until the decoder is released, or until there is both queued input and a free
			// output buffer.
			while (!released && (queuedInputBuffers.isEmpty() || availableOutputCount <= 0)) {
				lock.wait();
			}
			if (released) {
				return false;
			}

			inputBuffer = (H.g_2) queuedInputBuffers.removeFirst();
			outputBuffer = outputBuffers[--availableOutputCount];
			// Reading and clearing flushing together means only the first buffer after a flush
			// resets the codec.
			resetDecoder = flushing;
			flushing = false;
		}

		// Inputs that carry flag 4 skip decoding and only pass that flag on to the output.
		if (inputBuffer.c(4)) {
			outputBuffer.a(4);
		} else {
			outputBuffer.i = inputBuffer.m;
			if (inputBuffer.c(134217728)) {
				outputBuffer.a(134217728);
			}
			long timeUs = inputBuffer.m;
			boolean beforeStart;
			synchronized (lock) {
				// An input counts as before the start when a seek time is set and timeUs is below
				// it, for example seek 1000000 with timeUs 400000; the sentinel never marks
				// anything.
				beforeStart = !((seekTimeUs == -9223372036854775807L) || (timeUs >= seekTimeUs));
			}
			if (beforeStart) {
				outputBuffer.j = true;
			}
			H.e_2 decodeError;
			try {
				decodeError = decodeBuffer(inputBuffer, outputBuffer, resetDecoder);
			} catch (RuntimeException | OutOfMemoryError e) {
				decodeError = createError(e);
			}
			if (decodeError != null) {
				synchronized (lock) {
					pendingError = decodeError;
				}
				// Returns false, as on release; the error reaches the caller at its next e(),
				// queueInputBuffer or d().
				return false;
			}
		}

		synchronized (lock) {
			// A flush during decoding makes this output stale, so it goes straight back to the
			// pool; g() re-enters lock, which Java monitors allow.
			if (flushing) {
				outputBuffer.g();
			} else if (outputBuffer.j) {
				outputBuffer.g();
			} else {
				availableOutputBuffers.addLast(outputBuffer);
			}

			inputBuffer.e();
			availableInputBuffers[availableInputCount++] = inputBuffer;
		}
		return true;
	}

	@Override
	public final Object e() {
		synchronized (lock) {
			H.e_2 error = pendingError;
			if (error != null) {
				throw sneakyThrow(error);
			}
			E.a_2.i(currentInputBuffer == null);
			H.g_2 currentInputBuffer;

			// Returns null when every input buffer is in use, so the caller has to try again
			// later.
			if (availableInputCount == 0) {
				currentInputBuffer = null;
			} else {
				currentInputBuffer = availableInputBuffers[--availableInputCount];
			}
			this.currentInputBuffer = currentInputBuffer;
			return currentInputBuffer;
		}
	}

	public final void queueInputBuffer(H.g_2 inputBuffer) {
		synchronized (lock) {
			H.e_2 error = pendingError;
			if (error != null) {
				throw sneakyThrow(error);
			}
			E.a_2.d(inputBuffer == currentInputBuffer);
			queuedInputBuffers.addLast(inputBuffer);
			boolean shouldWakeDecodeThread = !queuedInputBuffers.isEmpty() && availableOutputCount > 0;
			if (shouldWakeDecodeThread) {
				lock.notify();
			}
			currentInputBuffer = null;
		}
	}

	@Override
	public final H.h_2 d() {
		synchronized (lock) {
			H.e_2 error = pendingError;
			if (error != null) {
				throw sneakyThrow(error);
			}
			return availableOutputBuffers.isEmpty() ? null : (H.h_2) availableOutputBuffers.removeFirst();
		}
	}

	/**
	 * Clears the buffer and pushes it back onto the stack, waking the decode side if input was
	 * waiting for a free output.
	 */
	public final void releaseOutputBuffer(H.h_2 outputBuffer) {
		synchronized (lock) {
			outputBuffer.e();
			outputBuffers[availableOutputCount++] = outputBuffer;
			boolean shouldWakeDecodeThread = !queuedInputBuffers.isEmpty() && availableOutputCount > 0;
			if (shouldWakeDecodeThread) {
				lock.notify();
			}
		}
	}

	/**
	 * Returns the outstanding input and all queued inputs to the pool and releases every published
	 * output; a buffer being decoded at that moment is handled by decodeNextBuffer.
	 */
	@Override
	public final void flush() {
		synchronized (lock) {
			flushing = true;
			if (currentInputBuffer != null) {
				currentInputBuffer.e();
				availableInputBuffers[availableInputCount++] = currentInputBuffer;
				currentInputBuffer = null;
			}
			while (!queuedInputBuffers.isEmpty()) {
				H.g_2 inputBuffer = (H.g_2) queuedInputBuffers.removeFirst();
				inputBuffer.e();
				availableInputBuffers[availableInputCount++] = inputBuffer;
			}
			while (!availableOutputBuffers.isEmpty()) {
				((H.h_2) availableOutputBuffers.removeFirst()).g();
			}
		}
	}

	@Override
	public void c(long playTimeUs) {

	}
	@Override
	public final void b(s0.i_2 data) {
		queueInputBuffer(data);
	}

	/**
	 * Only allowed while every input buffer is free or a flush is pending, so the new seek time
	 * never applies to half-queued data.
	 */
	@Override
	public final void f(long seekTimeUs) {
		synchronized (lock) {
			E.a_2.i(availableInputCount == availableInputBuffers.length || flushing);
			this.seekTimeUs = seekTimeUs;
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
