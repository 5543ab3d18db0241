/*
 * Compresses the image row by row through one JZlib Deflater into a byte stream. It then rewrites
 * that stream as signature, header chunk, one data chunk holding all the compressed bytes, and end
 * chunk. Chunk CRCs are written as zero and patched into the finished array from a precomputed
 * CRC-32 table. The compression level comes from the static level that the settings form sets.
 */
package screenshot.microedition.lcdui;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * PngEncoder takes an Image and returns the bytes of a PNG file
 * (8-bit RGBA, no row filtering).
 */
public class PngEncoder {

    private OutputStream out;

    /**
     * Ended and nulled at the end of encode, so each instance encodes one image; ScreenshotThread
     * makes a new encoder for every shot.
     */
    private Deflater deflater;

    public static int level;

    private int bufferSize = 2048;

    private static int[] crcTable = null;

    private static byte[] pngSignature = {
        (byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13,
        (byte) 10, (byte) 26, (byte) 10,
    };

    private static byte[] iendChunk = {
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68,
        (byte) 174, (byte) 66, (byte) 96, (byte) 130,
    };

    private byte[] buffer = new byte[2048];

    static {
        int c = 0;
        int k = 0;
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            c = n;
            k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    public PngEncoder() {
        deflater = new Deflater();
    }

    /**
     * Returns the whole PNG file; any error is thrown as a RuntimeException that names it. Each
     * row is a zero filter byte followed by width*4 bytes of RGBA.
     */
    public byte[] encode(Image img) {
        try {
            int width = img.getWidth();
            int height = img.getHeight();

            int pos;
            int[] thisPixels;
            byte[] outBuf;

            ByteArrayOutputStream s = new ByteArrayOutputStream(2048);
            thisPixels = new int[width];
            outBuf = new byte[32768];

            this.out = s;

            deflater.init(PngEncoder.level, JZlib.MAX_WBITS);
            pos = 0;

            for (int y = 0; y < height; y++) {

                // filter type "none" for each row
                outBuf[pos++] = 0;

                img.getRGB(thisPixels, 0, width, 0, y, width, 1);

                // Flushes pending bytes when the next row's width*4 pixel bytes would not fit; the
                // filter byte already written goes out with them, which is fine because deflate
                // sees one continuous stream. Example: width 240 needs 960 bytes per row.
                if (32768 - pos < width * 4) {
                    writeDeflated(outBuf, 0, pos);
                    pos = 0;
                }

                for (int x = 0; x < width; x++) {
                    // getRGB yields ARGB ints; the shifts emit red, green and blue, then alpha
                    // last.
                    outBuf[pos++] = (byte) (thisPixels[x] >> 16);
                    outBuf[pos++] = (byte) (thisPixels[x] >> 8);
                    outBuf[pos++] = (byte) (thisPixels[x]);
                    outBuf[pos++] = (byte) (thisPixels[x] >> 24);
                }
            }

            if (pos > 1) {
                writeDeflated(outBuf, 0, pos);
            }
            finishDeflate();

            s.flush();
            deflater.end();
            deflater.next_in = null;
            deflater.next_out = null;
            deflater = null;

            System.gc();

            byte[] idatChunk = s.toByteArray();
            s.reset();
            DataOutputStream dos = new DataOutputStream(s);
            dos.write(pngSignature);
            // Header chunk: length 13, type, width, height and bit depth 8, then one int whose
            // bytes are colour type 6 followed by three zero method fields.
            dos.writeInt(13);
            dos.writeInt(0x49484452);
            dos.writeInt(width);
            dos.writeInt(height);
            dos.writeByte(8);
            dos.writeInt(0x06 << 24);
            // Zero placeholder for the header CRC, which is patched into bytes 29 to 32 below.
            dos.writeInt(0);
            dos.writeInt(idatChunk.length);
            dos.writeInt(0x49444154);
            dos.write(idatChunk);
            // Zero placeholder for the data chunk's CRC.
            dos.writeInt(0);
            dos.write(iendChunk);

            outBuf = s.toByteArray();
            // The 8 signature bytes plus 4 length bytes put the header type at offset 12, and its
            // 4 type bytes plus 13 data bytes make 17, ending at 29 where the CRC goes. The data
            // chunk's type then starts at 37 and its data at 41.
            int crc = crc32(outBuf, 12, 17);
            outBuf[29] = (byte) (crc >> 24);
            outBuf[30] = (byte) (crc >> 16);
            outBuf[31] = (byte) (crc >> 8);
            outBuf[32] = (byte) (crc);
            crc = crc32(outBuf, 37, 4 + idatChunk.length);
            pos = 41 + idatChunk.length;
            outBuf[pos++] = (byte) (crc >> 24);
            outBuf[pos++] = (byte) (crc >> 16);
            outBuf[pos++] = (byte) (crc >> 8);
            outBuf[pos] = (byte) (crc);
            System.gc();
            return outBuf;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    private static int crc32(byte[] buf, int pos, int len) {
        // Starts from all ones and inverts at the end; each step indexes the table with the low
        // byte of the running value XOR the next input byte.
        int c = 0xFFFFFFFF;
        while (--len >= 0) {
            c = crcTable[(c ^ buf[pos++]) & 0xFF] ^ (c >>> 8);
        }

        return c ^ 0xFFFFFFFF;
    }

    private void writeDeflated(byte[] buf, int pos, int len) throws IOException {
        if (len == 0) {
            return;
        }

        deflater.next_in = buf;
        deflater.next_in_index = pos;
        deflater.avail_in = len;
        while (true) {
            deflater.next_out = buffer;
            deflater.next_out_index = 0;
            deflater.avail_out = bufferSize;
            deflater.deflate(JZlib.Z_NO_FLUSH);
            out.write(buffer, 0, bufferSize - deflater.avail_out);
            // A full output buffer means deflate may still hold output, so the loop runs again
            // even after all input is consumed.
            if (deflater.avail_in > 0 || deflater.avail_out == 0) {
                continue;
            }
            break;
        }
    }

    private void finishDeflate() throws IOException {
        int ret;
        // Repeats Z_FINISH until the input is used up and a call leaves room in the buffer, which
        // shows the stream end was written.
        do {
            deflater.next_out = buffer;
            deflater.next_out_index = 0;
            deflater.avail_out = bufferSize;
            ret = deflater.deflate(JZlib.Z_FINISH);
            // Any other return code becomes an IOException, which encode wraps in a
            // RuntimeException.
            if (ret != JZlib.Z_STREAM_END && ret != JZlib.Z_OK) {
                throw new IOException();
            }
            if (bufferSize - deflater.avail_out > 0) {
                out.write(buffer, 0, bufferSize - deflater.avail_out);
            }
        } while (deflater.avail_in > 0 || deflater.avail_out == 0);
    }


}
