/*
 * Writes streams of records into memory ('S' starts a channel, 'F' carries a frame, 'E' ends it,
 * 'A' adds an action), saves them to a temp file, and starts hm35master on it through AppletHost
 * as a browser would. Tests then poll the master's channels, the G.723 player's state codes and
 * counters, and the GUI controls, because playback runs on the master's own threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

// The master as a host starts it, on streams written by the test.
public class hm35masterTest {

    /**
     * Records pile up in bytes until play() writes everything so far to the file; a test can also
     * cut or rewrite this buffer first.
     */
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Copies a classpath resource one byte at a time; a resource that is not found makes
     * getResourceAsStream return null, and the read then throws.
     */
    static byte[] resource(String name) throws IOException {
        InputStream in = hm35masterTest.class.getResourceAsStream(name);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            data.write(b);
        }
        return data.toByteArray();
    }

    void start(int channel, String name, int totalLength, int capacity) throws IOException {
        out.write('S');
        out.write(channel);
        out.writeUTF(name);
        out.writeInt(0); // mediaType, encoding, controlType, options
        out.writeInt(totalLength);
        out.writeInt(capacity);
        out.writeInt(0);
    }

    /**
     * The fields after the channel (int timestamp, type byte, short flags, int length) follow the
     * parameters of consumeFrame, whose length hm35probe logs as "frame n".
     */
    void frame(int channel, int type, byte[] data) throws IOException {
        out.write('F');
        out.write(channel);
        out.writeInt(0);
        out.write(type);
        out.writeShort(0);
        out.writeInt(data.length);
        out.write(data);
    }

    void end(int channel) throws IOException {
        out.write('E');
        out.write(channel);
    }

    void action(int channel, int event, int action) throws IOException {
        out.write('A');
        out.write(channel);
        out.write(event);
        out.writeInt(action);
    }

    // the speech as a G.723 track (rate 0) on channel 0, with the options chunk given.
    void speechTrack(byte[] options) throws IOException {
        byte[] speech = resource("/speech-6k4.g723");
        // The total length counts 30 ms for each 24 bytes of speech, the same rule as the seek
        // below: 600 bytes are 25 frames, which is 750 ms. Type 1 carries two zero bytes, type 2
        // the options chunk and type 0 the speech.
        start(0, "g723", speech.length / 24 * 30, speech.length);
        frame(0, 1, new byte[2]);
        frame(0, 2, options);
        frame(0, 0, speech);
        end(0);
    }

    /**
     * The host's base is the temp directory and its "file" parameter is the bare name, so the
     * master resolves the stream against its document base. init comes before start as in a
     * browser, and the method returns while the reader thread is still running.
     */
    hm35master play() throws Exception {
        File file = File.createTempFile("hm35", ".stream");
        file.deleteOnExit();
        FileOutputStream f = new FileOutputStream(file);
        f.write(bytes.toByteArray());
        f.close();
        AppletHost host = new AppletHost();
        host.base = file.getParentFile().toURI().toURL();
        host.parameters.put("file", file.getName());
        hm35master master = new hm35master();
        master.setStub(host);
        master.init();
        master.start();
        return master;
    }

    /**
     * Polls for up to 500 × 20 ms = 10 s for the channel's player to appear, and returns null if
     * it never does; the wait helpers below use the same limit.
     */
    static hm35player player(hm35master master, int channel) throws InterruptedException {
        for (int i = 0; i < 500 && master.channels[channel] == null; i++) {
            Thread.sleep(20);
        }
        return master.channels[channel];
    }

    static void waitState(hm35g723 player, int state) throws InterruptedException {
        for (int i = 0; i < 500 && player.getStateCode() != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, player.getStateCode());
    }

    static void waitLog(hm35probe probe, String entry, int count) throws InterruptedException {
        for (int i = 0; i < 500 && count(probe, entry) < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, count(probe, entry));
    }

    static int count(hm35probe probe, String entry) {
        int n = 0;
        for (int i = 0; i < probe.log.size(); i++) {
            n += entry.equals(probe.log.elementAt(i)) ? 1 : 0;
        }
        return n;
    }

    /**
     * The position bar reports through adjustmentValueChanged (called with a null event), and the
     * buttons report through actionPerformed with the control as source.
     */
    static void click(hm35master master, Object control) {
        if (control == master.positionBar) {
            master.adjustmentValueChanged(null);
        } else {
            master.actionPerformed(new java.awt.event.ActionEvent(control, 0, ""));
        }
    }

    // waits until the player's back-end has read more than bytes of its sound.
    static void waitPlayed(hm35g723 player, int bytes) throws InterruptedException {
        for (int i = 0; i < 500 && player.playedBytes <= bytes; i++) {
            Thread.sleep(20);
        }
        assertTrue(player.playedBytes > bytes);
    }

    // The stand-in sound card takes sound as fast as it comes, so a track plays in moments.
    @Test
    public void g723TrackPlaysToItsEndAndRunsThePassAction() throws Exception {
        start(1, "probe", 0, 0);
        // The probe is started before the action so that action 7, under event 30 on channel 0,
        // has a probe to reach.
        action(0, 30, 7);
        speechTrack(new byte[0]);
        hm35master master = play();
        hm35g723 player = (hm35g723) player(master, 0);
        // the track is stopped (-17) once before it plays, so the pass action comes first.
        waitLog((hm35probe) player(master, 1), "play 7", 1);
        waitState(player, -17);
        assertTrue(player.audio instanceof hm35JavaSound);
        // Polls until the stop button is disabled, which marks the end of the track.
        for (int i = 0; i < 500 && master.stopButton.isEnabled(); i++) {
            Thread.sleep(20);
        }
        assertTrue(master.playButton.isEnabled() && !master.stopButton.isEnabled());
        master.stop();
        master.destroy();
        // stop and destroy must end the player's control thread within a second.
        player.controlThread.join(1000);
        assertFalse(player.controlThread.isAlive());
    }

    @Test
    public void endlessLoopPausesResumesSeeksAndStops() throws Exception {
        speechTrack(new byte[] {0, 2, 0, 3, 0, 0, 0}); // loop count 0
        hm35master master = play();
        hm35g723 player = (hm35g723) player(master, 0);
        waitPlayed(player, 0);
        click(master, master.pauseButton);
        // -15 is the paused code; playedBytes must then stay still for 200 ms.
        assertEquals(-15, player.getStateCode());
        int played = player.playedBytes;
        Thread.sleep(200);
        assertEquals(played, player.playedBytes);
        click(master, master.playButton);
        waitPlayed(player, played);
        master.positionBar.setValue(600); // stream bytes: 750 ms, frame 25
        click(master, master.positionBar);
        // A seek leaves the player stopped (-17), with the stream at byte 600 and the sound
        // back-end at 750 ms.
        assertEquals(-17, player.getStateCode());
        assertEquals(600, player.inputPosition);
        assertEquals(750, ((hm35JavaSound) player.audio).savedMillisPosition);
        click(master, master.playButton);
        // Playing resumes after the seek and must pass 25 × 240 = 6000 played bytes.
        waitPlayed(player, 25 * 240);
        click(master, master.stopButton);
        waitState(player, -17);
        master.destroy();
    }

    @Test
    public void loopCountOfTwoPlaysTwoPasses() throws Exception {
        speechTrack(new byte[] {0, 2, 0, 3, 0, 2, 0});
        hm35master master = play();
        hm35g723 player = (hm35g723) player(master, 0);
        // Polls until the line has taken 2 × 8160 = 16320 bytes, then waits for the stop after the
        // second pass.
        for (int i = 0; i < 500 && player.getLinePosition(player.audioLine, false) < 2 * 8160; i++) {
            Thread.sleep(20);
        }
        waitState(player, -17);
        // what the line took: two passes of 8160 bytes, the last read filled out to the line's buffer.
        long played = player.getLinePosition(player.audioLine, false);
        assertTrue(played >= 2 * 8160 && played < 3 * 8160);
        master.destroy();
    }

    @Test
    public void controlsFollowTheGuiAndSensitiveBits() throws Exception {
        hm35master master = new hm35master();
        master.init();
        hm35player player = new hm35player();
        // setGUI alone leaves play and stop visible but disabled, and the position bar visible and
        // enabled, while the pause button and time label are hidden.
        master.setGUI(player, 0x400 | 0x200 | 0x8, 0);
        assertTrue(master.playButton.isVisible() && !master.playButton.isEnabled());
        assertTrue(master.stopButton.isVisible() && !master.stopButton.isEnabled());
        assertTrue(master.positionBar.isVisible() && !master.pauseButton.isVisible() && !master.timeLabel.isVisible());
        assertTrue(master.positionBar.isEnabled() && master.timeLabel.isEnabled());
        // setSensitive(0x400, 0x600) must enable play and not stop, and setSensitive(0x600, 0x200)
        // must turn that around.
        master.setSensitive(player, 0x400, 0x600);
        assertTrue(master.playButton.isEnabled() && !master.stopButton.isEnabled());
        master.setSensitive(player, 0x600, 0x200);
        assertTrue(!master.playButton.isEnabled() && master.stopButton.isEnabled());
        assertEquals(player, master.guiPlayer);
    }

    @Test
    public void unknownPlayerIsReportedAndItsRecordsSkipped() throws Exception {
        // Channel 0 names no known player: the status reports it, the channel stays null, and its
        // 5-byte frame is skipped, so the probe logs only its own frame of 3.
        start(0, "nosuch", 0, 0);
        frame(0, 0, new byte[5]);
        end(0);
        start(1, "probe", 0, 0);
        frame(1, 0, new byte[3]);
        end(1);
        hm35master master = play();
        master.readerThread.join(5000);
        assertEquals("No player for nosuch", master.statusText.getText());
        assertNull(master.channels[0]);
        assertEquals("[frame 3, end]", ((hm35probe) master.channels[1]).log.toString());
    }

    @Test
    public void streamCutShortEndsTheReader() throws Exception {
        start(1, "probe", 0, 0);
        frame(1, 0, new byte[100]);
        // Dropping the last 50 bytes cuts the 100-byte frame short; the reader must end with
        // "Stream failed" and without handing the probe a partial frame.
        byte[] whole = bytes.toByteArray();
        bytes.reset();
        out.write(whole, 0, whole.length - 50);
        hm35master master = play();
        master.readerThread.join(5000);
        assertFalse(master.readerThread.isAlive());
        assertTrue(master.statusText.getText().startsWith("Stream failed"));
        assertEquals(0, ((hm35probe) master.channels[1]).log.size());
    }
}
