package pe.renrorex.printserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ESC/POS of a document (titulo, items, total) in code page WPC1252, for Spanish letters, on 32
 * columns when the printer's "ancho_papel" is 58 (mm), else 48.
 */
public final class EscPosRenderer {
    private final JSONObject printer;
    private final JSONObject document;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public EscPosRenderer(JSONObject printer, JSONObject document) {
        this.printer = printer;
        this.document = document;
    }

    public byte[] render(String tipoDocumento) {
        // Only exactly 58 gives 32 columns; a missing "ancho_papel" defaults to 80 and every other
        // value gives 48.
        int width = printer.optInt("ancho_papel", 80) == 58 ? 32 : 48;
        // A dash rule as wide as the paper, e.g. 32 dashes on 58 mm.
        String rule = new String(new char[width]).replace('\0', '-');
        // ESC @ resets the printer, ESC t 16 selects the code page that line() encodes for, ESC a
        // 1 centers and ESC E 1 turns on bold.
        command(0x1B, '@', 0x1B, 't', 16, 0x1B, 'a', 1, 0x1B, 'E', 1);
        line(tipoDocumento.toUpperCase(Locale.ROOT));
        command(0x1B, 'E', 0);
        if (document.has("titulo")) line(document.optString("titulo"));
        command(0x1B, 'a', 0);
        line(rule);
        JSONArray items = document.optJSONArray("items");
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            // A missing "cantidad" gives "", and trim drops the leading space it leaves.
            String left = (item.optString("cantidad") + " " + item.optString("descripcion")).trim();
            row(left, item.has("importe") ? money(item.optDouble("importe")) : "", width);
        }
        line(rule);
        if (document.has("total")) {
            command(0x1B, 'E', 1);
            row("TOTAL", money(document.optDouble("total")), width);
            command(0x1B, 'E', 0);
        }
        // Four lines clear the cutter before the partial cut.
        command(0x1B, 'd', 4, 0x1D, 'V', 1);
        return out.toByteArray();
    }

    /** The left text wraps over as many lines as it needs; the last one ends with the right text. */
    private void row(String left, String right, int width) {
        // One column is kept free, so at least one space always separates left and right. E.g.
        // width 32 and "3.50" give room 27: "2 Lomo saltado con arroz y " fills one line and
        // "papas" ends on the next, padded up to "3.50".
        int room = width - right.length() - 1;
        for (; left.length() > room; left = left.substring(room)) line(left.substring(0, room));
        StringBuilder text = new StringBuilder(left);
        while (text.length() + right.length() < width) text.append(' ');
        line(text.append(right).toString());
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private void line(String text) {
        // Characters outside windows-1252 are replaced, not thrown on.
        byte[] bytes = (text + "\n").getBytes(Charset.forName("windows-1252"));
        out.write(bytes, 0, bytes.length);
    }

    private void command(int... bytes) {
        // write(int) keeps only the low 8 bits of each value.
        for (int value : bytes) out.write(value);
    }
}
