/*
 * MIDlet entry point that builds one GameCanvas at construction and puts it on screen whenever the
 * platform starts the app; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class shimohuanqu extends MIDlet {
    public static Display display;
    private GameCanvas mainScreen;

    public shimohuanqu() {
        display = Display.getDisplay(this);
        mainScreen = new GameCanvas(display, this);
    }

    public final void pauseApp() {
    }

    public final void startApp() throws MIDletStateChangeException {
        // MIDP calls startApp on launch and again after each resume, so the canvas built once in
        // the constructor is shown again each time rather than rebuilt.
        Display.getDisplay(this).setCurrent(mainScreen);
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

}
