/*
 * Tests a bounded byte buffer that a writer fills from DataInputStreams and a reader drains. The
 * cases cover order across fills, replay through mark and reset, draining after endOfInput, close
 * waking a reader blocked on an empty buffer, a full buffer holding a second filler until the
 * reader frees room, and a fill that gives up after its timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class hm35inputstreamTest {

    /**
     * Builds a stream of count bytes counting up from first, so data(4, 2) yields 4 then 5; values
     * past 127 wrap through the byte cast.
     */
    static DataInputStream data(int first, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (first + i);
        }
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void filledDataIsReadInOrderReplayedAndEnds() throws IOException {
        hm35inputstream in = new hm35inputstream(8);
        in.fill(true, 3, 0, data(1, 3));
        in.fill(true, 2, 0, data(4, 2));
        byte[] b = new byte[5];
        new DataInputStream(in).readFully(b);
        assertEquals("[1, 2, 3, 4, 5]", java.util.Arrays.toString(b));
        // The test passes 0 to mark and expects reset to replay all five bytes from the first one,
        // so here the argument acts as a stream position and not as a read limit.
        in.mark(0);
        in.reset();
        assertEquals(5, in.available());
        assertEquals(1, in.read());
        // After endOfInput, the read of up to five bytes returns the four that remain (2 to 5),
        // and the next read returns -1 instead of blocking.
        in.endOfInput();
        assertEquals(4, in.read(b, 0, 5));
        assertEquals(-1, in.read());
    }

    @Test
    public void closeWakesABlockedReader() throws Exception {
        final hm35inputstream in = new hm35inputstream(4);
        final int[] result = {0};
        Thread reader = new Thread() {
            public void run() {
                try {
                    result[0] = in.read();
                } catch (IOException e) {
                }
            }
        };
        reader.start();
        // The pause gives the reader time to block on the empty buffer; isAlive then shows it is
        // still waiting.
        Thread.sleep(100);
        assertTrue(reader.isAlive());
        in.close();
        reader.join(1000);
        // The result stays 0 if read threw, so -1 shows that close ended the blocked read as end
        // of stream.
        assertEquals(-1, result[0]);
    }

    @Test
    public void fullBufferHoldsTheFillerUntilReadAndTimesOut() throws Exception {
        final hm35inputstream in = new hm35inputstream(2);
        in.fill(true, 2, 0, data(1, 2));
        Thread filler = new Thread() {
            public void run() {
                try {
                    in.fill(true, 1, 0, data(3, 1));
                } catch (IOException e) {
                }
            }
        };
        filler.start();
        Thread.sleep(100);
        // With capacity 2 already full, the second filler must still be waiting; reading one byte
        // frees room for it.
        assertTrue(filler.isAlive());
        assertEquals(1, in.read());
        filler.join(1000);
        // The count is 3 though one byte has been read, so it counts every byte filled, not only
        // those still held.
        assertEquals(3, in.getBufferedCount());
        assertEquals(2, in.read());
        assertEquals(3, in.read());
        in.mark(0);
        try {
            // Three bytes have passed through a two-byte buffer, so position 0 has been dropped
            // and reset must throw.
            in.reset();
            fail("position 0 is no longer held");
        } catch (IOException e) {
        }
        in.fill(true, 2, 0, data(4, 2));
        long start = System.currentTimeMillis();
        try {
            // The buffer is full again and nobody reads, so this fill must fail only after its 100
            // ms timeout.
            in.fill(true, 1, 100, data(6, 1));
            fail("the buffer stayed full");
        } catch (IOException e) {
            assertTrue(System.currentTimeMillis() - start >= 100);
        }
    }
}
