/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). Draws the small
 * images the stub serves (theme logo and backdrop, pre-loaded form images) and encodes them as
 * PNG without java.awt: a background colour, optional grid lines and an optional border.
 */
package servicestub;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Png {

    private Png() {
    }

    /**
     * Draws an image from a spec {width, height, background{red,green,blue}, line{...}, grid,
     * border}: grid draws 1-pixel lines every grid pixels, border a frame that many pixels wide,
     * both in the line colour.
     */
    static byte[] draw(JsonObject spec) {
        int width = clamp(intOr(spec, "width", 64), 1, 2000);
        int height = clamp(intOr(spec, "height", 64), 1, 2000);
        int grid = Math.max(0, intOr(spec, "grid", 0));
        int border = Math.max(0, intOr(spec, "border", 0));
        int[] bg = colour(spec.getAsJsonObject("background"), 255, 255, 255);
        int[] line = colour(spec.getAsJsonObject("line"), 0, 0, 0);

        byte[] raw = new byte[height * (1 + width * 3)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0; // filter type: none
            for (int x = 0; x < width; x++) {
                boolean onBorder = x < border || y < border || x >= width - border || y >= height - border;
                boolean onGrid = grid > 0 && (x % grid == 0 || y % grid == 0);
                int[] c = (onBorder || onGrid) ? line : bg;
                raw[p++] = (byte) c[0];
                raw[p++] = (byte) c[1];
                raw[p++] = (byte) c[2];
            }
        }
        return encode(width, height, raw);
    }

    private static byte[] encode(int width, int height, byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});

        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;  // bit depth
        header[9] = 2;  // colour type: RGB
        chunk(out, "IHDR", header);

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            compressed.write(buf, 0, n);
        }
        deflater.end();
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.writeBytes(len);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.writeBytes(c);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static int[] colour(JsonObject c, int r, int g, int b) {
        if (c == null) {
            return new int[] {r, g, b};
        }
        return new int[] {clamp(intOr(c, "red", r), 0, 255), clamp(intOr(c, "green", g), 0, 255),
                clamp(intOr(c, "blue", b), 0, 255)};
    }

    private static int intOr(JsonObject o, String key, int dflt) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : dflt;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
