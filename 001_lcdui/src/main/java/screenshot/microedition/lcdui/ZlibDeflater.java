package screenshot.microedition.lcdui;

import com.jcraft.jzlib.Deflater;

/**
 * The zlib stream that PngEncoder drives: it hands its buffers to JZlib's Deflater in state and
 * takes back the positions left after each call.
 */
class ZlibDeflater {
    DeflateState state;
    byte[] input;
    int inputIndex;
    int availIn;
    byte[] output;
    int outputIndex;
    int availOut;

    /**
     * flush 0 is none and 4 is finish; returns 0 when ok and 1 at the stream's end.
     */
    int deflate(int flush) {
        Deflater z = state.stream;
        z.next_in = input;
        z.next_in_index = inputIndex;
        z.avail_in = availIn;
        z.next_out = output;
        z.next_out_index = outputIndex;
        z.avail_out = availOut;
        int ret = z.deflate(flush);
        inputIndex = z.next_in_index;
        availIn = z.avail_in;
        outputIndex = z.next_out_index;
        availOut = z.avail_out;
        return ret;
    }
}
