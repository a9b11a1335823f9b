// Stand-in for sun.audio.AudioPlayer, which left the JDK with Java 9: plays each started stream
// (8 kHz mu-law mono) through Java Sound until the stream ends or is stopped.
package sun.audio;

import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Unlike the JDK's AudioPlayer, which is itself a Thread that mixes all started streams, this stub
 * starts a separate thread and a separate line for each stream.
 */
public class AudioPlayer {

    public static final AudioPlayer player = new AudioPlayer();

    static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
    static final AudioFormat PCM = new AudioFormat(8000, 16, 1, true, false);

    // the streams being played, each with its thread.
    Hashtable playing = new Hashtable();

    public synchronized void start(final InputStream in) {
        Thread thread = new Thread("AudioPlayer") {
            public void run() {
                play(in, this);
            }
        };
        playing.put(in, thread);
        thread.start();
    }

    public synchronized void stop(InputStream in) {
        playing.remove(in);
    }

    void play(InputStream in, Thread thread) {
        try {
            AudioInputStream pcm = AudioSystem.getAudioInputStream(PCM,
                new AudioInputStream(in, ULAW, AudioSystem.NOT_SPECIFIED));
            SourceDataLine line = AudioSystem.getSourceDataLine(PCM);
            line.open(PCM);
            line.start();
            byte[] buffer = new byte[800];
            int count;
            while (playing.get(in) == thread && (count = pcm.read(buffer, 0, buffer.length)) != -1) {
                if (count == 0) {
                    Thread.sleep(10);
                }
                line.write(buffer, 0, count - count % 2);
            }
            line.drain();
            line.close();
        } catch (Exception e) {
        }
        synchronized (this) {
            if (playing.get(in) == thread) {
                playing.remove(in);
            }
        }
    }
}
