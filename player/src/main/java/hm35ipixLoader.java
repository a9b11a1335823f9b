import java.awt.Image;
import java.awt.MediaTracker;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

// Loads one image for an hm35ipixPlayer: reads its stream to the end, makes the image with the
// AWT toolkit, waits until it is complete and hands it to the player.
public class hm35ipixLoader extends Thread {

    public hm35ipixPlayer player;
    public InputStream in;
    public boolean busy = true;

    // the callers pass a null url and read from in.
    public hm35ipixLoader(hm35ipixPlayer player, URL url, InputStream in) {
        this.player = player;
        this.in = in;
    }

    public void run() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            Image image = player.getToolkit().createImage(bytes.toByteArray());
            MediaTracker tracker = new MediaTracker(player);
            tracker.addImage(image, 0);
            tracker.waitForID(0);
            if (tracker.isErrorID(0)) {
                player.loadFailed();
            } else {
                player.image = image;
                player.pushFrame();
            }
        } catch (Exception e) {
            player.loadFailed();
        }
        busy = false;
    }

    public boolean isBusy() {
        return busy;
    }

    public void halt() {
        interrupt();
    }
}
