// Stand-in for the browser that hosts the applet: a window holding the applet named on the command
// line, with the other arguments (name=value) as its parameters and the current directory as its
// document base. Usage: java AppletHost <applet class> [name=value ...]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

public class AppletHost implements AppletStub {

    Hashtable parameters = new Hashtable();
    URL base;

    public static void main(String[] args) throws Exception {
        final Applet applet = (Applet) Class.forName(args[0]).newInstance();
        AppletHost host = new AppletHost();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            host.parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        host.base = new File(".").getAbsoluteFile().toURI().toURL();
        applet.setStub(host);
        final Frame frame = new Frame(args[0]);
        frame.add(applet);
        frame.setSize(480, 360);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        applet.init();
        frame.setVisible(true);
        applet.start();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return (String) parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
