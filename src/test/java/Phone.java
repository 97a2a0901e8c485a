import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator without a display, presses its
 * keys as a player does and reads the game's state.
 */
class Phone
{
	static final int LEFT_SOFT = -6;

	static final int RIGHT_SOFT = -7;

	static final int FIRE = -5;

	static final int UP = -1;

	static final int DOWN = -2;

	static final int LEFT = -3;

	static final int RIGHT = -4;

	static Diva diva;

	/** Starts the game once, with the MIDlet's properties from the given JAD lines. */
	static synchronized Diva start(String... properties) throws Exception
	{
		// One start per JVM; later calls return the same game and ignore their properties.
		if (diva == null)
		{
			// With the system class loader, the tests see the game's own static fields, such as
			// Overlay.panel.
			String[] args = { "--usesystemclassloader", "Diva" };
			if (properties.length > 0)
			{
				java.io.File jad = java.io.File.createTempFile("diva", ".jad");
				java.nio.file.Files.write(jad.toPath(), (String.join("\n", properties) + "\n").getBytes("UTF-8"));
				args = new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "Diva" };
			}
			Headless.main(args);
			diva = (Diva) GameMIDlet.getInstance();
		}
		return diva;
	}

	static void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			diva.canvas.keyPressed(key);
			diva.canvas.keyReleased(key);
			// 150 ms gives the 30 ms loop time to handle the key before the next one.
			Thread.sleep(150);
		}
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Waits up to the given seconds for the condition; false when it never held. */
	static boolean waitFor(double seconds, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// The condition is tested once even when the time is already up.
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** A field of the object, private ones too. */
	static Object get(Object object, String name) throws Exception
	{
		// Searches superclasses too; a name no class declares ends at Object and then throws
		// NullPointerException.
		Class<?> type = object.getClass();
		while (true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			}
			catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
			}
		}
	}

	static int screen() throws Exception
	{
		return (Integer) get(diva, "screen");
	}

	static int subState() throws Exception
	{
		return (Integer) get(diva, "subState");
	}

	/** Skips the splash and the loading screen to the menu. */
	static void toMenu() throws Exception
	{
		// The results are ignored here; a later assertion catches a game that never reached the
		// menu.
		waitFor(5, () -> get(diva, "phase").equals(0));
		press(FIRE);
		waitFor(5, () -> get(diva, "phase").equals(1));
		press(FIRE);
		waitFor(5, () -> Overlay.panel == 2);
	}

	/** Waits for the message and closes it with the OK soft key. */
	static void closeMessage() throws Exception
	{
		if (!waitFor(10, () -> diva.paused))
		{
			throw new AssertionError("no message on screen " + screen());
		}
		press(LEFT_SOFT);
		waitFor(2, () -> !diva.paused);
	}

	/** From the menu of a fresh game: New game, its intro, the select screen and its tutorial. */
	static void newGameToSelect() throws Exception
	{
		press(FIRE);
		closeMessage();
		closeMessage();
		closeMessage();
		waitFor(2, () -> subState() == 1);
	}

	/** On the select screen: picks the singer shown and goes on to the first stage. */
	static void pickSinger() throws Exception
	{
		press(LEFT_SOFT);
		waitFor(2, () -> subState() == 2);
		press(LEFT_SOFT);
		if (diva.firstRun)
		{
			closeMessage();
		}
		waitFor(6, () -> screen() == 11);
	}

	/** Ends the stage shown with the cheat key # as soon as it plays, and closes its end messages until the next screen. */
	static void cheatThroughStage() throws Exception
	{
		int stage = screen();
		long end = System.currentTimeMillis() + 40000;
		// Screen 14 still counts as the stage. The 40 s limit keeps a stuck stage from hanging the
		// test.
		while ((screen() == stage || screen() == 14) && System.currentTimeMillis() < end)
		{
			GameScene scene = (GameScene) get(diva, "activeMode");
			if (diva.paused)
			{
				press(LEFT_SOFT);
			}
			else if (scene != null && diva.timeElapsed == 0 && scene.remaining < 100)
			{
				press(POUND);
			}
			Thread.sleep(100);
		}
	}

	/**
	 * MIDP key codes for # and * are their character codes.
	 */
	static final int POUND = '#';

	static final int STAR = '*';

	/** 9 9 9 7 2 7 8 9 on the select screen. */
	static final int[] CHEAT = { '9', '9', '9', '7', '2', '7', '8', '9' };
}
