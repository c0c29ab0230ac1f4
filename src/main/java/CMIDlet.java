import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first start shows the splash; when it ends, GameCanvas calls
 * initGame and showGame.
 */
public class CMIDlet extends MIDlet implements Runnable {

	public static CMIDlet instance;

	private GameCanvas splash;

	private GameCanvas gameCanvas;

	public CMIDlet() {
		instance = this;
	}

	/**
	 * Only the first start shows the splash. Later starts resume what is shown.
	 */
	protected void startApp() {
		if (splash != null)
			return;
		splash = new GameCanvas(this);
		// setCurrent only queues the show, and the splash clock runs only while it is shown, so
		// its thread starts from the same queue, after the show.
		Display.getDisplay(this).callSerially(this);
	}

	public void run() {
		splash.startThread();
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}

	/**
	 * The game canvas loads the configuration, so it is made only after the splash.
	 */
	public void initGame() {
		gameCanvas = new GameCanvas();
	}

	public void showGame() {
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
}
