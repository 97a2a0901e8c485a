/*
 * Checks resource loading and sprite behaviour on the game started once for the class. Missing ids
 * yield null, empty text or an empty sprite without throwing. Text arguments fill placeholders in
 * order, animations loop or stop, and the digit font inks each glyph of a printed number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest
{
	static Diva diva;

	@BeforeClass
	public static void start() throws Exception
	{
		diva = Phone.start();
	}

	@Test
	public void anIdWithNoResource()
	{
		// 9999 and -1 name no resource; the Sprite built on 9999 has width 0 and still updates and
		// paints.
		assertNull(ResourceLoader.loadImage(9999));
		assertNull(ResourceLoader.loadBytes(9999));
		assertNull(ResourceLoader.openData(9999));
		assertEquals("", ResourceLoader.getText(9999));
		assertNull(Sprite.loadImage(-1));
		Sprite empty = new Sprite(0, 9999);
		assertEquals(0, empty.getWidth());
		empty.update(100);
		empty.paint(Image.createImage(10, 10).getGraphics(), 5, 5);
	}

	@Test
	public void textArgumentsFillThePlaceholdersInOrder()
	{
		// With fewer arguments than placeholders, the rest stay as written; an argument for a text
		// with no placeholder is ignored.
		assertEquals("Your score: 120", ResourceLoader.getText(53, new String[] { "120" }));
		assertEquals("Best score: 5. Coins: {coins}", ResourceLoader.getText(122, new String[] { "5" }));
		assertEquals("OK", ResourceLoader.getText(5, new String[] { "x" }));
	}

	@Test
	public void animationsPlayLoopedOrOnce()
	{
		// Stage lights: three frames of 300 ms, looping
		Sprite lights = new Sprite(0, 24);
		// At 300 per frame, 300 reaches frame 1, and 700 more runs through frames 2 and 0 with 100
		// left over, so the animation wraps to 0.
		lights.update(300);
		assertEquals(1, lights.frameIndex);
		lights.update(700);
		assertEquals(0, lights.frameIndex);
		assertFalse(lights.isFinished());
		// With a last argument of true, 1000 stops on the last frame, 2, and it reports finished.
		// With false, 400 stays on frame 0, while after setAnimation(0) the same 400 reaches frame
		// 1.
		lights.start(0, false, true);
		lights.update(1000);
		assertEquals(2, lights.frameIndex);
		assertTrue(lights.isFinished());
		lights.start(0, false, false);
		lights.update(400);
		assertEquals(0, lights.frameIndex);
		lights.setAnimation(0);
		lights.update(400);
		assertEquals(1, lights.frameIndex);
	}

	@Test
	public void theDigitFontPrintsNumbers()
	{
		// Replaces the static font, which stays set for any later test.
		Diva.font = new Sprite(0, 135);
		assertEquals(12, Diva.font.getFrames().length);
		Image blank = Image.createImage(60, 20);
		Image printed = Image.createImage(60, 20);
		diva.drawNumber(printed.getGraphics(), 0, 0, 42, 1);
		int[] before = new int[60 * 20];
		int[] after = new int[60 * 20];
		blank.getRGB(before, 0, 60, 0, 0, 60, 20);
		printed.getRGB(after, 0, 60, 0, 0, 60, 20);
		// "42%": three glyphs a font advance apart
		int advance = Diva.font.getFrames()[0][3];
		// A glyph counts as printed when any pixel in its column, one advance wide, differs from
		// the blank image.
		for (int glyph = 0; glyph < 3; glyph++)
		{
			boolean inked = false;
			for (int y = 0; y < 20; y++)
			{
				for (int x = glyph * advance; x < (glyph + 1) * advance; x++)
				{
					inked |= after[y * 60 + x] != before[y * 60 + x];
				}
			}
			assertTrue("glyph " + glyph, inked);
		}
		assertNotEquals(0, advance);
	}
}
