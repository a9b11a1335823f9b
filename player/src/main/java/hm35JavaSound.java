import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

// Carries out hm35 audio player commands with Java Sound: whole sounds are
// played as clips, streams are written to a source data line by a thread.
public class hm35JavaSound implements Runnable, Observer {

    static final byte CLOSED = 0;
    static final byte PAUSED = 1;
    static final byte PLAYING = 2;
    static final byte WAITING = 3;
    static final byte DRAINING = 4;
    static final byte ERROR = 5;
    
    public int frameSize = 1;
    public int bufferSize;
    
    public long millisPosition;
    public long bytePosition;
    public long savedMillisPosition;
    public long savedBytePosition;
    
    public byte state = CLOSED;
    
    public float bytesPerSecond = 8000;
    
    public InputStream sourceStream;
    public AudioFormat format;
    public DataLine.Info lineInfo;
    public SourceDataLine sourceLine;
    public Thread playThread;
    
   
    /**
     * Streaming thread: copies sourceStream into sourceLine while PLAYING, idles while PAUSED or
     * WAITING, and retries opening the line in ERROR until the state becomes CLOSED or the source
     * ends.
     */
    public final void run() {
	
		boolean finished = false;
		
		int written;
		int count = 0;
		int offset = 0;
		int remaining = 0;
		int carried = 0;
		
		if (sourceStream != null) {
			// A requested size of 1 means the line's own buffer size; any other request is
			// replaced by 400 bytes.
			if (bufferSize == 1) {
				bufferSize = sourceLine.getBufferSize();
		    } else {
				bufferSize = 400;
		    }
		    byte buffer[] = new byte[bufferSize];
			try {
			    while (!finished) {
			        switch (state) {
			        
			        case PLAYING:
			        
		            	count = sourceStream.read(buffer, carried, bufferSize - carried);
			    		if (count == -1) {
			    			finished = true;
					    } else {
							// the bytes carried over from the last read come first.
							count += carried;
							offset = 0;
							// Only whole frames are written. With count = 401 and frameSize = 4, 400
							// bytes are written and 1 is left over.
							remaining = count - count % frameSize;
							while (remaining > 0) {
		    					written = sourceLine.write(buffer, offset, remaining);
		    					offset = offset + written;
		    					remaining = remaining - written;
		    				}
			    			//get the leftover.
			    			if (count > offset ) {
								for (int i = 0; i < count - offset; i++) {
									buffer[i] = buffer[offset + i];
								}
							}
						// The next read appends after the leftover bytes now at the buffer
						// start.
						carried = count % frameSize;
			    		}
			    		break;
			    		
			    	case WAITING:
			    	case PAUSED:
			    	
						Thread.sleep(50);
			    		break;
			    	
			    	case CLOSED:
			    	
			    		finished = true;
			    		break;
			    		
			    	case ERROR:
			    	
			    		// wait and try to open the line again.
			    		Thread.sleep(1000);
			    		// A failed open leaves the state at ERROR, so the loop tries again after
			    		// another second.
			    		try {
			    			sourceLine.open(format);
			    			sourceLine.start();
			    			state = PLAYING;
			    		}
			    		catch (Exception ex) {
			    		}
			    		break;
			    	}
				}
			}
			catch (Exception ex) {
				// Any read or write failure ends streaming and drops the source.
				sourceStream = null;
			}
		}
		// Cleared so the next startLine creates a new thread.
		playThread = null;
    }

    /**
     * useTime means position is in seconds, otherwise in bytes. 2.5 s at 8000 bytes a second saves
     * 2500 ms and 20000 bytes; 16000 bytes saves 2000 ms.
     */
    private final void setPosition(Object sLine, boolean useTime, float position) {
    
		if (sLine != null) {
			bytePosition = 0;
			millisPosition = 0;
		
		    if (useTime) {
				savedMillisPosition = (long)(position * 1000);
				savedBytePosition = (long)(position * bytesPerSecond);
		
		        if (millisPosition == 0 && bytePosition > 0)
				    millisPosition = (long)(bytePosition * 1000f / bytesPerSecond);
		    } else {
				savedBytePosition = (long)(position);
				savedMillisPosition = (long)(position * 1000 / bytesPerSecond);
		        if (bytePosition == 0 && millisPosition > 0)
				    bytePosition = (long)(millisPosition * bytesPerSecond);
		    }
		}
    }

    /**
     * Returns milliseconds when useTime and bytes otherwise. Closed or failed lines report 0.
     */
    private final long getPosition(Object sLine, boolean useTime) {

		if (state == CLOSED) return 0;
		if (state == ERROR) return 0;
		if (sLine != null) {
		    try {
				millisPosition = savedMillisPosition;
				bytePosition = savedBytePosition;
				// While paused only the saved offset counts; otherwise the line's own position is
				// added to it.
				if (state != PAUSED) {
				    if (useTime) {
					    millisPosition += ((DataLine)sLine).getMicrosecondPosition() / 1000;
			    	    bytePosition = (long)(millisPosition * bytesPerSecond / 1000);
					} else {
			    	    bytePosition += (long)((DataLine)sLine).getFramePosition()
			    	    	* ((DataLine)sLine).getFormat().getFrameSize();
						millisPosition = (long)(bytePosition * 1000f / bytesPerSecond);
				    }
				}
		    }
		    catch (Exception ex) {
		    }
		}
		
		if (useTime) return millisPosition; else return bytePosition;
    }
    
    /**
     * stopLine sets CLOSED first, which is what lets the streaming thread leave its loop before
     * the join.
     */
    private final void halt(Object sLine) {
    
    	stopLine(sLine);
		sourceStream = null;
		
		while (playThread != null && playThread.isAlive()) {
		    try{playThread.join(50);} catch (Exception e) {}
		}
		playThread = null;
	}
    
    
	/**
	 * Drains before stopping so queued audio plays out. An unopened or failed line is not touched.
	 * The streaming thread stops feeding and a clip stops first, or the drain would wait for them.
	 */
	private final void stopLine(Object sLine) {

		if (sLine != null) {
			if (state != CLOSED && state != ERROR) {
				state = CLOSED;
				if (sLine instanceof Clip) ((Clip)sLine).stop();
				((DataLine)sLine).drain();
				((DataLine)sLine).stop();
				((DataLine)sLine).close();
			    savedBytePosition = 0;
			    bytePosition = 0;
			    savedMillisPosition = 0;
			    millisPosition = 0;
			}
		}
		// the streaming thread ends when it sees the closed state.
		state = CLOSED;
    }
    
    /**
     * The line keeps running; the streaming thread just stops feeding it while PAUSED, which is
     * set before the drain so the drain ends. The line's position at the pause is added to the
     * saved offset; startLine takes it out again when the same line resumes.
     */
    private final void pauseLine(Object sLine) {

		if (sLine != null && state != PAUSED) {
			state = PAUSED;
			((DataLine)sLine).drain();
		    savedBytePosition += (long)((DataLine)sLine).getFramePosition()
		    	* ((DataLine)sLine).getFormat().getFrameSize();
		    bytePosition = 0;
		    savedMillisPosition += ((DataLine)sLine).getMicrosecondPosition() / 1000;
		    millisPosition = 0;
		}
		state = PAUSED;
    }
    
    /**
     * The line is opened only from CLOSED; from PAUSED or WAITING playback resumes on the already
     * open line. From PAUSED, the line's position that pauseLine added to the saved offset is taken
     * out again, as the line goes on counting from there.
     */
    private final void startLine(Object sLine) {

		try {
			if (sLine != null) {
				if (sLine instanceof SourceDataLine) {
					SourceDataLine sDLine = (SourceDataLine)sLine;
			    
					if (state == CLOSED) {
						sDLine.open(format);
						sDLine.start();
	                } else if (state == PAUSED) {
						savedBytePosition -= (long)sDLine.getFramePosition() * sDLine.getFormat().getFrameSize();
						savedMillisPosition -= sDLine.getMicrosecondPosition() / 1000;
	                }
					state = PLAYING;
					
					// At most one streaming thread; run() clears playThread when it ends.
					if (playThread == null) {
						playThread = new Thread(this);
						playThread.start();
					}
				}
				else {
					// A clip was already started by loop() in openLine; only the state changes
					// here.
					state = PLAYING;
				}
		    }
		} catch (LineUnavailableException lue) {
	    	// No streaming thread is started in this case; command 259 reports the error.
	    	state = ERROR;
	    } catch (Exception ex) {
		}
    }
    
    // returns the opened clip, the source line or null.
    private final Object openLine(Object[] param) {
    
		Object sLine=null;
		// param[1] is the source stream and param[2][0] the kind: 1 for a whole sound played as a
		// clip, 2 for a stream fed to a source line.
		int kind = ((int[])param[2])[0];
		InputStream iStream=(InputStream)param[1];

		if (kind == 1) {
    		try {
	    		AudioInputStream stream = AudioSystem.getAudioInputStream(iStream);
	    		AudioFormat streamFormat = stream.getFormat();
	    		// mu-law and a-law are converted to signed PCM of twice the sample size.
		        if (streamFormat.getEncoding() == AudioFormat.Encoding.ULAW
		        	|| streamFormat.getEncoding() == AudioFormat.Encoding.ALAW) {
		        	
					// 8-bit mu-law becomes 16-bit big-endian signed PCM with a 2-byte frame for
					// mono.
					AudioFormat pcmFormat = new AudioFormat(
						AudioFormat.Encoding.PCM_SIGNED,
						streamFormat.getSampleRate(),
						streamFormat.getSampleSizeInBits() * 2,
						streamFormat.getChannels(),
						streamFormat.getFrameSize() * 2,
						streamFormat.getFrameRate(),
						true
					);
					stream = AudioSystem.getAudioInputStream(pcmFormat, stream);
					streamFormat = pcmFormat;
		        }
			    // Buffer size is frame count times the frame size after conversion: 8000 frames of
			    // 2 bytes give 16000.
			    DataLine.Info info = new DataLine.Info(Clip.class,
		        stream.getFormat(), (int)stream.getFrameLength()
		        	* streamFormat.getFrameSize());
		        	
			    // A loop count of -1 repeats forever; any other value plays once.
			    sLine = (Clip)AudioSystem.getLine(info);
			    ((Clip)sLine).open(stream);
			    ((Clip)sLine).loop(((int[])param[2])[1] == -1 ? Clip.LOOP_CONTINUOUSLY : 0);
    		} catch (Exception ex) {
			    sLine = null;
			}
		}
		if (kind == 2 && iStream != null) {
           	try { 
           		int[] param2 = (int[])param[2];
           		float[] param3 = (float[])param[3];

				// param2 holds buffer size [1], signed flag [2], byte order [3] (0 is big-endian),
				// sample bits [4], channels [5] and frame size [6]; param3 holds sample rate [0]
				// and frame rate [1].
				bufferSize = param2[1];
	
				AudioFormat.Encoding encoding = param2[2]==1?
					AudioFormat.Encoding.PCM_SIGNED :
					AudioFormat.Encoding.PCM_UNSIGNED;
					
				// A frame size of 0 is taken as 1, which keeps the frame arithmetic in run() from
				// dividing by zero.
				frameSize = param2[6] == 0 ? 1 : param2[6];

				format = new AudioFormat(
					encoding,
					param3[0],
					param2[4],
					param2[5],
					frameSize,
					param3[1],
					param2[3] == 0 );

				// 8000 frames a second of 2 bytes (a frame holds every channel) give 16000 bytes a second.
				bytesPerSecond = (format.getFrameRate() * format.getFrameSize());
				
			    lineInfo = new DataLine.Info(SourceDataLine.class,
		   					     	format);
		   					     	
			   	sourceLine = (SourceDataLine)AudioSystem.getLine(lineInfo);
				
				sLine = sourceLine;
				// the line is opened when playback starts.
				sourceStream = iStream;
				// CLOSED makes startLine open and start the line.
				state = CLOSED;
			} catch (Exception ex) {
				sourceStream = null;
				sLine = null;
			}
		}
		return sLine;
    }
    

	/**
	 * param[0] is the command: 0 open, 1 start, 2 pause, 3 stop, 4 halt, 5 wait, 256 get position,
	 * 257 draining query, 258 set position, 259 error query.
	 */
	public final void update(Observable observable, Object arg) {
		Object[] param = (Object[])arg;
		Object sLine;
		
		int command = ((Integer)param[0]).intValue();
		switch (command) {
		case 0:
			sLine = openLine(param);
			// The caller gets the opened line back in param[1], or null on failure.
			param[3] = null;
			param[2] = null;
			param[1] = null;
			if (sLine != null) {
				param[1] = sLine;
				break;
			}
			break;
		case 1:
			startLine(param[1]);
			break;
		case 2:
			pauseLine(param[1]);
			break;
		case 3:
			stopLine(param[1]);
			break;
		case 4:
			halt(param[1]);
			break;
		case 5:
			if (param[1] != null) {
				((DataLine)param[1]).stop();
			}
			// The stopped line stays open; the streaming thread sleeps until the state changes.
			state = WAITING;
			break;
		case 256:
			long lPosition = 0;
			sLine = param[1];
			// A kind of 0 means milliseconds; the result is returned in param[1] as a Long.
			boolean useTime = ((int[])param[2])[0] == 0;
			lPosition = getPosition(sLine, useTime);
			param[1] = new Long(lPosition);
			break;
		case 257:
			int[] draining = (int[])param[2];
			draining[0] = 0;
			if (state == DRAINING) {
				draining[0] = 1;
			}
			break;
		case 258:
			useTime = ((int[])param[2])[0] == 0;
			setPosition(param[1], useTime, ((float[])param[3])[0]);
			break;
		case 259:
			int[] failed = (int[])param[2];
			failed[0] = 0;
			if (state == ERROR) {
				failed[0] = 1;
			}
			break;
		}
	}
}
