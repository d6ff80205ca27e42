/*
 * Drives the main and Help menus with arrow and number keys: '8' and '5' act as down and select,
 * textScroll stays within 0..maxScroll, back restores the row a submenu was opened from, and SOFT1
 * opens About.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Menus: the cursor wraps at both ends, a submenu opens and back returns to the same row, and a
 * text page scrolls within its bounds.
 */
public class MenuTest
{

	@Test
	public void cursorWrapsSubmenusOpenAndTextPagesScroll()
	{
		Harness.startToMenu( false );
		assertEquals( "Main menu|New game|High scores|Options|Help|About|Exit", Harness.menuText() );
		// From row 0, UP wraps to the last row, item 5.
		Harness.key( Harness.UP );
		assertEquals( 5, GameScreen.menuItems[ GameScreen.menuCursor ] );
		Harness.key( Harness.DOWN );
		assertEquals( 0, GameScreen.menuCursor );
		Harness.keys( Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.SELECT );
		Harness.waitForMenu( 5 );
		assertEquals( "Help|Classic game|Bonus game|Controls", Harness.menuText() );
		Harness.keys( '8', '8', '5' );
		Harness.waitForMenu( 10 );
		assertEquals( 1, GameScreen.menuType );
		int last = GameScreen.maxScroll;
		Harness.key( Harness.DOWN );
		assertEquals( 1, GameScreen.textScroll );
		Harness.keys( Harness.UP, Harness.UP );
		assertEquals( 0, GameScreen.textScroll );
		// One press more than maxScroll shows that scrolling stops at the last position.
		for (int n = 0; n <= last; n++)
			Harness.key( '8' );
		assertEquals( last, GameScreen.textScroll );
		Harness.key( Harness.SOFT2 );
		Harness.waitForMenu( 5 );
		assertEquals( 2, GameScreen.menuCursor );
		Harness.key( Harness.SOFT2 );
		Harness.waitForMenu( 0 );
		assertEquals( 3, GameScreen.menuCursor );
		// '8' moves from Help, row 3, to About, row 4, and SOFT1 opens it.
		Harness.keys( '8', Harness.SOFT1 );
		Harness.waitForMenu( 3 );
		assertEquals( "About|" + GameScreen.strings[ 3 ] + "\n\n" + GameScreen.strings[ 2 ], Harness.menuText() );
	}

}
