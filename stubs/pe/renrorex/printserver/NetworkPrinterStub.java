// Stand-in for a network ESC/POS printer, a device: a TCP listener on loopback that keeps every byte
// it receives for its caller.
package pe.renrorex.printserver;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class NetworkPrinterStub {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Port 0 takes any free port; port() tells which. */
    public NetworkPrinterStub(int port) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().transferTo(received);
                    System.out.println(received.size() + " bytes recibidos");
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public byte[] received() {
        return received.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Impresora de red (stand-in) en el puerto " + new NetworkPrinterStub(Integer.parseInt(args[0])).port());
    }
}
