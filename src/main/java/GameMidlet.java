import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static GameScreen canvas;
    private static Display display;

    public GameMidlet() {
	display = Display.getDisplay(this);
	try {
	    canvas = new GameScreen(this);
	    // The game thread starts in the constructor, before startApp makes the canvas current, so
	    // it runs while the screen may not yet be shown.
	    GameScreen.gameThread.start();
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public final void startApp() {
	// Set once more while current, MicroEmulator shows the canvas and then hides it again,
	// which would leave the game paused after a resume.
	if (display.getCurrent() != canvas) display.setCurrent(canvas);
	GameScreen.hidden = false;
    }

    public final void pauseApp() {
	if(canvas!=null) canvas.hideNotify();
	notifyPaused();
	GameScreen.hidden = true;
    }

    public final void destroyApp(final boolean d) {
	// Stopping goes through the static GameScreen.stop, so it is only called while a canvas
	// exists.
	if (canvas != null) GameScreen.stop();
	canvas = null;
	if (display != null) display.setCurrent(null);
	display = null;
	notifyDestroyed();
    }
}
