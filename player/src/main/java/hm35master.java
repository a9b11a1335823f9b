/*
 * Reads the presentation stream on a reader thread and routes each record, by its channel byte, to
 * that channel's player. The player is created from its name on the channel's first 'S' record. A
 * second clock thread blinks the players every 500 ms while playing is 1, and both threads share
 * run(): which loop a thread takes depends on which thread field it matches. Players call back
 * through setGUI, setSensitive, setBufferLimits and the report methods to drive the shared
 * controls. They call handleMediaEvent and handleAction to run the actions collected from 'A'
 * records.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

// The program's start: reads the stream named by the parameter "file", creates a player for each
// track, hands it the track's records and offers the player's controls.
//
// Records (big-endian) until the end of the stream:
//   'S' channel u8, player name UTF, mediaType u8, encoding u8, controlType u8, options u8,
//       totalLength s32 (ms), bufferCapacity s32, startThreshold s32
//   'F' channel u8, timestamp s32, chunkType u8, flags s16, length s32, then length bytes
//   'E' channel u8
//   'A' channel u8, event u8, action s32
public class hm35master extends Applet implements Runnable, ActionListener, AdjustmentListener {

    // bytes of a frame record before its data.
    static final int FRAME_HEADER = 13;

    /**
     * GridLayout(1, 0) gives each player added by readStream its own column in a single row.
     */
    public Panel view;
    public Button playButton;
    public Button stopButton;
    public Button pauseButton;
    public Label blinkLight;
    public Scrollbar positionBar;
    public Label timeLabel;
    public Label statusText;
    // the controls with their bits.
    public Component[] controls;
    /**
     * Pairs by index with controls: Play 0x400, Stop 0x200, Pause 0x100, blink light 0x80,
     * position bar 0x8, time label 0x4. Reordering one array without the other changes which bit
     * drives which control.
     */
    public int[] controlBits = {0x400, 0x200, 0x100, 0x80, 0x8, 0x4};

    public Vector players = new Vector();
    /**
     * Indexed by the unsigned channel byte, so every value readUnsignedByte returns (0 to 255)
     * fits.
     */
    public hm35player[] channels = new hm35player[256];
    // actions by (channel << 8 | event).
    public Hashtable actions = new Hashtable();
    // the player the controls drive.
    public hm35player guiPlayer;
    public Thread readerThread;
    public Thread clockThread;
    public int playing;
    public int bufferTotal;
    /**
     * Starts at -1 so that the first report of 0% or more always writes the status.
     */
    public int bufferPercent = -1;

    public void init() {
        setLayout(new BorderLayout());
        view = new Panel(new GridLayout(1, 0));
        add("Center", view);
        Panel bar = new Panel(new BorderLayout());
        Panel buttons = new Panel();
        controls = new Component[] {playButton = new Button("Play"), stopButton = new Button("Stop"),
            pauseButton = new Button("Pause"), blinkLight = new Label("*"),
            positionBar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 1), timeLabel = new Label("0:00")};
        // Every control starts hidden until a player calls setGUI. The position bar takes its own
        // North slot instead of the button row.
        for (int i = 0; i < controls.length; i++) {
            controls[i].setVisible(false);
            if (controls[i] != positionBar) {
                buttons.add(controls[i]);
            }
        }
        playButton.addActionListener(this);
        stopButton.addActionListener(this);
        pauseButton.addActionListener(this);
        positionBar.addAdjustmentListener(this);
        bar.add("North", positionBar);
        bar.add("Center", buttons);
        bar.add("South", statusText = new Label(""));
        add("South", bar);
    }

    public void start() {
        // The applet may call start again after stop. The null check keeps the two threads from
        // starting twice, while the players are restarted every time.
        if (readerThread == null) {
            readerThread = new Thread(this, "hm35 reader");
            readerThread.start();
            clockThread = new Thread(this, "hm35 clock");
            clockThread.start();
        }
        for (int i = 0; i < players.size(); i++) {
            ((hm35player) players.elementAt(i)).start();
        }
    }

    public void stop() {
        for (int i = 0; i < players.size(); i++) {
            ((hm35player) players.elementAt(i)).stop();
        }
    }

    public void destroy() {
        // Clearing clockThread makes the clock loop in run() exit after its current sleep. The
        // reader thread is not stopped here.
        clockThread = null;
        for (int i = 0; i < players.size(); i++) {
            ((hm35player) players.elementAt(i)).destroy();
        }
    }

    public void run() {
        Thread thread = Thread.currentThread();
        // The reader thread fails this test at once and goes on to the read below. The clock
        // thread leaves the loop only when clockThread is cleared, and then skips the read.
        while (thread == clockThread) {
            try {
                // Interrupts are swallowed; only clearing clockThread ends the loop.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            // playing is rechecked on each step, so a change in the middle of the loop stops
            // blinking the remaining players.
            for (int i = 0; playing == 1 && i < players.size(); i++) {
                ((hm35player) players.elementAt(i)).toggleBlink();
            }
        }
        if (thread == readerThread) {
            try {
                // The file name resolves against the page's document base. Any failure to open or
                // read the stream ends in the catch and is shown as the status.
                readStream(new DataInputStream(new BufferedInputStream(
                    new URL(getDocumentBase(), getParameter("file")).openStream())));
            } catch (Exception e) {
                statusText.setText("Stream failed: " + e);
            }
        }
    }

    // hands each record to the player of its channel; the records of a channel without one are skipped.
    private void readStream(DataInputStream in) throws Exception {
        int record;
        // read() returns -1 only at a clean end between records. An end inside a record makes the
        // readX and readFully calls throw EOFException, which run() shows as the status.
        while ((record = in.read()) != -1) {
            int channel = in.readUnsignedByte();
            // Looked up before the switch. For an 'S' record, null marks the channel's first
            // start; later 'S' records reuse the player and only call startOfData again.
            hm35player player = channels[channel];
            switch (record) {
            case 'S':
                // Every field is read before anything can fail, so the stream stays on the next
                // record even when no player class exists.
                String name = in.readUTF();
                byte mediaType = in.readByte();
                byte encoding = in.readByte();
                byte controlType = in.readByte();
                byte options = in.readByte();
                int totalLength = in.readInt();
                int bufferCapacity = in.readInt();
                int startThreshold = in.readInt();
                if (player == null) {
                    try {
                        // The class name is "hm35" plus the given name, e.g. "g723" loads
                        // hm35g723. A failure leaves the channel empty, so its later records are
                        // read and dropped.
                        player = (hm35player) Class.forName("hm35" + name).newInstance();
                    } catch (Exception e) {
                        statusText.setText("No player for " + name);
                        break;
                    }
                    // Only a player whose init returns 0 is added to the view; the others are
                    // still registered and receive data.
                    if (player.init(this) == 0) {
                        view.add(player);
                        validate();
                    }
                    player.channel = (byte) channel;
                    channels[channel] = player;
                    players.addElement(player);
                    player.start();
                }
                player.startOfData(mediaType, encoding, controlType, options, totalLength, bufferCapacity,
                    startThreshold);
                break;
            case 'F':
                int timestamp = in.readInt();
                byte chunkType = in.readByte();
                short flags = in.readShort();
                int length = in.readInt();
                // The frame is read in full even without a player, which keeps the stream on
                // record boundaries. A negative length makes the allocation throw and ends the
                // stream.
                byte[] frame = new byte[length];
                in.readFully(frame);
                if (player != null) {
                    // The player gets a stream over just these bytes and cannot read past the
                    // frame. FRAME_HEADER tells it how many record bytes preceded the data.
                    player.consumeFrame((byte) channel, timestamp, chunkType, flags, length, FRAME_HEADER,
                        new DataInputStream(new ByteArrayInputStream(frame)));
                }
                break;
            case 'E':
                if (player != null) {
                    player.endOfData((byte) channel);
                }
                break;
            case 'A':
                // The key puts the channel in bits 8 to 15 and the event in bits 0 to 7: channel 2
                // with event 5 gives 0x205. Repeated records append, so the same action can be
                // listed twice.
                Integer key = new Integer(channel << 8 | in.readUnsignedByte());
                Vector list = (Vector) actions.get(key);
                if (list == null) {
                    actions.put(key, list = new Vector());
                }
                list.addElement(new Integer(in.readInt()));
                break;
            default:
                // An unknown record byte ends the stream, since its length cannot be known.
                throw new IOException("unknown record " + record);
            }
        }
        in.close();
    }

    public void actionPerformed(ActionEvent e) {
        // Any other source is the Pause button, the only other action listener registered.
        if (e.getSource() == playButton) {
            guiPlayer.play(1);
        } else if (e.getSource() == stopButton) {
            guiPlayer.play(0);
        } else {
            guiPlayer.pause();
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // The bar's value goes to the player as its seek position; setBufferLimits sets the bar's
        // range.
        guiPlayer.seekByTime(positionBar.getValue());
    }

    /**
     * p's controls: those whose bits are in controls are shown; Play, Stop, Pause and the blink
     * light are enabled when in flags, the position bar and the time label stay enabled.
     */
    public void setGUI(hm35player p, int controls, int flags) {
        guiPlayer = p;
        for (int i = 0; i < controlBits.length; i++) {
            // The parameter shadows the field, so this.controls is the component array.
            this.controls[i].setVisible((controls & controlBits[i]) != 0);
        }
        // 0x780 is 0x400|0x200|0x100|0x80, covering Play, Stop, Pause and the blink light. The bar
        // and time label bits lie outside the mask.
        setSensitive(p, 0x780, flags);
        validate();
    }

    public void setSensitive(hm35player p, int mask, int flags) {
        for (int i = 0; i < controlBits.length; i++) {
            // A control whose bit is outside mask keeps its current enabled state.
            if ((mask & controlBits[i]) != 0) {
                controls[i].setEnabled((flags & controlBits[i]) != 0);
            }
        }
    }

    public void setBufferLimits(int total, int capacity, int x) {
        bufferTotal = total;
        // A minimum of 0, maximum of total and visible amount of 1 give getValue a range of 0 to
        // total - 1, starting at 0.
        positionBar.setValues(0, 1, 0, total);
    }

    public void reportPosition(int position, int seconds) {
        positionBar.setValue(position);
        // Seconds become m:ss: 75 gives 1:15, and 65 gives 1:05 through the ":0" branch.
        timeLabel.setText(seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60);
    }

    // shows the share of the track received.
    public void reportBufferLevel(int level) {
        // With no total known, e.g. before setBufferLimits, the level counts as 100%. Otherwise
        // 1500 of 6000 gives 25. The status is rewritten only when the whole percent changes.
        int percent = bufferTotal > 0 ? level * 100 / bufferTotal : 100;
        if (percent != bufferPercent) {
            bufferPercent = percent;
            statusText.setText("Received " + percent + "%");
        }
    }

    public void reportAudioError() {
        statusText.setText("Audio failed");
    }

    // 1 while the presentation plays: the clock then blinks the players every 500 ms.
    public void setPlaying(int playing) {
        this.playing = playing;
    }

    public Vector handleMediaEvent(hm35player p, byte channel, byte event, int x, int y, Object a, Object b) {
        // Builds the key as readStream does, masking both signed bytes to 0..255, so channel -1
        // becomes 255. Returns null where no 'A' record matched.
        return (Vector) actions.get(new Integer((channel & 0xff) << 8 | event & 0xff));
    }

    public void handleAction(Integer action) {
        // Each action value goes as a play command to every player, not only to the channel that
        // raised the event.
        for (int i = 0; i < players.size(); i++) {
            ((hm35player) players.elementAt(i)).play(action.intValue());
        }
    }
}
