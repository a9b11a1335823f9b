import java.io.DataInputStream;
import java.util.Vector;

// A player the tests' streams name ("probe"): it logs what the master hands it.
public class hm35probe extends hm35player {

    public Vector log = new Vector();

    public int play(int command) {
        log.addElement("play " + command);
        return 0;
    }

    public int consumeFrame(byte channel, int timestamp, byte chunkType, short flags, int length, int numHeaderBytes,
            DataInputStream in) {
        log.addElement("frame " + length);
        return length;
    }

    public boolean endOfData(byte channel) {
        log.addElement("end");
        return false;
    }
}
