import javax.microedition.lcdui.Graphics;

/**
 * Stage 11: the crowd throws gifts high onto the stage and they fall; the
 * singer walks left and right along the ground to catch them. A catch scores,
 * a miss makes her sad. The round lasts 30 s and 10000 points are full marks,
 * as Diva.finishStage scores it. Tuning: statFor(4) is the fall speed in
 * pixels a second, statFor(10) the time between throws in ms.
 */
public class LevelMode extends GameScene
{
	static final int ROUND_TIME = 30000;

	static final int FULL_MARKS = 10000;

	static final int CATCH_POINTS = 500;

	/** The places along the ground where the singer stands and gifts fall. */
	static final int LANES = 5;

	static final int ITEMS = 8;

	private Sprite character;

	private Sprite item;

	private Sprite crowd;

	/** The singer's lane. */
	int lane;

	private int elapsed;

	private int throwTimer;

	private int resultTimer;

	/** The lane of each gift, -1 when free, and its height in thousandths of a pixel. */
	int[] itemLane = new int[ITEMS];

	int[] itemY = new int[ITEMS];

	LevelMode(Diva d)
	{
		super(d);
	}

	final void initGame()
	{
		character = diva.sprites[0];
		item = diva.sprites[7];
		crowd = diva.sprites[8];
		character.setAnimation(0);
		lane = LANES / 2;
		score = 0;
		elapsed = 0;
		throwTimer = 0;
		resultTimer = 0;
		for (int i = 0; i < ITEMS; i++)
		{
			itemLane[i] = -1;
		}
		if (diva.firstRun)
		{
			diva.showMessage(ResourceLoader.getText(47));
		}
		state = 0;
	}

	final void releaseResources()
	{
		character = null;
		item = null;
		crowd = null;
	}

	final void update(int delta, int time)
	{
		switch (state)
		{
		case 0:
			elapsed += delta;
			throwTimer += delta;
			// The timer restarts at 0, so any time past the interval is lost and throws never come
			// faster than statFor(10).
			if (throwTimer >= diva.statFor(10))
			{
				throwTimer = 0;
				throwItem(diva.nextRandom() % LANES);
			}
			moveItems(delta);
			if (elapsed >= ROUND_TIME)
			{
				endRound();
			}
			break;

		case 1:
			resultTimer += delta;
			// Result phase: the pose comes after 1 s and the next stage after 2 s. The animation
			// == 0 test sets the pose only once.
			if (resultTimer > 2000)
			{
				diva.advanceStage(delta);
			}
			else if (resultTimer > 1000 && character.animation == 0)
			{
				// third is 3333: a score of 6666 or more cheers with particles, 3333 or more
				// cheers, less is sad.
				int third = FULL_MARKS / 3;
				if (score >= 2 * third)
				{
					character.setAnimation(1);
					diva.spawnParticles(14);
				}
				else if (score >= third)
				{
					character.setAnimation(1);
				}
				else
				{
					character.setAnimation(2);
				}
			}
			diva.updateParticles(delta);
			break;
		}
	}

	private void endRound()
	{
		// Percent of full marks, capped at 100: 5000 gives 50 and 12000 gives 100.
		remaining = Math.min(100, score * 100 / FULL_MARKS);
		resultTimer = 0;
		character.setAnimation(0);
		state = 1;
	}

	/** Throws a gift into the lane from the top, when one is free. */
	void throwItem(int toLane)
	{
		// When all 8 slots are falling, the throw is dropped.
		for (int i = 0; i < ITEMS; i++)
		{
			if (itemLane[i] < 0)
			{
				itemLane[i] = toLane;
				itemY[i] = 0;
				return;
			}
		}
	}

	/**
	 * Lets the gifts fall: one in the singer's lane that reaches her hands is
	 * caught and scores; one that reaches the ground is missed.
	 */
	void moveItems(int delta)
	{
		int hands = diva.groundY - character.getHeight() * 2 / 3;
		for (int i = 0; i < ITEMS; i++)
		{
			if (itemLane[i] < 0)
			{
				continue;
			}
			// px/s times ms gives thousandths of a pixel: at 120 px/s, 50 ms adds 6000, which is 6
			// px.
			itemY[i] += diva.statFor(4) * delta;
			int y = itemY[i] / 1000;
			// The catch is tested before the ground, so stepping into the lane below her hands
			// still catches, up to the ground.
			if (itemLane[i] == lane && y >= hands)
			{
				score += CATCH_POINTS;
				character.setAnimation(1);
				itemLane[i] = -1;
			}
			else if (y >= diva.groundY)
			{
				character.setAnimation(2);
				itemLane[i] = -1;
			}
		}
	}

	final void handleKey(int key)
	{
		if (state != 0)
		{
			return;
		}
		// 6 moves one lane left and 2 one right, stopping at the ends.
		if (key == 6 && lane > 0)
		{
			lane--;
		}
		else if (key == 2 && lane < LANES - 1)
		{
			lane++;
		}
		else if (key == 10 && diva.cheatOn)
		{
			score = FULL_MARKS;
			endRound();
		}
	}

	private int laneX(int l)
	{
		// Centre of the lane: on a 240 px screen, lane 0 is at 24 and lane 2 at 120.
		return GameMIDlet.screenWidth * (2 * l + 1) / (2 * LANES);
	}

	final void paint(Graphics g)
	{
		diva.paintBackdrop(g, diva.backdropOffset, true, true);
		if (state == 0)
		{
			for (int i = 0; i < ITEMS; i++)
			{
				if (itemLane[i] >= 0)
				{
					item.paint(g, laneX(itemLane[i]), itemY[i] / 1000);
				}
			}
			character.paint(g, laneX(lane), diva.groundY);
		}
		else
		{
			character.paint(g, GameMIDlet.screenWidth >> 1, diva.groundY);
		}
		crowd.paint(g, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight);
		diva.paintTimerBar(g, FULL_MARKS);
	}
}
