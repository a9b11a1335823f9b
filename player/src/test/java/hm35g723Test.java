/*
 * Checks the G.723 decoder end to end. A speech file must decode to the reference's length and
 * correlate at least 0.95 with it. A random 45-byte frame must give 240 samples that depend on its
 * last bit, and bad frames must give nothing. decoder() calls initAudio before initDecoder, so the
 * output follows the player's chosen encoding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

// The G.723 decoder, with the player's Java Sound output (8-bit signed).
public class hm35g723Test {

    static hm35g723 decoder() {
        hm35g723 decoder = new hm35g723();
        decoder.initAudio();
        decoder.initDecoder();
        return decoder;
    }

    // the third decoding of the frame, past the decoder's fade-in.
    static byte[] decodeThrice(byte[] frame) {
        hm35g723 decoder = decoder();
        byte[] out = new byte[240];
        int count = 0;
        // All three calls write from offset 0 into one buffer, so only the last decoding remains,
        // and count is its length.
        for (int i = 0; i < 3; i++) {
            count = decoder.decodeFrame(frame, 0, out, 0);
        }
        return Arrays.copyOf(out, count);
    }

    @Test
    public void speechDecodesLikeTheReferenceDecoder() throws Exception {
        byte[] frames = hm35masterTest.resource("/speech-6k4.g723");
        byte[] reference = hm35masterTest.resource("/speech-6k4.ref");
        hm35g723 decoder = decoder();
        byte[] out = new byte[reference.length];
        int count = 0;
        // Frames are taken every 24 bytes, and each one appends its samples at the running count.
        for (int i = 0; i < frames.length; i += 24) {
            count += decoder.decodeFrame(frames, i, out, count);
        }
        assertEquals(reference.length, count);
        double xy = 0, xx = 0, yy = 0;
        for (int i = 0; i < count; i++) {
            xy += out[i] * reference[i];
            xx += out[i] * out[i];
            yy += reference[i] * reference[i];
        }
        // Normalized correlation rather than exact equality: a pure scaling leaves it at 1, so
        // small rounding differences still pass.
        assertTrue(xy / Math.sqrt(xx * yy) >= 0.95);
    }

    @Test
    public void fortyFiveByteFrameDecodesWithEveryBit() {
        byte[] frame = new byte[45];
        new Random(3).nextBytes(frame); // lags, gains and the last pulse set in range
        // Replaces the low three bits of the first byte with 3, which selects the 45-byte frame
        // type.
        frame[0] = (byte) (frame[0] & ~7 | 3);
        byte[] out = decodeThrice(frame);
        assertEquals(240, out.length);
        // Flipping the top bit of the last byte must change the output, showing that bit reaches
        // the samples.
        frame[44] ^= 0x80;
        assertFalse(Arrays.equals(out, decodeThrice(frame)));
    }

    @Test
    public void unknownTypeAndForbiddenLagDecodeToNothing() {
        byte[] frame = new byte[24];
        // 5 in the first byte is a frame type the decoder rejects.
        frame[0] = 5;
        assertEquals(0, decodeThrice(frame).length);
        frame[0] = 0;
        frame[3] = (byte) 0xf8; // lag bits 27 to 33: 127
        frame[4] = 3;
        assertEquals(0, decodeThrice(frame).length);
    }
}
