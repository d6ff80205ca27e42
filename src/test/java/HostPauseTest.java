import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The host's pause and resume: while the MIDlet is paused the game loop waits; after startApp
 * it goes on, at the pause menu.
 */
public class HostPauseTest
{

	@Test
	public void gameLoopWaitsWhilePaused()
		throws Exception
	{
		Harness.startToMenu( false );
		Harness.newGame( false, 1 );
		MIDletBridge.getMIDletAccess( GameScreen.host ).pauseApp();
		assertTrue( GameScreen.hidden );
		// The first sleep lets a frame already under way finish before frames are counted.
		Thread.sleep( 300 );
		int frames = GameScreen.frameCount;
		Thread.sleep( 500 );
		assertEquals( frames, GameScreen.frameCount );
		MIDletBridge.getMIDletAccess( GameScreen.host ).startApp();
		// startApp brings back the pause menu, not the game itself.
		Harness.waitForMenu( 2 );
		Harness.key( Harness.SOFT2 );
		Harness.waitForState( 2 );
	}

}
