import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidletMain extends MIDlet
{
	
	public final void startApp ()
	{
		// On resume the canvas is still current; setting it again makes the host send it a late
		// hideNotify, which would leave the game hidden.
		if (display.getCurrent () != canvas)
			display.setCurrent (canvas);
		// startApp also runs on resume, so this clears the hidden flag that pauseApp sets.
		GameScreen.hidden = false;
	}
	
	public static GameScreen canvas;
	public static Display display; 
	
	public final void pauseApp ()
	{
		if (canvas != null)
		{
			canvas.hideNotify ();
		}
		
		notifyPaused ();
		GameScreen.hidden = true;
	}
	
	public final void destroyApp (boolean unconditional)
	{
		if (canvas != null)
			GameScreen.stopGame ();
		
		// These are static, so they are cleared explicitly on destroy.
		canvas = null;
		if (display != null)
			display.setCurrent (null);
		display = null;
		
		notifyDestroyed ();
	}
	
	public final void quit()
	{
		destroyApp (false);
	}
	
	public MidletMain()
	{
		display = Display.getDisplay(this);
		try {
			// If construction throws, the trace is printed and canvas stays null, which pauseApp
			// and destroyApp check before use.
			canvas = new GameScreen(this);
			GameScreen.gameThread.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
