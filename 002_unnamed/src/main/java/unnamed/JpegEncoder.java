package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * JpegEncoder takes an Image and returns the bytes of a baseline JPEG (JFIF) file: YCbCr with no
 * subsampling, 8x8 blocks, the example quantisation and Huffman tables of the JPEG standard and
 * one scan.
 */
final class JpegEncoder
{
    /**
     * Natural index of each coefficient in zigzag order.
     */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20,
        13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59,
        52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63,
    };

    /**
     * Quantisation tables in natural order: luminance, then chrominance, whose last rows are all 99.
     */
    private static final int[][] QUANT = {{
        16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99,
    }, {
        17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
    }};

    /**
     * Code counts for lengths 1 to 16 of the DC and AC tables, luminance then chrominance.
     */
    private static final int[][] BITS = {
        {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d},
        {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0},
        {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77},
    };

    /**
     * The AC symbols that come first in each table; the rest follow in ascending order.
     */
    private static final int[][] AC_FIRST = {{
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16,
    }, {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1,
    }};

    private static final double[] COS = new double[64];

    private static final int[][] VALUES = new int[4][];

    static
    {
        for (int u = 0; u < 8; u++)
        {
            for (int x = 0; x < 8; x++)
            {
                COS[u * 8 + x] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
        for (int t = 0; t < 2; t++)
        {
            VALUES[t * 2] = new int[12];
            for (int i = 0; i < 12; i++) VALUES[t * 2][i] = i;
            int[] ac = new int[162];
            boolean[] listed = new boolean[256];
            int n = 0;
            for (; n < AC_FIRST[t].length; n++)
            {
                ac[n] = AC_FIRST[t][n];
                listed[ac[n]] = true;
            }
            // every run 0-15 with a size 1-10
            for (int s = 1; s < 256; s++)
            {
                if (!listed[s] && (s & 15) >= 1 && (s & 15) <= 10) ac[n++] = s;
            }
            VALUES[t * 2 + 1] = ac;
        }
    }

    private ByteArrayOutputStream out;
    private int bits;
    private int bitCount;
    private int[][] codes = new int[4][256];
    private int[][] lengths = new int[4][256];

    byte[] encode(Image image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        out = new ByteArrayOutputStream(8192);

        marker(0xD8, 0);
        marker(0xE0, 14);
        out.write('J');
        out.write('F');
        out.write('I');
        out.write('F');
        out.write(0);
        int[] jfif = {1, 1, 0, 0, 1, 0, 1, 0, 0};
        for (int i = 0; i < jfif.length; i++) out.write(jfif[i]);

        marker(0xDB, 2 * 65);
        for (int t = 0; t < 2; t++)
        {
            out.write(t);
            for (int i = 0; i < 64; i++) out.write(quant(t, ZIGZAG[i]));
        }

        marker(0xC0, 15);
        out.write(8);
        writeShort(height);
        writeShort(width);
        out.write(3);
        for (int c = 1; c <= 3; c++)
        {
            out.write(c);
            out.write(0x11);
            out.write(c == 1 ? 0 : 1);
        }

        marker(0xC4, 4 * 17 + 2 * 12 + 2 * 162);
        for (int t = 0; t < 4; t++)
        {
            // class in the high nibble (0 DC, 1 AC), table id in the low
            out.write((t & 1) << 4 | t >> 1);
            int code = 0;
            int k = 0;
            for (int len = 1; len <= 16; len++)
            {
                out.write(BITS[t][len - 1]);
                for (int i = 0; i < BITS[t][len - 1]; i++)
                {
                    codes[t][VALUES[t][k]] = code++;
                    lengths[t][VALUES[t][k++]] = len;
                }
                code <<= 1;
            }
            for (int i = 0; i < VALUES[t].length; i++) out.write(VALUES[t][i]);
        }

        marker(0xDA, 10);
        out.write(3);
        for (int c = 1; c <= 3; c++)
        {
            out.write(c);
            out.write(c == 1 ? 0 : 0x11);
        }
        out.write(0);
        out.write(63);
        out.write(0);

        int[] last = new int[3];
        double[][] block = new double[3][64];
        for (int by = 0; by < height; by += 8)
        {
            for (int bx = 0; bx < width; bx += 8)
            {
                for (int i = 0; i < 64; i++)
                {
                    // Blocks past the right and bottom edges repeat the edge pixels.
                    int p = pixels[Math.min(by + i / 8, height - 1) * width + Math.min(bx + i % 8, width - 1)];
                    int r = (p >> 16) & 0xff;
                    int g = (p >> 8) & 0xff;
                    int b = p & 0xff;
                    block[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                    block[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                    block[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                }
                for (int c = 0; c < 3; c++) last[c] = writeBlock(block[c], c == 0 ? 0 : 1, last[c]);
            }
        }
        // fill the last byte with one bits
        writeBits(0x7f, 7);
        marker(0xD9, 0);
        return out.toByteArray();
    }

    private static int quant(int table, int i)
    {
        return i < QUANT[table].length ? QUANT[table][i] : 99;
    }

    /**
     * Transforms, quantises and writes one block with table t (0 luminance, 1 chrominance), and
     * returns its DC value, from which the next block's DC is coded.
     */
    private int writeBlock(double[] f, int t, int lastDc)
    {
        // The transform is separable: each row first, then each column of the result.
        double[] rows = new double[64];
        for (int y = 0; y < 8; y++)
        {
            for (int u = 0; u < 8; u++)
            {
                for (int x = 0; x < 8; x++) rows[y * 8 + u] += COS[u * 8 + x] * f[y * 8 + x];
            }
        }
        int[] q = new int[64];
        for (int v = 0; v < 8; v++)
        {
            for (int u = 0; u < 8; u++)
            {
                double sum = 0;
                for (int y = 0; y < 8; y++) sum += COS[v * 8 + y] * rows[y * 8 + u];
                q[v * 8 + u] = (int) Math.floor(sum / quant(t, v * 8 + u) + 0.5);
            }
        }
        writeValue(t * 2, 0, q[0] - lastDc);
        int run = 0;
        for (int k = 1; k < 64; k++)
        {
            int value = q[ZIGZAG[k]];
            if (value == 0)
            {
                run++;
                continue;
            }
            for (; run > 15; run -= 16) writeBits(codes[t * 2 + 1][0xF0], lengths[t * 2 + 1][0xF0]);
            writeValue(t * 2 + 1, run, value);
            run = 0;
        }
        if (run > 0) writeBits(codes[t * 2 + 1][0], lengths[t * 2 + 1][0]);
        return q[0];
    }

    /**
     * Writes the code of (run, size) and then size bits of the value; a negative value is written
     * as value - 1 in those bits.
     */
    private void writeValue(int table, int run, int value)
    {
        int size = 0;
        for (int a = Math.abs(value); a > 0; a >>= 1) size++;
        int symbol = run << 4 | size;
        writeBits(codes[table][symbol], lengths[table][symbol]);
        writeBits(value < 0 ? value - 1 : value, size);
    }

    /**
     * A 0xFF byte in the scan is followed by a 0 byte, so that it is not read as a marker.
     */
    private void writeBits(int value, int count)
    {
        for (int i = count - 1; i >= 0; i--)
        {
            bits = bits << 1 | (value >> i) & 1;
            if (++bitCount == 8)
            {
                out.write(bits);
                if (bits == 0xff) out.write(0);
                bits = 0;
                bitCount = 0;
            }
        }
    }

    /**
     * Writes a marker, and the length field of a segment with that many bytes after it.
     */
    private void marker(int code, int length)
    {
        out.write(0xff);
        out.write(code);
        if (length > 0) writeShort(length + 2);
    }

    private void writeShort(int value)
    {
        out.write(value >> 8);
        out.write(value);
    }
}
