/*
 * Sends raw bytes to a paired printer over an RFCOMM serial socket, repeating them once per copy.
 * Before connecting it checks that the adapter exists and is on, that the MAC is well formed and
 * that the device is bonded. Each failed check throws an exception with a Spanish message.
 */
package pe.renrorex.printserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothPrinter {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public void print(String mac, byte[] content, int copies) throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IllegalStateException("La tablet no dispone de Bluetooth.");
        if (!adapter.isEnabled()) throw new IllegalStateException("Active Bluetooth para imprimir.");
        // The check ignores case and needs six hex pairs joined by colons, so "aa:bb:cc:dd:ee:ff"
        // passes.
        if (mac == null || !mac.matches("(?i)^(?:[0-9A-F]{2}:){5}[0-9A-F]{2}$")) {
            throw new IllegalArgumentException("La impresora no tiene una MAC Bluetooth válida.");
        }

        final BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new IllegalStateException("La impresora no está emparejada en Android.");
        }

        // Discovery is cancelled first because an active scan slows down socket connections.
        adapter.cancelDiscovery();
        try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID)) {
            socket.connect();
            final OutputStream output = socket.getOutputStream();
            // A copies value of zero or less still prints once; copies=3 writes the whole content
            // three times.
            for (int i = 0; i < Math.max(1, copies); i++) output.write(content);
            output.flush();
        }
    }
}
