/*
 * Sends pre-rendered printer bytes to a network printer over one raw TCP connection, repeating
 * them once per copy.
 */
package pe.renrorex.printserver;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class TcpPrinter {
    public void print(String host, int port, byte[] bytes, int copies) throws Exception {
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException("La impresora de red no tiene una IP o nombre de host configurado.");
        }
        // A port of 0 or below falls back to 9100, and one above 65535 is rejected.
        int tcpPort = port > 0 ? port : 9100;
        if (tcpPort > 65535) {
            throw new IllegalArgumentException("El puerto de la impresora no es valido.");
        }
        try (Socket socket = new Socket()) {
            // Waits up to 10 seconds to connect; reads then time out after 15 seconds.
            socket.connect(new InetSocketAddress(host.trim(), tcpPort), 10000);
            socket.setSoTimeout(15000);
            OutputStream stream = socket.getOutputStream();
            // At least one copy is always sent: copies 3 writes the bytes three times on the same
            // connection, while 0 or a negative value still writes once.
            for (int copy = 0; copy < Math.max(1, copies); copy++) {
                stream.write(bytes);
            }
            // Try-with-resources closes the socket, also when a write throws.
            stream.flush();
        }
    }
}
