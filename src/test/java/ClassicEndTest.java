import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end of a classic game: with all six wedges, a right answer on the hub wins; the winner's
 * score goes into the high score table, also just after the tables were reset, the players'
 * scores are shown, and the saved game is removed.
 */
public class ClassicEndTest
{

	@Test
	public void hubQuestionWithAllWedgesEndsTheGame()
		throws Exception
	{
		// P1 has 3 right answers of 4 and all six wedges, so one more right answer makes 4 of 5,
		// 80%; P2 has 1 of 4, 25%.
		Harness.startWithSavedGame( false, new int[]{ 0, 5, 3, 4, 0, 3, 63 }, new int[]{ 0, 5, 1, 4, 2, 7, 5 } );
		assertEquals( "Main menu|Continue|New game|High scores|Options|Help|About|Exit", Harness.menuText() );
		// The classic table is looked at, then both tables are reset, before the game goes on.
		Harness.keys( Harness.DOWN, Harness.DOWN, Harness.SELECT, Harness.SELECT );
		Harness.waitForMenu( 6 );
		Harness.keys( Harness.SOFT2, Harness.SOFT2, Harness.DOWN, Harness.SELECT, Harness.DOWN, Harness.DOWN, Harness.SELECT, Harness.SELECT );
		Harness.keys( Harness.SOFT2, Harness.UP, Harness.UP, Harness.UP );
		Harness.waitForMenu( 0 );
		Harness.key( Harness.SELECT );
		Harness.roll( 3 );
		Harness.moveToQuestion();
		// Position 0 is the hub.
		assertEquals( 0, GameScreen.playerData[ 2 ] );
		Harness.answer( true );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 17 );
		assertEquals( "P1 wins with 80% right answers!", GameScreen.pendingText );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 18 );
		assertEquals( "New high score for P1!", GameScreen.pendingText );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 19 );
		assertEquals( "\u00141. P1\u0015 80\u00142. P2\u0015 25", GameScreen.pendingText );
		Harness.key( Harness.SELECT );
		Harness.waitForMenu( 0 );
		// The saved game is removed once the game ends.
		assertNull( GameScreen.readRecord( "TRC_S" ) );
		// Without a save, the main menu has no Continue row: 6 rows instead of 7.
		assertEquals( 6, GameScreen.menuCount );
		// After the reset, the default ACE 80% is first again, and the equal 80% goes below it.
		assertTrue( GameScreen.highScoreText( 0 ).contains( "\u00141. ACE\u001580%\n\u00142. P1\u001580%\n" ) );
	}

}
