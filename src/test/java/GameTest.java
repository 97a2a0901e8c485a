/*
 * Plays one whole game by keys. The splash and loading come first, then the menu and the sound
 * toggle. After them come a new game with its opening messages, the singer choice and three stages
 * passed by cheat. The game then goes through the results, the save read back, the menu and
 * Continue, pause and resume, the game's end, the scores panel and the exit. The methods run in
 * name order, and each starts from the screen the one before it left, so they cannot be run alone
 * or reordered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game played by keys from the start to the end, as a player plays it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	static Diva diva;

	@BeforeClass
	public static void start() throws Exception
	{
		diva = Phone.start();
	}

	/** Browses the singers with the key until the one at index stands still. */
	static void browse(int key, int index) throws Exception
	{
		Phone.press(key);
		// The browse is done when the chosen singer is at the index and the slide offset has come
		// back to 0.
		assertTrue(Phone.waitFor(3, () -> diva.selectedIndex == index && Phone.get(diva, "slideOffset").equals(0)));
	}

	static boolean musicOn() throws Exception
	{
		return (Boolean) Phone.get(diva.music, "started");
	}

	@Test
	public void a_splashLoadingMenu() throws Exception
	{
		assertTrue(Phone.waitFor(5, () -> Phone.get(diva, "phase").equals(0)));
		assertEquals(0, Overlay.panel);
		// A key skips the splash: the loading screen and its music
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(2, () -> Phone.get(diva, "phase").equals(1)));
		assertTrue(musicOn());
		// Once the loading tick ends, GameMIDlet releases the assets and shows the main menu
		// (panel 2).
		assertTrue(Phone.waitFor(8, () -> Overlay.panel == 2));
		assertNull(Phone.get(diva, "loadingImage"));
	}

	@Test
	public void b_soundOffAndOn() throws Exception
	{
		// No saved game: the menu is New game, Sound, Scores, Exit
		Phone.press(Phone.DOWN, Phone.FIRE);
		// With no saved game the items are {2, 3, 6, 8}, so DOWN lands on Sound. FIRE flips state
		// 3 from 0 to 1, which turns the music off.
		assertEquals(1, Device.getState(3));
		assertFalse(diva.music.enabled);
		assertFalse(musicOn());
		Phone.press(Phone.FIRE);
		assertEquals(0, Device.getState(3));
		assertTrue(musicOn());
		// UP puts the selection back on New game for the next test.
		Phone.press(Phone.UP);
	}

	@Test
	public void c_newGameAndSelect() throws Exception
	{
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(10, () -> Phone.screen() == 2 && diva.paused));
		assertEquals(ResourceLoader.getText(32), Dialog.resultText);
		Phone.closeMessage();
		assertTrue(Phone.waitFor(10, () -> Phone.screen() == 3 && diva.paused));
		assertEquals(ResourceLoader.getText(33), Dialog.resultText);
		Phone.closeMessage();
		assertTrue(Phone.waitFor(10, () -> Phone.screen() == 15 && diva.paused));
		assertEquals(ResourceLoader.getText(34), Dialog.resultText);
		Phone.closeMessage();
		// Browse right to a locked singer
		browse(Phone.RIGHT, 1);
		browse(Phone.RIGHT, 2);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(2, () -> diva.paused));
		assertEquals(ResourceLoader.getText(120), Dialog.resultText);
		Phone.closeMessage();
		browse(Phone.LEFT, 1);
		browse(Phone.LEFT, 0);
		// Her info, Back, then her info again and confirm
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(2, () -> Phone.subState() == 2));
		assertEquals(ResourceLoader.getText(35 + diva.singerOrder[0]), Dialog.resultText);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(2, () -> Phone.subState() == 1 && !diva.paused));
		// cheatOn lets a stage's cheat key score full marks; for instance, LevelMode.handleKey
		// sets score to FULL_MARKS and ends the round.
		Phone.press(Phone.CHEAT);
		assertTrue(diva.cheatOn);
		Phone.pickSinger();
		assertEquals(11, Phone.screen());
	}

	@Test
	public void d_stage11() throws Exception
	{
		assertEquals(ResourceLoader.getText(47), Dialog.resultText);
		Phone.closeMessage();
		Phone.press(Phone.RIGHT);
		// LevelMode.initGame starts the singer in lane LANES / 2 = 2, so one RIGHT moves her to
		// lane 3.
		assertTrue(Phone.waitFor(2, () -> diva.levelMode.lane == 3));
		assertTrue(musicOn());
		Phone.cheatThroughStage();
		assertEquals(12, Phone.screen());
	}

	@Test
	public void e_ringStage() throws Exception
	{
		assertTrue(Phone.waitFor(5, () -> diva.paused));
		assertEquals(ResourceLoader.getText(50), Dialog.resultText);
		Phone.closeMessage();
		GameScene ring = (GameScene) Phone.get(diva, "activeMode");
		Method resting = GaugeSprite.class.getDeclaredMethod("findStationary", int.class);
		resting.setAccessible(true);
		// FIRE as the spinning pointer reaches a point item resting on its slot
		assertTrue(Phone.waitFor(25, () -> {
			// The angle's top byte is a full turn in 256 steps. Rounding angle * 12 / 256 gives
			// the nearest of 12 slots, and off is the signed distance from that slot's centre,
			// wrapped to -128..127. Example: angle 22 gives slot (264 + 128) >> 8 = 1, whose
			// centre is 256 / 12 = 21, so off = 1 and FIRE is pressed.
			int angle = ((Integer) Phone.get(ring, "angle") >> 16) & 0xff;
			int slot = ((angle * 12 + 128) >> 8) % 12;
			int off = ((angle - (slot << 8) / 12 + 128) & 0xff) - 128;
			return Math.abs(off) <= 4 && (Integer) resting.invoke(ring, slot) >> 16 >= 2;
		}));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(2, () -> ring.score > 0));
		Phone.cheatThroughStage();
		assertEquals(10, Phone.screen());
	}

	@Test
	public void f_danceStage() throws Exception
	{
		assertTrue(Phone.waitFor(5, () -> diva.paused));
		assertEquals(ResourceLoader.getText(52), Dialog.resultText);
		Phone.closeMessage();
		GameScene dance = (GameScene) Phone.get(diva, "activeMode");
		Phone.press(Phone.STAR);
		// A single STAR adds statFor(24) / 10 to the dance score.
		assertEquals(diva.statFor(24) / 10, dance.score);
		Phone.cheatThroughStage();
		assertEquals(17, Phone.screen());
	}

	@Test
	public void g_resultsRewardCareer() throws Exception
	{
		assertTrue(Phone.waitFor(8, () -> diva.paused));
		assertTrue(Dialog.resultText.endsWith(" " + Phone.get(diva, "score")));
		int score = (Integer) Phone.get(diva, "score");
		diva.cheatOn = false;
		Phone.closeMessage();
		Phone.press(Phone.LEFT_SOFT);
		// Full marks win: a reward, then the career screen
		assertTrue(Phone.waitFor(8, () -> Phone.screen() == 20 && diva.paused));
		assertEquals(1, diva.unlockedCount);
		// Table 0 keeps {score, coins} per entry, best first, so the new best is at index 0 with 1
		// coin.
		assertEquals(score, Scores.getScores(0, 0)[0]);
		assertEquals(1, Scores.getScores(0, 1)[0]);
		Phone.closeMessage();
		assertTrue(Phone.waitFor(8, () -> Phone.screen() == 18 && diva.paused));
		assertEquals(ResourceLoader.getText(78), Dialog.resultText);
		Phone.closeMessage();
		assertTrue(Phone.waitFor(8, () -> diva.paused));
		assertEquals(5, diva.level);
		assertTrue(Dialog.resultText.startsWith(ResourceLoader.getText(98, new String[] { "5" })));
		Phone.closeMessage();
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(8, () -> Phone.screen() == 15));
		assertFalse(diva.firstRun);
	}

	@Test
	public void h_saveKeptAcrossRestart() throws Exception
	{
		// What a restart reads back: the saved game and the coins
		diva.unlockedCount = 0;
		diva.loadSave();
		diva.loadBest();
		assertEquals(1, diva.unlockedCount);
		assertEquals(1, Phone.get(diva, "totalCoins"));
		// State 10 at 0 means there is a game to continue, so the menu lists Continue first.
		assertEquals(0, Device.getState(10));
	}

	@Test
	public void i_backToMenuAndContinue() throws Exception
	{
		browse(Phone.RIGHT, 2);
		browse(Phone.RIGHT, 3);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(2, () -> diva.paused));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(2, () -> Overlay.panel == 2));
		// Continue is the first item, and showPanel resets the selection to 0, so FIRE picks it
		// and play comes back to the locked singer's message.
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(2, () -> Overlay.panel == 0 && diva.paused));
		assertEquals(ResourceLoader.getText(120), Dialog.resultText);
		Phone.closeMessage();
	}

	@Test
	public void j_pauseAndResume() throws Exception
	{
		// When the canvas is hidden, the menu comes up and the music stops. The music starts again
		// once Continue is chosen.
		diva.canvas.hideNotify();
		assertTrue(Phone.waitFor(2, () -> Overlay.panel == 2));
		assertFalse(musicOn());
		diva.canvas.showNotify();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(2, () -> Overlay.panel == 0));
		assertEquals(15, Phone.screen());
		assertTrue(musicOn());
	}

	@Test
	public void k_finishTheGame() throws Exception
	{
		// Five singers won: the sixth win ends the game
		diva.unlockedCount = 5;
		Phone.press(Phone.CHEAT);
		Phone.pickSinger();
		Phone.cheatThroughStage();
		Phone.cheatThroughStage();
		Phone.cheatThroughStage();
		diva.cheatOn = false;
		long end = System.currentTimeMillis() + 60000;
		// The loop presses LEFT_SOFT whenever play waits on a message or on phase step 1, until
		// screen 21 or 22 shows, for at most 60 s.
		while (Phone.screen() != 21 && Phone.screen() != 22 && System.currentTimeMillis() < end)
		{
			if (diva.paused || Phone.get(diva, "phaseStep").equals(1))
			{
				Phone.press(Phone.LEFT_SOFT);
			}
			Thread.sleep(200);
		}
		assertTrue(Phone.waitFor(12, () -> diva.paused));
		Phone.closeMessage();
		assertTrue(Phone.waitFor(2, () -> Overlay.panel == 2));
		// State 10 at 1 means no game to continue. Device.openInput reads an empty or absent store
		// as zero bytes, so the cleared save has nothing available.
		assertEquals(1, Device.getState(10));
		assertEquals(0, Device.openInput("s").available());
	}

	@Test
	public void l_scoresPanel() throws Exception
	{
		// The menu without Continue: New game, Sound, Scores, Exit
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitFor(2, () -> Overlay.panel == 1));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(2, () -> Overlay.panel == 2));
	}

	@Test
	public void m_exit() throws Exception
	{
		// The selection is back at 0, so UP wraps to the last item, Exit. GameMIDlet.exit then
		// calls destroyApp, which stops the loop and resets the music.
		Phone.press(Phone.UP, Phone.FIRE);
		assertTrue(Phone.waitFor(2, () -> Phone.get(diva, "running").equals(false)));
		assertNull(Phone.get(diva.music, "midiPlayer"));
	}
}
