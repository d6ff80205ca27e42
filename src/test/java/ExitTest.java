/*
 * Checks exit from the main menu: a second back cancels "Exit?" and leaves the same thread
 * running, while confirming ends the game thread and clears gameThread and the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Exit: asked first; once confirmed the game stops and the MIDlet is destroyed.
 */
public class ExitTest
{

	@Test
	public void exitAsksThenDestroysTheMidlet()
	{
		Harness.startToMenu( false );
		Thread thread = GameScreen.gameThread;
		Harness.keys( Harness.SOFT2 );
		assertEquals( "Exit?", GameScreen.messageText );
		Harness.key( Harness.SOFT2 );
		assertSame( thread, GameScreen.gameThread );
		// UP wraps from the first row to Exit.
		Harness.key( Harness.UP );
		Harness.press( Harness.SELECT );
		Harness.waitFor( "the confirmation", () -> GameScreen.textMode );
		// Uses press alone, since key would wait for frames of a loop that is ending.
		Harness.press( Harness.SELECT );
		Harness.waitFor( "the game thread to end", () -> !thread.isAlive() );
		assertNull( GameScreen.gameThread );
		assertNull( MidletMain.canvas );
	}

}
