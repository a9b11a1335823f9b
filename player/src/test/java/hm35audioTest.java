import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.SourceDataLine;

import org.junit.Test;

// The audio back-ends driven by hm35player's line calls, on the stand-in sound card.
public class hm35audioTest {

    hm35player player = new hm35player();
    Silence sound = new Silence();

    // silence up to the limit, counting the bytes read of it; like a player, it is not read while it pauses.
    static class Silence extends InputStream {
        volatile long count;
        long limit = Long.MAX_VALUE;

        public int read() {
            count++;
            return 0x7f;
        }

        public synchronized int read(byte[] b, int off, int len) {
            len = (int) Math.min(len, limit - count);
            count += len;
            return len == 0 ? -1 : len;
        }
    }

    static byte[] soundFile(AudioFormat format, AudioFileFormat.Type type) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[4000]), format,
            4000 / format.getFrameSize()), type, file);
        return file.toByteArray();
    }

    Object streamLine() {
        return player.createLine(sound, (byte) 2, (byte) 1, (byte) 1, 8000, 8, 1, 1, 8000, true);
    }

    // pause stops the reading; returns what was read by then.
    long pauseStopsReading(Object line) throws InterruptedException {
        for (int i = 0; i < 250 && sound.count == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(sound.count > 0);
        player.pauseLine(line);
        Thread.sleep(100);
        long read = sound.count;
        Thread.sleep(200);
        assertEquals(read, sound.count);
        return read;
    }

    // waits until the streaming thread has read the sound to its end, then for the line to play it.
    void streamEnds(Object line) throws InterruptedException {
        for (int i = 0; i < 250 && ((hm35JavaSound) player.audio).playThread != null; i++) {
            Thread.sleep(20);
        }
        ((SourceDataLine) line).drain();
    }

    // Pause and stop come while the stream is fed, and end at once.
    @Test(timeout = 10000)
    public void javaSoundStreamLineOpensPlaysPausesAndStops() throws Exception {
        player.initAudio();
        assertTrue(player.audio instanceof hm35JavaSound);
        SourceDataLine line = (SourceDataLine) streamLine();
        player.startLine(line);
        long position = 0;
        for (int i = 0; i < 250 && position == 0; i++) {
            Thread.sleep(20);
            position = player.getLinePosition(line, false);
        }
        assertTrue(position > 0 && position <= sound.count);
        long read = pauseStopsReading(line);
        player.startLine(line);
        for (int i = 0; i < 250 && sound.count == read; i++) {
            Thread.sleep(20);
        }
        player.stopLine(line);
        assertFalse(line.isOpen());
    }

    // 24-bit frames of 3 bytes: the 400-byte reads end inside a frame, which the next read completes.
    @Test
    public void javaSoundStreamLineWritesEveryFrameItReads() throws Exception {
        player.initAudio();
        sound.limit = 12000;
        Object line = player.createLine(sound, (byte) 2, (byte) 0, (byte) 1, 8000, 24, 1, 3, 8000, true);
        player.startLine(line);
        streamEnds(line);
        assertEquals(12000, player.getLinePosition(line, false));
        player.stopLine(line);
    }

    // Stereo, 16000 bytes a second, from an offset of one second; a pause and a resume on the same line.
    @Test
    public void javaSoundStreamPositionCountsTheLineOnce() throws Exception {
        player.initAudio();
        sound.limit = 4000;
        Object line = player.createLine(sound, (byte) 2, (byte) 0, (byte) 1, 8000, 8, 2, 2, 8000, true);
        player.setLinePosition(line, false, 16000);
        player.startLine(line);
        streamEnds(line);
        assertEquals(20000, player.getLinePosition(line, false));
        player.pauseLine(line);
        assertEquals(1250, player.getLinePosition(line, true));
        sound.limit = 8000;
        player.startLine(line);
        streamEnds(line);
        assertEquals(24000, player.getLinePosition(line, false));
        assertEquals(1500, player.getLinePosition(line, true));
        player.stopLine(line);
    }

    @Test(timeout = 10000)
    public void javaSoundPlaysAWholeSoundAsAClipAndStopsItsLoop() throws Exception {
        player.initAudio();
        byte[] wav = soundFile(new AudioFormat(8000, 16, 1, true, false), AudioFileFormat.Type.WAVE);
        Clip clip = (Clip) player.createLine(new ByteArrayInputStream(wav), (byte) 1, (byte) -1, (byte) 1, 8000, 16,
            1, 2, 8000, false);
        player.startLine(clip);
        for (int i = 0; i < 250 && clip.getFramePosition() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(clip.getFramePosition() > 0);
        player.closeLine(clip);
        assertFalse(clip.isOpen());
    }

    // The fallback where Java Sound is missing.
    @Test
    public void sunAudioPlaysTheStreamPausesAndStops() throws Exception {
        player.audio = new hm35SunAudio();
        InputStream line = (InputStream) streamLine();
        assertSame(player.audio, line);
        player.startLine(line);
        long read = pauseStopsReading(line);
        assertEquals(read / 8, player.getLinePosition(line, true));
        // waiting: the source is read on and silence handed out instead.
        player.audio.update(null, new Object[] {new Integer(5), line});
        byte[] silence = new byte[2000];
        int count = line.read(silence, 0, 2000);
        assertTrue(count > 0 && silence[0] == 127 && silence[count - 1] == 127);
        player.stopLine(line);
        assertEquals(-1, line.read(new byte[1], 0, 1));
    }

    @Test
    public void sunAudioPlaysAWholeSound() throws Exception {
        player.audio = new hm35SunAudio();
        byte[] au = soundFile(new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, true),
            AudioFileFormat.Type.AU);
        InputStream whole = (InputStream) player.createLine(new ByteArrayInputStream(au), (byte) 1, (byte) 0,
            (byte) 0, 8000, 8, 1, 1, 8000, true);
        assertEquals(4000, whole.available());
        player.startLine(whole);
        for (int i = 0; i < 250 && whole.available() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, whole.available());
    }
}
