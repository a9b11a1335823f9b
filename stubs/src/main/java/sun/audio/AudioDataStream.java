// Stand-in for sun.audio.AudioDataStream, which left the JDK with Java 9: reads an AudioData once.
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {

    public AudioDataStream(AudioData data) {
        super(data.buffer);
    }
}
