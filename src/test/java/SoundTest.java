import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sounds: the players are made from the "s" resource, group 0 at the title and group 1 in a game,
 * and none plays while sound is off. The tests' ALSA default device is the null device, so that
 * the host's MIDI players read their data on a machine without a sound card.
 */
public class SoundTest
{

	@Test
	public void soundsPlayFromTheResourceOnlyWhenSoundIsOn()
	{
		Harness.start();
		Harness.key( Harness.SELECT );
		// The sound starts after the key is handled, so the test polls instead of asserting at
		// once.
		Harness.waitFor( "the intro's sound", () -> GameScreen.currentSound == 0 );
		assertStarted( 0 );
		// Each other sound, before the game has played it, is a MIDI player that starts: no
		// length or type of a sound in "i" is wrong.
		assertPlays( 1 );
		Harness.waitForMenu( 0 );
		Harness.newGame( false, 2 );
		// Sound 3 is skipped here because it is checked as the roll's sound below.
		for (int n = 2; n < 11; n++)
			if (n != 3)
				assertPlays( n );
		Harness.key( Harness.SELECT );
		Harness.waitFor( "the roll's sound", () -> GameScreen.currentSound == 3 );
		assertStarted( 3 );
		// Sound off at the next start; continue resumes the saved game at its roll.
		Harness.restart();
		// SOFT2 answers "Turn sound on?" with no, as in StartTest, so sound is off for this run.
		Harness.keys( Harness.SOFT2, Harness.SELECT );
		Harness.waitForMenu( 0 );
		Harness.key( Harness.SELECT );
		Harness.roll( 6 );
		// With sound off, the roll leaves no current sound, shown as -1.
		assertEquals( -1, GameScreen.currentSound );
	}

	public static final void assertPlays( int n )
	{
		GameScreen.playSound( n, 128, 1 );
		assertStarted( n );
	}

	public static final void assertStarted( int n )
	{
		// The generator writes n itself at dataTable[269+n], so sound n's player is players[n].
		Player player = GameScreen.players[ GameScreen.dataTable[ 269 + n ] ];
		assertEquals( "audio/midi", player.getContentType() );
		assertEquals( "sound " + n, Player.STARTED, player.getState() );
	}

}
