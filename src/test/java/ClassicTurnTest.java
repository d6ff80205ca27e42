import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A classic turn: roll, choose a square, move and answer. A right answer keeps the turn and wins
 * the wedge of a wedge square, the roll-again square rolls once more, and a wrong answer passes
 * the turn on.
 */
public class ClassicTurnTest
{

	@Test
	public void rightAnswersKeepTheTurnAndWrongOnesPassIt()
	{
		Harness.startToMenu( false );
		Harness.newGame( false, 2 );
		Harness.roll( 6 );
		assertEquals( 6, GameScreen.moveSteps );
		assertEquals( 6, GameScreen.pathCount );
		Harness.moveToQuestion();
		// Six steps out from the hub on spoke 0 reach position 6, the wedge square.
		assertEquals( 6, GameScreen.playerData[ 2 ] );
		assertEquals( 0, GameScreen.selectedSlot );
		assertEquals( "Geography question 12: which answer is right?", GameScreen.strings[ GameScreen.textBase ] );
		Harness.answer( true );
		assertEquals( "Right!", GameScreen.lastMessage );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 2 );
		assertEquals( 0, GameScreen.currentPlayer );
		// The wedge mask gains bit 0 for the wedge won.
		assertEquals( 1, GameScreen.playerData[ 3 ] );
		assertEquals( 1, GameScreen.playerCorrect[ 0 ] );
		// From the wedge square, 3 steps reach the roll-again square of the rim behind it first.
		Harness.roll( 3, 1 );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 5 );
		// Three steps from 0,6 end on 5,9; the second seeded roll gives the one extra step.
		assertEquals( 5, GameScreen.playerData[ 1 ] );
		assertEquals( 9, GameScreen.playerData[ 2 ] );
		assertEquals( 1, GameScreen.moveSteps );
		Harness.moveToQuestion();
		Harness.answer( false );
		assertEquals( "Wrong!", GameScreen.lastMessage );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 2 );
		assertEquals( 1, GameScreen.currentPlayer );
		// A wrong answer still counts as asked: 2 asked, 1 right.
		assertEquals( 2, GameScreen.playerTotal[ 0 ] );
		assertEquals( 1, GameScreen.playerData[ 3 ] );
	}

}
