// Stand-in for sun.audio.AudioStream, which left the JDK with Java 9: reads a sound file with Java
// Sound into an AudioData of 8 kHz mu-law.
package sun.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Unlike the JDK's AudioStream, which is a FilterInputStream, this stub cannot be read as a stream
 * itself and only hands out the whole sound through getData.
 */
public class AudioStream {

    AudioData data;

    public AudioStream(InputStream in) throws IOException {
        try {
            AudioInputStream sound = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            if (!sound.getFormat().matches(AudioPlayer.ULAW)) {
                sound = AudioSystem.getAudioInputStream(AudioPlayer.ULAW,
                    AudioSystem.getAudioInputStream(AudioPlayer.PCM, sound));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = sound.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            data = new AudioData(out.toByteArray());
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e.getMessage());
        }
    }

    public AudioData getData() {
        return data;
    }
}
