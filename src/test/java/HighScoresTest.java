/*
 * Opens both high score tables from the menu, adds a bonus score with addScore and finds it ranked
 * on the reopened page. Then it checks that reset from options asks first: back keeps the stored
 * rows and confirm restores the defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * High scores: a table for each mode, a new score ranked in, and the reset with its
 * confirmation.
 */
public class HighScoresTest
{

	@Test
	public void tablesShowRankAndResetAfterConfirmation()
	{
		Harness.startToMenu( false );
		Harness.keys( Harness.DOWN, Harness.SELECT );
		Harness.waitForMenu( 1 );
		assertEquals( "High scores|Classic game|Bonus game", Harness.menuText() );
		Harness.key( Harness.SELECT );
		Harness.waitForMenu( 6 );
		assertTrue( GameScreen.bodyText.startsWith( "\u00141. ACE\u001580%\n\u00142. ACE\u001572%\n" ) );
		Harness.keys( Harness.SOFT2, Harness.DOWN, Harness.SELECT );
		Harness.waitForMenu( 7 );
		assertTrue( GameScreen.bodyText.startsWith( "\u00141. ACE\u0015100000\n" ) );
		// 55000 is below 100000 and above the default 50000 at row 5, so it takes index 5 and
		// shows as rank 6 above that ACE row.
		assertEquals( 5, GameScreen.addScore( 1, "Ann", 55000, 0, 0, null ) );
		Harness.keys( Harness.SOFT2, Harness.SELECT );
		Harness.waitForMenu( 7 );
		assertTrue( GameScreen.bodyText.contains( "\u00146. Ann\u001555000\n\u00147. ACE\u001550000\n" ) );
		Harness.keys( Harness.SOFT2, Harness.SOFT2, Harness.DOWN, Harness.SELECT );
		Harness.waitForMenu( 4 );
		Harness.keys( Harness.DOWN, Harness.DOWN, Harness.SELECT );
		assertEquals( "Reset high scores?", GameScreen.messageText );
		Harness.key( Harness.SOFT2 );
		// loadScores reads the stored table back, so the check sees what was kept.
		GameScreen.loadScores( 1 );
		assertEquals( "Ann", GameScreen.scoreNames[ 5 ] );
		Harness.keys( Harness.SELECT, Harness.SELECT );
		GameScreen.loadScores( 1 );
		assertEquals( "ACE", GameScreen.scoreNames[ 5 ] );
		assertEquals( 50000, GameScreen.scores[ 5 ] );
	}

}
