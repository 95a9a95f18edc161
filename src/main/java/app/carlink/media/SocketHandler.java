/*
 * Serves one accepted client connection for the embedded server. A request object is built over
 * the socket's streams and the owner's current options, and it keeps handling requests until the
 * socket closes. The streams and socket are then closed and the handler removes itself from the
 * server's list of active handlers. owner and server hold the same reference, as do connection and
 * socket.
 */
package app.carlink.media;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.logging.Level;

public final class SocketHandler implements Runnable {
    public final CarLinkServer owner;
    public final Socket connection;
    public final CarLinkServer server;
    public final InputStream input;
    public final Socket socket;

    public SocketHandler(CarLinkServer owner, InputStream input, Socket connection) {
        this.owner = owner;
        this.connection = connection;
        this.server = owner;
        this.input = input;
        this.socket = connection;
    }

    public final void processConnection() {
        InputStream inputStream = this.input;
        y1.k_2 server = this.server;
        Socket socket = this.socket;
        OutputStream outputStream = null;
        try {
            outputStream = socket.getOutputStream();
            OptionsHolder optionsHolder = server.d_2.b();
            CarLinkServer carLinkServer = this.server;
            InetAddress inetAddress = socket.getInetAddress();
            y1.c httpRequest = new y1.c(carLinkServer, optionsHolder, inputStream, outputStream, inetAddress);
            // Each call to c() handles one request on the same kept-alive connection, so the loop
            // only ends when the socket is closed or c() throws.
            while (!socket.isClosed()) {
                httpRequest.c();
            }
        } catch (Exception e) {
            // The server's shutdown message on a SocketException and read timeouts are normal ends
            // of a connection, so they are not logged; every other exception is logged as SEVERE.
            if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) && !(e instanceof SocketTimeoutException)) {
                y1.k_2.e.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
            }
        } finally {
            // Runs on success and on failure. outputStream is still null if getOutputStream
            // failed, and the removal below keeps the active-handler list from holding finished
            // handlers.
            y1.k_2.d(outputStream);
            y1.k_2.d(inputStream);
            y1.k_2.d(socket);
            ((List) server.c.h).remove(this);
        }
    }

    @Override
    public final void run() {
        // The connection is recorded before any request is read, so it is already set while the
        // requests are processed.
        this.owner.socketHolder.set(this.connection);
        processConnection();
    }
}
