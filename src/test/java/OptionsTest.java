/*
 * Toggles sound and steps the volume from the options menu and checks the "ropt" record, then
 * restarts. After the restart the stored volume is in savedVolume and sound starts off until the
 * title's sound question turns it on at that volume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Options: sound on/off and the volume in steps of 8 that wrap, kept in the "ropt" record and
 * read back at the next start.
 */
public class OptionsTest
{

	@Test
	public void soundAndVolumeAreKeptAcrossARestart()
	{
		Harness.startToMenu( true );
		assertEquals( 1, GameScreen.options[ 0 ] );
		assertEquals( 64, GameScreen.options[ 1 ] );
		Harness.keys( Harness.DOWN, Harness.DOWN, Harness.SELECT );
		Harness.waitForMenu( 4 );
		assertEquals( "Options|Sound|Volume|Reset high scores", Harness.menuText() );
		Harness.key( Harness.SELECT );
		assertEquals( 0, GameScreen.options[ 0 ] );
		Harness.key( Harness.SELECT );
		assertEquals( 1, GameScreen.options[ 0 ] );
		// RIGHT wraps 64 to 0, which also turns sound off; LEFT wraps back to 64 and turns it on.
		Harness.keys( Harness.DOWN, Harness.RIGHT );
		assertEquals( 0, GameScreen.options[ 1 ] );
		assertEquals( 0, GameScreen.options[ 0 ] );
		Harness.key( Harness.LEFT );
		assertEquals( 64, GameScreen.options[ 1 ] );
		assertEquals( 1, GameScreen.options[ 0 ] );
		// Three '4' presses go 64, 56, 48, 40, and '6' returns to 48.
		Harness.keys( '4', '4', '4', '6' );
		assertEquals( 48, GameScreen.options[ 1 ] );
		assertArrayEquals( new byte[]{ 1, 48, 0 }, GameScreen.readRecord( "ropt" ) );
		// The record stores are not emptied again, because started is already true.
		Harness.restart();
		assertEquals( 48, GameScreen.savedVolume );
		assertEquals( 0, GameScreen.options[ 0 ] );
		Harness.key( Harness.SELECT );
		assertEquals( 1, GameScreen.options[ 0 ] );
		assertEquals( 48, GameScreen.options[ 1 ] );
	}

}
