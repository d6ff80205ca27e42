import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A bonus game: points for a fast right answer, doubled on a wedge square; all six wedges lead to
 * the bonus round of six questions; a time-out costs a life and the last life ends the player's
 * game; the high score entry and the players' scores end the game.
 */
public class BonusGameTest
{

	@Test
	public void timerLivesBonusRoundAndGameOver()
		throws Exception
	{
		// Player 1 has 1000 points, 3 lives and all six wedges (63 is six bits set); player 2 has
		// 500 points and one life.
		Harness.startWithSavedGame( true, new int[]{ 1000, 3, 0, 0, 0, 0, 63 }, new int[]{ 500, 1, 0, 0, 0, 0, 0 } );
		Harness.key( Harness.SELECT );
		Harness.roll( 6 );
		Harness.moveToQuestion();
		Harness.answer( true );
		int points = GameScreen.playerScore[ 0 ] - 1000;
		// A fast right answer on a wedge square is doubled, so the points lie above 2 × 4000 and
		// at most 2 × 5000.
		assertTrue( "points " + points, points > 2 * 4000 && points <= 2 * 5000 );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 12 );
		// Each of the 3 lives left adds 5000 points: 1000 + points + 15000.
		assertEquals( 1000 + points + 3 * 5000, GameScreen.playerScore[ 0 ] );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 13 );
		assertEquals( "Lives left: 3 x 5000 points", GameScreen.pendingText );
		Harness.key( Harness.SELECT );
		for (int n = 0; n < 6; n++)
		{
			Harness.waitForState( 14 );
			assertEquals( "Bonus round question " + (n + 1) + "\n\nScore " + GameScreen.playerScore[ 0 ], GameScreen.pendingText );
			Harness.key( Harness.SELECT );
			Harness.waitForState( 15 );
			// Bonus question n is asked from category n, in order.
			assertEquals( n, GameScreen.selectedSlot );
			Harness.answer( true );
			Harness.key( Harness.SELECT );
		}
		Harness.waitForState( 17 );
		int score = GameScreen.playerScore[ 0 ];
		assertEquals( "All six right in the bonus round: 50000 extra points!\n\nScore: " + score, GameScreen.pendingText );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 18 );
		Harness.key( Harness.SELECT );
		Harness.roll( 6 );
		assertEquals( 1, GameScreen.currentPlayer );
		Harness.moveToQuestion();
		// No answer is given, so the timer runs out; with one life this ends player 2's game.
		Harness.key( Harness.SELECT );
		Harness.waitForState( 9 );
		Harness.waitForState( 10 );
		assertEquals( "Time out!", GameScreen.lastMessage );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 17 );
		assertEquals( "Game over!\n\nScore: 500", GameScreen.pendingText );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 19 );
		// The ranking lists P1 first, then P2 with 500.
		assertEquals( "\u00141. P1 " + score + "\u00142. P2 500", GameScreen.pendingText );
		Harness.key( Harness.SELECT );
		Harness.waitForMenu( 0 );
		assertTrue( GameScreen.highScoreText( 1 ).startsWith( "\u00141. P1\u0015" + score + "\n" ) );
	}

}
