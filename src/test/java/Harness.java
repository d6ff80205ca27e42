import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, in MicroEmulator's Headless runner with the system
 * class loader so that a test sees the game's own static state, and gives it keys through the
 * canvas with the codes of MicroEmulator's default device. Record stores are files under the
 * test JVM's user.home (target/home), emptied when a test class starts.
 */
public final class Harness
{

	public static final int UP = -1;

	public static final int DOWN = -2;

	public static final int LEFT = -3;

	public static final int RIGHT = -4;

	public static final int SELECT = -5;

	public static final int SOFT1 = -6;

	public static final int SOFT2 = -7;

	public static boolean started;

	/**
	 * Starts the MIDlet with empty record stores and waits for the title screen's sound question.
	 */
	public static final void start()
	{
		// Only the first start in this class loader empties the stores; restart keeps them, which
		// the restart tests rely on.
		if (!started)
			deleteTree( new File( System.getProperty( "user.home" ), ".microemulator" ) );
		started = true;
		Headless.main( new String[]{ "--usesystemclassloader", "--rms", "file", "MidletMain" } );
		waitFor( "the sound question", () -> GameScreen.initialized && GameScreen.titleScreen && GameScreen.textMode );
		// Two more frames let the title screen finish drawing before the first key.
		frames( 2 );
	}

	/**
	 * Starts the MIDlet, answers the sound question and leaves the title for the main menu.
	 */
	public static final void startToMenu( boolean sound )
	{
		start();
		// SELECT answers yes to the sound question and SOFT2 no; the next SELECT leaves the title.
		key( sound ? SELECT : SOFT2 );
		key( SELECT );
		waitForMenu( 0 );
	}

	/**
	 * Exits through the host, as the exit command does, and starts the MIDlet again.
	 */
	public static final void restart()
	{
		MidletMain midlet = GameScreen.host;
		final Thread thread = GameScreen.gameThread;
		// Quitting through the host stops the game thread; start runs only once it has ended.
		midlet.quit();
		waitFor( "the game thread to end", () -> !thread.isAlive() );
		start();
	}

	public static final void deleteTree( File file )
	{
		File[] files = file.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		for (int n = 0; files != null && n < files.length; n++)
			deleteTree( files[ n ] );
		file.delete();
	}

	/**
	 * Presses and releases a key, then waits until the game loop has taken it and run twice more.
	 */
	public static final void key( int code )
	{
		press( code );
		// keyCount back at 0 means the loop has taken the queued key.
		waitFor( "the key " + code, () -> GameScreen.keyCount == 0 );
		frames( 2 );
	}

	public static final void press( int code )
	{
		MidletMain.canvas.keyPressed( code );
		MidletMain.canvas.keyReleased( code );
	}

	public static final void keys( int... codes )
	{
		for (int n = 0; n < codes.length; n++)
			key( codes[ n ] );
	}

	/**
	 * Waits until the game loop has gone round n more times.
	 */
	public static final void frames( int n )
	{
		final int target = GameScreen.frameCount + n;
		// The wait also ends if frameCount drops more than 100 below the target, so a counter that
		// starts over can't hold it until the timeout.
		waitFor( "the game loop", () -> GameScreen.frameCount >= target || GameScreen.frameCount < target - 100 );
	}

	public static final void waitForMenu( final int menu )
	{
		// menuDepth is checked before it indexes menuStack, as it is below 0 while no menu is
		// open.
		waitFor( "menu " + menu, () -> !GameScreen.gameActive && !GameScreen.titleScreen && GameScreen.menuDepth >= 0 && GameScreen.menuStack[ GameScreen.menuDepth ] == menu );
		frames( 2 );
	}

	public static final void waitForState( final int state )
	{
		// nextState 0 means no change of state is pending.
		waitFor( "game state " + state, () -> GameScreen.gameActive && GameScreen.state == state && GameScreen.nextState == 0 );
		frames( 2 );
	}

	/**
	 * Selects the name row under the cursor, then answers the TextBox with its own command.
	 */
	public static final void typeName( String name )
	{
		press( SELECT );
		// The command is checked too, as the TextBox can be current before it is set.
		waitFor( "the name TextBox", () -> MidletMain.display.getCurrent() instanceof TextBox && GameScreen.textCommand != null );
		TextBox box = (TextBox)MidletMain.display.getCurrent();
		box.setString( name );
		// The command is sent straight to the canvas, just as the TextBox would send it.
		MidletMain.canvas.commandAction( GameScreen.textCommand, box );
		waitFor( "the names page", () -> !GameScreen.waitingForText );
		frames( 2 );
	}

	/**
	 * From the main menu: new game, classic or bonus, the number of players, then start.
	 */
	public static final void newGame( boolean bonus, int players )
	{
		key( SELECT );
		waitForMenu( 14 );
		if (bonus)
			key( DOWN );
		key( SELECT );
		waitForMenu( 17 );
		key( DOWN );
		// players must be 1 to 6: the count wraps from 6 to 1, so any other value never ends this
		// loop.
		while (GameScreen.playerCount != players)
			key( RIGHT );
		keys( UP, SELECT );
		// A bonus game starts in state 1, a classic one in state 2, the roll.
		waitForState( bonus ? 1 : 2 );
	}

	/**
	 * Starts the MIDlet with a saved game written into "TRC_S", as saveState writes it, and goes
	 * to the main menu, whose cursor is then on continue. The players are given as { score,
	 * lives, right answers, questions, spoke, position, wedges }; the first one is to play, in
	 * round 3.
	 */
	public static final void startWithSavedGame( boolean bonus, int[]... players )
		throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// Fields are written in the order saveState writes them; a change there must be made here
		// too.
		out.writeByte( players.length );
		for (int n = 0; n < players.length; n++)
		{
			int[] p = players[ n ];
			out.writeUTF( "P" + (n + 1) );
			out.writeBoolean( false );
			out.writeBoolean( false );
			out.writeInt( p[ 0 ] );
			out.writeByte( p[ 1 ] );
			out.writeShort( p[ 2 ] );
			out.writeShort( p[ 3 ] );
			// The byte after the counts is the player's own index n.
			out.writeByte( n );
			out.writeByte( p[ 4 ] );
			out.writeByte( p[ 5 ] );
			out.writeByte( p[ 6 ] );
		}
		// Round 3, the bonus flag, then the index of the player to play, 0.
		out.writeShort( 3 );
		out.writeBoolean( bonus );
		out.writeByte( 0 );
		start();
		// The save is written after start, which may empty the stores, and before the title is
		// left, so the main menu finds it.
		GameScreen.writeRecord( "TRC_S", bytes.toByteArray() );
		keys( SOFT2, SELECT );
		waitForMenu( 0 );
	}

	/**
	 * Seeds the game's random numbers so that the next die rolls give these steps.
	 */
	public static final void seedRolls( int... steps )
	{
		// Seeds are tried from 0 on, with a roll of 1 + |nextInt()| % 6; each step must be 1 to 6,
		// or the search never ends.
		for (long seed = 0; ; seed++)
		{
			Random random = new Random( seed );
			int n = 0;
			while (n < steps.length && 1 + Math.abs( random.nextInt() ) % 6 == steps[ n ])
				n++;
			if (n == steps.length)
			{
				// A new Random with the same seed, so the game draws the sequence from its start.
				GameScreen.random = new Random( seed );
				return;
			}
		}
	}

	/**
	 * Rolls the die for known steps and waits for the squares to choose from.
	 */
	public static final void roll( int... steps )
	{
		waitForState( 2 );
		seedRolls( steps );
		key( SELECT );
		waitForState( 4 );
		key( SELECT );
		waitForState( 5 );
	}

	/**
	 * Moves to the chosen square, the first that buildPath offers, and waits for its question.
	 */
	public static final void moveToQuestion()
	{
		key( SELECT );
		waitForState( 8 );
	}

	/**
	 * Shows the answers of the question on screen and answers with the keys 1-3.
	 */
	public static final void answer( boolean right )
	{
		final int question = GameScreen.state;
		// Answers are shown only more than 400 ms after the question state was entered.
		waitFor( "the answer delay", () -> GameScreen.gameTimeMs > GameScreen.stateEnterMs + 400 );
		key( SELECT );
		waitForState( question + 1 );
		// The right key comes from randomRoll: randomRoll 1 gives (3 - 1) % 3 = 2, key '3'; a
		// wrong answer takes the next key round.
		int correct = (3 - GameScreen.randomRoll) % 3;
		key( '1' + (right ? correct : (correct + 1) % 3) );
		waitForState( 10 );
	}

	/**
	 * The title and every label of the menu on screen, or its page's text, as the menu shows it.
	 */
	public static final String menuText()
	{
		StringBuffer text = new StringBuffer( GameScreen.strings[ GameScreen.menuTitleId ] );
		if (GameScreen.menuType == 1)
			text.append( '|' ).append( GameScreen.bodyText );
		for (int n = 0; GameScreen.menuType == 0 && n < GameScreen.menuCount; n++)
			text.append( '|' ).append( GameScreen.strings[ GameScreen.dataTable[ 387 + GameScreen.menuItems[ n ] * 4 + 3 ] ] );
		return text.toString();
	}

	public interface Condition
	{
		boolean holds();
	}

	public static final void waitFor( String what, Condition condition )
	{
		// Each wait gives up after 30 seconds with an AssertionError.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError( "timed out waiting for " + what );
			try
			{
				Thread.sleep( 10 );
			} catch (InterruptedException e)
			{
				throw new AssertionError( e );
			}
		}
	}

}
