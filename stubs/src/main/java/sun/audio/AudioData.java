// Stand-in for sun.audio.AudioData, which left the JDK with Java 9: a whole sound, 8 kHz mu-law.
package sun.audio;

public class AudioData {

    byte[] buffer;

    AudioData(byte[] buffer) {
        this.buffer = buffer;
    }
}
