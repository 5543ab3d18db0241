package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import screenshot.microedition.lcdui.PngEncoder;

/**
 * Writes an image to a file URL as "png", "jpg" or "bmp", creating the file or replacing one that is
 * there.
 */
public class SaveImage
{
    /**
     * Nothing escapes: a failed save is dropped, and a file it had begun is deleted.
     */
    public void save(Image image, String url, String type)
    {
      FileConnection file = null;
      try {
        byte[] data = type.equals("png") ? new PngEncoder().encode(image)
            : type.equals("jpg") ? new JpegEncoder().encode(image) : bmp(image);
        file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        if (file.exists()) file.delete();
        file.create();
        OutputStream out = file.openOutputStream();
        out.write(data);
        out.close();
        file.close();
      } catch (Throwable t) {
        try {
          if (file.exists()) file.delete();
          file.close();
        } catch (Throwable t2) {}
      }
    }

    /**
     * 24-bit uncompressed BMP: a 54-byte header, then the rows from the bottom up, each as blue,
     * green, red and padded to a multiple of four bytes.
     */
    static byte[] bmp(Image image)
    {
      int width = image.getWidth();
      int height = image.getHeight();
      int row = (width * 3 + 3) & ~3;
      byte[] bmp = new byte[54 + row * height];
      int[] pixels = new int[width];
      bmp[0] = 'B';
      bmp[1] = 'M';
      writeInt(bmp, 2, bmp.length);
      writeInt(bmp, 10, 54);
      writeInt(bmp, 14, 40);
      writeInt(bmp, 18, width);
      writeInt(bmp, 22, height);
      bmp[26] = 1;
      bmp[28] = 24;
      writeInt(bmp, 34, row * height);
      for (int y = 0; y < height; y++) {
        image.getRGB(pixels, 0, width, 0, y, width, 1);
        int pos = 54 + (height - 1 - y) * row;
        for (int x = 0; x < width; x++) {
          bmp[pos++] = (byte) pixels[x];
          bmp[pos++] = (byte) (pixels[x] >> 8);
          bmp[pos++] = (byte) (pixels[x] >> 16);
        }
      }
      return bmp;
    }

    /**
     * Little-endian, as BMP wants.
     */
    static void writeInt(byte[] buf, int off, int val)
    {
      buf[off] = (byte) val;
      buf[off + 1] = (byte) (val >> 8);
      buf[off + 2] = (byte) (val >> 16);
      buf[off + 3] = (byte) (val >> 24);
    }
}
