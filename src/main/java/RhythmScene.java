/*
 * Runs a three-lane rhythm minigame in which notes slide toward buttons placed left of, right of
 * and below a dancer, and each key press is judged by how close the note's age is to 2000.
 * initGame must run before update or paint, because it allocates the ten note slots, binds the
 * sprites and derives the layout values in stateValues; releaseResources drops them again. In
 * state 0, each update first judges the pressed lane in updateLaneHits, then ages, retires and
 * spawns notes in updateNotes. Once the round length from diva.statFor(22) has passed, the score
 * becomes a percentage and the scene moves to the result state 1. handleKey only records the lane,
 * and the next update consumes it.
 */
import javax.microedition.lcdui.Graphics;

public class RhythmScene extends GameScene
{
    /** Time spent on the result screen. */
    private int resultTimer;

    /**
     * Dancer taken from diva.sprites[0]; good hits set its animation 1, other judged or missed
     * notes set 2, and the end of the round sets 0.
     */
    Sprite character;

    /** Extra speed added to every note per update. */
    private int speedBonus;

    /**
     * [1] current dancer animation, [2] note travel distance,
     * [3] button row y, [4] horizon y, [5] button offset,
     * [6] elapsed time, [7] unlocked count
     */
    int[] stateValues = new int[8];

    /**
     * Age of each note, advanced by delta plus speedBonus; a note sits on its button at 2000 and
     * counts as missed at 2500. Occupied slots (non-zero lane) always form a prefix of the arrays,
     * because spawning takes the first free slot and removeNote shifts later slots down.
     */
    private int[] noteAges;

    /** 0 = free slot, 1 = left, 2 = right, 3 = down */
    private int[] noteLanes;

    /** 0 = moving, otherwise the hit result shown */
    private int[] noteStates;

    /**
     * Time since the note was judged; its result sprite is shown until this passes 700, and then
     * the slot is removed.
     */
    private int[] noteTimers;

    /** 1..3 = lane pressed this update, 4..6 = lane still highlighted */
    private int activeLane;

    /**
     * Remaining highlight time of a pressed button; handleKey sets it to 200, and updateLaneHits
     * counts it down once activeLane is in 4..6.
     */
    private int laneTimer = 0;

    /**
     * Time gathered toward the next spawn; the interval is subtracted rather than zeroed, so
     * leftover time carries over.
     */
    private int spawnTimer = 0;

    /**
     * Indexed by the dancer level in stateValues[1], which stays within 0..4.
     */
    private int[] scoreThresholds = new int[] { 2000, 5000, 10000, 20000,
	    40000, 100000 };

    /**
     * [0] is drawn at the centre of the button row, [1]..[3] are the down, left and right buttons,
     * [4]..[6] their highlighted forms, and [7]..[10] the four crowd rows.
     */
    Sprite[] sprites;

    /**
     * [0]..[4] are the dancer levels, [6] the moving note, [9]..[13] the results for note states
     * 1..5, and [5], [7] and [8] scenery drawn in paint.
     */
    Sprite[] noteSprites;

    RhythmScene(Diva d)
    {
	super(d);
    }

    final void initGame()
    {
	speedBonus = 0;

	character = diva.sprites[0];

	resultTimer = 0;

	stateValues[6] = 0;

	score = 0;

	laneTimer = 0;

	spawnTimer = 0;

	resultTimer = 0;
	// Ten slots, zeroed so that every slot starts free.
	noteAges = new int[10];
	noteLanes = new int[10];
	noteStates = new int[10];
	noteTimers = new int[10];

	stateValues[7] = diva.unlockedCount;
	sprites = new Sprite[11];
	noteSprites = new Sprite[16];

	sprites[1] = diva.sprites[15];
	sprites[2] = diva.sprites[16];
	sprites[3] = diva.sprites[17];
	sprites[6] = diva.sprites[20];
	sprites[5] = diva.sprites[19];
	sprites[4] = diva.sprites[18];
	sprites[0] = diva.sprites[21];
	sprites[7] = diva.sprites[22];
	sprites[8] = diva.sprites[23];
	sprites[9] = diva.sprites[24];
	sprites[10] = diva.sprites[25];

	noteSprites[0] = diva.sprites[26];
	noteSprites[1] = diva.sprites[27];
	noteSprites[2] = diva.sprites[28];
	noteSprites[3] = diva.sprites[29];
	noteSprites[4] = diva.sprites[30];
	for(int i = 0; i < 5; ++i)
	{
	    noteSprites[i].start(0, false, true);
	}

	noteSprites[6] = diva.sprites[31];
	noteSprites[6].start(0, false, false);

	noteSprites[5] = diva.sprites[32];
	noteSprites[5].start(0, true, true);

	noteSprites[15] = diva.sprites[33];
	noteSprites[15].start(0, true, true);
	noteSprites[15].setAnimation(2);

	noteSprites[14] = diva.sprites[34];
	noteSprites[14].start(0, true, true);

	noteSprites[8] = diva.sprites[35];
	noteSprites[8].start(0, true, true);

	noteSprites[9] = diva.sprites[36];
	noteSprites[9].start(0, false, false);

	noteSprites[10] = diva.sprites[37];
	noteSprites[10].start(0, false, false);

	noteSprites[11] = diva.sprites[38];
	noteSprites[11].start(0, false, false);

	noteSprites[12] = diva.sprites[39];
	noteSprites[12].start(0, false, false);

	noteSprites[13] = diva.sprites[40];
	noteSprites[13].start(0, false, false);

	noteSprites[7] = diva.sprites[41];
	noteSprites[7].start(0, true, true);

	// The horizon sits at 2/5 of the height, and the button row two thirds of the way from the
	// horizon to the bottom, raised by half a note height; on a 208-pixel screen the horizon is 83
	// and the row is 125 minus half the note height.
	stateValues[4] = GameMIDlet.screenHeight * 2 / 5;
	stateValues[3] = GameMIDlet.screenHeight
		- (GameMIDlet.screenHeight - stateValues[4]) * 2 / 3
		- (noteSprites[6].getHeight() >> 1);

	// Buttons sit three quarters of a dancer width from the centre. Notes travel the shorter of
	// the room toward the side edge and the room below the row, so all three lanes share one
	// distance and one speed.
	stateValues[5] = noteSprites[0].getWidth() * 3 / 4;
	stateValues[2] = Math.min((GameMIDlet.screenWidth / 2)
		- stateValues[5], GameMIDlet.screenHeight - stateValues[3]
		- stateValues[5]);

	if(diva.firstRun)
	{
	    diva.showMessage(ResourceLoader.getText(52));
	}

	state = 0;
    }

    final void releaseResources()
    {
	sprites = null;
	noteSprites = null;

	noteAges = null;
	noteLanes = null;
	noteStates = null;
	noteTimers = null;
    }

    final void update(int delta, int time)
    {
	switch(state)
	{
	case 0:
	    stateValues[6] += delta;
	    noteSprites[stateValues[1]].update(delta);
	    // When a dancer animation ends, the level rises if the score beats that level's threshold
	    // and otherwise drops one; a score of 2500 makes it alternate between levels 0 and 1,
	    // since 2500 beats 2000 but not 5000.
	    if(noteSprites[stateValues[1]].isFinished())
	    {
		if(score > scoreThresholds[stateValues[1]] && stateValues[1] < 4)
		{
		    stateValues[1]++;
		} else if(stateValues[1] > 0)
		{
		    stateValues[1]--;
		} else
		{
		    stateValues[1] = 0;
		}
		noteSprites[stateValues[1]].start(0, false, true);
	    }
	    noteSprites[5].update(delta);
	    noteSprites[8].update(delta);
	    noteSprites[15].update(delta);
	    noteSprites[14].update(delta);
	    noteSprites[7].update(delta);
	    // Presses are judged before notes move, so they are checked against the ages from the
	    // previous update.
	    updateLaneHits(delta);
	    updateNotes(delta);
	    if(stateValues[6] > diva.statFor(22))
	    {
		resultTimer = 0;
		// The score becomes a percentage of statFor(24), capped at 100; for example, 3000 against
		// 12000 gives 25.
		remaining = (score * 100) / diva.statFor(24);
		if(remaining > 100)
		{
		    remaining = 100;
		}
		state = 1;
		character.setAnimation(0);
	    }
	    break;

	case 1:
	    resultTimer += delta;
	    // Past 2000 the stage advances on every update. Between 1000 and 2000 the reaction is
	    // chosen only once, while the dancer is still on the animation 0 set at the end of the
	    // round.
	    if(resultTimer > 2000)
	    {
		diva.advanceStage(delta);
	    } else if(resultTimer > 1000 && character.animation == 0)
	    {
		// Two thirds of statFor(24) also spawns particles, one third gives animation 1 alone, and
		// less gives animation 2; with 9000 the cut points are 6000 and 3000.
		int third = diva.statFor(24) / 3;
		if(score >= 2 * third)
		{
		    character.setAnimation(1);
		    diva.spawnParticles(14);
		} else if(score >= third)
		{
		    character.setAnimation(1);
		} else
		{
		    character.setAnimation(2);
		}
	    }
	    diva.updateParticles(delta);
	    break;
	}
    }

    /**
     * Judges the most advanced note in the pressed lane.
     */
    private void updateLaneHits(int delta)
    {
	if(activeLane == 0)
	{
	    return;
	}
	// Lanes 4..6 mean the press was already judged, so only the highlight timer runs until it
	// expires.
	if(activeLane > 3)
	{
	    laneTimer -= delta;
	    if(laneTimer <= 0)
	    {
		activeLane = 0;
	    }
	    return;
	}
	// Picks the oldest moving note in the lane; a note of age 0 is never picked, because bestAge
	// starts at 0 and the test is strict.
	int bestNote = -1;
	int bestAge = 0;
	for(int i = 0; i < 10; i++)
	{
	    if(noteLanes[i] == activeLane && noteStates[i] == 0
		    && noteAges[i] > bestAge)
	    {
		bestNote = i;
		bestAge = noteAges[i];
	    }
	}

	if(bestNote != -1)
	{
	    // The window is 200 scaled by a stat percentage. With statFor(28) at 100, ages above 2200
	    // are late (state 1), 1801..2200 best (5), 1601..1800 good (4), 1401..1600 state 3, and
	    // anything lower state 2.
	    int window = ((20 * 10) * diva.statFor(28)) / 100;
	    int points = 0;
	    if(bestAge > 2000 + window)
	    {
		noteStates[bestNote] = 1;
		character.setAnimation(2);
	    } else if(bestAge > 2000 - window)
	    {
		noteStates[bestNote] = 5;
		// Only states 5 and 4 score, earning 400 less the distance from 2000, scaled by
		// statFor(29) percent; an age of 1950 earns 350 before scaling.
		points += 400 - Math.abs(noteAges[bestNote] - 2000);
		character.setAnimation(1);
	    } else if(bestAge > 2000 - 2 * window)
	    {
		noteStates[bestNote] = 4;
		points += 400 - Math.abs(noteAges[bestNote] - 2000);
		character.setAnimation(1);
	    } else if(bestAge > 2000 - 3 * window)
	    {
		noteStates[bestNote] = 3;
		character.setAnimation(2);
	    } else
	    {
		noteStates[bestNote] = 2;
		character.setAnimation(2);
	    }
	    score += (points * diva.statFor(29)) / 100;
	    score = Math.max(0, score);
	    noteTimers[bestNote] = 0;
	    int speedUp = diva.statFor(23);
	    if(speedUp > 0)
	    {
		speedBonus += speedUp / 10;
	    }
	}
	// Marks the press as judged even when no note was found, so one press judges at most one note,
	// and the button stays lit until laneTimer runs out.
	activeLane += 3;
    }

    final void handleKey(int key)
    {
	// Keys 6, 2 and 4 select lanes 1, 2 and 3, and judging waits for the next update. Key 10
	// leaves the lane unchanged unless cheatOn is set, in which case the round ends at once with
	// full marks; any other key clears the lane.
	laneTimer = 200;
	if(key == 4)
	{
	    activeLane = 3;
	    return;
	}
	if(key == 6)
	{
	    activeLane = 1;
	    return;
	}
	if(key == 2)
	{
	    activeLane = 2;
	    return;
	}
	if(key == 10)
	{
	    if(diva.cheatOn)
	    {
		resultTimer = 0;
		remaining = 100;
		state = 1;
		return;
	    }
	} else
	{
	    activeLane = 0;
	    laneTimer = 0;
	}
    }

    final void paint(Graphics g)
    {
	switch(state)
	{
	case 0:
	    int color = 0xffde1971;
	    int endColor = 0xff3a000e;
	    // per-channel step of the sky gradient
	    int colorStep = 0xff0000 & ((endColor & 0xff0000) - (color & 0xff0000))
		    / ((GameMIDlet.screenHeight - 60) / 4)
		    & 0xff0000 | 0xff00 & ((endColor & 0xff00) - (color & 0xff00))
		    / ((GameMIDlet.screenHeight - 60) / 4) & 0xff00 | 0xff & ((endColor & 0xff) - (color & 0xff))
		    / ((GameMIDlet.screenHeight - 60) / 4) & 0xff;
	    // Fills 4-pixel bands from the top to 2 pixels above the horizon, adding the packed step
	    // once per band.
	    for(int y = 0; y < stateValues[4] - 2; y += 4)
	    {
		g.setColor(color);
		g.fillRect(0, y, GameMIDlet.screenWidth, 4);
		color += colorStep;
	    }

	    noteSprites[5]
		    .paint(g, GameMIDlet.screenWidth / 2, 3 * stateValues[4] / 4);
	    g.setColor(0xff000000);
	    g.fillRect(0, stateValues[4] - 2, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	    // Tiles noteSprites[8] along the horizon, stepping by its width minus its x offset.
	    for(int x = 0; x < GameMIDlet.screenWidth; x += noteSprites[8]
		    .getWidth() - noteSprites[8].getOffsetX())
	    {
		noteSprites[8].paint(g, x, stateValues[4]);
	    }
	    noteSprites[7].paint(g, GameMIDlet.screenWidth / 2, stateValues[3]);
	    int periods[] =
	    { 6000, 10000, 15000, 25000 };
	    int counts[] =
	    { 8, 10, 12, 14 };
	    int amplitudes[] =
	    { 10, 8, 6, 4 };
	    // rows of crowd sprites scrolling across the screen
	    for(int row = 0; row < 4; row++)
	    {
		for(int n = 0; n < counts[row]; n++)
		{
		    // Members are spread evenly over their row's period. Each crosses the screen in two
		    // thirds of the period, from the right edge at a quarter of it to the left edge at
		    // eleven twelfths.
		    int phase = (stateValues[6] + (n * periods[row])
			    / counts[row])
			    % periods[row];
		    int shifted = phase - periods[row] / 4;
		    int offset = (GameMIDlet.screenWidth * shifted)
			    / (2 * periods[row] / 3);
		    int x = GameMIDlet.screenWidth - offset;
		    // Row 0 sits four sixths of the way from the button row to the bottom, and each later
		    // row one sixth higher.
		    int y = stateValues[3]
			    + ((4 - row) * (GameMIDlet.screenHeight - stateValues[3]))
			    / 6;
		    // Gives 0 at the screen centre and 64 at either edge; the result feeds diva.cosine,
		    // scaled by the row's amplitude, to bob each figure.
		    int distance = Math.abs(GameMIDlet.screenWidth / 2 - x) * 128 / GameMIDlet.screenWidth;
		    int wave = (diva.cosine(distance) * amplitudes[row]) >> 16;
		    sprites[7 + row].paint(g, x, y + wave);
		}

	    }

	    sprites[0].paint(g, GameMIDlet.screenWidth / 2, stateValues[3]);
	    noteSprites[stateValues[1]]
		    .paint(g, GameMIDlet.screenWidth / 2, stateValues[3]);
	    // Each button shows its highlighted sprite both on the update of the press (1..3) and
	    // while it stays lit (4..6).
	    int button = 3;
	    if(activeLane == 2 || activeLane == 5)
	    {
		button = 6;
	    }
	    sprites[button].paint(g, GameMIDlet.screenWidth / 2 + stateValues[5],
		    stateValues[3]);
	    button = 2;
	    if(activeLane == 1 || activeLane == 4)
	    {
		button = 5;
	    }
	    sprites[button].paint(g, GameMIDlet.screenWidth / 2 - stateValues[5],
		    stateValues[3]);
	    button = 1;
	    if(activeLane == 3 || activeLane == 6)
	    {
		button = 4;
	    }
	    sprites[button].paint(g, GameMIDlet.screenWidth / 2, stateValues[3]
		    + stateValues[5]);
	    for(int note = 0; note < 10; note++)
	    {
		if(noteLanes[note] == 0)
		{
		    continue;
		}
		int age = noteAges[note];
		// A note starts stateValues[2] away from its button and closes the gap in proportion to
		// its age, arriving at 2000; with a distance of 80, an age of 500 has moved 20.
		int travel = (age * stateValues[2]) / 2000;
		int x = 0;
		int y = 0;
		if(noteLanes[note] == 1)
		{
		    x = GameMIDlet.screenWidth / 2 - stateValues[5]
			    - stateValues[2] + travel;
		    y = stateValues[3];
		} else
		{
		    if(noteLanes[note] == 2)
		    {
			x = GameMIDlet.screenWidth / 2 + stateValues[5]
				+ stateValues[2] - travel;
			y = stateValues[3];
		    } else
		    {
			if(noteLanes[note] == 3)
			{
			    x = GameMIDlet.screenWidth / 2;
			    y = stateValues[3] + stateValues[5]
				    + stateValues[2] - travel;
			}
		    }
		}
		// Result and note sprites are shared by all slots, so each one is reset and advanced by
		// that note's own timer or age before painting, which gives every note its own frame.
		if(noteStates[note] != 0)
		{
		    int resultSprite = 8 + noteStates[note];
		    noteSprites[resultSprite].setAnimation(0);
		    noteSprites[resultSprite].update(noteTimers[note]);
		    noteSprites[resultSprite].paint(g, x, y);
		} else
		{
		    noteSprites[6].setAnimation(0);
		    noteSprites[6].update(noteAges[note]);
		    noteSprites[6].paint(g, x, y);
		}
	    }

	    // The limit is minus 40% of the dancer width, for example -40 for a 100-pixel-wide sprite.
	    int limit = character.getWidth() * 60 / 100 - character
		    .getWidth();
	    int characterX = GameMIDlet.screenWidth - character.getOffsetX() + (character.getWidth() >> 2);
	    int characterY = GameMIDlet.screenHeight + (character.getHeight() >> 2);
	    if(GameMIDlet.screenWidth - characterX >= limit)
	    {
		character.paint(g, characterX, characterY);
	    }
	    break;

	case 1:
	    diva.paintBackdrop(g, diva.backdropOffset, true, false);
	    character.paint(g, GameMIDlet.screenWidth >> 1, diva.groundY);
	    break;
	}
	// The timer bar is drawn in both states, on top of what the state painted.
	diva.paintTimerBar(g, diva.statFor(24));
    }

    /**
     * Moves the notes, drops finished ones and spawns new ones.
     */
    private void updateNotes(int delta)
    {
	for(int i = 0; i < 10; i++)
	{
	    if(noteLanes[i] == 0)
	    {
		continue;
	    }
	    if(noteStates[i] == 0)
	    {
		// Reaching 2500 marks the note missed (state 2) without scoring, and starts its result
		// timer.
		noteAges[i] += delta + speedBonus;
		if(noteAges[i] >= 2500)
		{
		    noteStates[i] = 2;
		    noteTimers[i] = 0;
		    score = Math.max(0, score);
		    character.setAnimation(2);
		}
		continue;
	    }
	    if(noteStates[i] != 0)
	    {
		// After 700 the note is removed, and i is decremented because removeNote shifts the next
		// slot into i.
		noteTimers[i] += delta;
		if(noteTimers[i] > 700)
		{
		    removeNote(i);
		    i--;
		    continue;
		}
	    }
	}

	int interval = diva.statFor(25);
	spawnTimer += delta;
	// No notes spawn in the last 4000 of the round, giving the last ones time to reach the
	// buttons, which takes 2000 of age.
	if(spawnTimer > interval
		&& stateValues[6] < diva.statFor(22) - 4000)
	{
	    spawnTimer -= interval;
	    int slot;
	    // find the first free slot
	    for(slot = 0; noteLanes[slot] != 0; slot++)
	    {
		;
	    }

	    noteAges[slot] = 0;
	    // This first lane is always overwritten below. statFor(26) is the percent chance that a
	    // note appears at all; otherwise the slot is left free.
	    noteLanes[slot] = diva.nextRandom() % 4;
	    if(diva.nextRandom() % 100 < diva.statFor(26))
	    {
		int roll = diva.nextRandom() % 100;
		// statFor(27) sets the share of down notes, and the rest is split between left and right;
		// with 20, rolls 81..99 give down, 41..80 left and 0..40 right.
		if(roll > 100 - diva.statFor(27))
		{
		    noteLanes[slot] = 3;
		} else if(roll > (100 - diva.statFor(27)) / 2)
		{
		    noteLanes[slot] = 1;
		} else
		{
		    noteLanes[slot] = 2;
		}
	    } else
	    {
		noteLanes[slot] = 0;
	    }
	    noteTimers[slot] = 0;
	    noteStates[slot] = 0;
	}
    }

    /**
     * Removes a note and shifts the following ones down.
     */
    public final void removeNote(int index)
    {
	// index must be in 0..9; later entries of all four arrays move down one place and slot 9 is
	// cleared.
	int i = index;
	for(; i < 9; i++)
	{
	    noteAges[i] = noteAges[i + 1];
	    noteLanes[i] = noteLanes[i + 1];
	    noteTimers[i] = noteTimers[i + 1];
	    noteStates[i] = noteStates[i + 1];
	}

	noteAges[9] = 0;
	noteLanes[9] = 0;
	noteTimers[9] = 0;
	noteStates[9] = 0;
    }
}
