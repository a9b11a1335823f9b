/*
 * Plays audio through sun.audio's AudioPlayer. Whole sounds (kind 1) are wrapped as
 * AudioDataStream, or as ContinuousAudioDataStream to loop, while streams (kind 2) are served
 * through this object's own read methods. Those methods pull from sourceStream while PLAYING, hand
 * out silence while WAITING and return 0 bytes while PAUSED or DRAINING. update dispatches
 * numbered commands; command 0 puts the playable stream in param[1], which later commands pass
 * back. Starting playback also starts a watchdog thread that sets ERROR if the player never reads,
 * and byteCount, counting bytes handed out, serves as the position.
 */
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;
import sun.audio.ContinuousAudioDataStream;

// Carries out hm35 audio player commands with sun.audio. For streams this
// object is itself the input stream handed to the AudioPlayer.
public class hm35SunAudio extends InputStream implements Runnable, Observer {

    static final byte CLOSED = 0;
    static final byte PAUSED = 1;
    static final byte PLAYING = 2;
    static final byte WAITING = 3;
    static final byte DRAINING = 4;
    static final byte ERROR = 5;


    // silence handed out instead of the source data.
    public static byte silence[] = new byte[1000];
    
    static {
		// mid value of sunaudio's is silence;
        for (int i = 0; i < 1000;i++) {
            // read() hands out 0x7f for silence too, so both paths give the same silent value.
            silence[i] = (byte)127;
        }
    }

    public byte state = CLOSED;

    public InputStream sourceStream;
    public Thread playThread;
    
    /**
     * Time positions are this divided by 8, so 16000 bytes report 2000.
     */
    public long byteCount;

    // counted down by each read; still above zero after the wait means the player never read.
    public int idleCounter;

    public byte discardBuffer[] = new byte[1024];
    
    final public void run() {
	
		if (playThread != null) {
			// Polls every 100 ms for up to 3000 ms, stopping early once reads bring idleCounter to
			// 0.
			int i = 3000;
		    while (i > 0 && idleCounter > 0) {
				try{Thread.sleep(100);} catch (Exception ex) {
					}
				i -= 100;
		    }
		    // No reads reached the player in time, so the stream is dropped and command 259
		    // reports the failure.
		    if (idleCounter > 0) {
				sourceStream = null;
				state = ERROR;
		    }
		}
		playThread = null;
    }

    public final int read(byte byteArray[], int offset, int length) {

		// Each read counts down the watchdog, whatever the state.
		if (idleCounter > 0) {
	    	idleCounter--;
		}
		
		int returnVal = -1;
		switch (state) {
			case CLOSED:
			    return -1;
			case PAUSED:
			case DRAINING:
			    return 0;
			case PLAYING:
	        	try {
					returnVal = sourceStream.read(byteArray, offset, length);
					// if 0 return default of silence.
					if (returnVal == 0) {
					    byteArray[offset] = (byte)127;
						returnVal = 1;
					} else {
					    // End of source (-1) is not counted, so byteCount matches the bytes
					    // actually handed out.
					    if (returnVal != -1 ) byteCount += returnVal;
					}
		    	} catch (Exception ex) {
					sourceStream = null;
					returnVal = -1;
	    		}
				return returnVal;
			case WAITING:
		    	// consume the source and write silence instead
				try {
				    // At most one silence buffer is handed out a call. At end of source returnVal
				    // is -1, the copy then throws on the negative length, and -1 is returned.
				    length = Math.min(length, silence.length);
				    returnVal = sourceStream.read(discardBuffer, 0, length);
				    // A short source read shrinks the copy, so only as much silence goes out as
				    // source was consumed.
				    if (returnVal < length) {
						length = returnVal;
					}
				    System.arraycopy(silence, 0, byteArray, offset, length);
				    returnVal = length;
					byteCount += length;
				}
		    	catch (Exception ex) {
				}
				return returnVal;
		
		default:
		    // can't read
		    return -1;
		}
	}
    
    public final int read() {

		switch (state) {
			case CLOSED:
		    	return -1;
			case PAUSED:
			case DRAINING:
			case WAITING:
		    	return 0x7f;
			case PLAYING:
			int returnVal = 255;
				try {
					returnVal = sourceStream.read();
					// A source byte of 0 is replaced by silence and is not counted in byteCount.
					if (returnVal == 0) {
						return 0x7f;
					}
					if (returnVal != -1) byteCount++;
		    	}
		    	catch (Exception ex) {
					sourceStream = null;
					returnVal = -1;
		    	}
				return returnVal;
		}
		return -1;
	}

    private final void stopPlayback(Object sLine) {

		if (sLine != null) {
			try {
		    	// Resetting the count makes a later start report positions from zero.
		    	byteCount = 0;
		    	state = CLOSED;
		    	AudioPlayer.player.stop((InputStream)sLine);
			}
			catch (Exception ex) {
			}
		}
    }

    private final void startPlayback(Object sLine) {

		if (sLine != null) {
			try {
				state = PLAYING;
				// The player must make two reads before the watchdog gives up.
				idleCounter = 2;
				// run clears playThread when it ends, so each start without a live watchdog gets a
				// new one.
				if (playThread == null) {
					playThread = new Thread(this);
					playThread.start();
				}
				try {
					AudioPlayer.player.start((InputStream)sLine);
				} catch (Exception ex) {
					System.out.println("hm35SunAudio.start(). caught error " + ex);
				}
			}
			catch (Exception ex) {
			}
		}
    }

    private final Object openStream(Object[] param) {
		
		Object sStream=null;
		int kind = ((int[])param[2])[0];
		InputStream iStream=(InputStream)param[1];

		if (kind == 1) {
		    int numLoops = ((int[])param[2])[1];
		    if (iStream != null) {
				try {
				    // Both -1 and any count above 1 loop continuously; 0 or 1 plays once.
				    if (numLoops > 1) {
						numLoops = -1;
				    }
				    AudioStream s = new AudioStream(iStream);
				    sStream = numLoops == -1 ? new ContinuousAudioDataStream(
				    	s.getData()) : new AudioDataStream(s.getData());
				} catch (Exception e) {
				    sStream = null;
				}
		    }
		}
		if (kind == 2 && iStream != null) {
		    try {
			  	// The player then reads the source through this object's read methods.
			  	sourceStream = iStream;
			  	sStream = this;
			} catch (Exception ex) {
		    	sStream = null;
		    	sourceStream = null;
			}
		}
		return sStream;
    }
	
    public final void update(Observable observable, Object arg) {

		Object[] param = (Object[])arg;
		Object sLine;
		
		int command = ((Integer)param[0]).intValue();
		switch (command) {
		case 0:
			sLine = openStream(param);
			// The inputs are cleared so param[1] holds either the opened stream or null.
			param[2] = null;
			param[1] = null;
			if (sLine != null) {
				param[1] = sLine;
				break;
			}
			break;
		case 1:
			startPlayback(param[1]);
			break;
		case 2:
			sLine = param[1];
			if (sLine != null)
				state = PAUSED;
			break;
		case 3:
			stopPlayback(param[1]);
			break;
		case 4:
			stopPlayback(param[1]);
			break;
		case 5:
			sLine = param[1];
			if (sLine != null) state = WAITING;
			break;
		case 256:
			long lPosition = 0;
			sLine = param[1];
			boolean useTime = ((int[])param[2])[0] == 0;
			if (sLine != null) {
				if (useTime) {
					lPosition = byteCount / 8;
				} else {
					lPosition = byteCount;
				}
			} else {
				// -1 marks that no stream was passed.
				lPosition = -1;
			}
			param[1] = new Long(lPosition);
			break;
		case 257:
			int[] draining = (int[])param[2];
			// Always reports draining.
			draining[0] = 1;
			break;
		case 258:
			long iPosition = 0;
			double scale = 1;
			sLine = param[1];
			useTime = ((int[])param[2])[0] == 0;
			// Time values are multiplied by 8, the inverse of command 256, so 2000 sets byteCount
			// to 16000.
			if (useTime) scale = 8;
			iPosition = (long)(((float[])param[3])[0] * scale);
			if (sLine != null) {
	             byteCount = iPosition;
	         }
			break;
		case 259:
			int[] failed = (int[])param[2];
			failed[0] = state == ERROR ? 1 : 0;
			break;
		}
    }
}
