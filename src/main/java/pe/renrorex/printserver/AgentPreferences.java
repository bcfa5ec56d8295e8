/*
 * Keeps the agent's server URL, code and token, plus the last update version it was told about, in
 * one private SharedPreferences file. load and save pass these values as a Config. save trims each
 * value and strips trailing slashes from the URL. A value that was never stored reads back as an
 * empty string.
 */
package pe.renrorex.printserver;

import android.content.Context;
import android.content.SharedPreferences;

public final class AgentPreferences {
    private static final String NAME = "renrorex_print_server";
    private static final String URL = "server_url";
    private static final String CODE = "code";
    private static final String TOKEN = "token";
    private static final String LAST_UPDATE_VERSION = "last_update_version";

    private AgentPreferences() {
    }

    /**
     * If nothing has been saved yet, every value is "", so isComplete() returns false.
     */
    public static Config load(Context context) {
        final SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return new Config(
                p.getString(URL, ""), p.getString(CODE, ""), p.getString(TOKEN, ""));
    }

    public static void save(Context context, Config c) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putString(URL, c.serverUrl.trim().replaceAll("/+$", ""))
                .putString(CODE, c.code.trim())
                .putString(TOKEN, c.token.trim())
                .apply();
    }

    public static String lastNotifiedUpdate(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getString(LAST_UPDATE_VERSION, "");
    }

    /**
     * A null version is stored as "", the same default that lastNotifiedUpdate returns.
     */
    public static void saveNotifiedUpdate(Context context, String version) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(LAST_UPDATE_VERSION, version == null ? "" : version.trim())
            .apply();
    }

    public static final class Config {
        public final String serverUrl;
        public final String code;
        public final String token;

        /**
         * Nulls become "", so isEmpty() and the trim() calls in save never see a null.
         */
        public Config(String serverUrl, String code, String token) {
            this.serverUrl = serverUrl == null ? "" : serverUrl;
            this.code = code == null ? "" : code;
            this.token = token == null ? "" : token;
        }

        /**
         * No trimming happens here, so a value made only of spaces still counts as present.
         */
        public boolean isComplete() {
            return !serverUrl.isEmpty() && !code.isEmpty() && !token.isEmpty();
        }
    }
}
