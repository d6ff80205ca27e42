/*
 * Plays one turn through the harness, then leaves to the main menu and continues, checking that
 * the "TRC_S" record appears only once a game has begun. It also checks that continuing restores
 * the saved values over ones changed in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Saved game: each turn starts by saving into "TRC_S"; the main menu then offers continue,
 * which resumes the game where it was.
 */
public class SaveTest
{

	@Test
	public void everyTurnIsSavedAndContinueResumesIt()
		throws Exception
	{
		Harness.startToMenu( false );
		// A fresh start has no saved record yet.
		assertNull( GameScreen.readRecord( "TRC_S" ) );
		Harness.newGame( false, 2 );
		Harness.roll( 6 );
		Harness.moveToQuestion();
		Harness.answer( false );
		Harness.key( Harness.SELECT );
		Harness.waitForState( 2 );
		byte[] saved = GameScreen.readRecord( "TRC_S" );
		assertEquals( 1, saved[ saved.length - 1 ] );
		Harness.key( Harness.SOFT2 );
		Harness.keys( Harness.UP, Harness.SELECT, Harness.SELECT );
		Harness.waitForMenu( 0 );
		assertEquals( "Main menu|Continue|New game|High scores|Options|Help|About|Exit", Harness.menuText() );
		// Overwriting the name in memory shows that continue reloads it from the record instead of
		// keeping the current value.
		GameScreen.playerNames[ 0 ] = "changed";
		Harness.key( Harness.SELECT );
		Harness.waitForState( 2 );
		assertEquals( 1, GameScreen.currentPlayer );
		assertEquals( "Player 1", GameScreen.playerNames[ 0 ] );
		assertEquals( 6, GameScreen.playerData[ 2 ] );
		assertEquals( 1, GameScreen.playerTotal[ 0 ] );
		// The record opens with a byte, then the first player's name as a UTF string.
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( GameScreen.readRecord( "TRC_S" ) ) );
		assertEquals( 2, in.readByte() );
		assertEquals( "Player 1", in.readUTF() );
	}

}
