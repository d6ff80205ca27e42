import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Question banks: every start moves each category on to its next bank with its count back at 0,
 * and a category that has asked 10 questions of its bank moves on too; "TRC_Q" keeps both across
 * starts.
 */
public class QuestionBankTest
{

	@Test
	public void categoryMovesToItsNextBankAfterTenQuestions()
	{
		Harness.start();
		// Six (bank, count) pairs, one per category; the first start moves each from bank 0 to
		// bank 1.
		assertArrayEquals( new byte[]{ 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0 }, GameScreen.readRecord( "TRC_Q" ) );
		GameScreen.writeRecord( "TRC_Q", new byte[]{ 0, 0, 2, 9, 0, 0, 0, 0, 0, 0, 0, 0 } );
		Harness.restart();
		// Music, at bank 2 with 9 asked, moves to bank 3 with its count back at 0.
		assertArrayEquals( new byte[]{ 1, 0, 3, 0, 1, 0, 1, 0, 1, 0, 1, 0 }, GameScreen.readRecord( "TRC_Q" ) );
		// As after nine questions of the new Music bank.
		GameScreen.slotCounts[ 1 ] = 9;
		Harness.keys( Harness.SOFT2, Harness.SELECT );
		Harness.waitForMenu( 0 );
		Harness.newGame( false, 1 );
		// One step from the hub reaches the first square of spoke 0, a "Music" square.
		Harness.roll( 1 );
		Harness.moveToQuestion();
		// Slot 1 is the Music category.
		assertEquals( 1, GameScreen.selectedSlot );
		assertEquals( "Music question 41: which answer is right?", GameScreen.strings[ GameScreen.textBase ] );
		assertNull( GameScreen.strings[ GameScreen.bankTable[ (6 + 3) * 2 + 1 ] ] );
		// The tenth Music question moves Music on to bank 4.
		assertArrayEquals( new byte[]{ 1, 0, 4, 0, 1, 0, 1, 0, 1, 0, 1, 0 }, GameScreen.readRecord( "TRC_Q" ) );
	}

}
