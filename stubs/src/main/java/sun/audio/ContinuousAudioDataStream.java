// Stand-in for sun.audio.ContinuousAudioDataStream, which left the JDK with Java 9: reads an
// AudioData over and over.
package sun.audio;

public class ContinuousAudioDataStream extends AudioDataStream {

    public ContinuousAudioDataStream(AudioData data) {
        super(data);
    }

    public synchronized int read(byte[] b, int off, int len) {
        if (pos == count) {
            pos = 0;
        }
        return super.read(b, off, len);
    }
}
