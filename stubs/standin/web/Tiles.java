/*
 * Part of the local web stand-in (see WebStandIn): OSM raster tiles /z/x/y.png, each drawn for its own z/x/y: a
 * ground colour from the tile's latitude and longitude, a grid, the roads of roads.tsv and the places of places.tsv
 * that fall on the tile, and "z/x/y" written in the corner. Also the small PNG writer and pixel font the other
 * image answers use.
 */
package standin.web;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import standin.web.WebStandIn.Req;
import standin.web.WebStandIn.Resp;

/**
 * Unlike the real OpenStreetMap tile server, whose tiles show rendered map data, each answer here
 * is a 256x256 PNG that draw builds on the spot with Canvas from the shared Data. Roads from the
 * data files appear only from zoom 10, and places other than the "place" kind only from zoom 12. A
 * path that is not three numeric parts ending in .png, or whose zoom is above 19 or whose x or y
 * is outside the grid at that zoom, gets a plain-text 404 instead.
 */
final class Tiles implements WebStandIn.Handler {
    private final Data data;

    Tiles(Data data) {
        this.data = data;
    }

    @Override
    public Resp handle(Req req) {
        String[] f = req.path.replaceAll("^/+", "").split("/");
        if (f.length != 3 || !f[2].matches("\\d+\\.png") || !f[0].matches("\\d+") || !f[1].matches("\\d+")) {
            return Resp.text(404, "text/plain", "Tile not found\n");
        }
        int z = Integer.parseInt(f[0]), x = Integer.parseInt(f[1]), y = Integer.parseInt(f[2].replace(".png", ""));
        if (z > 19 || x >= (1L << z) || y >= (1L << z)) return Resp.text(404, "text/plain", "Tile not found\n");
        Resp r = Resp.bytes("image/png", draw(z, x, y));
        r.headers.put("Cache-Control", "max-age=86400");
        return r;
    }

    /** Web-Mercator pixel (of the whole world at zoom z) of a point. */
    private static double[] pixel(double lat, double lon, int z) {
        double n = 256.0 * (1L << z);
        double s = Math.sin(Math.toRadians(lat));
        return new double[]{(lon + 180) / 360 * n, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n};
    }

    private static double lat(double py, int z) {
        double n = Math.PI - 2 * Math.PI * py / (256.0 * (1L << z));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    byte[] draw(int z, int x, int y) {
        Canvas c = new Canvas(256, 256);
        double lat = lat(y * 256 + 128, z), lon = (x + 0.5) / (1L << z) * 360 - 180;
        // Ground colour from where the tile is: hue follows longitude, lightness latitude.
        float hue = (float) ((lon + 180) / 360), light = (float) (0.80 + 0.12 * Math.cos(Math.toRadians(lat)));
        int ground = hsb(hue, 0.18f, light);
        c.fill(ground);
        int grid = darker(ground, 0.9);
        for (int k = 0; k < 256; k += 32) {
            c.line(k, 0, k, 255, grid, 1);
            c.line(0, k, 255, k, grid, 1);
        }
        double ox = x * 256.0, oy = y * 256.0;
        if (z >= 10) {
            for (String key : data.undirected) {
                String[] ab = key.split("-");
                double[] a = data.nodes.get(Integer.parseInt(ab[0])), b = data.nodes.get(Integer.parseInt(ab[1]));
                double[] pa = pixel(a[0], a[1], z), pb = pixel(b[0], b[1], z);
                int w = z >= 16 ? 6 : z >= 14 ? 4 : 2;
                c.line((int) (pa[0] - ox), (int) (pa[1] - oy), (int) (pb[0] - ox), (int) (pb[1] - oy), 0x8a8a8a, w + 2);
                c.line((int) (pa[0] - ox), (int) (pa[1] - oy), (int) (pb[0] - ox), (int) (pb[1] - oy), 0xffffff, w);
            }
        }
        for (Data.Place p : data.places) {
            if (p.key().equals("highway")) continue;
            if (z < 12 && !p.key().equals("place")) continue;
            double[] pp = pixel(p.lat, p.lon, z);
            int px = (int) (pp[0] - ox), py = (int) (pp[1] - oy);
            int r = p.key().equals("place") ? 4 : 3;
            c.disc(px, py, r + 1, 0xffffff);
            c.disc(px, py, r, p.key().equals("place") ? 0x3050c0 : 0xd04040);
        }
        c.rect(0, 0, 255, 255, darker(ground, 0.7));
        c.text(6, 6, z + "/" + x + "/" + y, 0x303030, 2);
        return c.png();
    }

    /** Hue, saturation, brightness (0..1 each) to 0xRRGGBB. */
    static int hsb(float hue, float sat, float bri) {
        float h = (hue - (float) Math.floor(hue)) * 6, f = h - (float) Math.floor(h);
        float p = bri * (1 - sat), q = bri * (1 - sat * f), t = bri * (1 - sat * (1 - f));
        float[] rgb;
        switch ((int) h) {
            case 0: rgb = new float[]{bri, t, p}; break;
            case 1: rgb = new float[]{q, bri, p}; break;
            case 2: rgb = new float[]{p, bri, t}; break;
            case 3: rgb = new float[]{p, q, bri}; break;
            case 4: rgb = new float[]{t, p, bri}; break;
            default: rgb = new float[]{bri, p, q};
        }
        return ((int) (rgb[0] * 255 + 0.5f) << 16) | ((int) (rgb[1] * 255 + 0.5f) << 8) | (int) (rgb[2] * 255 + 0.5f);
    }

    private static int darker(int rgb, double k) {
        int r = (int) (((rgb >> 16) & 255) * k), g = (int) (((rgb >> 8) & 255) * k), b = (int) ((rgb & 255) * k);
        return (r << 16) | (g << 8) | b;
    }

    /** An RGB image with a few drawing calls and a PNG encoder (no AWT images, so it runs headless anywhere). */
    static final class Canvas {
        final int w, h;
        final int[] px;

        Canvas(int w, int h) {
            this.w = w;
            this.h = h;
            px = new int[w * h];
        }

        void fill(int rgb) {
            java.util.Arrays.fill(px, rgb & 0xffffff);
        }

        void set(int x, int y, int rgb) {
            if (x >= 0 && y >= 0 && x < w && y < h) px[y * w + x] = rgb & 0xffffff;
        }

        void disc(int cx, int cy, int r, int rgb) {
            for (int dy = -r; dy <= r; dy++) for (int dx = -r; dx <= r; dx++) if (dx * dx + dy * dy <= r * r) set(cx + dx, cy + dy, rgb);
        }

        void rect(int x0, int y0, int x1, int y1, int rgb) {
            line(x0, y0, x1, y0, rgb, 1);
            line(x0, y1, x1, y1, rgb, 1);
            line(x0, y0, x0, y1, rgb, 1);
            line(x1, y0, x1, y1, rgb, 1);
        }

        /** A line of the given width (Bresenham, with a square pen), clipped to a margin around the image. */
        void line(int x0, int y0, int x1, int y1, int rgb, int width) {
            long span = Math.max(Math.abs((long) x1 - x0), Math.abs((long) y1 - y0));
            if (span > 20000) return; // far off the tile at this zoom
            int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
            int err = dx + dy, half = width / 2;
            while (true) {
                if (x0 > -width && y0 > -width && x0 < w + width && y0 < h + width) {
                    for (int a = -half; a < width - half; a++) for (int b = -half; b < width - half; b++) set(x0 + a, y0 + b, rgb);
                }
                if (x0 == x1 && y0 == y1) break;
                int e2 = 2 * err;
                if (e2 >= dy) {
                    err += dy;
                    x0 += sx;
                }
                if (e2 <= dx) {
                    err += dx;
                    y0 += sy;
                }
            }
        }

        /** Digits and '/', '-', '.', ':' in a 3x5 pixel font, scaled; other characters are blanks. */
        void text(int x, int y, String s, int rgb, int scale) {
            for (char ch : s.toCharArray()) {
                int i = "0123456789/-.:".indexOf(ch);
                String g = i < 0 ? "" : GLYPHS[i];
                for (int k = 0; k < g.length(); k++) {
                    if (g.charAt(k) != '#') continue;
                    for (int a = 0; a < scale; a++) for (int b = 0; b < scale; b++) set(x + k % 3 * scale + a, y + k / 3 * scale + b, rgb);
                }
                x += 4 * scale;
            }
        }

        /** Rows of 3 pixels, top to bottom. */
        private static final String[] GLYPHS = {
            "####.##.##.####", ".#.##..#..#.###", "###..#####..###", "###..####..####", "#.##.####..#..#",
            "####..###..####", "####..####.####", "###..#..#..#..#", "####.#####.####", "####.####..####",
            "..#..#.#.#..#..", "......###......", "............#..", "....#.....#...."};

        byte[] png() {
            try {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                    byte[] row = new byte[1 + w * 3];
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            int p = px[y * w + x];
                            row[1 + x * 3] = (byte) (p >> 16);
                            row[2 + x * 3] = (byte) (p >> 8);
                            row[3 + x * 3] = (byte) p;
                        }
                        z.write(row);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
                chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                        .put((byte) 0).put((byte) 0).put((byte) 0).array());
                chunk(out, "IDAT", raw.toByteArray());
                chunk(out, "IEND", new byte[0]);
                return out.toByteArray();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
            byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(body);
            out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
            out.writeBytes(t);
            out.writeBytes(body);
            out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }
    }
}
