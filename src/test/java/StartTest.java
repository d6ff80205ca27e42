import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start: the tables load, the title screen asks whether to turn sound on, the intro plays and
 * leads to the main menu.
 */
public class StartTest
{

	@Test
	public void startAsksForSoundThenIntroReachesMainMenu()
	{
		Harness.start();
		assertEquals( "Turn sound on?", GameScreen.messageText );
		assertEquals( 0, GameScreen.options[ 0 ] );
		assertFalse( GameScreen.introPlayed );
		// SOFT2 declines sound, so options[0] stays 0, but the intro still plays.
		Harness.key( Harness.SOFT2 );
		assertFalse( GameScreen.textMode );
		assertEquals( 0, GameScreen.options[ 0 ] );
		assertTrue( GameScreen.introPlayed );
		assertTrue( GameScreen.titleScreen );
		// The intro ends by itself and presses the key that leaves the title.
		Harness.waitForMenu( 0 );
		assertEquals( 0, GameScreen.menuType );
		assertEquals( 6, GameScreen.menuCount );
		// The first menu item's string id is the fourth short of its item record,
		// dataTable[387+id*4+3], as the generator lays it out.
		assertEquals( "New game", GameScreen.strings[ GameScreen.dataTable[ 387 + GameScreen.menuItems[ 0 ] * 4 + 3 ] ] );
		assertEquals( null, GameScreen.strings[ 324 ] );
	}

}
