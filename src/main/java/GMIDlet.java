/*
 * MIDlet entry point: the constructor keeps the single instance in a static field and creates the
 * game canvas, and quit() shuts down through that reference.
 */
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
    static  GMIDlet instance = null;
	public GMIDlet() {
        instance = this;
		new MainGameCanvas();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
