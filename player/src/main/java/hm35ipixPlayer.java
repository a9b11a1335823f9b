/*
 * Shows one image on a canvas. A loader started through startLoader sets image and calls
 * pushFrame, which wakes the thread in run(), and that thread repaints. A failed load sets failed
 * and repaints directly. pushFrame and run share framePending under this object's monitor, so
 * several pushes before the thread wakes lead to one repaint.
 */
import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

// The image player's view: shows the image its loader hands it, scaled to the view. Its thread
// redraws the view when a frame or the image arrives.
public class hm35ipixPlayer extends Canvas implements Runnable {

    public hm35ipixLoader loader;
    public Image image;
    public boolean failed;
    public boolean framePending;

    public hm35ipixPlayer(hm35ipix player, Applet applet, String version) {
    }

    public void setup() {
        setBackground(Color.white);
    }

    public void startLoader(hm35ipixLoader loader) {
        this.loader = loader;
        // The loader calls back pushFrame or loadFailed from its own thread, so image may still be
        // null when this returns.
        loader.start();
    }

    public synchronized void pushFrame() {
        framePending = true;
        notifyAll();
    }

    public void loadFailed() {
        failed = true;
        repaint();
    }

    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    // Waiting on the flag in a loop means a push made before this thread waits is
                    // not lost, and a spurious wakeup does not repaint.
                    while (!framePending) {
                        wait();
                    }
                    framePending = false;
                }
                // repaint is called outside the lock, so a pushFrame from the loader is not held
                // up while AWT schedules the paint.
                repaint();
            }
        } catch (InterruptedException e) {
        }
    }

    public void paint(Graphics g) {
        // The image wins over failed; with neither, only the white background set in setup shows.
        if (image != null) {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        } else if (failed) {
            g.setColor(Color.red);
            g.drawString("Image failed to load", 10, 20);
        }
    }
}
