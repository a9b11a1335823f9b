/*
 * Plays image tracks through the master with the record writer from hm35masterTest, then checks
 * the hm35ipix player on channel 0. The first case checks the decoded size, the scaled painting
 * and the action passed to a probe on channel 1. The second checks an empty action list with
 * hm35ipixShared.flowFlag set, and the third checks bytes that do not decode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

// Image tracks through the master.
public class hm35ipixTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty stream.
     */
    hm35masterTest stream = new hm35masterTest();

    /**
     * Joining the reader makes sure the whole stream has been handed out before the view is
     * inspected.
     */
    static hm35ipixPlayer view(hm35master master) throws InterruptedException {
        master.readerThread.join(5000);
        return ((hm35ipix) master.channels[0]).content;
    }

    @Test
    public void imageTrackIsShownScaledAndRunsItsAction() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 20, 30);
        g.setColor(Color.blue);
        g.fillRect(20, 0, 20, 30);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        stream.start(1, "probe", 0, 0);
        // Action 7 on channel 0 under event 21 (the key the second test puts in master.actions)
        // must reach the probe as play(7).
        stream.action(0, 21, 7);
        stream.start(0, "ipix", 0, 0);
        stream.frame(0, 0, png.toByteArray());
        stream.end(0);
        hm35master master = stream.play();
        hm35ipixPlayer view = view(master);
        assertEquals(40, view.image.getWidth(null));
        assertEquals(30, view.image.getHeight(null));
        // Painting the 40x30 image into 20x10 stretches it over the whole view, so the red left
        // half covers x=5 and the blue right half covers x=15.
        BufferedImage shown = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        view.setSize(20, 10);
        view.paint(shown.getGraphics());
        assertEquals(Color.red.getRGB(), shown.getRGB(5, 5));
        assertEquals(Color.blue.getRGB(), shown.getRGB(15, 5));
        assertEquals("[play 7]", ((hm35probe) master.channels[1]).log.toString());
    }

    @Test
    public void emptyActionListEndsTheImageWithTheFlowFlagSet() {
        hm35master master = new hm35master();
        master.actions.put(new Integer(21), new Vector());
        hm35ipix ipix = new hm35ipix();
        ipix.masterObject = master;
        // flowFlag is static and shared, so the finally block puts it back to 0 for later tests.
        hm35ipixShared.flowFlag = 1;
        try {
            assertTrue(ipix.endOfData((byte) 0));
        } finally {
            hm35ipixShared.flowFlag = 0;
        }
    }

    @Test
    public void badImageBytesFailAndTheReaderGoesOn() throws Exception {
        stream.start(0, "ipix", 0, 0);
        // Three bytes are not an image: the view is marked failed and has no image, yet the
        // probe's later end record still arrives.
        stream.frame(0, 0, new byte[] {1, 2, 3});
        stream.end(0);
        stream.start(1, "probe", 0, 0);
        stream.end(1);
        hm35master master = stream.play();
        hm35ipixPlayer view = view(master);
        assertTrue(view.failed);
        assertNull(view.image);
        assertEquals("[end]", ((hm35probe) master.channels[1]).log.toString());
    }
}
