import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pause: the back key and the host hiding the screen open the pause menu, whose texts stay
 * loaded in a game; resume goes back to the game, and quit, once confirmed, to the main menu.
 */
public class PauseTest
{

	@Test
	public void backKeyAndHidingPauseResumeAndQuit()
	{
		Harness.startToMenu( false );
		Harness.newGame( false, 1 );
		Harness.key( Harness.SOFT2 );
		Harness.waitForMenu( 2 );
		assertEquals( "Paused|Resume|Options|Help|Quit game", Harness.menuText() );
		Harness.keys( Harness.DOWN, Harness.SELECT );
		Harness.waitForMenu( 4 );
		assertEquals( "Options|Sound|Volume|Reset high scores", Harness.menuText() );
		Harness.keys( Harness.SOFT2, Harness.DOWN, Harness.SELECT, Harness.SELECT );
		Harness.waitForMenu( 8 );
		// The help page text is still loaded while a game is on.
		assertEquals( "Classic game|" + GameScreen.strings[ 43 ], Harness.menuText() );
		// Three backs leave the page, the help menu and the pause menu, returning to the game.
		Harness.keys( Harness.SOFT2, Harness.SOFT2, Harness.SOFT2 );
		Harness.waitForState( 2 );
		// Hiding the canvas and showing it again opens the pause menu.
		MidletMain.canvas.hideNotify();
		MidletMain.canvas.showNotify();
		Harness.waitForMenu( 2 );
		Harness.keys( Harness.SELECT );
		Harness.waitForState( 2 );
		Harness.key( Harness.SOFT2 );
		// UP from Resume wraps to Quit game.
		Harness.keys( Harness.UP, Harness.SELECT );
		assertEquals( "Quit game?", GameScreen.messageText );
		// SOFT2 declines, so the game goes on.
		Harness.key( Harness.SOFT2 );
		assertTrue( GameScreen.inGame );
		Harness.keys( Harness.SELECT, Harness.SELECT );
		Harness.waitForMenu( 0 );
		assertFalse( GameScreen.inGame );
	}

}
