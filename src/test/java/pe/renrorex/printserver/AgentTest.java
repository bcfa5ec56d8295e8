package pe.renrorex.printserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private static final String CUT = "\u001bd\u0004\u001dV\u0001";
    private static final String SERVICE = PrintForegroundService.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final PrintServerStub server = new PrintServerStub(0, "AG-1", "secreto");
    private ServiceController<PrintForegroundService> service;
    private MainActivity activity;

    public AgentTest() throws Exception {
        configure("AG-1", "secreto");
        server.actualizacion.put("version", "1.0.30").put("url_descarga", "http://descargas.test/agente.apk");
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    private void configure(String code, String token) {
        AgentPreferences.save(app, new AgentPreferences.Config(server.url(), code, token));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Returns what the bonded printer's socket is sent. */
    private InputStream bondedPrinter() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setName("Ticketera");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        return socket.getOutputStreamSink();
    }

    private void startWithJob(JSONObject printer) throws Exception {
        if (printer != null) server.impresoras.put(printer.put("id_impresora", 3));
        server.trabajos.add(new JSONObject().put("id_trabajo", 7).put("id_impresora", 3)
                .put("tipo_documento", "ticket").put("contenido", new JSONObject().put("titulo", "Mesa 4")));
        startService();
    }

    private void startService() {
        service = Robolectric.buildService(PrintForegroundService.class).create().startCommand(0, 1);
    }

    private String status() {
        Notification shown = notifications.getNotification(1001);
        return shown == null ? "" : shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT);
    }

    private String result() throws Exception {
        await(() -> server.resultados.containsKey(7));
        return server.resultados.get(7).getString("estado") + " " + server.resultados.get(7).getString("mensaje");
    }

    private String nextStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    private void click(int id) throws Exception {
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(id).performClick();
        activity.background.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String screenStatus() {
        return ((TextView) activity.findViewById(R.id.textStatus)).getText().toString();
    }

    @Test
    public void printsNetworkJobOncePerCopyAndReportsImpreso() throws Exception {
        NetworkPrinterStub printer = new NetworkPrinterStub(0);
        startWithJob(new JSONObject().put("tipo_conexion", "RED").put("direccion_impresora", "127.0.0.1").put("puerto", printer.port()).put("copias", 2));

        assertEquals("IMPRESO ", result());
        await(() -> text(printer.received()).split("Mesa 4\n", -1).length == 3 && text(printer.received()).endsWith(CUT));
        await(() -> status().equals("Agente activo: Trabajo impreso correctamente."));
    }

    @Test
    public void printsJobOnBondedBluetoothPrinter() throws Exception {
        InputStream received = bondedPrinter();
        startWithJob(new JSONObject().put("tipo_conexion", "bluetooth").put("direccion_impresora", MAC));

        assertEquals("IMPRESO ", result());
        assertTrue(text(received.readNBytes(received.available())).contains("TICKET\n\u001bE\u0000Mesa 4\n"));
    }

    @Test
    public void reportsUnknownPrinterAsError() throws Exception {
        startWithJob(null);
        assertEquals("ERROR La impresora asignada ya no está disponible.", result());
        await(() -> status().equals("Atención requerida: La impresora asignada ya no está disponible."));
    }

    @Test
    public void refusedTokenShowsServerReasonAndTakesNoJob() throws Exception {
        configure("AG-1", "otro");
        startWithJob(null);
        await(() -> status().equals("Atención requerida: Código o token del agente no válidos."));
        assertEquals(1, server.trabajos.size());
    }

    @Test
    public void alertsOncePerNewerVersionAcrossRestarts() throws Exception {
        server.actualizacion.put("version", "1.0.29");
        startService();
        await(() -> status().equals("Agente activo: Sin trabajos pendientes."));
        assertNull(notifications.getNotification(1002));

        service.destroy();
        server.actualizacion.put("version", "1.0.30");
        startService();
        await(() -> notifications.getNotification(1002) != null);
        service.destroy();
        app.getSystemService(NotificationManager.class).cancelAll();
        startService();
        await(() -> status().startsWith("Actualización disponible: Versión 1.0.30"));
        assertNull(notifications.getNotification(1002));
    }

    @Test
    public void bootStartsAgentOnlyWithCompleteConfig() {
        for (String token : new String[] {"secreto", ""}) {
            configure("AG-1", token);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(token.isEmpty() ? null : SERVICE, nextStartedService());
        }
    }

    @Test
    public void bindRefusesAnEmptyFieldThenSavesAndPings() throws Exception {
        configure("", "secreto");
        click(R.id.buttonBind);
        assertEquals("Complete servidor, código y token.", screenStatus());

        ((EditText) activity.findViewById(R.id.inputCode)).setText("AG-1");
        ((Spinner) activity.findViewById(R.id.spinnerProtocol)).setSelection(1);
        click(R.id.buttonBind);
        assertEquals("AG-1", AgentPreferences.load(app).code);
        assertEquals("Agente vinculado con el servidor.", screenStatus());
    }

    @Test
    public void togglesTokenVisibility() throws Exception {
        click(R.id.buttonToggleToken);
        assertNull(((EditText) activity.findViewById(R.id.inputToken)).getTransformationMethod());
    }

    @Test
    public void startsOnlyWithCompleteConfigAndStops() throws Exception {
        configure("", "secreto");
        click(R.id.buttonStart);
        assertEquals("Vincule el agente antes de iniciarlo.", screenStatus());
        assertNull(nextStartedService());

        configure("AG-1", "secreto");
        click(R.id.buttonStart);
        assertEquals(SERVICE, nextStartedService());
        click(R.id.buttonStop);
        assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void updateCheckOpensNewerDownload() throws Exception {
        click(R.id.buttonCheckUpdate);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://descargas.test/agente.apk", opened.getDataString());
    }

    @Test
    public void listsPairedPrintersPrintsTestTicketAndClears() throws Exception {
        InputStream received = bondedPrinter();
        click(R.id.buttonSearchBluetooth);
        LinearLayout list = activity.findViewById(R.id.layoutPairedDevices);
        assertEquals("Ticketera\n" + MAC, ((TextView) list.getChildAt(0)).getText().toString());

        list.getChildAt(0).performClick();
        click(R.id.buttonPrintTest);
        assertEquals("Prueba enviada a " + MAC + ".", screenStatus());
        assertTrue(text(received.readNBytes(received.available())).contains("PRUEBA"));
        click(R.id.buttonClearBluetooth);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void rendersToPaperWidthInSpanishCodePageAndCuts() throws Exception {
        String narrow = text(new EscPosRenderer(new JSONObject().put("ancho_papel", 58), new JSONObject().put("titulo", "Año").put("total", 7)
                .put("items", new JSONArray().put(new JSONObject().put("cantidad", 2).put("descripcion", "Lomo saltado con arroz y papas").put("importe", 3.5))))
                .render("boleta"));
        assertTrue(narrow.startsWith("\u001b@\u001bt\u0010") && narrow.contains("A\u00f1o\n") && narrow.endsWith(CUT));
        assertTrue(narrow.contains("\n2 Lomo saltado con arroz y \npapas                       3.50\n--------------------------------\n"));
        assertTrue(narrow.contains("TOTAL                       7.00\n"));
    }
}
