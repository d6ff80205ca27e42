/*
 * Steps from New game through the classic or bonus choice, which sets bonusMode, to the players
 * page (menu 17). There the player count wraps between 6 and 1 and each name row opens a TextBox.
 * Starting the game stores the names in "mrgdefnames" as a count byte followed by UTF strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * New game: classic or bonus, one to six players whose names are typed in a TextBox and kept in
 * "mrgdefnames"; an empty name becomes the default label.
 */
public class NewGameTest
{

	@Test
	public void namesAreTypedKeptAndDefaulted()
		throws Exception
	{
		Harness.startToMenu( false );
		Harness.key( Harness.SELECT );
		Harness.waitForMenu( 14 );
		assertEquals( "New game|Classic game|Bonus game", Harness.menuText() );
		Harness.keys( Harness.DOWN, Harness.SELECT );
		Harness.waitForMenu( 17 );
		assertTrue( GameScreen.bonusMode );
		Harness.key( Harness.SOFT2 );
		Harness.waitForMenu( 14 );
		Harness.keys( Harness.UP, Harness.SELECT );
		Harness.waitForMenu( 17 );
		assertFalse( GameScreen.bonusMode );
		assertEquals( "Player 1", GameScreen.playerNames[ 0 ] );
		Harness.keys( Harness.DOWN, Harness.LEFT );
		assertEquals( 6, GameScreen.playerCount );
		// From 6, RIGHT wraps to 1, then goes on to 2.
		Harness.keys( Harness.RIGHT, Harness.RIGHT );
		assertEquals( 2, GameScreen.playerCount );
		Harness.key( Harness.DOWN );
		Harness.typeName( "Ann" );
		Harness.key( Harness.DOWN );
		// The empty second name comes back as "Player 2", both in playerNames and in the record.
		Harness.typeName( "" );
		// Three UPs from the second name row reach the top row, which starts the game.
		Harness.keys( Harness.UP, Harness.UP, Harness.UP, Harness.SELECT );
		Harness.waitForState( 2 );
		assertTrue( GameScreen.inGame );
		assertEquals( 2, GameScreen.playerCount );
		assertEquals( "Player 2", GameScreen.playerNames[ 1 ] );
		DataInputStream names = new DataInputStream( new ByteArrayInputStream( GameScreen.readRecord( "mrgdefnames" ) ) );
		assertEquals( 2, names.readByte() );
		assertEquals( "Ann", names.readUTF() );
		assertEquals( "Player 2", names.readUTF() );
	}

}
