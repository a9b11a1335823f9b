import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// The players' streams. hm35inputstream(hm35player) is the decoded sound an audio back-end reads
// from its player. hm35inputstream(int) is the buffer the master's frames are filled into and the
// decoder reads from: positions count the bytes since the start of data, and the last capacity
// bytes are kept, so mark(position) and reset() can go back to any position still held.
public class hm35inputstream extends InputStream {

    public hm35player source;

    public byte[] data;
    public int filled;
    public int position;
    public int markPosition;
    public boolean ended;
    public boolean closed;

    public hm35inputstream(hm35player source) {
        this.source = source;
    }

    public hm35inputstream(int capacity) {
        data = new byte[capacity];
    }

    /**
     * Copies count bytes from in. While the buffer holds capacity unread bytes it waits for the
     * reader, up to timeout ms (0 is no limit); not blocking, closed or a timeout throws.
     */
    public synchronized void fill(boolean blocking, int count, int timeout, DataInputStream in) throws IOException {
        while (count > 0) {
            long deadline = System.currentTimeMillis() + timeout;
            while (!closed && filled - position >= data.length) {
                long left = deadline - System.currentTimeMillis();
                if (!blocking || (timeout > 0 && left <= 0)) {
                    throw new IOException("buffer full");
                }
                try {
                    wait(timeout > 0 ? left : 0);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            if (closed) {
                throw new IOException("closed");
            }
            int start = filled % data.length;
            int n = Math.min(Math.min(count, data.length - (filled - position)), data.length - start);
            in.readFully(data, start, n);
            filled += n;
            count -= n;
            notifyAll();
        }
    }

    public int read() throws IOException {
        if (source != null) {
            return source.read();
        }
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (source != null) {
            return source.read(b, off, len);
        }
        return readBuffer(b, off, len);
    }

    // waits for data; -1 once input has ended or the stream is closed and all is read.
    private synchronized int readBuffer(byte[] b, int off, int len) throws IOException {
        while (position == filled && !ended && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        if (position == filled) {
            return -1;
        }
        int n = Math.min(len, filled - position);
        for (int i = 0; i < n; i++) {
            b[off + i] = data[(position + i) % data.length];
        }
        position += n;
        notifyAll();
        return n;
    }

    public synchronized int available() throws IOException {
        return filled - position;
    }

    public synchronized int getBufferedCount() {
        return filled;
    }

    public boolean markSupported() {
        return true;
    }

    // the position reset() goes back to, in bytes since the start of data.
    public synchronized void mark(int position) {
        markPosition = position;
    }

    public synchronized void reset() throws IOException {
        if (markPosition < filled - data.length || markPosition > filled) {
            throw new IOException("position not held");
        }
        position = markPosition;
        notifyAll();
    }

    public synchronized void endOfInput() {
        ended = true;
        notifyAll();
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    // takes input again after a failed fill; the data stays.
    public synchronized void resumeInput() {
        closed = false;
        ended = false;
    }

    // empty again for a new start of data.
    public synchronized void restartInput() {
        filled = 0;
        position = 0;
        markPosition = 0;
        closed = false;
        ended = false;
        notifyAll();
    }
}
