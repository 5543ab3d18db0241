/*
 * Stand-in for the browser's network layer as g uses it: wakes and waits on streams, ends them,
 * numbers names, and, set as a stream's handler, serves its reads from bytes it holds.
 */
package unnamed;

final class e
{
    private byte[] data;
    private int pos;

    e(byte[] data)
    {
      this.data = data;
    }

    /**
     * Wakes the threads waiting on the object.
     */
    static void Code(Object o)
    {
      synchronized (o) {
        o.notifyAll();
      }
    }

    /**
     * Waits on the object up to that many ms.
     */
    static void Code(Object o, int ms)
    {
      synchronized (o) {
        try {
          o.wait(ms);
        } catch (InterruptedException ex) {}
      }
    }

    /**
     * Ends the stream: later reads return -1, or, with failed, throw.
     */
    static void Code(g stream, boolean failed)
    {
      if (!failed) stream.cancel();
      stream.fail(0);
    }

    /**
     * The number that identifies a name.
     */
    static int Code_43(String name, Object owner)
    {
      return name.hashCode();
    }

    /**
     * Serves the stream's pending read from the bytes left, or ends the stream when none are.
     */
    void Code(g stream)
    {
      if (!Z_3()) {
        Code(stream, false);
        return;
      }
      int n = Math.min(stream.getLength(), data.length - pos);
      System.arraycopy(data, pos, stream.getBuffer(), stream.getOffset(), n);
      pos += n;
      stream.finish(n);
    }

    boolean Z_3()
    {
      return pos < data.length;
    }

    e Code()
    {
      return this;
    }
}
