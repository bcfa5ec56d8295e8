/*
 * Runs as a foreground service that polls a backend every two seconds on one background thread,
 * prints each job it takes, and keeps a single status notification up to date. Each poll loads the
 * saved config and builds an ApiClient. It then pings, checks for a newer agent build at most
 * every thirty minutes, and takes a job. For that job it finds the printer, renders ESC/POS bytes
 * with EscPosRenderer, sends them over Bluetooth or TCP, and reports the result. onCreate must run
 * before onStartCommand, because it creates the channels, enters the foreground and builds the
 * executor that the poll is scheduled on.
 */
package pe.renrorex.printserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrintForegroundService extends Service {
    public static final String CHANNEL_ID = "renrorex_print_server";
    public static final String UPDATE_CHANNEL_ID = "renrorex_print_updates_v3";
    /**
     * Minimum gap between update checks: 30 minutes, which is 1,800,000 ms.
     */
    private static final long UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(30);

    /**
     * Keeps the poll from being scheduled more than once when onStartCommand is called repeatedly.
     */
    private volatile boolean running = false;
    /**
     * Status text shown instead of the idle message once a newer version has been seen; empty
     * means none has been seen.
     */
    private volatile String pendingUpdate = "";
    /**
     * Last version the user was alerted about, loaded from preferences so that a restarted service
     * does not alert again for the same version.
     */
    private volatile String notifiedUpdateVersion = "";
    /**
     * Zero means no check has happened yet, so the first poll always checks.
     */
    private volatile long lastUpdateCheckAt = 0L;
    private ScheduledExecutorService executor;
    private final BluetoothPrinter bluetoothPrinter = new BluetoothPrinter();
    private final TcpPrinter tcpPrinter = new TcpPrinter();

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        // Id 1001 is shared with update(), so every later status replaces this notification
        // instead of adding another one.
        startForeground(1001, notification("Agente activo", "Esperando trabajos de impresión."));
        // With a single thread, polls never overlap, so the printers and the fields above are
        // touched by one poll at a time.
        executor = Executors.newSingleThreadScheduledExecutor();
        notifiedUpdateVersion = AgentPreferences.lastNotifiedUpdate(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            // The fixed delay counts from the end of each poll, so a slow print pushes the next
            // poll back instead of queuing runs. The first run starts immediately, and
            // START_STICKY asks the system to recreate the service if it is killed.
            executor.scheduleWithFixedDelay(this::processQueue, 0, 2, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    private void processQueue() {
        ApiClient api = null;
        JSONObject job = null;
        try {
            // Config is reloaded on every poll, so saved edits apply on the next run without
            // restarting the service.
            AgentPreferences.Config config = AgentPreferences.load(this);
            if (!config.isComplete()) {
                update("Configuración pendiente", "Registre URL, código y token.");
                return;
            }
            api = new ApiClient(config);
            api.ping();
            // Failures in the update check are swallowed inside it, so they never stop the poll.
            checkForUpdate(api);
            // A null result is treated as an empty queue.
            job = api.tomarTrabajo();
            if (job == null) {
                if (!pendingUpdate.isEmpty()) {
                    update("Actualización disponible", pendingUpdate);
                } else {
                    update("Agente activo", "Sin trabajos pendientes.");
                }
                return;
            }
            JSONArray printers = api.impresoras();
            // A job without id_impresora falls back to 0, which only matches a printer whose id is
            // missing or 0.
            JSONObject printer = findPrinter(printers, job.optInt("id_impresora", 0));
            if (printer == null) {
                throw new IllegalStateException("La impresora asignada ya no está disponible.");
            }
            JSONObject document = job.optJSONObject("contenido");
            if (document == null) {
                throw new IllegalStateException("El trabajo no contiene datos de impresión.");
            }
            update("Imprimiendo", printer.optString("nombre", "Impresora") + " · " + job.optString("tipo_documento"));
            byte[] bytes = new EscPosRenderer(printer, document).render(job.optString("tipo_documento"));
            // Upper-casing makes the match case-insensitive; for example "red" selects the TCP
            // path.
            String type = printer.optString("tipo_conexion", "").toUpperCase();
            if ("BLUETOOTH".equals(type)) {
                // copias defaults to 1 and puerto to 9100 when they are absent.
                bluetoothPrinter.print(printer.optString("direccion_impresora"), bytes, printer.optInt("copias", 1));
            } else if ("RED".equals(type)) {
                tcpPrinter.print(
                        printer.optString("direccion_impresora"),
                        printer.optInt("puerto", 9100),
                        bytes,
                        printer.optInt("copias", 1)
                );
            } else {
                throw new IllegalStateException("El agente Android solo admite impresoras Bluetooth o Red/IP ESC/POS.");
            }
            api.resultado(job, "IMPRESO", "");
            update("Agente activo", "Trabajo impreso correctamente.");
        } catch (Exception error) {
            // A job is reported as failed only if it was already taken; failures in config, ping
            // or taking the job only change the notification. Catching here also keeps the
            // exception out of the executor, which would otherwise cancel all later polls.
            if (api != null && job != null) {
                try {
                    // A failure to report is ignored, so the status notification below is still
                    // updated.
                    api.resultado(job, "ERROR", safeMessage(error));
                } catch (Exception ignored) {
                }
            }
            update("Atención requerida", safeMessage(error));
        }
    }

    /**
     * Returns the first entry whose id matches, skipping non-object entries, or null when none
     * match.
     */
    private JSONObject findPrinter(JSONArray printers, int id) {
        for (int index = 0; index < printers.length(); index++) {
            JSONObject item = printers.optJSONObject(index);
            if (item != null && item.optInt("id_impresora") == id) {
                return item;
            }
        }
        return null;
    }

    private void checkForUpdate(ApiClient api) {
        try {
            long now = System.currentTimeMillis();
            if (lastUpdateCheckAt > 0L && now - lastUpdateCheckAt < UPDATE_INTERVAL_MILLIS) {
                return;
            }
            // The time is stamped before the request, so a failing request still waits the full
            // interval before the next try.
            lastUpdateCheckAt = now;
            JSONObject update = api.actualizacion();
            String version = update.optString("version", "").trim();
            String url = update.optString("url_descarga", "").trim();
            // Only versions strictly newer than this build count, and a download URL is required.
            if (!version.isEmpty() && !url.isEmpty() && compareVersions(version, BuildConfig.VERSION_NAME) > 0) {
                // pendingUpdate is set on every newer-version result, but the high-priority alert
                // is raised only once per version.
                pendingUpdate = "Versión " + version + " disponible. Toque la alerta para descargarla.";
                if (!version.equals(notifiedUpdateVersion)) {
                    notifyUpdate(version, url);
                    notifiedUpdateVersion = version;
                    AgentPreferences.saveNotifiedUpdate(this, version);
                }
            }
        } catch (Exception ignored) {
            // La verificación de actualización no debe impedir la impresión ni mostrar ruido al usuario.
        }
    }

    /**
     * Compares dotted versions number by number and pads the shorter one with zeros. For "1.10" vs
     * "1.9" it compares 10 with 9 and returns a positive value, while "1.2" and "1.2.0" compare
     * equal.
     */
    static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int index = 0; index < Math.max(firstParts.length, secondParts.length); index++) {
            int a = index < firstParts.length ? versionNumber(firstParts[index]) : 0;
            int b = index < secondParts.length ? versionNumber(secondParts[index]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    /**
     * Keeps only the digits of a segment, so "3-beta" reads as 3. A segment with no digits, or
     * with too many to fit an int, fails to parse and counts as 0.
     */
    private static int versionNumber(String value) {
        try {
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Registers a low-importance channel for status and a high-importance channel with vibration
     * for update alerts. Creating a channel whose id already exists leaves its importance
     * unchanged.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Renrorex Print Server",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Estado del agente de impresión Renrorex");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        NotificationChannel updateChannel = new NotificationChannel(
                UPDATE_CHANNEL_ID,
                "Actualizaciones Renrorex",
                NotificationManager.IMPORTANCE_HIGH
        );
        updateChannel.setDescription("Nuevas versiones disponibles del agente de impresión.");
        updateChannel.enableVibration(true);
        getSystemService(NotificationManager.class).createNotificationChannel(updateChannel);
    }

    /**
     * Builds the ongoing status notification; tapping it brings up MainActivity, and the
     * single-top and clear-top flags reuse an existing instance.
     */
    private Notification notification(String title, String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_renrorex)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setOngoing(true)
                .build();
    }

    private void update(String title, String text) {
        getSystemService(NotificationManager.class).notify(1001, notification(title, text));
    }

    private void notifyUpdate(String version, String url) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Request code 2 keeps this PendingIntent distinct from the status one, which uses 0.
        PendingIntent intent = PendingIntent.getActivity(
                this,
                2,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification notification = new Notification.Builder(this, UPDATE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_renrorex)
                .setContentTitle("Actualización disponible")
                .setContentText("Renrorex Print Server " + version + " está listo para descargar.")
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build();
        // Id 1002 keeps the alert separate from the status notification, and auto-cancel removes
        // it once tapped.
        getSystemService(NotificationManager.class).notify(1002, notification);
    }

    private String safeMessage(Exception error) {
        String message = error.getMessage();
        // Falls back to a generic message when the exception has no message or only whitespace.
        return message == null || message.trim().isEmpty() ? "No se pudo procesar la impresión." : message;
    }

    @Override public void onDestroy() {
        running = false;
        if (executor != null) {
            // shutdownNow interrupts a poll in progress and cancels the scheduled ones.
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
