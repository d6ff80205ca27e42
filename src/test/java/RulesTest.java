/*
 * Calls the game's static methods directly once start() has loaded its tables and the loop has
 * been stopped, so no frame changes GameScreen's shared fields while a test sets and reads them.
 * The tests cover PNG output of a palette frame with its flips and turn, dates from epoch seconds,
 * board paths, score ranking, text wrapping, the saved game round trip and key matching.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the game's code once the MIDlet has loaded its tables
 * and its game loop has been stopped.
 */
public class RulesTest
{

	@BeforeClass
	public static void loadTheGameAndStopItsLoop()
	{
		Harness.start();
		// The thread is read first and then waited on, so no frame of the loop runs during the
		// tests.
		Thread thread = GameScreen.gameThread;
		GameScreen.stopGame();
		Harness.waitFor( "the game thread to end", () -> !thread.isAlive() );
	}

	/**
	 * Decodes the PNG that encodePng or drawTransformed last wrote: pngLength bytes from the start
	 * of imageBuf.
	 */
	public static BufferedImage png()
		throws Exception
	{
		return ImageIO.read( new ByteArrayInputStream( GameScreen.imageBuf, 0, GameScreen.pngLength ) );
	}

	@Test
	public void encodePngWritesThePaletteTransparencyAndTransforms()
		throws Exception
	{
		// A 70x60 frame, more than one stored block: black at (0,0), a transparent right column,
		// white elsewhere.
		int offset = 20000;
		// Five header bytes come first, with the width at index 1 and the height at index 3, then
		// one palette index per pixel row by row, then one byte more.
		byte[] frame = new byte[ 5 + 70 * 60 + 1 ];
		frame[ 1 ] = 70;
		frame[ 3 ] = 60;
		for (int n = 0; n < 70 * 60; n++)
			frame[ 5 + n ] = (byte)(n == 0 ? 1 : n % 70 == 69 ? 0 : 2);
		System.arraycopy( frame, 0, GameScreen.imageBuf, offset, frame.length );
		GameScreen.loadFrame( offset, frame.length );
		GameScreen.encodePng( offset );
		BufferedImage image = png();
		assertEquals( 70, image.getWidth() );
		assertEquals( 60, image.getHeight() );
		assertEquals( 0xff000000, image.getRGB( 0, 0 ) );
		assertEquals( 0xffffffff, image.getRGB( 1, 0 ) );
		assertEquals( 0, image.getRGB( 69, 59 ) >>> 24 );
		// Code 4 mirrors left to right: black moves to (69,0) and the transparent column to x 0.
		GameScreen.drawTransformed( 4 );
		assertEquals( 0xff000000, png().getRGB( 69, 0 ) );
		assertEquals( 0, png().getRGB( 0, 0 ) >>> 24 );
		// Code 5 mirrors top to bottom, putting black at (0,59); code 2 turns the frame half
		// round, putting it at (69,59).
		GameScreen.drawTransformed( 5 );
		assertEquals( 0xff000000, png().getRGB( 0, 59 ) );
		GameScreen.drawTransformed( 2 );
		assertEquals( 0xff000000, png().getRGB( 69, 59 ) );
		// Code 1 turns the frame a quarter clockwise: 60 wide and 70 high.
		GameScreen.drawTransformed( 1 );
		// A quarter turn sends (x, y) to (59 - y, x): black at (0,0) goes to (59,0), white at
		// (1,0) to (59,1), and column 69 becomes row 69.
		image = png();
		assertEquals( 60, image.getWidth() );
		assertEquals( 0xff000000, image.getRGB( 59, 0 ) );
		assertEquals( 0xffffffff, image.getRGB( 59, 1 ) );
		assertEquals( 0, image.getRGB( 0, 69 ) >>> 24 );
	}

	@Test
	public void setDateFromSecondsGivesTheCalendarDate()
	{
		GameScreen.setDateFromSeconds( 0 );
		assertEquals( "1970-1-1 0:0:0", GameScreen.formatDate( GameScreen.strings[ 32 ] ) );
		// 68169600 seconds is 789 days: 730 for 1970 and 1971, plus 59, which lands on Feb 29 of
		// 1972.
		GameScreen.setDateFromSeconds( 68169600 );
		assertEquals( "1972-2-29 0:0:0", GameScreen.formatDate( GameScreen.strings[ 32 ] ) );
		GameScreen.setDateFromSeconds( 1703980799 );
		assertEquals( "2023-12-30 23:59:59", GameScreen.formatDate( GameScreen.strings[ 32 ] ) );
		GameScreen.setDateFromSeconds( 1709251199 );
		assertEquals( "2024-2-29 23:59:59", GameScreen.formatDate( GameScreen.strings[ 32 ] ) );
	}

	/**
	 * The squares that buildPath offers a piece at (spoke, position) for a roll of steps.
	 */
	public static String path( int spoke, int position, int steps )
	{
		GameScreen.currentPlayer = 0;
		// Player 0's spoke and position go in playerData[1] and [2]; buildPath leaves pathCount
		// (spoke, position) pairs in pathData.
		GameScreen.playerData = new int[]{ 0, spoke, position, 0 };
		GameScreen.moveSteps = steps;
		GameScreen.buildPath();
		StringBuffer squares = new StringBuffer();
		for (int n = 0; n < GameScreen.pathCount; n++)
			squares.append( ' ' ).append( GameScreen.pathData[ n * 2 ] ).append( ',' ).append( GameScreen.pathData[ n * 2 + 1 ] );
		return squares.toString().trim();
	}

	/**
	 * The squares that computePath steps through to the path's entry n.
	 */
	public static String steps( int n )
	{
		GameScreen.pathIndex = n;
		// computePath leaves the walk to entry n in moveQueue: moveSteps squares, with the spokes
		// first and the positions six entries later.
		GameScreen.computePath();
		StringBuffer squares = new StringBuffer();
		for (int step = 0; step < GameScreen.moveSteps; step++)
			squares.append( ' ' ).append( GameScreen.moveQueue[ step ] ).append( ',' ).append( GameScreen.moveQueue[ step + 6 ] );
		return squares.toString().trim();
	}

	@Test
	public void buildPathAndComputePathFollowTheBoard()
	{
		// Twelve entries hold one spoke and one position for each of at most six steps.
		GameScreen.moveQueue = new int[ 12 ];
		// From the hub, position 0, a roll of 4 reaches position 4 on each of the six spokes.
		assertEquals( "0,4 1,4 2,4 3,4 4,4 5,4", path( 0, 0, 4 ) );
		assertEquals( "0,1 0,2 0,3 0,4", steps( 0 ) );
		assertEquals( "2,1 2,5", path( 2, 3, 2 ) );
		assertEquals( "0,2 1,2 3,2 4,2 5,2 2,8 1,10", path( 2, 3, 5 ) );
		// Entry 0 goes in through the hub at 2,0 and out along spoke 0; entry 5 goes straight out
		// along spoke 2.
		assertEquals( "2,2 2,1 2,0 0,1 0,2", steps( 0 ) );
		assertEquals( "2,4 2,5 2,6 2,7 2,8", steps( 5 ) );
		assertEquals( "1,6 2,8 2,4", path( 1, 10, 4 ) );
		// Each roll-again square also offers the jump to the wedge square of spoke (r+4)%6; the
		// piece is shown going to the roll-again square.
		assertEquals( "5,9 0,3 0,9 3,6 4,6", path( 0, 6, 3 ) );
		// The two extra entries are 3,6, the wedge square of spoke (5+4)%6 = 3 jumped to from 5,9,
		// and 4,6, that of spoke (0+4)%6 = 4 jumped to from 0,9.
		assertEquals( 2, GameScreen.specialCount );
		assertEquals( "5,11 5,10 5,9", steps( 0 ) );
		assertEquals( "5,11 5,10 5,9", steps( 3 ) );
		assertEquals( "0,7 0,8 0,9", steps( 4 ) );
	}

	@Test
	public void addScoreRanksTiesAndKeepsOneRowAnId()
	{
		GameScreen.defaultScores( 1 );
		// An equal value goes below the old one, with a rank of its own.
		assertEquals( 6, GameScreen.addScore( 1, "A", 50000, 0, 0, null ) );
		// Row 6 gets rank 7 of its own, not the 6 of the equal row above it.
		assertEquals( 7, GameScreen.scores[ 16 ] );
		assertEquals( "ACE", GameScreen.scoreNames[ 5 ] );
		assertEquals( 1, GameScreen.addScore( 1, "B", 95000, 0, 7, null ) );
		// The same id ranked higher already keeps its row; ranked lower, it moves up.
		assertEquals( -1, GameScreen.addScore( 1, "B", 20000, 0, 7, null ) );
		assertEquals( 1, GameScreen.addScore( 1, "B", 97000, 0, 7, null ) );
		// 120000 beats 100000, so B's row moves to the top and ACE drops to row 1.
		assertEquals( 0, GameScreen.addScore( 1, "B", 120000, 0, 7, null ) );
		assertEquals( "B", GameScreen.scoreNames[ 0 ] );
		assertEquals( "ACE", GameScreen.scoreNames[ 1 ] );
		// Equal values with ids share a rank.
		assertEquals( 1, GameScreen.addScore( 1, "C", 120000, 0, 8, null ) );
		assertEquals( 1, GameScreen.scores[ 11 ] );
		assertEquals( -1, GameScreen.addScore( 1, "D", 100, 0, 0, null ) );
		GameScreen.loadScores( 1 );
		assertEquals( "C", GameScreen.scoreNames[ 1 ] );
		// Without a name the date stands in for it.
		assertEquals( 0, GameScreen.addScore( 0, null, 99, 0, 0, null ) );
		assertTrue( GameScreen.scoreNames[ 0 ].matches( "\\d{4}-\\d+-\\d+ \\d+:\\d+:\\d+" ) );
	}

	@Test
	public void wrapTextPagesLinesAndAlignsThem()
	{
		int height = GameScreen.fontHeight( 0 );
		// Font 0, a width of 154 and a page height of three lines; "name" and "value" come back as
		// the text and value of one line.
		GameScreen.wrapText( 0, "\u0014name\u0015value\n\u0016middle\n\u0015right", 154, 3 * height, false );
		assertEquals( 3, GameScreen.lineCount );
		assertEquals( -65535, GameScreen.lineFlags[ 0 ] );
		assertEquals( "name", GameScreen.lineText[ 0 ] );
		assertEquals( "value", GameScreen.lineValue[ 0 ] );
		assertEquals( "middle", GameScreen.lineText[ 1 ] );
		assertEquals( 17, GameScreen.lineFlags[ 1 ] );
		assertEquals( "right", GameScreen.lineText[ 2 ] );
		assertEquals( 24, GameScreen.lineFlags[ 2 ] );
		// Forty words force several lines; each line must measure under 154, and the lines joined
		// again must give back every word once and in order.
		StringBuffer words = new StringBuffer();
		for (int n = 0; n < 40; n++)
			words.append( "word" ).append( n ).append( ' ' );
		GameScreen.wrapText( 0, words.toString(), 154, 3 * height, false );
		assertEquals( 3, GameScreen.linesPerPage );
		// With three lines a page, pageCount rounds lineCount / 3 up, and maxScroll stops with the
		// last three lines shown.
		assertEquals( (GameScreen.lineCount + 2) / 3, GameScreen.pageCount );
		assertEquals( GameScreen.lineCount - 3, GameScreen.maxScroll );
		StringBuffer joined = new StringBuffer();
		for (int n = 0; n < GameScreen.lineCount; n++)
		{
			assertTrue( GameScreen.textWidth( 0, GameScreen.lineText[ n ].trim() ) < 154 );
			joined.append( GameScreen.lineText[ n ] ).append( ' ' );
		}
		assertEquals( words.toString().trim(), joined.toString().trim() );
	}

	@Test
	public void saveStateAndLoadSaveRoundTrip()
	{
		GameScreen.playerCount = 2;
		// playerData holds four values per player, so entries 4..7 belong to player 1.
		GameScreen.initState();
		GameScreen.playerNames = new String[]{ "Ann", "Bob", "", "", "", "" };
		GameScreen.playerScore[ 1 ] = 123456;
		GameScreen.playerLives[ 1 ] = 2;
		GameScreen.playerCorrect[ 0 ] = 3;
		GameScreen.playerTotal[ 0 ] = 7;
		GameScreen.playerData[ 4 ] = 1;
		GameScreen.playerData[ 5 ] = 4;
		GameScreen.playerData[ 6 ] = 11;
		GameScreen.playerData[ 7 ] = 45;
		GameScreen.playerBonus[ 1 ] = true;
		GameScreen.roundNumber = 12;
		GameScreen.currentPlayer = 1;
		GameScreen.bonusMode = true;
		GameScreen.saveState();
		assertEquals( 0, GameScreen.dataTable[ 389 ] );
		// These fields are changed so that loadSave has to restore them from "TRC_S".
		GameScreen.playerCount = 6;
		GameScreen.bonusMode = false;
		GameScreen.playerNames[ 0 ] = "";
		assertTrue( GameScreen.loadSave() );
		assertEquals( 2, GameScreen.playerCount );
		assertEquals( "Ann", GameScreen.playerNames[ 0 ] );
		assertEquals( 123456, GameScreen.playerScore[ 1 ] );
		assertEquals( 2, GameScreen.playerLives[ 1 ] );
		assertEquals( 3, GameScreen.playerCorrect[ 0 ] );
		assertEquals( 7, GameScreen.playerTotal[ 0 ] );
		// Player 0's four values stay the zeros that initState gave them.
		assertEquals( "[0, 0, 0, 0, 1, 4, 11, 45]", java.util.Arrays.toString( GameScreen.playerData ) );
		assertTrue( GameScreen.playerBonus[ 1 ] );
		assertEquals( 12, GameScreen.roundNumber );
		assertEquals( 1, GameScreen.currentPlayer );
		assertTrue( GameScreen.bonusMode );
		GameScreen.deleteRecord( "TRC_S" );
		assertFalse( GameScreen.loadSave() );
	}

	@Test
	public void keyMatchesSingleCodesAndGroups()
	{
		// A plain code such as 43 matches only itself. The group patterns take codes plus 50:
		// 0x20000 takes UP and '2' but not DOWN, 0x40004 takes SOFT1 but not SOFT2, and 0x5000a
		// takes SOFT2 and dataTable[4] but not '1'.
		assertTrue( GameScreen.keyMatches( 43, 43 ) );
		assertFalse( GameScreen.keyMatches( 44, 43 ) );
		assertTrue( GameScreen.keyMatches( Harness.UP + 50, 0x20000 ) );
		assertTrue( GameScreen.keyMatches( '2' + 50, 0x20000 ) );
		assertFalse( GameScreen.keyMatches( Harness.DOWN + 50, 0x20000 ) );
		assertTrue( GameScreen.keyMatches( Harness.SOFT1 + 50, 0x40004 ) );
		assertFalse( GameScreen.keyMatches( Harness.SOFT2 + 50, 0x40004 ) );
		assertTrue( GameScreen.keyMatches( Harness.SOFT2 + 50, 0x5000a ) );
		assertTrue( GameScreen.keyMatches( GameScreen.dataTable[ 4 ], 0x5000a ) );
		assertFalse( GameScreen.keyMatches( '1' + 50, 0x5000a ) );
		// Codes outside -50..59 are not queued.
		GameScreen.resetKeys();
		MidletMain.canvas.keyPressed( 60 );
		MidletMain.canvas.keyPressed( -51 );
		assertEquals( 0, GameScreen.keyCount );
		MidletMain.canvas.keyPressed( 59 );
		assertEquals( 1, GameScreen.keyCount );
	}

}
