/*
 * Runs a timed ring mini game as a state machine: update moves through state 0 (the ring drops in
 * and shakes), 2 (the pointer spins while the player fires at resting items), 3 (the items fly
 * out) and 4 (the result pose), and paint draws the frame for the current state. Items live in
 * five row pools of twelve sprites each; spawnBubble moves a sprite from a row's free stack to its
 * active list at an unused ring slot, and removeBubble puts it back and refills the ring once
 * every row is empty. Positions and angles are 16.16 fixed point, with 256 angle units per turn.
 * score drives both the power meter and the final percentage stored in remaining.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ring mini game: items sit on twelve slots around a spinning pointer
 * and the player hits the item under the pointer; the score depends on
 * the row the hit item belongs to.
 */
public class GaugeSprite extends GameScene {
    private Image ringImage;
    private int phaseTime;
    /**
     * Radius in pixels at which items come to rest; they spawn at twice this radius and are
     * removed once they move outward beyond twice it. It is static, so every instance shares the
     * value set by the latest initGame.
     */
    private static int reach;
    /**
     * Half and quarter of the ring image width, used as the outer and inner radii of the pointer
     * trail lines.
     */
    private static int halfWidth;
    private static int quarterWidth;
    /**
     * Pointer angle in 16.16 fixed point; its integer part masked with 0xff gives one of 256 units
     * per turn.
     */
    private int angle;
    /**
     * Pointer speed in angle units per second, in 16.16; the sign is the spin direction, and every
     * fire key press flips it.
     */
    private int spinSpeed;
    private int centerX;
    private int centerY;
    /**
     * Shake flag: in state 0 it stops the drop and shakes the ring; in states 2 and 3 it jitters
     * the ring for 250 ms after a fast shot or 750 ms otherwise, timed by stateTimer.
     */
    private boolean moving;
    private boolean fastShot;
    private int stateTimer;
    /**
     * Speed tier from 0 to 9: each cleared round raises it and the spin by statFor(8), each row 0
     * hit lowers both by statFor(9); it also sets the trail length.
     */
    private int spinLevel;
    private int shotShift;
    /**
     * Permutation of the twelve slots, shuffled once in initGame, which findUnusedSlot walks from
     * a random start.
     */
    private int[] slotOrder;
    /**
     * Per row, the items on the ring; entries 0 to activeCount[row] - 1 are valid, and every
     * per-item array below is indexed the same way.
     */
    private Sprite[][] activeBubbles;
    /**
     * Per row, a stack of unused sprites holding freeCount[row] entries; spawnBubble pops from it
     * and removeBubble pushes back onto it.
     */
    private Sprite[][] freeBubbles;
    private int[] activeCount;
    private int[] freeCount;
    /**
     * Item positions in 16.16 fixed-point pixels.
     */
    private int[][] bubbleX;
    private int[][] bubbleY;
    /**
     * Item velocities in 16.16 pixels per second; both being zero means the item rests at its
     * anchor and can be hit.
     */
    private int[][] velocityX;
    private int[][] velocityY;
    /**
     * Ring slot, 0 to 11, that each item occupies; findUnusedSlot gives a slot only when no active
     * item holds it.
     */
    private int[][] bubbleSlot;
    /**
     * Top of the ring during the drop-in, in 16.16; scrollSpeed is its velocity, and restY is the
     * top that centers the ring.
     */
    private int launcherY;
    private int restY;
    private int scrollSpeed;
    private String[] phaseLabels;
    /**
     * Absolute spin accumulated since the last fire key press, in 16.16; its integer part caps how
     * many trail lines are drawn.
     */
    private int rotation;
    private boolean soundOn = true;
    private int resultTimer;
    Sprite character;
    Sprite powerMeter;
    /**
     * Y at which the power meter is drawn in the result screen, so that it sits above the bottom
     * by the height of image 11.
     */
    private int footerY;
    private int cooldown;
    /**
     * Rounds cleared since the last row 0 or row 1 hit; it picks which row spawnBubble(2) fills,
     * and when it reaches 3 a row 1 item appears.
     */
    private int dropCount;
    /**
     * Row 2 to 4 hits in the current round; statFor(6) of them end the round.
     */
    private int hitCount;
    /**
     * Extra row 0 items that dropExtraBubbles adds; row 1 hits raise it while statFor(3) +
     * bonusCount stays below 8.
     */
    private int bonusCount;

    GaugeSprite(Diva parent) {
        super(parent);
    }

    /**
     * Sets up a fresh game: it loads the ring, derives the radii from its width, stacks twelve
     * entries per row and shuffles the slot order.
     */
    final void initGame() {
        ringImage = Sprite.loadImage(242);
        halfWidth = ringImage.getWidth() >> 1;
        quarterWidth = ringImage.getWidth() >> 2;
        state = 0;
        phaseTime = 0;
        angle = 0;
        // Spin starts at statFor(5) units per second, in the positive direction.
        spinSpeed = diva.statFor(5) << 16;
        centerX = GameMIDlet.screenWidth >> 1;
        centerY = GameMIDlet.screenHeight >> 1;
        moving = false;
        spinLevel = 0;
        shotShift = 0;
        score = 0;
        activeBubbles = new Sprite[5][12];
        freeBubbles = new Sprite[5][12];
        activeCount = new int[5];
        freeCount = new int[5];
        bubbleX = new int[5][12];
        bubbleY = new int[5][12];
        velocityX = new int[5][12];
        velocityY = new int[5][12];
        bubbleSlot = new int[5][12];
        // Each row's pool gets twelve entries, all taken from that row's one diva sprite, so
        // freeCount ends at 12 for every row.
        for (int slot = 0; slot < 12; slot++) {
            freeBubbles[0][slot] = diva.sprites[9];
            freeBubbles[1][slot] = diva.sprites[10];
            freeBubbles[2][slot] = diva.sprites[11];
            freeBubbles[3][slot] = diva.sprites[12];
            freeBubbles[4][slot] = diva.sprites[13];
            freeBubbles[0][slot].start(0, false, true);
            freeBubbles[1][slot].start(0, false, true);
            freeBubbles[2][slot].start(0, false, true);
            freeBubbles[3][slot].start(0, false, true);
            freeBubbles[4][slot].start(0, false, true);
            freeCount[0]++;
            freeCount[1]++;
            freeCount[2]++;
            freeCount[3]++;
            freeCount[4]++;
        }
        // The rest radius keeps an item inside the ring edge: half the ring width minus the width
        // of the row 2 sprite.
        reach = halfWidth - diva.sprites[11].getWidth();
        slotOrder = new int[12];
        for (int slot = 0; slot < 12; slot++) {
            slotOrder[slot] = slot;
        }
        // Shuffles with 100 random swaps; a draw that picks the same index twice is skipped.
        for (int round = 0; round < 100; round++) {
            int first = diva.nextRandom() % 12;
            int second = diva.nextRandom() % 12;
            if (first != second) {
                int temp = slotOrder[first];
                slotOrder[first] = slotOrder[second];
                slotOrder[second] = temp;
            }
        }
        // Shift binds looser than minus, so the ring starts with its top at (30 - ring height)
        // pixels. restY below is (screenHeight - height) >> 1, then << 16.
        launcherY = 30 - ringImage.getHeight() << 16;
        restY = GameMIDlet.screenHeight - ringImage.getHeight() >> 1 << 16;
        // Initial upward speed is -25 << 16, that is 25 pixels per second in 16.16.
        scrollSpeed = -1638400;
        rotation = 0;
        character = diva.sprites[0];
        powerMeter = diva.sprites[14];
        updateCounter();
        footerY = GameMIDlet.screenHeight - Diva.images[11].getHeight();
        cooldown = 0;
        dropCount = 0;
        hitCount = 0;
        bonusCount = 0;
    }

    final void releaseResources() {
        activeBubbles = null;
        freeBubbles = null;
        activeCount = null;
        freeCount = null;
        bubbleX = null;
        bubbleY = null;
        velocityX = null;
        velocityY = null;
        bubbleSlot = null;
        slotOrder = null;
    }

    /**
     * Advances the state machine by delta milliseconds; each state either runs its motion or, once
     * its timer passes a limit, sets up the next state and switches to it.
     */
    final void update(int delta, int time) {
        switch (state) {
            case 0:
                if (!moving) {
                    // Speed and gain are shifted right by 8 before multiplying by delta so the
                    // product stays in int range, then shifted back. With delta 50 the first step
                    // is 50 * -6400 / 1000 = -320, and << 8 gives -81920, a 1.25 pixel rise; the
                    // gain is 102400 << 8 = 400 << 16 per second, so the ring soon falls.
                    launcherY += delta * (scrollSpeed >> 8) / 1000 << 8;
                    scrollSpeed += delta * 102400 / 1000 << 8;
                }
                // Overshooting restY clamps the ring there and starts the shake; the following
                // frames take the equal branch and count 500 ms before the items spawn.
                if (launcherY > restY) {
                    launcherY = restY;
                    moving = true;
                    stateTimer = 0;
                } else if (launcherY == restY) {
                    stateTimer += delta;
                    if (stateTimer > 500) {
                        moving = false;
                        if (diva.firstRun) {
                            diva.showMessage(ResourceLoader.getText(50));
                        }
                        // Initial fill: statFor(3) row 0 items and statFor(2) items for row 2, or
                        // the row that dropCount shifts it to.
                        for (int index = 0; index < diva.statFor(3); index++) {
                            spawnBubble(0);
                        }
                        for (int index = 0; index < diva.statFor(2); index++) {
                            spawnBubble(2);
                        }
                        phaseTime = 0;
                        state = 2;
                    }
                }
                break;
            case 1:
                phaseTime += delta;
                if (phaseTime > 2400) {
                    for (int index = 0; index < diva.statFor(3); index++) {
                        spawnBubble(0);
                    }
                    for (int index = 0; index < diva.statFor(2); index++) {
                        spawnBubble(2);
                    }
                    phaseTime = 0;
                    state = 2;
                }
                break;
            case 2:
                phaseTime += delta;
                // When the statFor(0) ms round time runs out, every item is sent outward at 32
                // units past its slot angle, and state 3 lets them leave; slot 3 gives (3 << 8) /
                // 12 + 32 = 96.
                if (phaseTime > diva.statFor(0)) {
                    for (int index = 0; index < 5; index++) {
                        for (int slot = 0; slot < activeCount[index]; slot++) {
                            setBubbleVelocity(index, slot, (bubbleSlot[index][slot] << 8) / 12 + 32);
                        }
                    }
                    phaseTime = 0;
                    state = 3;
                } else {
                    angle += spinSpeed * delta / 1000;
                    if (cooldown > 0) {
                        cooldown -= delta;
                    }
                    // rotation grows by the absolute spin, whichever way the pointer turns.
                    if (spinSpeed > 0) {
                        rotation += spinSpeed * delta / 1000;
                    } else {
                        rotation -= spinSpeed * delta / 1000;
                    }
                    moveBubbles(delta);
                    for (int index = 0; index < 5; index++) {
                        for (int slot = 0; slot < activeCount[index]; slot++) {
                            // Only moving items are stepped; their squared distance to the center,
                            // in whole pixels, is compared before and after the step.
                            if (velocityX[index][slot] != 0 || velocityY[index][slot] != 0) {
                                int oldDx = (bubbleX[index][slot] >> 16) - centerX;
                                int oldDy = (bubbleY[index][slot] >> 16) - centerY;
                                bubbleX[index][slot] += velocityX[index][slot] * delta / 1000;
                                bubbleY[index][slot] += velocityY[index][slot] * delta / 1000;
                                int newDx = (bubbleX[index][slot] >> 16) - centerX;
                                int newDy = (bubbleY[index][slot] >> 16) - centerY;
                                int oldDist = oldDx * oldDx + oldDy * oldDy;
                                int newDist;
                                // An item moving inward and now inside reach snaps to its slot's
                                // anchor and stops, which makes it hittable.
                                if ((newDist = newDx * newDx + newDy * newDy) < oldDist && newDist < reach * reach) {
                                    bubbleX[index][slot] = anchorX(bubbleSlot[index][slot]);
                                    bubbleY[index][slot] = anchorY(bubbleSlot[index][slot]);
                                    velocityX[index][slot] = 0;
                                    velocityY[index][slot] = 0;
                                }
                                // An item moving outward beyond twice reach goes back to its pool;
                                // slot-- revisits the index that removeBubble shifted the next
                                // item into.
                                if (newDist > oldDist && newDist > (reach << 1) * (reach << 1)) {
                                    removeBubble(index, slot);
                                    slot--;
                                }
                            }
                        }
                    }
                    if (moving) {
                        stateTimer += delta;
                        // The shake lasts 250 ms after a fast shot and 750 ms otherwise.
                        if (fastShot && stateTimer > 250 || !fastShot && stateTimer > 750) {
                            moving = false;
                        }
                    }
                }
                break;
            case 3:
                phaseTime += delta;
                if (phaseTime > 1750) {
                    resultTimer = 0;
                    // Final percentage of the statFor(1) target, capped at 100: score 45 with
                    // target 30 gives 150, which is clipped to 100.
                    remaining = (score * 100) / diva.statFor(1);
                    if (remaining > 100) {
                        remaining = 100;
                    }
                    character.setAnimation(0);
                    state = 4;
                } else {
                    moveBubbles(delta);
                    for (int index = 0; index < 5; index++) {
                        for (int slot = 0; slot < activeCount[index]; slot++) {
                            bubbleX[index][slot] += velocityX[index][slot] * delta / 1000;
                            bubbleY[index][slot] += velocityY[index][slot] * delta / 1000;
                        }
                    }
                    if (moving) {
                        stateTimer += delta;
                        if (fastShot && stateTimer > 250 || !fastShot && stateTimer > 750) {
                            moving = false;
                        }
                    }
                }
                break;
            case 4:
                resultTimer += delta;
                // After 4500 ms the stage ends; after 1000 ms a pose is picked while the character
                // still shows animation 0, which was set on entry.
                if (resultTimer > 4500) {
                    diva.advanceStage(delta);
                } else if (resultTimer > 1000 && character.animation == 0) {
                    // The thresholds are thirds of the target: target 30 gives third 10, so a
                    // score of 20 or more cheers with particles, 10 to 19 cheers, and below 10
                    // plays animation 2.
                    int third = diva.statFor(1) / 3;
                    if (score >= third * 2) {
                        character.setAnimation(1);
                        diva.spawnParticles(14);
                    } else if (score >= third) {
                        character.setAnimation(1);
                    } else {
                        character.setAnimation(2);
                    }
                }
                diva.updateParticles(delta);
                break;
        }
    }

    /**
     * Steps the animations of items whose animation index is above 0; a row 0 item whose animation
     * has finished is removed, and slot-- rechecks the index that the shift filled.
     */
    private void moveBubbles(int delta) {
        for (int index = 0; index < 5; index++) {
            for (int slot = 0; slot < activeCount[index]; slot++) {
                if (activeBubbles[index][slot].animation > 0) {
                    if (index == 0 && activeBubbles[index][slot].isFinished()) {
                        removeBubble(index, slot);
                        slot--;
                    } else {
                        activeBubbles[index][slot].update(delta);
                    }
                }
            }
        }
    }

    /**
     * Input is handled only while the pointer spins in state 2.
     */
    final void handleKey(int keyCode) {
        switch (state) {
            default:
                break;
            case 2:
                handleKeyAction(keyCode);
                break;
        }
    }

    final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        switch (state) {
            case 0:
                paintIdle(graphics);
                break;
            case 1:
                paintLoaded(graphics);
                break;
            case 2:
                paintAiming(graphics);
                diva.paintTimerBar(graphics, diva.statFor(1));
                // The character is drawn at the bottom right only if the space below centerY + 78
                // fits 75% of its height; otherwise it is pushed right and down by fractions of
                // its size and of the screen, and drawn only if the width test passes.
                int minHeight = character.getHeight() * 75 / 100;
                if (GameMIDlet.screenHeight - (centerY + 78) >= minHeight) {
                    character.paint(graphics, GameMIDlet.screenWidth - character.getOffsetX(), GameMIDlet.screenHeight);
                } else {
                    int minWidth = (character.getWidth() * 60) / 100 - character.getWidth();
                    int spriteX = (GameMIDlet.screenWidth - character.getOffsetX()) + (character.getWidth() >> 2)
                            + (GameMIDlet.screenWidth >> 4);
                    int spriteY = GameMIDlet.screenHeight + (character.getHeight() >> 3);
                    if (GameMIDlet.screenWidth - spriteX >= minWidth) {
                        character.paint(graphics, spriteX, spriteY);
                    }
                }
                break;
            case 3:
                paintReady(graphics);
                break;
            case 4: {
                diva.paintBackdrop(graphics, diva.backdropOffset, true, false);
                diva.paintTimerBar(graphics, diva.statFor(1));
                int cx = GameMIDlet.screenWidth >> 1;
                int offset = cx + (GameMIDlet.screenWidth >> 2);
                // For the first 3000 ms of the result the meter's x swings: swing runs from -1500
                // to 1500, /24 turns it into a sine angle, and the product scales half the base
                // offset; after that it stays at cx plus a quarter of the screen width.
                if (resultTimer < 3000) {
                    int swing = resultTimer - 1500;
                    offset = (offset >> 1) * diva.sine(swing / 24) >> 15;
                }
                character.paint(graphics, GameMIDlet.screenWidth >> 1, diva.groundY);
                powerMeter.paint(graphics, offset, footerY);
                break;
            }
        }
    }

    private void paintIdle(Graphics graphics) {
        diva.sprites[44].paint(graphics, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1);
        int offsetY = 0;
        // While the ring is settling it is shaken by a random vertical offset from nextRandom() %
        // 7 - 3.
        if (moving) {
            offsetY = diva.nextRandom() % 7 - 3;
        }
        graphics.drawImage(ringImage, centerX, (launcherY >> 16) + offsetY, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintLoaded(Graphics graphics) {
        diva.sprites[44].paint(graphics, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1);
        graphics.drawImage(ringImage, centerX, restY >> 16, Graphics.TOP | Graphics.HCENTER);
        // Each 600 ms of phaseTime picks the next entry of phaseLabels.
        String label = phaseLabels[phaseTime / 600];
        graphics.getFont().stringWidth(label);
        graphics.getFont().getHeight();
    }

    private void paintAiming(Graphics graphics) {
        diva.sprites[44].paint(graphics, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1);
        int dx = 0;
        int dy = 0;
        // Fast shots jitter the ring by nextRandom() % 3 - 1 on each axis, other shots by
        // nextRandom() % 7 - 3.
        if (moving) {
            if (fastShot) {
                dx = diva.nextRandom() % 3 - 1;
                dy = diva.nextRandom() % 3 - 1;
            } else {
                dx = diva.nextRandom() % 7 - 3;
                dy = diva.nextRandom() % 7 - 3;
            }
        }
        graphics.drawImage(ringImage, centerX + dx, centerY + dy, Graphics.HCENTER | Graphics.VCENTER);
        paintBubbles(graphics, dx, dy);
        paintTrajectory(graphics, dx, dy);
        // The countdown shown is statFor(0) minus the elapsed milliseconds.
        paintCount(graphics, phaseTime, diva.statFor(0));
    }

    private void paintReady(Graphics graphics) {
        diva.sprites[44].paint(graphics, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1);
        graphics.drawImage(ringImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        paintBubbles(graphics, 0, 0);
    }

    private void paintTrajectory(Graphics graphics, int offsetX, int offsetY) {
        int count;
        // Trail length is 3 * (spinLevel + 2) lines, so 6 at level 0, but no more than the whole
        // units of rotation since the last press.
        if ((count = 3 * (spinLevel + 2)) > rotation >> 16) {
            count = rotation >> 16;
        }
        // Lines trail behind the pointer, one angle unit per step against the spin direction,
        // wrapped into 0 to 255 by the mask.
        int dir = spinSpeed > 0 ? -1 : 1;
        int colorA = 0xff380d18;
        int colorB = 0xffa62049;
        for (int step = 0; step < count; step++) {
            int slotAngle = step * dir + (angle >> 16) & 0xff;
            // The color blends from colorA toward colorB by step / count, and the sum is then
            // masked.
            graphics.setColor(colorA + (step * (colorB - colorA)) / count & ~0x00c7f2e7);
            // Each line runs from the half-width radius in to the quarter-width radius.
            graphics.drawLine(pixelX(slotAngle), pixelY(slotAngle), wideX(slotAngle), wideY(slotAngle));
        }
    }

    private void paintBubbles(Graphics graphics, int offsetX, int offsetY) {
        for (int index = 0; index < 5; index++) {
            for (int slot = 0; slot < activeCount[index]; slot++) {
                activeBubbles[index][slot].paint(graphics, (bubbleX[index][slot] >> 16) + offsetX,
                        (bubbleY[index][slot] >> 16) + offsetY);
            }
        }
    }

    private void paintCount(Graphics graphics, int elapsed, int total) {
        diva.drawNumber(graphics, centerX, centerY, total - elapsed, 2);
    }

    /**
     * Key 10 jumps to the result with a full score when diva.cheatOn is set, key 8 fires, and key
     * 4 toggles soundOn.
     */
    private void handleKeyAction(int keyCode) {
        switch (keyCode) {
            case 10:
                if (diva.cheatOn) {
                    resultTimer = 0;
                    state = 4;
                    score = diva.statFor(1);
                    remaining = (score * 100) / diva.statFor(1);
                    if (remaining > 100) {
                        remaining = 100;
                    }
                }
                break;
            case 8:
                // Every shot reverses the spin and restarts the trail.
                spinSpeed *= -1;
                rotation = 0;
                int hit = -1;
                int probe = angle;
                // try the slot under the pointer, then one step further in the spin direction
                for (int tries = 0; tries < 2; tries++) {
                    int slot = slotAt(probe);
                    if (slot >= 0 && (hit = findStationary(slot)) != -1) {
                        break;
                    }
                    // The fallback probe lies 8 units in the new spin direction, which is where
                    // the pointer just came from, so a press just after the pointer passes a slot
                    // still finds its item.
                    probe += (spinSpeed > 0 ? 8 : -8) << 16;
                }
                if (hit != -1) {
                    int row = hit >> 16;
                    int col = hit & 0xFFFF;
                    switch (row) {
                        // Row 1: score is scaled by statFor(7) / 10 (score 20 with 15 gives 30).
                        // refillRow then resets the round counters and sets every item, this one
                        // included, moving out past its slot angle; once the last item leaves,
                        // removeBubble refills the ring.
                        case 1:
                            moving = true;
                            fastShot = true;
                            stateTimer = 0;
                            int starDirection = angle >> 16;
                            if (spinSpeed > 0) {
                                starDirection -= 24;
                            } else if (spinSpeed < 0) {
                                starDirection += 24;
                            }
                            setBubbleVelocity(1, col, starDirection);
                            score = score * diva.statFor(7) / 10;
                            updateCounter();
                            cooldown = 0;
                            // bonusCount rises while statFor(3) + bonusCount is below 8, so with
                            // statFor(3) at 3 it stops at 5.
                            if (diva.statFor(3) + bonusCount < 8) {
                                bonusCount++;
                            }
                            character.setAnimation(1);
                            refillRow();
                            break;
                        // Row 0: the ring shakes slowly, the spin drops one tier if above 0, and
                        // every item is sent outward through refillRow.
                        case 0:
                            if (cooldown > 0) {
                                cooldown = 0;
                            }
                            updateCounter();
                            moving = true;
                            fastShot = false;
                            stateTimer = 0;
                            // Slowing keeps the sign: the speed's magnitude drops by statFor(9) in
                            // the current direction.
                            if (spinLevel > 0) {
                                spinLevel--;
                                if (spinSpeed > 0) {
                                    spinSpeed -= diva.statFor(9) << 16;
                                } else {
                                    spinSpeed += diva.statFor(9) << 16;
                                }
                            }
                            character.setAnimation(2);
                            refillRow();
                            break;
                        // Rows 2 to 4 add statFor(11), statFor(12) or statFor(13), shifted left by
                        // shotShift, and send the item out 24 units behind the pointer. statFor(6)
                        // hits clear the round; otherwise a new item replaces the one shot.
                        case 2:
                        case 3:
                        case 4:
                            moving = true;
                            fastShot = true;
                            stateTimer = 0;
                            int bonus = diva.statFor(11 + (row - 2)) << shotShift;
                            score += bonus;
                            updateCounter();
                            int itemDirection = angle >> 16;
                            if (spinSpeed > 0) {
                                itemDirection -= 24;
                            } else if (spinSpeed < 0) {
                                itemDirection += 24;
                            }
                            setBubbleVelocity(row, col, itemDirection);
                            hitCount++;
                            if (hitCount >= diva.statFor(6)) {
                                nextRound();
                                return;
                            }
                            spawnBubble(2);
                            break;
                    }
                }
                break;
            case 4:
                soundOn = !soundOn;
                break;
        }
    }

    /**
     * Maps score onto meter frames 0 to 11: score 15 with target 30 gives 15 * 11 / 30 = 5.
     */
    private void updateCounter() {
        int level;
        if ((level = score * 11 / diva.statFor(1)) > 11) {
            level = 11;
        }
        powerMeter.setAnimation(level);
    }

    /**
     * Resets the round counters and sends every item outward at 32 units past its slot angle.
     */
    private void refillRow() {
        dropCount = 0;
        hitCount = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < activeCount[row]; col++) {
                setBubbleVelocity(row, col, (bubbleSlot[row][col] << 8) / 12 + 32);
            }
        }
    }

    /**
     * Refills an emptied ring with statFor(3) + bonusCount row 0 items and statFor(2) items for
     * the row that dropCount selects, and puts the character back to animation 0.
     */
    private void dropExtraBubbles() {
        character.setAnimation(0);
        for (int index = 0; index < diva.statFor(3) + bonusCount; index++) {
            spawnBubble(0);
        }
        for (int index = 0; index < diva.statFor(2); index++) {
            spawnBubble(2);
        }
    }

    /**
     * Clears a round: the spin moves up one tier (to at most 9), rows 2 to 4 are emptied, then a
     * row 1 item appears on the third clear in a row, or a fresh set of statFor(2) items
     * otherwise.
     */
    private void nextRound() {
        if (spinLevel < 9) {
            spinLevel++;
            if (spinSpeed > 0) {
                spinSpeed += diva.statFor(8) << 16;
            } else {
                spinSpeed -= diva.statFor(8) << 16;
            }
        }
        for (int row = 2; row <= 4; row++) {
            for (int col = 0; col < 12; col++) {
                // Removing index 0 twelve times empties a row of up to twelve items, since each
                // removal shifts the rest down.
                if (activeCount[row] > 0) {
                    removeBubble(row, 0);
                }
            }
        }
        dropCount++;
        if (dropCount == 3) {
            spawnBubble(1);
        } else {
            for (int index = 0; index < diva.statFor(2); index++) {
                spawnBubble(2);
            }
        }
        hitCount = 0;
    }

    /**
     * Row 2 requests go to row 2, 3 or 4 as dropCount is 0, 1, or 2 and above. Nothing happens
     * when the row's free stack is empty or all twelve slots are taken.
     */
    private void spawnBubble(int row) {
        if (row == 2) {
            row += Math.min(dropCount, 2);
        }
        if (freeCount[row] == 0) {
            return;
        }
        int slot;
        if ((slot = findUnusedSlot()) >= 0) {
            int index = activeCount[row];
            // Pops the top of the row's free stack into the next active entry.
            activeBubbles[row][index] = freeBubbles[row][--freeCount[row]];
            activeCount[row]++;
            bubbleSlot[row][index] = slot;
            bubbleX[row][index] = slotX(slot);
            bubbleY[row][index] = slotY(slot);
            // The item starts at twice reach with velocity (-sin, cos) * 150, the reverse of the
            // outward direction (sin, -cos) used for positions, so it flies inward until update
            // snaps it to its anchor; slot 3 is at angle 64.
            int angleStep = (slot << 8) / 12;
            velocityX[row][index] = -diva.sine(angleStep) * 150;
            velocityY[row][index] = diva.cosine(angleStep) * 150;
            activeBubbles[row][index].setAnimation(0);
        }
    }

    /**
     * Returns the first slot in shuffled order, starting at a random point, that no active item
     * holds; it returns -1 when all twelve are occupied.
     */
    private int findUnusedSlot() {
        int start = diva.nextRandom() % 12;
        for (int i = 0; i < 12; i++) {
            int candidate = slotOrder[(i + start) % 12];
            boolean free = true;
            for (int row = 0; row < 5; row++) {
                for (int item = 0; item < activeCount[row]; item++) {
                    if (bubbleSlot[row][item] == candidate) {
                        free = false;
                        break;
                    }
                }
                if (!free) {
                    break;
                }
            }
            if (free) {
                return candidate;
            }
        }
        return -1;
    }

    /**
     * Sets a velocity of 150 times the sine and cosine, pointing outward along direction, the same
     * axes that slotX and slotY use.
     */
    private void setBubbleVelocity(int row, int col, int direction) {
        velocityX[row][col] = diva.sine(direction) * 150;
        velocityY[row][col] = -diva.cosine(direction) * 150;
    }

    /**
     * Pushes the sprite back onto the free stack and closes the gap by shifting later entries of
     * every per-item array down one, so callers that loop over the row must revisit col. When no
     * row has items left, the ring is refilled at once.
     */
    private void removeBubble(int row, int col) {
        freeBubbles[row][freeCount[row]] = activeBubbles[row][col];
        freeCount[row]++;
        for (int i = col + 1; i < activeCount[row]; i++) {
            activeBubbles[row][i - 1] = activeBubbles[row][i];
            bubbleX[row][i - 1] = bubbleX[row][i];
            bubbleY[row][i - 1] = bubbleY[row][i];
            velocityX[row][i - 1] = velocityX[row][i];
            velocityY[row][i - 1] = velocityY[row][i];
            bubbleSlot[row][i - 1] = bubbleSlot[row][i];
        }
        activeCount[row]--;
        int total = 0;
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < activeCount[r]; c++) {
                total++;
            }
        }
        if (total == 0) {
            dropExtraBubbles();
        }
    }

    /**
     * Spawn point at twice reach, in 16.16; the angle (slot << 8) / 12 spaces slots about 21 units
     * apart, and slot 6 lands at 128, half a turn.
     */
    private int slotX(int slot) {
        int radius = reach * 2;
        int angleStep = (slot << 8) / 12;
        return ((diva.sine(angleStep) * radius >> 16) + centerX) << 16;
    }

    private int slotY(int slot) {
        int radius = reach * 2;
        int angleStep = (slot << 8) / 12;
        return ((-diva.cosine(angleStep) * radius >> 16) + centerY) << 16;
    }

    /**
     * Rest point at reach, in 16.16; update snaps inbound items to it.
     */
    private int anchorX(int slot) {
        int radius = reach;
        int angleStep = (slot << 8) / 12;
        return ((diva.sine(angleStep) * radius >> 16) + centerX) << 16;
    }

    private int anchorY(int slot) {
        int radius = reach;
        int angleStep = (slot << 8) / 12;
        return ((-diva.cosine(angleStep) * radius >> 16) + centerY) << 16;
    }

    /**
     * Trail endpoints in plain pixels, not 16.16, on the half-width and quarter-width circles.
     */
    private int pixelX(int deg) {
        return (diva.sine(deg) * halfWidth >> 16) + centerX;
    }

    private int pixelY(int deg) {
        return (-diva.cosine(deg) * halfWidth >> 16) + centerY;
    }

    private int wideX(int deg) {
        return (diva.sine(deg) * quarterWidth >> 16) + centerX;
    }

    private int wideY(int deg) {
        return (-diva.cosine(deg) * quarterWidth >> 16) + centerY;
    }

    /**
     * Maps the pointer's integer angle to the slot whose center is within 10 units, excluding the
     * lower bound and including the upper one; slot 0 wraps around 0. Angles that fall between
     * windows, such as 11, give -1.
     */
    private int slotAt(int packed) {
        int angleDeg = packed >> 16 & 0xff;
        if (angleDeg > 246 || angleDeg <= 10) {
            return 0;
        }
        for (int slot = 1; slot < 12; slot++) {
            int center = (slot << 8) / 12;
            if (angleDeg > center - 10 && angleDeg <= center + 10) {
                return slot;
            }
        }
        return -1;
    }

    /** Returns {@code row << 16 | column} of the resting item in the slot, or -1. */
    private int findStationary(int slot) {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < activeCount[row]; col++) {
                if (bubbleSlot[row][col] == slot && velocityX[row][col] == 0 && velocityY[row][col] == 0) {
                    return row << 16 | col & 0xFFFF;
                }
            }
        }
        return -1;
    }
}
