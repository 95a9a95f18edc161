/*
 * Holds one mirror viewer's outgoing packet queue and its byte count, which the video encoder
 * reads to detect a client that has fallen behind.
 */
package app.carlink.media;

import runtime.Intrinsics;

import java.util.concurrent.LinkedBlockingQueue;

public final class MirrorClient {
    public final int clientId;
    public final int priority;
    public final LinkedBlockingQueue packetQueue;
    /**
     * Starts true, and the encoder only queues a key frame while it is true, so a new client's
     * stream begins at a key frame.
     */
    public volatile boolean open;
    public final QueueInputStream sender;
    public volatile int queuedBytes;
    public volatile boolean active;

    public MirrorClient(ScreenMirror screenMirror, int clientId, int priority) {
        this.clientId = clientId;
        this.priority = priority;
        this.packetQueue = new LinkedBlockingQueue<>();
        this.open = true;
        this.sender = new QueueInputStream(this, screenMirror, 1);
    }

    public final void enqueue(byte[] packet) {
        Intrinsics.checkNotNullParameter(packet, "packet");
        this.packetQueue.offer(packet);
        synchronized (this) {
            // The byte count is raised under this object's lock, and the encoder resets it under
            // the same lock when it drops the backlog.
            this.queuedBytes += packet.length;
            return;
        }
    }
}
