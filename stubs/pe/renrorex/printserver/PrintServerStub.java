// Stand-in for the print server, which lives outside this project: a real HTTP server on loopback
// that checks the agent's code and token, hands each queued job out once, serves the printers and
// update info its caller gives it, and records each reported result by "id_trabajo".
package pe.renrorex.printserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrintServerStub {
    public volatile JSONArray impresoras = new JSONArray();
    public final Queue<JSONObject> trabajos = new ConcurrentLinkedQueue<>();
    public final Map<Integer, JSONObject> resultados = new ConcurrentHashMap<>();
    public volatile JSONObject actualizacion = new JSONObject();
    private final String code;
    private final String token;
    private final HttpServer server;

    /** Port 0 takes any free port; url() tells which. */
    public PrintServerStub(int port, String code, String token) throws Exception {
        this.code = code;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            int status = 200;
            JSONObject reply = new JSONObject();
            if (!code.equals(exchange.getRequestHeaders().getFirst("X-Agente-Codigo"))
                    || !token.equals(exchange.getRequestHeaders().getFirst("X-Agente-Token"))) {
                status = 401;
                reply.put("mensaje", "Código o token del agente no válidos.");
            } else switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                case "GET /ping": break;
                case "POST /trabajos/tomar": reply.put("trabajo", trabajos.poll()); break;
                case "GET /impresoras": reply.put("impresoras", impresoras); break;
                case "GET /actualizacion": reply = actualizacion; break;
                case "POST /trabajos/resultado":
                    JSONObject result = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    resultados.put(result.getInt("id_trabajo"), result);
                    System.out.println("Resultado: " + result);
                    break;
                default:
                    status = 404;
                    reply.put("mensaje", "Ruta desconocida.");
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /** Arguments: port, code, token and a JSON file with "impresoras", "trabajos" and "actualizacion". */
    public static void main(String[] args) throws Exception {
        PrintServerStub stub = new PrintServerStub(Integer.parseInt(args[0]), args[1], args[2]);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
        JSONArray jobs = data.getJSONArray("trabajos");
        for (int i = 0; i < jobs.length(); i++) stub.trabajos.add(jobs.getJSONObject(i));
        stub.impresoras = data.getJSONArray("impresoras");
        stub.actualizacion = data.getJSONObject("actualizacion");
        System.out.println("Servidor de impresión (stand-in) en " + stub.url());
    }
}
