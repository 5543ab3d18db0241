/*
 * Adapts a request to an InputStream. read publishes the caller's buffer, offset and length in
 * fields, then loops until finish clears the buffer and stores a byte count, or until fail marks
 * the stream failed. Instances chain into a singly linked list through next, kept with setNext and
 * removeNext. The stream shares the objects and flags arrays given to its constructor and uses
 * fixed slots in them. releaseArrays drops both arrays, after which isReleased returns true.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

final class g extends InputStream
{
    private e handler;
    private B notifier;
    /**
     * Link to the following stream in a chain whose head is the stream removeNext is called on.
     */
    private g next;
    private int length;
    private int offset;
    private int[] flags;
    /**
     * Set by fail; read checks it with cancelled to choose between throwing and returning -1.
     */
    private boolean failed;
    private Hashtable hashtable;
    private int handlerArg;
    private int mark;
    private boolean cancelled;
    private int err;
    private int count;
    private int handle;
    /**
     * Counts setName calls, which stop succeeding after the third.
     */
    private int attempts = 0;
    private Object[] objects;

    final void releaseArrays()
    {
        this.objects = null;
        this.flags = null;
    }

    public final void close()
    {
        e.Code(this, false);
    }

    final Object[] getSlots()
    {
        return this.objects;
    }

    final g getNext()
    {
        return this.next;
    }

    /**
     * Passing true hands the table over and clears the field, so later calls return null.
     */
    final Hashtable takeAttributes(boolean release)
    {
        Hashtable h = this.hashtable;
        if(release) this.hashtable = null;
        return h;
    }

    g()
    {
    }
    
    /**
     * On the first successful call only, the value already in objects[53] is copied to
     * objects[90], so a later rename cannot overwrite it. Each call stores the new name,
     * recomputes handle, drops the handler and clears flags[46].
     */
    final boolean setName(String name)
    {

        if(this.attempts >= 3) return false;
        this.attempts++;
        
        this.handle = e.Code_43(name, null);

        this.handler = null;

        if(this.attempts == 1) this.objects[90] = this.objects[53]; 

        this.objects[53] = name;
        this.flags[46] = 0;
        return true;
    }

    private byte[] buffer;

    /**
     * Takes ownership of the table in objects[9] and empties that slot, so the shared array does
     * not keep a reference to it.
     */
    g(Object[] objects, int[] flags, int id)
    {
        this.objects = objects;
        this.flags = flags;
        this.handle = id;

        flags[46] = 0;
        
        this.hashtable = (Hashtable) objects[9];
        objects[9] = null;
    }

    final void addCount(int count)
    {
        this.count += count;
    }

    final int getLength()
    {
        return this.length;
    }

    final int getCode()
    {
        return this.handle;
    }

    final e getHandler()
    {
        return this.handler;
    }

    final void setHandler(e handler, int id)
    {
        this.handler = handler;
        this.handlerArg = id;
    }

    /**
     * If finish reports zero bytes, the outer loop publishes the same request again instead of
     * returning 0. Any nonzero count is returned as is.
     */
    public final int read(byte[] b, int offset, int length)
    throws IOException
    {
        // a finished request that delivered no bytes is issued again
        while(true)
        {
            this.offset = offset;
            this.length = length;
            this.buffer = b;

            e.Code((Object) this);

            while(true)
            {
                // A failure without cancel throws. A failure after cancel reads as end of stream.
                if(this.failed && !this.cancelled) throw new IOException();
                if(this.failed && this.cancelled) return -1;
                e current = this.handler;
                if(current != null) current.Code(this);
                
                // finish nulls buffer, which marks the request complete.
                if(this.buffer == null)
                {
                    if(this.length != 0)
                    {
                        return this.length;
                    }
                    break;
                }

                e.Code((Object) this, 1000);
            }
        }
    }

    public final boolean isClosed()
    {
        return this.failed;
    }

    final void clearHandler()
    {
        this.handler = null;
    }

    final void setNotifier(B config)
    {
        this.notifier = config;
    }

    final void setNext(g stream)
    {
        this.next = stream;
    }

    /**
     * Removing the head detaches it and returns its successor as the new head. Otherwise the first
     * link to stream is bypassed and the unchanged head is returned. If stream is not in the
     * chain, nothing changes.
     */
    final g removeNext(g stream)
    {
        if(stream == this)
        {
            g stream2 = this.next;
            this.next = null;
            return stream2;
        }

        for(g stream2 = this; stream2.next != null; stream2 = stream2.next)
        {
            if(stream2.next == stream)
            {
                stream2.next = stream.next;
                stream.next = null;
                break;
            }
        }

        return this;
    }

    /**
     * Synchronized so that notifyAll can be called while holding this object's monitor.
     */
    final synchronized void finish(int result)
    {
        this.length = result;
        this.buffer = null;
        notifyAll();
    }

    final int getHandlerArg()
    {
        return this.handlerArg;
    }

    final int[] getFlags()
    {
        return this.flags;
    }

    final byte[] getBuffer()
    {
        return this.buffer;
    }

    final int getOffset()
    {
        return this.offset;
    }



    final boolean isReleased()
    {
        return this.objects == null;
    }


    final boolean isFlagged()
    {
        return this.flags[46] != 0;
    }

    final void setFlagged()
    {
        this.flags[46] = 1;
    }

    /**
     * Sets only cancelled, so reads continue until fail is also called, and then they return -1.
     */
    final void cancel()
    {
        this.cancelled = true;
        e.Code((Object) this);
    }

    private final byte[] oneByte = new byte[1];
    
    /**
     * Masking with 0xff maps the signed byte to 0 to 255, keeping -1 free for end of stream.
     */
    public final int read() throws IOException
    {
        if(read(oneByte, 0, 1) < 0) return -1;
        return oneByte[0] & 0xff;
    }

    final void fail(int code)
    {
        this.failed = true;
        this.err = code;
        e.Code((Object) this);
    }

    final void setMark(int mark)
    {
        this.mark = mark;
    }

    final int getMark()
    {
        return this.mark;
    }

    public final int getErrorCode()
    {
        return this.err;
    }

    public final int getCount()
    {
        return this.count;
    }

    /**
     * Returns false when there is no handler; otherwise the answer comes from the handler.
     */
    public final boolean hasPending()
    {
        if(this.handler == null) return false;

        return this.handler.Z_3();
    }


    final e getHandlerSlots()
    {
        return this.handler.Code();
    }

    final B getNotifier()
    {
        return this.notifier;
    }

}
