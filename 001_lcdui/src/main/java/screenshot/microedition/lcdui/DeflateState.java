package screenshot.microedition.lcdui;

import com.jcraft.jzlib.Deflater;

/**
 * The zlib state behind a ZlibDeflater, kept by JZlib.
 */
class DeflateState {
    Deflater stream = new Deflater();

    int init(ZlibDeflater deflater, int level, int bits) {
        return stream.init(level, bits);
    }

    int end() {
        return stream.end();
    }
}
