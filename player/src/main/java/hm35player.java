/*
 * Default player: every hook the master calls returns a neutral value, so subclasses override only
 * what they need. Its thread loops in run(), calling runRun or runPause each turn according to
 * threadState, until playerThread no longer names it. The line calls pack a command code and
 * arguments into an Object array for the back-end's Observer.update, which answers in place in
 * slot 1. The report and GUI calls forward to the master set by init.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Panel;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Observer;
import java.util.Vector;

// Base of the hm35 players: the master hands each player its track, the player's thread runs
// runRun() until it pauses into runPause(), and the line calls drive the chosen audio back-end.
public class hm35player extends Panel implements Runnable {

    public hm35master masterObject;
    public byte channel;

    // the audio back-end (hm35JavaSound or hm35SunAudio) and the encoding it is fed.
    public Observer audio;
    /**
     * 2 after Java Sound loads, 1 after sun.audio loads, 0 until initAudio finds either.
     */
    public int outputEncoding;

    public Thread playerThread;
    // 0 runs runRun(), 1 runs runPause().
    public byte threadState;
    /**
     * Set when initAudio finds no back-end, or by reportAudioError.
     */
    public boolean disabled;

    public int init(hm35master master) {
        masterObject = master;
        setLayout(new BorderLayout());
        // Returning 0 tells the master to add this panel to its view.
        return 0;
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
        destroyThread();
    }

    public int startOfData(byte mediaType, byte encoding, byte controlType, byte options, int totalLength,
            int bufferCapacity, int startThreshold) {
        return 0;
    }

    public int consumeFrame(byte channel, int timestamp, byte chunkType, short flags, int length, int numHeaderBytes,
            DataInputStream in) {
        return 0;
    }

    public boolean endOfData(byte channel) {
        return false;
    }

    public void startThread(ThreadGroup group) {
        // The new thread runs this object's run(). Calling startThread again replaces
        // playerThread, so the earlier thread's loop ends at its next check.
        playerThread = new Thread(group, this);
        playerThread.start();
    }

    public void run() {
        Thread thread = Thread.currentThread();
        // Checked each turn, so clearing or replacing playerThread ends this loop only after the
        // current runRun or runPause returns.
        while (playerThread == thread) {
            if (threadState == 0) {
                runRun();
            } else if (threadState == 1) {
                runPause();
            }
        }
    }

    public void setThreadState(byte state) {
        threadState = state;
    }

    public void destroyThread() {
        // Does not interrupt: a thread blocked inside runRun keeps going until that call returns.
        playerThread = null;
    }

    public void sleep(long millis) {
        try {
            // Interrupts are swallowed, so the sleep may end early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public void runRun() {
    }

    public void runPause() {
    }

    /**
     * Java Sound plays 8-bit signed linear (encoding 2); where it cannot load, sun.audio plays
     * 8 kHz mu-law (encoding 1); with neither the player is disabled.
     */
    public void initAudio() {
        try {
            // Loaded by name so a missing class surfaces here. Throwable is caught because an
            // absent javax.sound raises an Error such as NoClassDefFoundError, not an Exception.
            audio = (Observer) Class.forName("hm35JavaSound").newInstance();
            outputEncoding = 2;
        } catch (Throwable e) {
            try {
                audio = (Observer) Class.forName("hm35SunAudio").newInstance();
                outputEncoding = 1;
            } catch (Throwable e2) {
                disabled = true;
            }
        }
    }

    public int getOutputEncoding() {
        return outputEncoding;
    }

    // hands the command array to the back-end and returns what it leaves in param[1].
    private Object lineCommand(Object[] param) {
        if (audio != null) {
            // With no back-end the array comes back unchanged, so the result is param[1] as
            // passed: the line, or the input stream for createLine.
            audio.update(null, param);
        }
        return param[1];
    }

    public Object createLine(InputStream in, byte kind, byte bufferSize, byte signed, float sampleRate,
            int sampleBits, int channels, int frameSize, float frameRate, boolean bigEndian) {
        // Command 0 creates a line. The int array holds kind, buffer size, signedness, 0 for
        // big-endian or 1 for little-endian, sample bits, channels and frame size; the float array
        // holds the sample and frame rates.
        return lineCommand(new Object[] {new Integer(0), in,
            new int[] {kind, bufferSize, signed, bigEndian ? 0 : 1, sampleBits, channels, frameSize},
            new float[] {sampleRate, frameRate}});
    }

    public void startLine(Object line) {
        // Command codes: 1 start, 2 pause, 3 stop, 4 close, 256 get position, 258 set position.
        lineCommand(new Object[] {new Integer(1), line});
    }

    public void pauseLine(Object line) {
        lineCommand(new Object[] {new Integer(2), line});
    }

    public void stopLine(Object line) {
        lineCommand(new Object[] {new Integer(3), line});
    }

    public void closeLine(Object line) {
        lineCommand(new Object[] {new Integer(4), line});
    }

    public long getLinePosition(Object line, boolean millis) {
        // Flag 0 asks for milliseconds and 1 for bytes; e.g. 16000 bytes of 8 kHz stereo 8-bit is
        // 1000 ms.
        Object position = lineCommand(new Object[] {new Integer(256), line, new int[] {millis ? 0 : 1}});
        // Anything but a Long, including the line echoed back when no back-end is set, reads as 0.
        return position instanceof Long ? ((Long) position).longValue() : 0;
    }

    public void setLinePosition(Object line, boolean millis, float position) {
        lineCommand(new Object[] {new Integer(258), line, new int[] {millis ? 0 : 1}, new float[] {position}});
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void reportAudioError() {
        // Marks the player disabled, as a failed initAudio does, then has the master show the
        // error.
        disabled = true;
        masterObject.reportAudioError();
    }

    public void setGUI(hm35player player, int controls, int flags) {
        masterObject.setGUI(player, controls, flags);
    }

    public void setSensitive(hm35player player, int mask, int flags) {
        masterObject.setSensitive(player, mask, flags);
    }

    public void setBufferLimits(int total, int capacity, int x) {
        masterObject.setBufferLimits(total, capacity, x);
    }

    public void reportPosition(int position, int seconds) {
        masterObject.reportPosition(position, seconds);
    }

    public void reportBufferLevel(int level) {
        masterObject.reportBufferLevel(level);
    }

    public Vector handleMediaEvent(hm35player player, byte channel, byte event, int x, int y, Object a, Object b) {
        return masterObject.handleMediaEvent(player, channel, event, x, y, a, b);
    }

    public void handleAction(Integer action) {
        masterObject.handleAction(action);
    }

    public Applet getMainApplet() {
        return masterObject;
    }

    // runs the actions registered for this player's channel and the event.
    public void temporalTrigger(byte event, int value) {
        // The value travels as x. A null result from the master means no action is registered.
        Vector actions = handleMediaEvent(this, channel, event, value, 0, null, null);
        for (int i = 0; actions != null && i < actions.size(); i++) {
            // Each action goes through handleAction, which sends it as a play command to every
            // player of the master.
            handleAction((Integer) actions.elementAt(i));
        }
    }

    // controls the master calls; the players override them.
    public int play(int command) {
        return 0;
    }

    public int pause() {
        return 0;
    }

    public void seekByTime(int position) {
    }

    public void toggleBlink() {
    }

    // the decoded stream that hm35inputstream(hm35player) reads; hm35g723 overrides them.
    public int read(byte[] b, int off, int len) {
        // -1 reads as end of stream to anyone reading through hm35inputstream(hm35player).
        return -1;
    }

    public int read() {
        return -1;
    }
}
