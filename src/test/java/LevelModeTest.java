/*
 * Tests the catch, miss, walking, timing and cheat rules of a LevelMode stage against one game
 * that is started once and taken to the menu. Before each test it puts fresh sprites into slots 0,
 * 7 and 8, sets the ground height, clears the first-run and cheat flags, and builds and
 * initialises a new stage. The tests drive the stage through throwItem, moveItems, handleKey and
 * update. They then read its score, lane, state and remaining, and the animation of sprite slot 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The catch and miss rules of stage 11, on a stage of its own while the menu shows. */
public class LevelModeTest
{
	static Diva diva;

	LevelMode stage;

	@BeforeClass
	public static void start() throws Exception
	{
		diva = Phone.start();
		Phone.toMenu();
	}

	@Before
	public void setUp()
	{
		diva.sprites[0] = new Sprite(0, 174);
		diva.sprites[7] = new Sprite(0, 41);
		diva.sprites[8] = new Sprite(1, 250);
		diva.groundY = 192;
		diva.firstRun = false;
		diva.cheatOn = false;
		stage = new LevelMode(diva);
		stage.initGame();
	}

	/**
	 * Steps the items by 50 until itemLane[0] drops below zero; the loop has no other exit.
	 */
	void fall()
	{
		while (stage.itemLane[0] >= 0)
		{
			stage.moveItems(50);
		}
	}

	@Test
	public void aGiftInHerLaneIsCaught()
	{
		stage.throwItem(stage.lane);
		fall();
		assertEquals(LevelMode.CATCH_POINTS, stage.score);
		assertEquals(1, diva.sprites[0].animation);
	}

	@Test
	public void aGiftInAnotherLaneIsMissed()
	{
		stage.throwItem(stage.lane + 1);
		fall();
		assertEquals(0, stage.score);
		assertEquals(2, diva.sprites[0].animation);
	}

	@Test
	public void sheWalksWithinTheStage()
	{
		// LANES presses of key 6 reach lane 0 from any start, and LANES presses of key 2 reach the
		// last lane, so each assertion also checks that the lane stops at the edge.
		for (int i = 0; i < LevelMode.LANES; i++)
		{
			stage.handleKey(6);
		}
		assertEquals(0, stage.lane);
		for (int i = 0; i < LevelMode.LANES; i++)
		{
			stage.handleKey(2);
		}
		assertEquals(LevelMode.LANES - 1, stage.lane);
	}

	@Test
	public void theRoundEndsAfterThirtySecondsWithItsPercent()
	{
		// Stopping 100 short of ROUND_TIME keeps state 0, and the last 100 ends the round; a score
		// of 12000 gives remaining 100.
		stage.update(LevelMode.ROUND_TIME - 100, 0);
		assertEquals(0, stage.state);
		stage.score = 12000;
		stage.update(100, 0);
		assertEquals(1, stage.state);
		assertEquals(100, stage.remaining);
	}

	@Test
	public void theSingerReactsByThirds()
	{
		// Each half runs the round out and then 1001 more before reading the animation: score 2000
		// gives 2 and 5000 gives 1, with setUp() resetting the stage between halves.
		stage.score = 2000;
		stage.update(LevelMode.ROUND_TIME, 0);
		stage.update(1001, 0);
		assertEquals(2, diva.sprites[0].animation);
		setUp();
		stage.score = 5000;
		stage.update(LevelMode.ROUND_TIME, 0);
		stage.update(1001, 0);
		assertEquals(1, diva.sprites[0].animation);
	}

	@Test
	public void poundEndsTheRoundOnlyUnderTheCheat()
	{
		stage.handleKey(10);
		assertEquals(0, stage.state);
		diva.cheatOn = true;
		stage.handleKey(10);
		assertEquals(1, stage.state);
		assertEquals(100, stage.remaining);
	}
}
