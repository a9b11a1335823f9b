import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

// hm35 player that hands its data frames to an hm35ipixPlayer view.
public class hm35ipix extends hm35player {

	static {
		System.out.println("Panoview\u2122 HotMedia\u2122 component - Copyright \u00a9 1986-2000 Panoview\u2122 - v" + "2.44");
	}
	
	public hm35ipixPlayer content;	
	public Thread playThread;


	/**
	 * content must be set up before it is added and laid out.
	 */
	public final int init( hm35master master ) {
	    super.init( master ); 
		setBackground(Color.white);
		repaint();

		content = new hm35ipixPlayer(this, super.getMainApplet(), "2.44");
		content.setup();

		add(content);
		validate();
		return 0;
	}

	public final void start() {
	
		if ( playThread == null ) {
		    // Only created here; consumeFrame starts it on the first render frame.
		    playThread = new Thread(content);
		}
	}
	
	final public boolean endOfData( byte channel ) {
	
		Vector actions = handleMediaEvent( this, channel, (byte)21, 0, 0, null, null );
		if (actions != null) {
			int j = 0;
			// with the shared flag set the first action, if there is one, is handled before the size check
			int checkSize = (hm35ipixShared.flowFlag != 0 && actions.size() > 0)? 0 : 1;
			// Alternates a size check with one action, so each element is handled once and in
			// order.
			while (true) {
				if (checkSize != 0) {
					if (j >= actions.size()) break;
					checkSize = 0;
				} else {
					handleAction((Integer)actions.elementAt(j));
					j++;
					checkSize = 1;
				}
			}
		}
		if (content != null) {
			content.repaint();
		}
		return true;
	}
	
	/**
	 * Returns the number of bytes consumed, 0 when the frame goes to the running player thread, or
	 * -1 after a failure.
	 */
	final public int consumeFrame( byte channel, int timestamp, byte chunkType, short flags, int length, int numHeaderBytes, DataInputStream in) {
    
    	int flow = (hm35ipixShared.flowFlag != 0)? 1 : 0;
		try {
			switch(chunkType) {
			case 0: // render data frame

				if (content.loader != null) {
		    		content.pushFrame();
		    		return 0;
				} else {
					// A Thread can be started only once; a second call throws and is reported by
					// loadFailed.
					playThread.start();
					// old Microsoft VMs read the frame into memory first.
					if (System.getProperty("java.vendor").startsWith("Microsoft")
	            		&& System.getProperty("java.version").compareTo("1.1") < 0)
	            	{
						byte[] byteArray = new byte[length];
						in.readFully(byteArray);
						
						ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
						hm35ipixLoader pxLoader = new hm35ipixLoader(content, null, bis);		
						content.startLoader(pxLoader);
						// With flowFlag set, a second loader reads the rest of the stream.
						if (flow != 0) {
							content.startLoader(new hm35ipixLoader(
								content, null, in));
						}

						} else {
											
					content.startLoader(new hm35ipixLoader(
						content, null, in));
						}
					content.repaint();
				}
				// wait until the loader is done.
				do {
					// flow toggles each pass. With flowFlag set it starts at 1, so the first pass
					// sleeps 100 ms before the first busy check.
					flow = (flow != 0)? 0 : 1;
					if (flow != 0) {
						if (!content.loader.isBusy()) break;
		    		} else {
		    			Thread.sleep(100);
		    		}
		    	} while (true);
		    	break;
			default:
		    	// frame is not rendered, skip its data.
		    	byte[] skipped = new byte[length];
				// Reading the full length keeps the stream positioned at the next frame; a short stream
				// throws and returns -1.
				in.readFully(skipped);
			}
		} catch (Throwable ex) {
			content.loadFailed();
			return -1;
		}
		return length;
	}

	/**
	 * The content's thread is halted before this player's thread is stopped.
	 */
	final public void stop() {
	
		if (content.loader != null) {
		    content.loader.halt();
		}
		if (playThread != null) {
		    playThread.stop();
			playThread = null;
		}
	}
}
