/*
 * Checks the message box as the game uses it: a literal backslash-n splits the text into lines,
 * and an empty line is kept between two breaks. It also checks that a message longer than its box
 * scrolls one line per key, and that it closes only once its last line is in view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest
{
	static Diva diva;

	static final String LONG = ResourceLoader.getText(32) + " " + ResourceLoader.getText(33) + " " + ResourceLoader.getText(34);

	@BeforeClass
	public static void start() throws Exception
	{
		diva = Phone.start();
		Phone.toMenu();
	}

	@Test
	public void backslashNBreaksTheLine() throws Exception
	{
		Dialog.open(10, 53, 156, 114, 0, 1, new int[] { 0, 0, 0 });
		// The two breaks give three lines: "Level 5", the empty line and "Rank: Star". The box is
		// 114 pixels high, so all three fit and the end is already in view.
		Dialog.setText("Level 5\\n\\nRank: Star");
		Vector lines = (Vector) Phone.get(new Dialog(), "lines");
		assertEquals(3, lines.size());
		assertEquals("", lines.elementAt(1));
		assertTrue(Dialog.isShowing());
	}

	@Test
	public void aLongTextScrollsAndClosesOnlyAfterItsEnd() throws Exception
	{
		// The new game's first message, made longer than its box
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(10, () -> Phone.screen() == 2 && diva.paused));
		diva.showMessage(LONG);
		assertFalse(Dialog.isShowing());
		Phone.press(Phone.UP);
		// Dialog.setState clamps the first line in view to 0, so UP at the start leaves top where
		// it was.
		assertEquals(0, Phone.get(new Dialog(), "top"));
		int pressed = 0;
		while (!Dialog.isShowing())
		{
			Phone.press(Phone.FIRE);
			pressed++;
			assertTrue(diva.paused);
		}
		// Each FIRE before the end scrolled exactly one line, so the number of presses equals the
		// first line in view.
		assertEquals(pressed, Phone.get(new Dialog(), "top"));
		Phone.press(Phone.UP);
		assertFalse(Dialog.isShowing());
		// DOWN brings the end back into view, so FIRE now closes the message and the next screen
		// opens with resultReady cleared.
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitFor(5, () -> Phone.screen() == 3));
		assertFalse(Dialog.resultReady);
	}
}
