/*
 * Settings screen of the print agent. It fills the form from the saved preferences, saves and
 * verifies them with a ping on bind, and starts or stops PrintForegroundService. It also checks
 * for a newer app version, lists bonded Bluetooth devices and sends a test ticket to the chosen
 * one. Network and printer work goes through inBackground on one single-thread executor, so tasks
 * run one at a time in click order. Each task's returned text, or its error message, is posted to
 * textStatus on the UI thread. selectedMac is the state shared by the device list, printTest and
 * the clear button.
 */
package pe.renrorex.printserver;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String[] PROTOCOLS = {"https://", "http://"};

    /** Runs network and printer calls off the main thread. */
    final ExecutorService background = Executors.newSingleThreadExecutor();
    private EditText inputToken;
    private Spinner spinnerProtocol;
    private TextView textStatus;
    private TextView textBluetoothHint;
    private LinearLayout layoutPairedDevices;
    /**
     * Empty means no printer is chosen; printTest refuses to run then, and each search or clear
     * resets it.
     */
    private String selectedMac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        inputToken = findViewById(R.id.inputToken);
        spinnerProtocol = findViewById(R.id.spinnerProtocol);
        textStatus = findViewById(R.id.textStatus);
        textBluetoothHint = findViewById(R.id.textBluetoothHint);
        layoutPairedDevices = findViewById(R.id.layoutPairedDevices);
        spinnerProtocol.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, PROTOCOLS));

        AgentPreferences.Config config = AgentPreferences.load(this);
        spinnerProtocol.setSelection(config.serverUrl.startsWith(PROTOCOLS[1]) ? 1 : 0);
        ((TextView) findViewById(R.id.textVersion)).setText("Versión " + BuildConfig.VERSION_NAME);
        ((TextView) findViewById(R.id.inputServerHost)).setText(config.serverUrl.replaceFirst("^https?://", ""));
        ((TextView) findViewById(R.id.inputCode)).setText(config.code);
        inputToken.setText(config.token);

        findViewById(R.id.buttonToggleToken).setOnClickListener(view -> {
            // A null transformation method means the token is shown as plain text, so a hidden
            // token is revealed by clearing it and the button is relabelled "Ocultar token".
            boolean hidden = inputToken.getTransformationMethod() instanceof PasswordTransformationMethod;
            inputToken.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            ((Button) view).setText(hidden ? "Ocultar token" : "Mostrar token");
        });
        findViewById(R.id.buttonBind).setOnClickListener(view -> bind());
        findViewById(R.id.buttonStart).setOnClickListener(view -> {
            // Reads the saved preferences, not the form, so unsaved edits count only after bind
            // has saved them.
            if (!AgentPreferences.load(this).isComplete()) {
                textStatus.setText("Vincule el agente antes de iniciarlo.");
                return;
            }
            startForegroundService(new Intent(this, PrintForegroundService.class));
            textStatus.setText("Agente iniciado.");
        });
        findViewById(R.id.buttonStop).setOnClickListener(view -> {
            stopService(new Intent(this, PrintForegroundService.class));
            textStatus.setText("Agente detenido.");
        });
        findViewById(R.id.buttonCheckUpdate).setOnClickListener(view -> checkUpdate());
        findViewById(R.id.buttonSearchBluetooth).setOnClickListener(view -> searchBluetooth());
        findViewById(R.id.buttonClearBluetooth).setOnClickListener(view -> clearBluetooth());
        findViewById(R.id.buttonPrintTest).setOnClickListener(view -> printTest());
        askPermissions();
    }

    /**
     * Trims the text, so a field holding only spaces counts as empty in bind.
     */
    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    private void bind() {
        String host = text(R.id.inputServerHost).replaceFirst("^https?://", "");
        String code = text(R.id.inputCode);
        String token = text(R.id.inputToken);
        if (host.isEmpty() || code.isEmpty() || token.isEmpty()) {
            textStatus.setText("Complete servidor, código y token.");
            return;
        }
        // Saved before the ping, so the new settings stay stored even when verification then
        // fails.
        AgentPreferences.save(this, new AgentPreferences.Config(spinnerProtocol.getSelectedItem() + host, code, token));
        textStatus.setText("Verificando conexión…");
        inBackground(() -> {
            // Reloads what was just saved; a refused ping throws with the server's message, which
            // inBackground appends to the failure prefix.
            new ApiClient(AgentPreferences.load(this)).ping();
            return "Agente vinculado con el servidor.";
        }, "No se pudo vincular: ");
    }

    private void checkUpdate() {
        inBackground(() -> {
            JSONObject update = new ApiClient(AgentPreferences.load(this)).actualizacion();
            String version = update.optString("version", "").trim();
            String url = update.optString("url_descarga", "").trim();
            // Only a version that compareVersions rates strictly newer than the running one, with
            // both fields present, opens the download.
            if (version.isEmpty() || url.isEmpty()
                    || PrintForegroundService.compareVersions(version, BuildConfig.VERSION_NAME) <= 0) {
                return "La aplicación está actualizada.";
            }
            // startActivity is posted to the UI thread, while the status text is set by
            // inBackground once the task returns.
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
            return "Versión " + version + " disponible. Abriendo la descarga…";
        }, "No se pudo buscar la actualización: ");
    }

    private void searchBluetooth() {
        // Clearing first also drops the previous choice, so after a new search a device must be
        // picked again.
        clearBluetooth();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            textBluetoothHint.setText("La tablet no dispone de Bluetooth.");
        } else if (!adapter.isEnabled()) {
            textBluetoothHint.setText("Active Bluetooth para ver las impresoras emparejadas.");
        } else {
            try {
                // Lists paired devices only, with no discovery; on API 31 and later, a missing
                // BLUETOOTH_CONNECT grant throws the SecurityException caught below.
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    TextView row = new TextView(this);
                    row.setText(device.getName() + "\n" + device.getAddress());
                    row.setPadding(0, 24, 0, 24);
                    row.setOnClickListener(view -> {
                        // Each row's listener captures its own device, so a tap selects that row's
                        // address.
                        selectedMac = device.getAddress();
                        textStatus.setText("Impresora elegida. MAC: " + selectedMac);
                    });
                    layoutPairedDevices.addView(row);
                }
                textBluetoothHint.setText(layoutPairedDevices.getChildCount() + " dispositivos emparejados. Toque uno para elegirlo.");
            } catch (SecurityException denied) {
                textBluetoothHint.setText("Permita el acceso a dispositivos cercanos.");
            }
        }
    }

    private void clearBluetooth() {
        layoutPairedDevices.removeAllViews();
        textBluetoothHint.setText("");
        selectedMac = "";
    }

    private void printTest() {
        // Copied before going to the background, so a later clear cannot change the address the
        // task prints to.
        String mac = selectedMac;
        if (mac.isEmpty()) {
            textStatus.setText("Elija una impresora de la lista Bluetooth.");
            return;
        }
        inBackground(() -> {
            JSONObject document = new JSONObject().put("titulo", "Renrorex Print Server " + BuildConfig.VERSION_NAME)
                    .put("items", new JSONArray().put(new JSONObject().put("descripcion", "Impresión correcta: ñ á é í ó ú")));
            // The empty printer object has no "ancho_papel", so the renderer uses its 48-column
            // width.
            new BluetoothPrinter().print(mac, new EscPosRenderer(new JSONObject(), document).render("Prueba"), 1);
            return "Prueba enviada a " + mac + ".";
        }, "");
    }

    /** Shows the task's result, or the failure prefix and the error's message. */
    private void inBackground(Callable<String> task, String failure) {
        // One thread runs the tasks, so a second click waits for the previous task to finish.
        background.execute(() -> {
            String message;
            try {
                message = task.call();
            } catch (Exception error) {
                // A null message shows up as "null" after the prefix, through string
                // concatenation.
                message = failure + error.getMessage();
            }
            // The lambda needs an effectively final variable, and message is assigned on both
            // branches.
            String shown = message;
            runOnUiThread(() -> textStatus.setText(shown));
        });
    }

    private void askPermissions() {
        // The Bluetooth permissions asked for here exist from API 31, so older devices are asked
        // nothing.
        if (Build.VERSION.SDK_INT < 31) return;
        String[] wanted = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS};
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // If any permission is missing, the whole list is requested in one call, and the
                // loop stops.
                requestPermissions(wanted, 1);
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones.
        background.shutdown();
        super.onDestroy();
    }
}
