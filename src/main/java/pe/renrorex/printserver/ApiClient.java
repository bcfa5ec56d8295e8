/*
 * Wraps each print-server endpoint the agent uses in a method that funnels into call(). call()
 * opens a new connection per request, sends the agent's code and token headers and any JSON body,
 * and parses the reply into a JSON object. An HTTP status of 400 or above becomes an
 * IllegalStateException, so the endpoint methods do no status checks of their own. The config is
 * fixed at construction, so a client created before the preferences are saved keeps the old server
 * and credentials.
 */
package pe.renrorex.printserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON client of the print server; every call sends the agent's code and token as headers. */
public final class ApiClient {
    private final AgentPreferences.Config config;

    public ApiClient(AgentPreferences.Config config) {
        this.config = config;
    }

    public void ping() throws Exception {
        call("GET", "/ping", null);
    }

    /** Returns the job taken from the queue, or null when there is none. */
    public JSONObject tomarTrabajo() throws Exception {
        // optJSONObject gives null when the reply has no "trabajo" key or holds a non-object
        // there, which is how an empty queue reaches the caller.
        return call("POST", "/trabajos/tomar", new JSONObject()).optJSONObject("trabajo");
    }

    public JSONArray impresoras() throws Exception {
        // Unlike tomarTrabajo, this lookup is strict: a reply without an "impresoras" array throws
        // a JSONException.
        return call("GET", "/impresoras", null).getJSONArray("impresoras");
    }

    public void resultado(JSONObject job, String estado, String mensaje) throws Exception {
        // job.get throws when the job lacks "id_trabajo"; the id is passed back in whatever JSON
        // type the server sent it.
        call("POST", "/trabajos/resultado", new JSONObject()
                .put("id_trabajo", job.get("id_trabajo")).put("estado", estado).put("mensaje", mensaje));
    }

    public JSONObject actualizacion() throws Exception {
        return call("GET", "/actualizacion", null);
    }

    /** A refused or failed call throws with the server's "mensaje". */
    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        // The path is appended to serverUrl as is, so serverUrl must carry its scheme, since new
        // URL rejects a string with no known protocol.
        HttpURLConnection connection = (HttpURLConnection) new URL(config.serverUrl + path).openConnection();
        try {
            // Timeouts are in milliseconds: 10 s to connect and 15 s per read; a timeout escapes
            // call() as an exception.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Agente-Codigo", config.code);
            connection.setRequestProperty("X-Agente-Token", config.token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For a status of 400 or above the body is on the error stream, where getInputStream
            // would throw instead; getErrorStream can be null when there is no body, hence the
            // null check below.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            // The "\A" delimiter makes the whole stream one token; an empty body leaves hasNext
            // false and text "".
            if (input != null) try (Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
                text = scanner.hasNext() ? scanner.next().trim() : "";
            }
            // Only a body starting with "{" is parsed, so an empty or non-JSON reply becomes an
            // empty object, while a malformed body that starts with "{" still throws.
            JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (status >= 400) {
                // For example, a 401 carrying {"mensaje":"Código o token del agente no válidos."}
                // throws that text, while a 502 with no JSON body gives "El servidor respondió
                // HTTP 502.".
                throw new IllegalStateException(json.optString("mensaje", "El servidor respondió HTTP " + status + "."));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }
}
