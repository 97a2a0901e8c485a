/*
 * Runs the game's main screen state machine, together with its save data, key buffering and shared
 * drawing helpers. A handler that wants another screen writes its id to nextScreen. At the start
 * of the next onTick, stopMode releases the old scene and enterMode sends most targets through
 * loading screen 14. There loadScreen and buildScreen create that screen's sprites and then switch
 * to returnScreen. A run plays the three scenes in stageOrder, shows result screen 17, then
 * outcome screen 19 or 20, and after 20 the level progress on screen 18. showMessage pauses
 * everything until the dialog is confirmed, and progress is written to record stores "s" and "a".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Diva extends GameMIDlet implements GameListener
{	
	// Music groups
	static final int[][] trackIds = {{3,124,125}};

	// Loading screen
	private int        phase         = -1;
	/**
	 * Absolute deadline, in the same clock as tickLoading's time argument, at which the current
	 * loading phase ends on its own.
	 */
	private int        phaseTimer    = -1;
	/**
	 * Set by every key press in onKeyPressed, including unmapped keys, so any key skips the
	 * current loading phase; tickLoading clears it when it acts on it.
	 */
	private boolean    inputPending  = false;
	/**
	 * Both loading images are dropped again in releaseAssets.
	 */
	private Image      splashImage   = null;
	private Image      loadingImage  = null;
	/**
	 * Gates paintLoading; it is set when phase 0 begins.
	 */
	private boolean    visible       = false;

	// Menu and commands
	private int         menuState      = 0;
	/**
	 * Commands are recreated rather than relabelled; updateCommands and showMessage remove the old
	 * instance from the canvas before making a new one, so at most one of each stays attached.
	 */
	private Command     backCommand    = null;
	private Command     okCommand   = null;
	/**
	 * Icon passed with every unlabelled back command; it is loaded in the constructor so it exists
	 * before any command is built.
	 */
	private Image       frame          = null;
	/**
	 * Mirrors device state 3 (0 meaning on) as last applied by toggleSound.
	 */
	private boolean     soundOn        = true;

	
	/**
	 * screen is the id currently updated and painted; a non-zero nextScreen requests a switch at
	 * the next onTick; returnScreen holds the real target while screen is 14 (loading).
	 */
	private int   screen, nextScreen, returnScreen;
	/**
	 * recordingKeys is true when the buffer may accept the next press; hasKeyInput marks a
	 * recorded key waiting for dispatchKey; needsUpdate is set by a release so onTick runs
	 * endKeyInputIfIdle.
	 */
	private boolean hasKeyInput, recordingKeys, needsUpdate;
	/**
	 * lastKey is the action id dispatchKey hands on, with 12 meaning none; keyCount is the number
	 * of held keys and can go below zero after unmatched releases.
	 */
	private int lastKey, releasedKey, keyCount;
	/**
	 * Held action ids in press order; onKeyReleased compacts it so that the key held before the
	 * released one becomes active again.
	 */
	private byte keyBuffer[];
	/**
	 * One full turn spread over 256 entries, scaled to roughly 65536 at the peak; sine and cosine
	 * mask the angle into range.
	 */
	private int[] sineTable;
	private Random rng;
	/**
	 * Scenes created in initGame and again in startNewGame; enterMode maps screen 11 to levelMode,
	 * 10 to danceMode and 12 to ringMode.
	 */
	public  LevelMode levelMode;
	private RhythmScene danceMode;
	private GaugeSprite ringMode;
	/**
	 * The scene being played; it is set by enterMode for screens 10 to 12 and cleared by stopMode,
	 * and dispatchKey routes keys to it only while it is non-null.
	 */
	private GameScene  activeMode;
	/**
	 * Milliseconds gathered since the last scene or selection-screen update; an update happens
	 * once it exceeds 30.
	 */
	private int frameTicks;
	/**
	 * Lets screens 10 to 12 and 15 skip repainting between updates.
	 */
	private boolean redraw;
	/**
	 * Wall-clock time of the last scene update, reset in enterMode and onHide so the next delta
	 * does not include time spent away.
	 */
	private long lastTime;
	/**
	 * Screen ids of the three scenes played in a run, in order; stageIndex is the position of the
	 * next one.
	 */
	private int[]   stageOrder;
	private int    stageIndex;

	/**
	 * Fourteen particle slots, each null or {x, y, packed state, ...}; x and y are in 1/256 pixel
	 * units.
	 */
	private int[][] particles;
	
	/**
	 * True while a dialog opened by showMessage is up; it stops scene and screen updates and
	 * routes keys to onActionKey.
	 */
	public boolean paused;

	// Loading progress
	public static int     progress;
	/**
	 * Once set, setProgress returns false, which makes buildScreen abandon the screen it is
	 * building.
	 */
	public static boolean exitRequested = false;

	// Data
	private int[][] levelStats;

	/**
	 * True for a fresh game until the first return to the selection screen; it picks the tutorial
	 * texts and the extra selection-screen message.
	 */
	public boolean firstRun;
	
	/**
	 * Sprite slots used on the selection screen: singerIndex holds the singer shown centred,
	 * previousIndex the one sliding out during a transition.
	 */
	private static int singerIndex = 0;
	private static int previousIndex = 1;
	/**
	 * Created by buildScreen for screen 18: the skyline backdrop, the progress track revealed by
	 * level, and the flying marker.
	 */
	Sprite        skyline;
	Sprite        track;
	Sprite        marker;
	/**
	 * Baseline the singers stand on, set to the top of ground image 11 when screens 15 and 17
	 * load.
	 */
	public  int   groundY;
	/**
	 * Shared sprite slots: 0 to 5 singers, 32 the background animation, 42 the badge, 43 the final
	 * animation, 45 the particle and 47 the side decoration.
	 */
	public  Sprite[] sprites;
	
	/**
	 * Overlay on the selection screen; frame 1 marks a cleared slot and frame 0 a locked one.
	 */
	private Sprite        gauge;
	
	/**
	 * Seventeen shared images; 12 and 13 come from initGame, the rest from buildScreen.
	 */
	public static Image[] images;
	/**
	 * Digit sprite used by drawNumber; frames 0 to 9 are digits, 10 is '%' and 11 is '/'.
	 */
	public static Sprite  font;

	/**
	 * Ground scroll in 1/8 pixel units; paintBackdrop shifts it right by 3 bits.
	 */
	public int     backdropOffset;
	/**
	 * Selection-screen slide progress in 1/8 pixel units; its sign gives the direction, and onTick
	 * resets it to 0 once its size passes screenWidth << 3.
	 */
	private int     slideOffset;
    /**
     * Indexed by singer number 0 to 8, as stored in singerOrder.
     */
    public int[] singerSpriteIds = {174, 178, 182, 187, 191, 195, 200, 204, 208};

	/**
	 * Number of singers cleared; it also selects the levelStats column, and a slot may be played
	 * only while its index is below unlockedCount + 2.
	 */
	public int  unlockedCount;
	/**
	 * Selection slot 0 to 5, which indexes cleared, outcomes and singerOrder.
	 */
	public int  selectedIndex;
	/**
	 * Per-slot flag set when the slot's run reached three stage segments.
	 */
	private int[]  cleared;
	/**
	 * Per-slot result: 0x10000 | reward index, or 0x20000 | consolation index, with the index in
	 * the low 16 bits.
	 */
	private int[]  outcomes;
	/**
	 * Singer number per selection slot, filled by startNewGame's shuffle and persisted in the
	 * save.
	 */
	public  int[]  singerOrder;
	/**
	 * Milliseconds since the current scene round started; loadScreen zeroes it, and advanceStage
	 * and the HUD read it.
	 */
	public  int  timeElapsed;
	/**
	 * Stage-bar progress from 0 to 280, where each 56 is one of five segments.
	 */
	public  int     distance;
	/**
	 * Cumulative level; the badge and rank thresholds read it, and screen 18 raises it one step
	 * per earned segment from startLevel up to endLevel.
	 */
	public int     level;
	public int     startLevel;
	public int     endLevel;
	
	/**
	 * Per-screen millisecond counter, reset when most screens are entered and used to time
	 * messages.
	 */
	private int    timer;
	/**
	 * Selection-screen step: 0 before the intro message, 1 browsing, 2 singer info shown, 3 the
	 * delay before play, 4 the extra first-run message.
	 */
	private int    subState;
	/**
	 * Screens 17 and 18 need two confirmations; 0 means the first one has not come yet.
	 */
	private int    phaseStep;
		
	/**
	 * Ensures message 99 on screen 18 is shown only once per saved game.
	 */
	private boolean bonusClaimed;
	/**
	 * Set after the first entry to the selection screen in onHide, so later calls resume instead.
	 */
	private boolean introShown;
	
	/**
	 * Per-segment animation clocks for screen 18; values above 1500 count as finished.
	 */
	private int[]   stepTimers;
	
	/**
	 * The raw key codes of the last eight presses on the selection screen, four bits each.
	 */
	private int   cheatCode;
	public boolean cheatOn = false;
	

	/**
	 * Count of cleared singers across all games, kept in store "a" so deleting the save leaves it
	 * in place.
	 */
	private int totalCoins;
	/**
	 * Sum of the scene scores in the current run, reset by resetStage.
	 */
	private int score;
	
	/**
	 * Alternate layout that changes the shuffle, the stage bar and several drawing paths.
	 */
	boolean   sixSingerMode = false;
	
	/**
	 * timeElapsed at the moment the remaining gauge finished draining; Integer.MAX_VALUE while
	 * still draining.
	 */
	private int finishMark;
	
	public Diva()
	{	
		// Loaded here so that commands built during initialisation can carry the icon.
		frame = ResourceLoader.loadImage(2);
	}
	
	protected final void initGame()
	{
		// Flag 10 starts at 1 and loadSave clears it only after a full read, so onHide can tell
		// whether a saved game exists.
		Device.setState(10, 1);
		keyBuffer = new byte[128];
		
		rng = new Random();
		
		// Sine table built by rotating a vector in 256 steps
		sineTable = new int[256];
		// Rotates the vector (pos, vel) by k / 32768 radians per step; 804 / 32768 is about 2π /
		// 256, so vel follows 32768·sin and is stored doubled.
		int vel = 0, pos = 32768, k = 804;
		for( int i = 0; i < 128; i++ )
		{
			sineTable[i] = vel << 1;
			pos -= (vel * k) >> 15;
			vel += (pos * k) >> 15;
		}
		// The second half is the first half negated, because sin(x + π) = -sin x.
		for( int i = 128; i < 256; i++ )
		{
			sineTable[i] = -sineTable[i - 128];
		}
		
		levelMode = new LevelMode(this);
		danceMode = new RhythmScene(this);
		ringMode = new GaugeSprite(this);
		
		// Screen ids 11, 12 and 10: the level scene, then the ring scene, then the dance scene.
		stageOrder = new int[]{ 11, 12, 10 };
		
		try { Sprite.init(); } 
		catch(Exception e) {}
				
		particles = new int[14][];
				
		// Stats are read before the save because statFor's column depends on unlockedCount; the
		// arrays below must exist before loadSave fills them.
		loadStats();
		
		cleared = new int[7];
		outcomes = new int[7];
		singerOrder = new int[7];
		
		loadSave();
		loadBest();
		
		// The sprite table must exist before the menu background is painted, and slot 32 is filled
		// right away for that purpose.
		sprites = new Sprite[48];
		introShown = false;		
		
		images = new Image[17];
		
		images[12] = Sprite.loadImage(222);
		images[13] = Sprite.loadImage(224);
		
		// Background animation painted by paintMenuBackground and paintBackdrop and advanced by
		// tickBackground.
		sprites[32] = new Sprite(0, 24);
	}
	
	protected final void requestExit()
	{
		// An in-progress buildScreen sees this at its next setProgress and stops.
		exitRequested = true;

		// menuState 2 makes the next onShow open panel 2.
		menuState = 2;
		
		music.stop();
	}
	
	private void goToMenu()
	{
		music.stop();
		
		menuState = 2;
	}	
	
	protected final void loadSave()
	{
		// Record layout: int unlockedCount, int level, 7 bytes cleared, 7 ints outcomes, 7 bytes
		// singerOrder, then the bonusClaimed boolean; it must match saveProgress field for field.
		DataInputStream dis = Device.openInput("s");
		try {
			unlockedCount = dis.readInt();
			level = dis.readInt();
			
			for( int i = 0; i < cleared.length ; i++)
				cleared[i] = dis.readByte();
			
			for( int i = 0; i < outcomes.length ; i++)
				outcomes[i] = dis.readInt();
			
			for( int i = 0; i < singerOrder.length ; i++)
				singerOrder[i] = dis.readByte();
				
			// firstRun is only cleared after the arrays were read, so a failed read leaves it at
			// its previous value.
			firstRun = false;
			
			bonusClaimed = dis.readBoolean();
			
			Device.closeStream();
			score = 0;
			// Reached only after every field was read; any exception leaves flag 10 at 1, with
			// fields filled up to the point of failure.
			Device.setState(10, 0);
		} catch(Exception e) {
			Device.setState(10, 1);
		}
	}
	
	protected final void saveProgress()
	{
		// Writes the same order loadSave reads; a write error is swallowed, which leaves the store
		// as the stream left it.
		DataOutputStream dos = Device.openOutput("s");
		try {
			dos.writeInt(unlockedCount);
			dos.writeInt(level);
			
			for( int i = 0; i < cleared.length ; i++)
				dos.writeByte(cleared[i]);
			
			for( int i = 0; i < outcomes.length ; i++)
				dos.writeInt(outcomes[i]);
			
			for( int i = 0; i < singerOrder.length ; i++)
				dos.writeByte(singerOrder[i]);
			
			dos.writeBoolean(bonusClaimed);
			
			Device.closeStream();
		} catch(Exception e) {
		}
	}
	protected final void saveBest()
	{
		// Store "a" holds only the coin count, so deleteSave does not touch it.
		DataOutputStream dos = Device.openOutput("a");
		try {
			dos.writeInt(totalCoins);
			
			Device.closeStream();
		} catch(Exception e) {
		}
	}
	
	protected final void loadBest()
	{
		DataInputStream dis = Device.openInput("a");
		
		try {
			totalCoins = dis.readInt();
			
			Device.closeStream();
		} catch(Exception e) {
		}
	}	
	
	private void deleteSave()
	{
		// Deleting "s" and setting flag 10 to 1 make the next onHide start a new game.
		try { RecordStore.deleteRecordStore("s"); }
		catch(Exception e) {}
	}
	
	protected final void loadAssets()
	{
		splashImage = ResourceLoader.loadImage(3);
		loadingImage = Sprite.loadImage(248);
				
		// timer drives the letter fade in paintLoading and only advances during phase 1.
		timer = 0;
	}

	protected final void releaseAssets()
	{
		splashImage = null;
		loadingImage = null;
	}

	protected final boolean tickLoading( int dt, int time )
	{
		// Returns true while the loading screens are still showing and false on the call that
		// finishes them.
		boolean busy = true;
		
		if( phase == -1 )
		{
			// Phase -1 runs only on the first call; the phases are tested one after another, so
			// the same call goes on into phase 0.
			phaseTimer = time + 2000;

			phase      = 0;
			visible    = true;
		}
		if( phase == 0 )
		{
			// The splash lasts 2 seconds or until a key; the loading image then gets 5 seconds,
			// with music only when state 3 is 0 (sound on).
			if( phaseTimer < time || inputPending )
			{
				phaseTimer  = time + 5000;
				phase       = 1;
				inputPending   = false;

				if( Device.getState(3) == 0 )
					music.play(5, 1);
			}
			visible = true;
		}
		if( phase == 1 )
		{
			if( phaseTimer < time || inputPending )
			{
				// Going back to -1 lets a later call start the whole sequence again.
				phase  = -1;
				busy   = false;
				inputPending = false;
			}
			timer += dt;
		}

		return busy;
	}

	protected final void paintLoading( Graphics g )
	{
		if( visible )
		{
			if( phase == 0 )
			{
				g.setClip( 0, 0, screenWidth, screenHeight);
				g.setColor( 0xffffff );
				g.fillRect( 0, 0, screenWidth, screenHeight);
				
				if( splashImage != null )
				{
					g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER|Graphics.VCENTER);
				}
			}
			else
			if( phase == 1 )
			{
				g.setClip( 0, 0, screenWidth, screenHeight);
				g.setColor( 0 );
				g.fillRect( 0, 0, screenWidth, screenHeight);
				
				if( loadingImage != null )
				{
					g.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER|Graphics.VCENTER);
				}

				// Loading text fades in letter by letter
				String text = ResourceLoader.getText(0);
				Font font = g.getFont();
				// The text is centred as if each letter were one pixel narrower, which matches the
				// advance of charWidth - 1 below.
				int sx = (screenWidth >> 1) - ((font.stringWidth(text) - text.length()) >> 1);
				int sy = (screenHeight >> 1) + (loadingImage.getHeight() >> 1);
				
				int count;
				// Letters appear linearly over 2 seconds; with 10 letters and timer 1000, count =
				// 1000 * 10 / 2000 = 5.
				if( timer < 2000 )
					count = timer * text.length() / 2000;
				else
					count = text.length();
				
				for( int i = 0; i < count; i++ )
				{
					// Each letter's fade starts half a letter-slot after the previous one; with 10
					// letters that is (2000 / 10) >> 1 = 100 ms, and at t = 1000 the grey level is
					// 1000 * 255 / 2000 = 127.
					int t = timer - i * ((2000 / text.length()) >> 1);
					if( t < 0 )
						t = 0;
					if( t < 2000 )
						t = t * 255 / 2000;
					else
						t = 255;
					g.setColor(t, t, t);
					g.drawString("" + text.charAt(i), sx, sy, Graphics.LEFT|Graphics.TOP);
					sx += font.charWidth(text.charAt(i)) - 1;
				}
			}
		}
	}

	public final void onTick( int dt, int time )
	{	
		// The switch runs before anything else so that stopMode still sees the old screen and
		// releases its scene.
		if( nextScreen != 0 )
		{
			stopMode();
			enterMode(nextScreen);
		}
		if( hasKeyInput )
		{
			// Only one buffered key is handed on per tick.
			dispatchKey();
		}
		
		switch( screen )
		{
		case 2:
			Dialog.setState(0);
			break;
		case 3:
			Dialog.setState(0);
			// timer stops counting after 1 second, so message 33 is shown exactly once.
			if( timer < 1*1000 )
			{
				timer += dt;
				if( timer >= 1*1000 )
				{
					showMessage(ResourceLoader.getText(33));
				}
			}
			break;
		// Screen 11 also advances the background sprite, then shares the update of 10 and 12.
		case 11:
			sprites[32].update( dt );
			// falls through
		case 10:
		case 12:
			frameTicks += dt;

			// The scene is stepped once more than 30 ms have gathered; the step is capped at 200
			// ms so a stall gives one bounded step, while delta carries the real wall-clock gap.
			if( frameTicks > 30 )
			{
				int delta = (int)(System.currentTimeMillis() - lastTime);
				lastTime = System.currentTimeMillis();

				if( frameTicks > 200 )
					frameTicks = 200;

				if( !paused )
					activeMode.update(frameTicks, delta);

				redraw = true;
				frameTicks = 0;
			}
			break;
		case 14:
			loadScreen();
			break;
		
		case 15:
			frameTicks += dt;
			
			sprites[32].update(dt);
			
			if( subState == 0 )
			{
				if( timer < 1*1000 )
				{
					timer += dt;
					if( timer >= 1*1000 )
					{
						showMessage(ResourceLoader.getText(34));
					}		
				}
			}
			else
			if( subState == 3 && timer < 2*1000 )
			{
				timer += dt;
				if( timer >= 2*1000 )
				{
					if( firstRun )
					{
						subState = 4;

						showMessage(ResourceLoader.getText(44));
					} 
					else 
					{
						nextScreen = stageOrder[stageIndex];
					}
				}
			}
			
			if( frameTicks > 30 )
			{
				// The slide speed is dt * 3 in 1/8 pixels; with screenWidth 176 the end is 1408,
				// reached after about 16 ticks of 30 ms.
				if( slideOffset != 0 )
				{
					int vel = dt * 3;
					if( slideOffset > 0 )
					{
						backdropOffset += vel;
						slideOffset += vel;
					}
					else if( slideOffset < 0 )
					{
						backdropOffset -= vel;
						slideOffset -= vel;
					}
					// The scroll wraps by screenWidth << 9 so it stays non-negative while moving
					// left.
					if( backdropOffset < 0 )
						backdropOffset += screenWidth << 9;
					
					if( Math.abs(slideOffset) > (screenWidth << 3) )
					{
						// The overshoot past one screen width is taken back from the scroll, so
						// each slide moves the ground by exactly one screen.
						int slide = Math.abs(slideOffset) - (screenWidth << 3);
						
						if( slideOffset > 0 )
						{
							backdropOffset -= slide;
						}
						else if( slideOffset < 0 )
						{
							backdropOffset += slide;
						}
						
						slideOffset = 0;
					}
					
					if( needsUpdate )
						endKeyInputIfIdle();
				}
				
				redraw = true;
				frameTicks = 0;
			}
			break;
			
		case 17:
			if( !paused )
			{
				sprites[32].update( dt );
				
				updateParticles( dt );
								
				// The test fires once, on the tick that crosses 3 seconds; the reaction depends on
				// whole segments reached: 3 gives frame 1, 4 and 5 add 7 or 14 particles, fewer
				// gives frame 2.
				if( timer <= 3000 && timer + dt > 3000 )
				{
					switch( distance/56 )
					{
					case 3:
						sprites[singerIndex].setFrame(1);
						break;
					
					case 4:
						spawnParticles(7);
						sprites[singerIndex].setFrame(1);
						break;
					
					case 5:
						spawnParticles(14);
						sprites[singerIndex].setFrame(1);
						break;

					default:
						sprites[singerIndex].setFrame(2);
						break;
					}
				} 
				if( timer <= 4000 && timer + dt > 4000 )
				{
					showMessage(ResourceLoader.getText(53, new String[]{ "" + score }));
				}
				
				timer += dt;
			}
			break;
		case 18:
			if( !paused && timer < 3*1000 )
			{
				// Screen 18 is only entered from 20, which needs distance >= 168, so index
				// (segments earned - 1) is 2 to 4 here.
				int index = endLevel - startLevel - 1;
				// The last earned segment starts first: distance is set to its start and level
				// rises by one.
				if( stepTimers[index] <= 3*500 )
				{
					if( stepTimers[index] == 0 )
					{
						distance = index*56;
						level++;
						timer = 0;
					}
					stepTimers[index] += dt;
				}
				// Each earlier segment starts once the next one has run 750 ms, taking 56 off
				// distance and raising level again; for example, with three segments 2, 1 and 0
				// start at 0, 750 and 1500 ms.
				for( int i = 0; i < index; i++ )
				{
					if( stepTimers[i + 1] > 1*750 && stepTimers[i] <= 1*1500 )
					{
						if( stepTimers[i] == 0 && distance >= 56 )
						{
							distance -= 56;
							level++;
							timer = 0;
						}
						stepTimers[i] += dt;
					}
				}
				
				// On the step where level reaches 12, 18, 23 or 28, the badge blinks between the
				// old and new frame every 200 ms for 1.5 s, with the message at timer 0; level >
				// startLevel keeps an already reached threshold from replaying.
				if( level == 12 && timer < 1*1500 && level > startLevel )
				{
					if( timer == 0 )
						showMessage(ResourceLoader.getText(100));
					sprites[42].setFrame(timer/200 % 2);
				} 
				else if( level >= 12 && sprites[42].frameIndex != 1 )
				{
					sprites[42].setFrame(1);
				}
				if( level == 18 && timer < 1*1500 && level > startLevel )
				{
					if( timer == 0 )
						showMessage(ResourceLoader.getText(101));
					sprites[42].setFrame(1 + timer/200 % 2);
				} 
				else if( level >= 18 && sprites[42].frameIndex != 2 )
				{
					sprites[42].setFrame(2);
				}
				if( level == 23 && timer < 1*1500 && level > startLevel )
				{
					if( timer == 0 )
						showMessage(ResourceLoader.getText(102));
					sprites[42].setFrame(2 + timer/200 % 2);
				} 
				else if( level >= 23 && sprites[42].frameIndex != 3 )
				{
					sprites[42].setFrame(3);
				}
				if( level == 28 && timer < 1*1500 && level > startLevel )
				{
					if( timer == 0 )
						showMessage(ResourceLoader.getText(103));
					sprites[42].setFrame(3 + timer/200 % 2);
				} 
				else if( level >= 28 && sprites[42].frameIndex != 4 )
				{
					sprites[42].setFrame(4);
				}
				
				timer += dt;
				
				// The summary with the level and rank name 88 + rank appears once 3 seconds pass
				// with no new step; for example, level 20 gives rank 5.
				if( timer >= 3*1000 )
				{
					int rank = getRank();
					
					String text = ResourceLoader.getText(98, new String[]{ "" + level });
					text = text + "\\n\\n" + ResourceLoader.getText(97, new String[]{ "" + ResourceLoader.getText(88 + rank) });

					showMessage(text);
				} else if( timer > 1500 && distance >= 56 )
					timer = 0;
				
				marker.update( dt );
			}
			
			track.update( dt );
			break;
		case 21:
			if( !paused && menuState == 0 && timer < 3*1000 )
			{
				timer += dt;
				if( timer >= 3*1000 )
				{					
					// Rank texts for this end screen start at 82, offset by rank 4.
					showMessage(ResourceLoader.getText(82 + (getRank() - 4)));
				}
			}
			break;
		case 22:
			if( !paused )
			{
				if( !sixSingerMode )
				{
					sprites[43].update( dt );
					
					// Without the six-singer layout, the message waits for the final animation's
					// duration plus one second.
					if( timer < sprites[43].getDuration() + 1*1000 )
					{
						timer += dt;
						if( timer >= sprites[43].getDuration() + 1*1000 )
						{
							showMessage(ResourceLoader.getText(86));
						}
					}
					break;
				} 
				
				if( timer < 1*1000 )
				{
					timer += dt;
					if( timer >= 1*1000 )
					{
						showMessage(ResourceLoader.getText(86));
					}
				}
			}
			break;
		}	
		
		if( needsUpdate )
			endKeyInputIfIdle();
	}

	// Loads the pending screen step by step and switches to it when done
	private void loadScreen()
	{
		// Music keeps playing only when the target is screen 2 or 3.
		if( returnScreen != 2 && returnScreen != 3 )
			music.stop();
		
		// screen is still 14 here, so this call only removes the commands; the second call after
		// the switch adds the new screen's commands.
		updateCommands();

		// A false return means an exit was requested during building; the screen stays on 14 and
		// returnScreen is kept.
		if( !buildScreen() )
		{
			return;
		}

		screen = returnScreen;	
		nextScreen = 0;
		returnScreen = 0;

		updateCommands();
		
		switch( screen )
		{
		case 2:
			showMessage(ResourceLoader.getText(32));
			break;
		case 10:
		case 11:
		case 12:
			paused = false;
			timeElapsed = 0;
			// timeElapsed is zeroed before the scene's own init, so advanceStage starts a fresh
			// round.
			activeMode.initGame();
			break;
		case 15:
			groundY = screenHeight - images[11].getHeight();
			break;
		case 17:
			groundY = screenHeight - images[11].getHeight();
			sprites[singerIndex].setFrame(0);
			break;
		case 18:
			if( firstRun )
			{
				showMessage(ResourceLoader.getText(78));
				break;
			}
			// From level 3 upwards the badge is drawn on this screen; message 99 is shown once per
			// saved game.
			if( startLevel >= 3 )
			{
				if( !bonusClaimed )
				{
					showMessage(ResourceLoader.getText(99));
				}
				
				bonusClaimed = true;
				break;
			}
			paused = false;
			break;
		case 19:
		{
			// nextRandom is never negative, so the remainder is 0 to 7.
			int consolation = nextRandom() % 8;
		
			outcomes[selectedIndex] = 0x20000|consolation;
			showMessage(ResourceLoader.getText(70 + consolation));
			break;
		}
		case 20:
		{
			int reward;
			// Singer numbers 6 to 8 (the third shuffle group) get rewards 9 to 14, the others 0 to
			// 8; the flag in bit 16 tells the selection screen which text range to show again.
			switch( singerOrder[selectedIndex] )
			{
			case 6:
			case 7:
			case 8:
				reward = 9 + nextRandom() % 6;
				break;
			default: 
				reward = nextRandom() % 9;
				break;
			}
			
			outcomes[selectedIndex] = 0x10000|reward;
			showMessage(ResourceLoader.getText(55 + reward));
			break;
		}
		case 21:
			updateBadgeLevel();
			break;
		
		case 22:
			if( !sixSingerMode )
				sprites[43].start(0, false, true);
			
			updateBadgeLevel();
			break;
		}
		
		// Music follows the new screen; syncMusic does nothing while music is disabled.
		syncMusic();
	}
	
	/**
	 * Maps level to a rank from 0 to 8 at thresholds 6, 9, 12, 15, 18, 22, 25 and 28; for example,
	 * level 23 gives 6.
	 */
	private int getRank()
	{	
		if( level >= 28 )
			return 8;
		if( level >= 25 )
			return 7;
		if( level >= 22 )
			return 6;
		if( level >= 18 )
			return 5;
		if( level >= 15 )
			return 4;
		if( level >= 12 )
			return 3;
		if( level >= 9 )
			return 2;
		if( level >= 6 )
			return 1;

		return 0;
	}
	
	private boolean buildScreen()
	{
		// Each setProgress repaints the bar at once and returns false on an exit request, which
		// leaves objects created so far in place.
		setProgress(0);
		
		// Shared HUD, font and ground assets are loaded for screens 2, 15 and 18, and for every
		// target in the six-singer layout.
		if( sixSingerMode || returnScreen == 2 || returnScreen == 15 || returnScreen == 18 )
		{
			if( images == null )
				images = new Image[17];
			
			if( !setProgress(11) ) return false;
		
			font    = new Sprite(0, 135);
			
			images[0] = Sprite.loadImage(228);
			images[1] = Sprite.loadImage(234);
			images[2] = Sprite.loadImage(236);
			
			if( !setProgress(22) ) return false;
			
			images[3] = Sprite.loadImage(230);
			images[4] = Sprite.loadImage(232);
			images[5] = Sprite.loadImage(238);
			images[6] = Sprite.loadImage(240);
			
			sprites[45] = new Sprite(0, 27);
			
			if( !setProgress(43) ) return false;
				
			if( sixSingerMode )
			{
				if( returnScreen == 2 || returnScreen == 3 || returnScreen == 18 || returnScreen == 21 || returnScreen == 22 || returnScreen == 15 )
				{
					images[8] = Sprite.loadImage(-1);
					images[11] = Sprite.loadImage(214);
					images[14] = Sprite.loadImage(210);
					images[15] = Sprite.loadImage(212);
					images[16] = Sprite.loadImage(246);
									
					sprites[46] = new Sprite(1, -1);
					sprites[47] = new Sprite(1, 252);
				}
			} 
			else
			{			
				images[8] = Sprite.loadImage(-1);
				images[11] = Sprite.loadImage(214);
				images[14] = Sprite.loadImage(210);
				images[15] = Sprite.loadImage(212);
				images[16] = Sprite.loadImage(246);
				
				sprites[46] = new Sprite(1, -1);
				sprites[47] = new Sprite(1, 252);
			}
		}
		
		switch( returnScreen )
		{
		case 2:
			if( !setProgress(100) ) return false;
			
			break;
		
		case 10:
			// Each scene screen loads the picked singer into slot 0.
			sprites[0] = new Sprite(0, singerSpriteIds[singerOrder[selectedIndex]]);
			sprites[15] = new Sprite(1, 268);
			sprites[16] = new Sprite(1, 274);
			sprites[17] = new Sprite(1, 280);
			sprites[20] = new Sprite(1, 283);
			sprites[19] = new Sprite(1, 277);
			
			if( !setProgress(50) ) return false;
			
			sprites[18] = new Sprite(1, 271);
			sprites[21] = new Sprite(1, 257);
			sprites[22] = new Sprite(1, 259);
			sprites[23] = new Sprite(1, 261);
			sprites[24] = new Sprite(1, 263);
			sprites[25] = new Sprite(1, 265);
			
			if( !setProgress(66) ) return false;
			
			sprites[26] = new Sprite(0, 111);
			sprites[27] = new Sprite(0, 112);
			sprites[28] = new Sprite(0, 113);
			sprites[29] = new Sprite(0, 114);
			sprites[30] = new Sprite(0, 115);
			sprites[31] = new Sprite(0, 110);
			// Slot 32 is recreated here, replacing the instance made in initGame.
			sprites[32] = new Sprite(0, 24);
			sprites[33] = new Sprite(0, 169);
			
			if( !setProgress(83) ) return false;
			
			sprites[34] = new Sprite(0, 167);
			sprites[35] = new Sprite(0, 118);
			sprites[36] = new Sprite(0, 106);
			sprites[37] = new Sprite(0, 101);
			sprites[38] = new Sprite(0, 100);
			sprites[39] = new Sprite(0, 98);
			sprites[40] = new Sprite(0, 93);
			sprites[41] = new Sprite(0, 122);
			
			if( !setProgress(100) ) return false;
			break;
			
		case 11:
			sprites[0] = new Sprite(0, singerSpriteIds[singerOrder[selectedIndex]]);
			
			if( !setProgress(50) ) return false;
			
			sprites[7] = new Sprite(0, 41);

			if( !setProgress(75) ) return false;
			
			sprites[8] = new Sprite(1, 250);
							
			if( !setProgress(100) ) return false;
			break;
		
		case 12:
			sprites[0] = new Sprite(0, singerSpriteIds[singerOrder[selectedIndex]]);
			sprites[44] = new Sprite(1, 255);
			
			if( !setProgress(50) ) return false;
			
			sprites[9]	= new Sprite(0, 79);
			sprites[10]	= new Sprite(0, 76);

			if( !setProgress(66) ) return false;
			
			sprites[11]	= new Sprite(0, 81);
			sprites[12]	= new Sprite(0, 83);

			if( !setProgress(83) ) return false;
			
			sprites[13]	= new Sprite(0, 85);
			sprites[14] = new Sprite(0, 74);

			if( !setProgress(100) ) return false;
			break;
		
		case 15:
			gauge = new Sprite(0, 156);
			
			// The six singers go into slots 0 to 5 in slot order, with progress rising from 50 to
			// 100.
			for( int i = 0; i < 6; i++ )
			{	
				sprites[0+i] = new Sprite(0, singerSpriteIds[singerOrder[i]]);
				if( !setProgress(50 + i*10) ) return false;
			}
			break;
		
		case 17:
			// The result screen reuses the slot the selection screen showed.
			sprites[singerIndex] = new Sprite(0, singerSpriteIds[singerOrder[selectedIndex]]);
			break;
		
		case 18:
			track = new Sprite(0, 142);
			skyline = new Sprite(1, 284);
			
			marker = new Sprite(0, 159);
			
			sprites[42] = new Sprite(0, 153);
			
			if( !sixSingerMode )
				sprites[43] = new Sprite(0, 140);
			break;
		
		case 21:
		case 22:
			sprites[42] = new Sprite(0, 153);
			break;
		}
		
		return true;
	}
	
	protected final void toggleSound()
	{
		// Music restarts only on an off-to-on change, so repeated calls do not restart it.
		boolean wasOn = soundOn;
		
		if( Device.getState(3) == 0 )
		{
			soundOn = true;			
		} else {
			soundOn = false;			
		}
		
		music.setEnabled( soundOn );
		
		if( !wasOn && soundOn )
			music.play(5, 1);
	}
	
	public final void onHide()
	{
		// The key buffer is cleared first so no held key carries over.
		endKeyInput();
		
		exitRequested = false;
		
		// Flag 10 at 1 means no saved game was read; when online, onShow later gets menuState 3
		// and shows the score alert.
		if( Device.getState(10) == 1 )
		{
			if( Device.online )
			{
				music.stop();

				if( screen == 0 )
					nextScreen = 200;

				menuState = 3;
				return;
			}			
		}
		else 
		{
			// With state 9 set, the first call enters the selection screen and later calls resume;
			// lastTime is reset so the first scene delta leaves out the time spent away.
			if( Device.getState(9) == 1 )
			{
				music.stop();

				if( !introShown )
				{
					nextScreen = 15;	
					introShown = true;
					menuState = 0;
					syncMusic();
				} else {
					updateCommands();
					
					if( Dialog.resultReady )
					{
						showMessage(Dialog.resultText);
					}
					lastTime = System.currentTimeMillis();

					menuState = 0;
					syncMusic();
				}

				Device.setState(10, 0);
				return;
			}		
			
			// Otherwise a fresh game starts and the old save is removed.
			startNewGame();
			deleteSave();
			
			Device.setState(10, 0);
			introShown = true;
			menuState = 0;
		}
	}

	// Starts the music that belongs to the current screen
	public final void syncMusic()
	{
		// Music ids: 8 for screen 10, 6 for 11, 7 for 12, 9 for the selection and progress
		// screens; any other screen leaves the music as it is.
		if( music.enabled )
		{
			switch( screen )
			{
			case 10:
				music.play(8, -1);
				break;
			case 11:
				music.play(6, -1);
				return;
			case 12:
				music.play(7, -1);
				return;
			case 15:
			case 17:
			case 18:
			case 21:
			case 22:
				music.play(9, -1);
				return;
			}
		}
	}

	private void startNewGame()
	{
		// Screen 2 opens the intro; the scenes are recreated so that no state from an earlier run
		// is kept.
		nextScreen = 2;
		levelMode = null;
		danceMode = null;
		ringMode = null;
		levelMode = new LevelMode(this);
		danceMode = new RhythmScene(this);
		ringMode = new GaugeSprite(this);
		
		selectedIndex = 0;
		stageIndex = 0;
		distance = 0;
		unlockedCount = 0;
		level = 0;
		// totalCoins is not reset, since it counts across games.
		score = 0;
		
		for( int i = 0; i < cleared.length; i++ )
			cleared[i] = 0;
		for( int i = 0; i < outcomes.length; i++ )
			outcomes[i] = 0;
		
		firstRun = true;
		bonusClaimed = false;
		
		if( !sixSingerMode )
		{
			// Shuffle the nine singers within their three groups, then take two of each group
			int[] order = new int[9];
			// Singers 0 to 2, 3 to 5 and 6 to 8 form three groups; 20 rounds of random swaps
			// inside each group mix them.
			for( int i = 0; i < 9; i++ )
				order[i] = i;
			
			for( int i = 0; i < 20; i++ )
			{
				for( int group = 0; group < 3; group++ )
				{
					int a = nextRandom() % 3 + group * 3;
					int b = nextRandom() % 3 + group * 3;
					int tmp = order[a];
					order[a] = order[b];
					order[b] = tmp;
				}
			}
			
			// Slots 0 to 2 get order[0], order[3], order[6] and slots 3 to 5 get order[1],
			// order[4], order[7], so each triple has one singer from each group and the third of
			// each group is left out.
			for( int i = 0; i < 2; i++ )
			{
				singerOrder[i * 3] = order[i];
				singerOrder[1 + i * 3] = order[3 + i];
				singerOrder[2 + i * 3] = order[6 + i];
			}
		}
		else
		{
			// The six-singer layout shuffles singers 0 to 5 as one group.
			int[] order = new int[6];
			for( int i = 0; i < 6; i++ )
				order[i] = i;
			
			for( int i = 0; i < 20; i++ )
			{
				int a = nextRandom() % 6;
				int b = nextRandom() % 6;
				int tmp = order[a];
				order[a] = order[b];
				order[b] = tmp;
			}
			
			for( int i = 0; i < 6; i++ )
				singerOrder[i] = order[i];
		}
	}
	
	public final void onShow()
	{
		// menuState is consumed once and reset below: 1 and 2 open panels, 3 shows the score alert
		// when online.
		switch( menuState )
		{
		case 1:
			if( backCommand != null )
				canvas.removeCommand( backCommand );
			
			Overlay.showPanel(1);
			break;

		case 2:
			if( backCommand != null )
				canvas.removeCommand( backCommand );
			
			Overlay.showPanel(2);
			break;
				
		case 3:
			if( Device.online )
			{
				canvas.removeCommand( backCommand );
				
				// The alert text combines the first score table entry with the coin count.
				Status.text = 
					ResourceLoader.getText(
						122,
						new String[] {
							""+Scores.getScores(0,0)[0],
							""+totalCoins
						}
					);
				
				Device.showAlert(6);
			}
			break;
		}
		menuState = 0;	
	}
	
	public final void paintLayer( Graphics g, boolean animate )
	{
		switch( screen )
		{
		case 2:
		case 19:
		case 20:
			// Dialog screens show the backdrop without ground and with the HUD frame behind the
			// dialog.
			paintBackdrop( g, 0, false, true );
			paintHud(g);
			return;
		case 3:
		{
			int y = screenHeight - images[16].getHeight();

			g.drawImage(images[16], 0, y, Graphics.LEFT|Graphics.TOP);
			
			if( paused )
			{
				paintHud(g);
				return;
			} 
			break;
		}
		case 10:
		case 11:
		case 12:
			// Scenes repaint only after an update set redraw.
			if( redraw )
			{	
				activeMode.paint(g);
											
				if( paused )
					paintHud(g);
				
				redraw = false;
			}
			break;
		case 14:
			paintProgressBar(g);
			return;
		case 15:
			if( redraw )
			{
				paintBackdrop( g, backdropOffset, true, true);
				
				// During a slide, both singers are drawn one screen width apart and shifted by
				// slideOffset >> 3 pixels, so the new one enters from the side opposite the slide.
				if( slideOffset > 0 )
				{	
					sprites[previousIndex].paint(g, (screenWidth >> 1) + (slideOffset >> 3), groundY);
					sprites[singerIndex].paint(g, (screenWidth >> 1) + (slideOffset >> 3) - screenWidth, groundY);
				} 
				else
				if( slideOffset < 0 )
				{	
					sprites[previousIndex].paint(g, (screenWidth >> 1) + (slideOffset >> 3), groundY);
					sprites[singerIndex].paint(g, (screenWidth >> 1) + (slideOffset >> 3) + screenWidth, groundY);
				} 
				else
				{
					sprites[singerIndex].paint(g, (screenWidth >> 1) + (slideOffset >> 3), groundY);
					
					// The side arrows move 2 pixels inward every other 300 ms.
					int arrow = -2;
					if( (timer/300 % 2) == 1 )
					{
						arrow = 0;
					}
					
					Image image = images[14];
					g.drawImage(image, 0 - arrow, (screenHeight >> 1) - (image.getHeight() >> 1), Graphics.LEFT|Graphics.TOP);

					image = images[15];
					g.drawImage(image, screenWidth - image.getWidth() + arrow, (screenHeight >> 1) - (image.getHeight() >> 1), Graphics.LEFT|Graphics.TOP);
				}
				
				if( cleared[selectedIndex] != 0 )
				{					
					gauge.setFrame(1);
				}					
				else if( selectedIndex >= unlockedCount + 2 ) 
				{
					gauge.setFrame(0);
				}
				// The overlay is drawn only for cleared or locked slots, with the frame chosen
				// just above.
				if( cleared[selectedIndex] != 0 || selectedIndex >= unlockedCount + 2 )
				{
					gauge.paint(g, screenWidth >> 1, screenHeight - gauge.getHeight());
				}
				
				// Builds a two-digit number from 1 + unlockedCount and 6, which drawNumber type 3
				// splits into "n/6"; for example, unlockedCount 2 gives 36 and draws "3/6".
				drawNumber(g, 0, 1, Integer.parseInt("" + (1+unlockedCount) + "" + 6), 3);

				if( cheatOn )
				{
					g.setColor(0xffff00);
					g.fillRect(0, 0, 10, 10);
				}
				
				if( paused )
				{
					paintHud(g);
					return;
				}
			}		
			break;

		case 17:
			paintBackdrop( g, backdropOffset, true, true );
			sprites[singerIndex].paint(g, screenWidth >> 1, groundY);
			paintStageBar(g);
			
			if( paused )
			{
				paintHud(g);
				return;
			}
			break;
			
		case 18:
		{
			int y = screenHeight - images[16].getHeight();
			int y2 = screenHeight;

			g.drawImage(images[16], 0, y, Graphics.LEFT|Graphics.TOP);
			skyline.paint( g, 0, y2); 
			
			if( startLevel >= 3 )
				sprites[42].paint( g, 0 + sprites[42].getOffsetX(), y2 - (sprites[42].getHeight() - sprites[42].getOffsetY()) );
			
			g.setClip(0, 0, screenWidth, screenHeight);

			Image image = images[3];
			int w = image.getWidth();
			int hw = image.getWidth() >> 1;
			int hh = image.getHeight() >> 1;

			int totalWidth = 5 * (w + 1);
			int mx2 = 0 + (skyline.getWidth() >> 1);
			int my2 = y2 - (skyline.getHeight() >> 1);

			// Markers fly from the stage bar towards the skyline
			for( int i = 0; i < 5; i++ )
			{
				// A marker flies from stage-bar slot i to the skyline centre over 1500 ms, with a
				// circular wobble of about 10 pixels; a second marker follows 200 ms behind.
				if( stepTimers[i] > 0 && stepTimers[i] < 3*500 )
				{
					int mx1 = (screenWidth >> 1) - (totalWidth >> 1) + (w + 1) * i + hw;
					int my1 = 2 + hh;
					int mvx = mx2 - mx1;
					int mvy = my2 - my1;
					
					int mx = mx1 + (mvx * stepTimers[i]) / (3*500);
					int my = my1 + (mvy * stepTimers[i]) / (3*500);
					mx += sine(stepTimers[i]/3) * 5 >> 15;
					my += cosine(stepTimers[i]/3) * 5 >> 15;
					
					marker.paint(g, mx, my);
					
					if( stepTimers[i] > 1*100 )
					{
						mx = mx1 + (mvx * (stepTimers[i] - 1*200)) / (3*500);
						my = my1 + (mvy * (stepTimers[i] - 1*200)) / (3*500);
						mx += sine((stepTimers[i] - 1*200)/3) * 5 >> 15;
						my += cosine((stepTimers[i] - 1*200)/3) * 5 >> 15;
						
						marker.paint(g, mx, my);
					}												
				}
			}
			
			int offset;
			// The track is revealed in proportion to level / 30, and during a step the next
			// thirtieth is added over 1.5 s; for a 300 pixel wide track at level 10 the clip is
			// 100 pixels wide.
			if( timer > 0 && timer < 1500 && level < endLevel )
			{
				if( track.getWidth() > track.getHeight() )
					offset = track.getWidth() - (level * track.getWidth() / 30 + timer * (track.getWidth() / 30) / 1500);
				else 
					offset = level * track.getHeight() / 30 + timer * (track.getHeight() / 30) / 1500;
			}
			else 
				if( track.getWidth() > track.getHeight() )
					offset = track.getWidth() - level * track.getWidth() / 30;
				else 
					offset = level * track.getHeight() / 30;
			
			// Wide tracks grow from the left and tall tracks from the bottom.
			if( track.getWidth() > track.getHeight() )
				g.setClip( 0 - track.getOffsetX(), 0, 0 - track.getOffsetX() + track.getWidth() - offset, screenHeight);
			else 
				g.setClip( 0, y2 - track.getOffsetY() + track.getHeight() - offset, screenWidth, offset);
				
			track.paint( g, 0, y2); 
			
			paintStageBar(g);
  		
			if( paused )
			{
				paintHud(g);
				return;
			}
			break;
		}
			
		case 21:
			if( menuState == 0 )
			{
				g.setClip( 0, 0, screenWidth, screenHeight);

				int y = screenHeight - images[16].getHeight();
				int y2 = screenHeight;
				
				if( sixSingerMode )	
				{
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				
				g.drawImage(images[16], 0, y, Graphics.LEFT|Graphics.TOP);
				sprites[42].paint( g, 0 + sprites[42].getOffsetX(), y2 - (sprites[42].getHeight() - sprites[42].getOffsetY()) );
				
				if( paused )
				{
					paintHud(g);
					return;
				}
			}
			break;
			
		case 22:
		{
			g.setClip( 0, 0, screenWidth, screenHeight);

			int y = screenHeight - images[16].getHeight();
			int y2 = screenHeight;
			
			if( sixSingerMode )	
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			
			g.drawImage(images[16], 0, y, Graphics.LEFT|Graphics.TOP);

			sprites[42].paint( g, 0 + sprites[42].getOffsetX(), y2 - (sprites[42].getHeight() - sprites[42].getOffsetY()) );
			
			if( !sixSingerMode )
				sprites[43].paint( g, 0, y2);
			
			if( paused )
			{
				paintHud(g);
				return;
			}
			break;
		}
			
		case 200:
			return;
		}
	}
	
	private void paintHud( Graphics g )
	{	
		// Draws a violet frame with 7 pixel side margins and 50 pixel top and bottom margins, and
		// a 3 pixel border; showMessage opens the dialog at the matching inner rectangle.
		g.setClip( 7, 50, screenWidth - 14, screenHeight - 100 );
		
		g.setColor(0xa963eb);
		g.fillRect(7,     50, screenWidth - 14, screenHeight - 100);
		g.setColor(0xffffff);
		g.fillRect(7 + 3, 53, screenWidth - 14 - 6, screenHeight - 100 - 6);
		
		g.setClip( 0, 0, screenWidth, screenHeight );
		
		Dialog.setState(0);
		Dialog.paint(g);
	}
	
	/**
	 * Static so that loading code can report progress; paintNow repaints at once, so the bar moves
	 * during a blocking build.
	 */
	public static final boolean setProgress(int prog)
	{
		progress = prog;
		
		GameMIDlet.getInstance().paintNow();
		
		if( !exitRequested ) 
			return true;

		return false;
	}

	private void paintProgressBar( Graphics g )
	{
		int my = screenHeight >> 1, w = (screenWidth << 1) / 3;

		paintMenuBackground( g );

		int y = my - 5;
		g.setColor(255, 255, 255);
		g.drawRect( (screenWidth >> 1)-(w >> 1), y, w, 10 );
		// The fill is progress percent of the inner width; with w = 116 and progress 50 it is 50 *
		// 113 / 100 = 56 pixels.
		g.fillRect( (screenWidth >> 1)-(w >> 1) + 2, y + 2, (progress * (w - 3)) / 100, 7 );
	}
	
	public final void onKeyPressed( int key, int action )
	{	
		// Unmapped keys (12) skip all handling but still set inputPending below.
		int gameKey = mapKey(key, action);
		if( gameKey != 12 )
		{
			switch( screen )
			{
			case 2:
			case 3:
			case 19:
			case 20:
				// Screens that only show dialogs act on the key at once instead of buffering it.
				onActionKey(gameKey);
				break;
			case 14:
				break;
			default:
				if( screen == 15 )
				{
					// Only on the selection screen, the low four bits of each raw key code are
					// shifted in; cheat mode switches on when the last eight match the constant.
					cheatCode <<= 4;
					cheatCode |= (key & 0xf);	
					
					if( cheatCode == -1718147191 )
						cheatOn = true;
				}
				
				// One press is recorded per dispatch; recordingKeys stays false until dispatchKey
				// or endKeyInput sets it again, and presses in between are not buffered.
				if( recordingKeys )
				{
					if( keyCount < 0 )
						keyCount = 0;
					// Entries beyond 128 are not stored, but the count still grows so releases
					// stay balanced.
					if( keyCount < 128 )
						keyBuffer[keyCount] = (byte)gameKey;
					keyCount++;
					recordingKeys = false;
					lastKey = gameKey;
					hasKeyInput = true;
				}
				break;
			}
		}
		
		inputPending = true;
	}

	private void onActionKey(int gameKey)
	{
		// Only ids 4, 8 and 11 (11 comes from the OK command) confirm; id 0 passes -1 to the
		// dialog and any other key does nothing.
		if( gameKey != 4 && gameKey != 8 && gameKey != 11 )
		{
			if( gameKey == 0 )
			{
				Dialog.setState(-1);
			}
			return;
		}
		
		// When no dialog is showing, a key confirmation only sets dialog state 1; the OK command
		// always goes on.
		if( !Dialog.isShowing() && gameKey != 11 )
		{
			Dialog.setState(1);
			return;
		}
		
		// Only 8 and 11 close the dialog and advance; 4 stops after the step above.
		if( gameKey == 8 || gameKey == 11 )
		{
			Dialog.close();
			paused = false;
			
			switch( screen )
			{
			case 2:
				nextScreen = 3;
				break;
			case 3:
				nextScreen = 15;
				break;
			case 15:
				if( subState == 0 )
				{
					subState = 1;
				} else if( subState == 2 )
				{
					sprites[singerIndex].setFrame(1);
					sprites[previousIndex].setFrame(1);
					timer = 0;
					subState = 3;
				}
				else
				if( subState == 4 )
					nextScreen = stageOrder[stageIndex];
				break;
			case 17:
				// The first confirmation only advances phaseStep; the second decides the outcome:
				// at least 168 (three segments) clears the slot, awards and saves a coin, and
				// unlocks the next slot.
				if( phaseStep == 1 )
				{
					if( distance >= 168 )
					{
						cleared[selectedIndex] = 1;
						totalCoins++;
						saveBest();
						
						unlockedCount++;
						nextScreen = 20;
					} else {
						nextScreen = 19;
					}
					
					// Scores are submitted after the outcome is known, unless cheat mode is on.
					if( !cheatOn )
						Scores.submit(0, new int[]{score, totalCoins}, "");

					if( nextScreen == 19 )
					{
						resetStage();
					}
				} else {
					phaseStep = 1;
				}
				break;
			case 18:					
				// Input is ignored until the progress summary has appeared at 3 seconds.
				if( timer >= 3*1000 )
				{
					if( phaseStep == 1 )
					{
						// With all six singers cleared, the end screen depends on the final level;
						// otherwise the run is reset, saved and play returns to selection.
						if( unlockedCount == 6 )
						{
							if( level >= 28 )
								nextScreen = 22;
							else
								nextScreen = 21;
						} else {								
							resetStage();
							saveProgress();
							firstRun = false;
							nextScreen = 15;
						}
					}
					else
					{
						phaseStep = 1;
					}	
				}	
				break;
			case 19:
				nextScreen = 15;
				break;
			case 20:
				nextScreen = 18;
				break;
			case 21:
			case 22:
				// Ending the game sets flag 10 and deletes the save, so the next onHide starts
				// fresh.
				menuState = 2;
				Device.setState(10, 1);
				
				deleteSave();
				
				break;
			}
			
			// Commands are rebuilt for the screen as it is now; if nextScreen was set, they are
			// rebuilt again once it loads.
			updateCommands();
		}
	}

	private void resetStage()
	{
		// distance and score are cleared here, but not after screen 20, because screen 18 reads
		// distance.
		stageIndex = 0;
		distance = 0;
		score = 0;
	}

	public final void onKeyReleased(int key, int action)
	{		
		// The release sets needsUpdate even for unmapped keys so onTick can clear an idle buffer.
		releasedKey = mapKey( key, action );
		
		needsUpdate = true;
		if( releasedKey == 12 )
			return;
		
		// Remove the released key from the buffer and fall back to the one held before it
		if( keyCount > 1 )
		{
			// Entries equal to the released key are dropped and the rest shift down; for example,
			// with [6, 2] releasing 2 matches the last entry, so lastKey becomes 6 and is
			// dispatched again.
			for(int i = 0, j = 0; i < keyCount; i++)
			{
				keyBuffer[ j ] = keyBuffer[i];
				if( releasedKey == keyBuffer[j] )
				{
					if( i == (keyCount - 1) )
					{
						lastKey = keyBuffer[i - 1];
						lastKey &= 0xff;
					}
					else
					{
						lastKey = keyBuffer[j + 1];
						lastKey &= 0xff;
					}
				}else
				{
					j++;
				}
			}
			recordingKeys = false;
			hasKeyInput = true;
		}			
		// With one key held, the count only drops; it may go negative and the next press clamps it
		// to 0.
		keyCount--;
	}	
	
	// Commands
	public final void onCommand(Command command)
	{	
		// Screen 14's back command exits the loading; screen 15's depends on subState; the OK
		// command mostly mirrors a confirm key through onActionKey(11).
		switch( screen )
		{
		case 14:
			if( command == backCommand )
			{
				exitRequested = true;
				goToMenu();
				return;
			}
			break;
			
		case 15:
			if( command == backCommand )
			{
				// Back while singer info is shown returns to browsing instead of leaving to the
				// menu.
				if( subState == 2 )
				{
					Dialog.close();
					paused = false;
					
					subState = 1;
					
					updateCommands();
					return;
				}
				updateCommands();
				goToMenu();
				return;
			}
			if( command == okCommand )
			{
				if( subState == 0 && timer >= (1*1000) )
				{
					if( paused )
					{
						onActionKey(11);
						return;
					}
					break;
				}
				if( subState == 1 )
				{
					if( paused )
					{
						onActionKey(11);
						return;
					}
					// Slots at or above unlockedCount + 2 are locked.
					if( selectedIndex >= unlockedCount + 2 )
					{
						showMessage( ResourceLoader.getText(120) );
						return;
					}
					if( cleared[selectedIndex] != 0 )
					{
						// Cleared slots show their stored result again, with the flag bit choosing
						// the reward or consolation text range.
						int outcome = outcomes[selectedIndex];
						
						String text = new String();
						text += ResourceLoader.getText(119);
						if( (outcome&0x10000) != 0 )
							text += ResourceLoader.getText(55 + (outcome&0xffff));	
						else if( (outcome&0x20000) != 0 ) 
							text += ResourceLoader.getText(70 + (outcome&0xffff));	
						
						showMessage( text );
						updateCommands();
						return;
					}
					
					// Singer info text 35 + singer number; back gets a label and subState 2 waits
					// for the choice.
					showMessage( ResourceLoader.getText(35 + singerOrder[selectedIndex]) );
					
					if( backCommand != null )
					{
						canvas.removeCommand( backCommand );
						backCommand = null;
					}
					backCommand = new Command(ResourceLoader.getText(7), Command.BACK, 1);
					canvas.setCommand( backCommand, null);
					
					subState = 2;
					return;
				}
				if( (subState == 2 || subState == 4) && paused )
				{
					onActionKey(11);
					return;
				}
			}
			break;
		
		case 17:
		case 18:
			if( command == backCommand )
			{
				goToMenu();
				return;
			}
			if( command == okCommand )
			{				
				onActionKey(11);
				return;
			}			
			break;
		default:
			if( command == backCommand )
			{
				goToMenu();
				return;
			}
			if( command == okCommand && paused )
			{
				onActionKey(11);
			}
			break;
		}
	}
	
	public final int[][] getTracks()
	{
		return trackIds;
	}

	public final String formatScore( int type, int gameId, int score )
	{
		String s;
		
		// Only game id 3 gets a ", " prefix.
		if( gameId == 3)
			s = ", " + score;
		else
			s = "" + score;
		
		return s;
	}

	// Resets the key buffer
	private void endKeyInput()
	{
		// Resetting the buffer also allows recording again and leaves no key pending.
		recordingKeys = true;
		hasKeyInput = false;
		lastKey = 12;
		keyCount    = 0;
	}

	// Maps keypad codes and game actions to action ids; 12 means no action
	private int mapKey( int key, int action )
	{
		// Keypad keys are checked before game actions; ids run clockwise from up: 0 up, 1
		// up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left, 8 fire, 9 star,
		// 10 pound.
		switch( key )
		{
		case Canvas.KEY_POUND: return 10;
		case Canvas.KEY_STAR:  return 9;
		case Canvas.KEY_NUM1:  return 7;
		case Canvas.KEY_NUM2:  return 0;
		case Canvas.KEY_NUM3:  return 1;
		case Canvas.KEY_NUM4:  return 6;
		case Canvas.KEY_NUM5:  return 8;
		case Canvas.KEY_NUM6:  return 2;
		case Canvas.KEY_NUM7:  return 5;
		case Canvas.KEY_NUM8:  return 4;
		case Canvas.KEY_NUM9:  return 3;
		}
		
		switch( action )
		{
		case Canvas.UP:     return 0;
		case Canvas.LEFT:   return 6;
		case Canvas.RIGHT:  return 2;
		case Canvas.DOWN:   return 4;
		case Canvas.FIRE:   return 8;
		}
		
		return 12;
	}

	protected final void tickBackground( int dt, int time )
	{
		sprites[32].update( dt );
		// Repaints every background tick so the animation keeps moving.
		Device.repaintRequested = true;
	}

	protected final void paintMenuBackground( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor(0xde1971);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		paintStripes(g);
		
		int bottom = screenHeight;
		sprites[32].paint( g, screenWidth >> 1, sprites[32].getOffsetY() );
		// The two decorations stand on the bottom edge here, while paintBackdrop places them on
		// the ground image.
		g.drawImage(images[12], screenWidth >> 4, bottom - images[12].getHeight(), Graphics.LEFT|Graphics.TOP);
		g.drawImage(images[13], (screenWidth >> 3) + (screenWidth >> 1), bottom - images[13].getHeight(), Graphics.LEFT|Graphics.TOP);
	}
	
	// Vertical gradient in bands of four pixels below y = 60
	public final void paintStripes( Graphics g )
	{	
		// The gradient runs in (screenHeight - 60) / 4 bands, with a per-channel step masked into
		// each channel's bits and added to the packed colour each band.
		int br = 0xDE0000, bg = 0x1900, bb = 0x71;
		
		int er = 0x3A0000, eg = 0x0000, eb = 0x0E;

		int r = ((er - br) / ((screenHeight - 60) / 4)) & 0xFF0000;
		int grn = ((eg - bg) / ((screenHeight - 60) / 4)) & 0x00FF00;
		int b = ((eb - bb) / ((screenHeight - 60) / 4)) & 0x0000FF;

		int color = br | bg | bb;
		
		for( int i = 60; i < screenHeight; i += 4 )
		{
			g.setColor(color);
			g.fillRect(0, i, screenWidth, 4);
			
			color += r | grn | b;
		}
	}
		
	private void enterMode( int mode )
	{
		// Scene targets and most others are sent through loading screen 14 with returnScreen set;
		// only 14 itself and 15's loading setup need more than that.
		screen = mode;
		nextScreen = 0;
	
		switch( mode )
		{
		case 10:
			activeMode = danceMode;
			
			screen = 14;
			returnScreen = 10;
			break;

		case 11:
			activeMode = levelMode;
			
			screen = 14;
			returnScreen = 11;
			break;

		case 12:
			activeMode = ringMode;
			
			screen = 14;
			returnScreen = 12;
			break;
			
		case 14:
			break;
		case 15:
			
			screen = 14;
			returnScreen = 15;
			
			// Entering selection clears the particles so earlier effects do not show on the
			// backdrop.
			for( int i = 0; i < 14; i++ )
			{
				particles[i] = null;
			}
			
			timer = 0;			
			if( firstRun )
				subState = 0;
			else 
				subState = 1;
			
			selectedIndex = 0;
			// Preselects the first slot that is unlocked and not cleared, or slot 0 if none is.
			for( int i = 0 ; i < 6 ; i++ )
			{
				if( cleared[i] == 0 && i < (unlockedCount + 2)  )
				{
					selectedIndex = i;
					break;
				}
			}
			switch( selectedIndex )
			{
			case 0:singerIndex = 0; previousIndex = 1;break;
			case 1:singerIndex = 1; previousIndex = 2;break;
			case 2:singerIndex = 2; previousIndex = 3;break;
			case 3:singerIndex = 3; previousIndex = 4;break;
			case 4:singerIndex = 4; previousIndex = 5;break;
			case 5:singerIndex = 5; previousIndex = 0;break;
			}
			
			break;
		case 17:	
			timer = 0;			
			phaseStep  = 0;
									
			screen = 14;
			returnScreen = 17;
			break;
		case 18:		
			timer = 0;			
			phaseStep  = 0;
			
			// Earned segments become levels: distance 200 gives 200 / 56 = 3, so endLevel =
			// startLevel + 3.
			startLevel = level;
			endLevel = startLevel + distance / 56;
			stepTimers = null;
			stepTimers = new int[5];
			// Clocks of segments not earned are set past 1500, so both the update and the paint
			// loops treat them as done; with three segments, entries 3 and 4 are preset.
			for( int i = 4; i > (endLevel - startLevel - 1); i-- )
				stepTimers[i] = 3*500 + 1;
			
			screen = 14;
			returnScreen = 18;
			break;
		default:
			timer = 0;			
			screen = 14;
			returnScreen = mode;
			break;
		}
		
		redraw = true; 
		lastTime = System.currentTimeMillis();
	}
	
	private void updateCommands()
	{
		// Both commands are removed first, so each screen starts with only what it adds below.
		if( backCommand != null )
		{
			canvas.removeCommand( backCommand );
			backCommand = null;
		}
		if( okCommand != null )
		{
			canvas.removeCommand( okCommand );
			okCommand = null;
		}
		
		switch( screen )
		{
		case 14:
			return;
		case 15:
			backCommand = new Command("", Command.BACK, 1);
			
			if( subState == 1 )
			{
				// In browsing, the OK label shows text 5 while a dialog is up and text 31
				// otherwise.
				if( paused )
				{
					okCommand = new Command(ResourceLoader.getText(5), Command.OK, 1);
					canvas.setCommand( okCommand, null);		
				}
				else
				{
					okCommand = new Command(ResourceLoader.getText(31), Command.OK, 1);
					canvas.setCommand( okCommand, null);	
				}				
			}
					
			canvas.setCommand( backCommand, frame);			
			break;
		case 17:
		case 18:
			// Screens 17 and 18 get an OK command only after the first confirmation.
			if( phaseStep == 0 )
			{
				backCommand = new Command("", Command.BACK, 1);
				canvas.setCommand( backCommand, frame);
				return;
			}
			if( phaseStep == 1 )
			{
				okCommand = new Command(ResourceLoader.getText(5), Command.OK, 1);
				canvas.setCommand( okCommand, null);

				backCommand = new Command("", Command.BACK, 1);
				canvas.setCommand( backCommand, frame);
				return;
			}
			break;
		default:
			backCommand = new Command("", Command.BACK, 1);
			canvas.setCommand( backCommand, frame);
			return;
		}
	}
	
	private void stopMode()
	{
		// Only scene screens own resources; they are released before enterMode picks a new scene.
		switch( screen )
		{
		case 10:
		case 11:
		case 12:
			if( activeMode != null )
			{
				activeMode.releaseResources();
				activeMode = null;
			}
			break;
		}
	}

	public final void dispatchKey()
	{
		// Recording is allowed again so the next press can be buffered.
		hasKeyInput  = false;
		recordingKeys   = true;
		
		if( lastKey != -1 )
		{
			if( activeMode != null )
			{
				if( paused )
				{
					onActionKey(lastKey);
					return;
				}
				
				// Cheat keys change the scene score: star adds a tenth of the target stat and
				// pound sets it to the full target, for scenes 10 and 12 only.
				if( cheatOn && lastKey == 9 )
				{
					int bonus = 0;
					switch( screen )
					{
					case 10:
						bonus = statFor(24)/10;
						break;
					case 12:
						bonus = statFor(1)/10;
						break;
					}

					activeMode.score += bonus;
				}
				else
				if( cheatOn && lastKey == 10 )
				{
					switch( screen )
					{
					case 10:
						activeMode.score = statFor(24);
						break;
					case 12:
						activeMode.score = statFor(1);
						break;
					}
				}
				
				activeMode.handleKey(lastKey);
				return;
			}
			
			switch( screen )
			{
			case 15:
					
				if( paused )
				{
					onActionKey(lastKey);
					return;
				}
			
				// Left and right move between slots only when no slide is running; right wraps 5
				// to 0, sets the outgoing slot to the one before, and slides with a negative
				// offset.
				if( subState == 1 )
				{
					if( lastKey == 2 && slideOffset == 0 )
					{
						selectedIndex++;
						if( selectedIndex >= 6 )
						{
							selectedIndex = 0;	
						}
						
						switch( selectedIndex )
						{
						case 0:singerIndex = 0; previousIndex = 5;break;
						case 1:singerIndex = 1; previousIndex = 0;break;
						case 2:singerIndex = 2; previousIndex = 1;break;
						case 3:singerIndex = 3; previousIndex = 2;break;
						case 4:singerIndex = 4; previousIndex = 3;break;
						case 5:singerIndex = 5; previousIndex = 4;break;
						}
						slideOffset = -1;
					}
					if( lastKey == 6 && slideOffset == 0 )
					{
						selectedIndex--;
						if( selectedIndex < 0 )
						{
							selectedIndex = 5;	
						}
						
						switch( selectedIndex )
						{
						case 0:singerIndex = 0; previousIndex = 1;break;
						case 1:singerIndex = 1; previousIndex = 2;break;
						case 2:singerIndex = 2; previousIndex = 3;break;
						case 3:singerIndex = 3; previousIndex = 4;break;
						case 4:singerIndex = 4; previousIndex = 5;break;
						case 5:singerIndex = 5; previousIndex = 0;break;
						}
						
						slideOffset = 1;
					}
				}
				break;
			default:
				if( paused )
				{
					onActionKey(lastKey);
					return;
				}
				break;
			}
		}
	}
	
	public final void endKeyInputIfIdle()
	{
		// Runs only once the last press was dispatched; the buffer is cleared when no key is still
		// held.
		if( recordingKeys )
		{
			if( keyCount <= 0 )
				endKeyInput();
			needsUpdate = false;
		}
	}
	
	public final int nextRandom()
	{
		// Masked to 28 bits so the value is never negative and remainders stay in range.
		return (rng.nextInt() & 0x0fffffff);
	}
	
	public final int sine(int angle)
	{
		// 256 units make one full turn; the angle is masked, so any int works.
		return sineTable[angle&0xff];
	}
	public final int cosine(int angle)
	{
		// A quarter turn is 64 units.
		return sineTable[(angle + 64)&0xff];
	}
	
	public final void drawNumber(Graphics g, int x, int y, int val, int type)
	{	
		String text;
		// Type 2 draws val / 1000 as at least two digits, centred; type 1 adds '%'; type 3 draws
		// the first two digits as "a/b", centred horizontally; any other type draws the plain
		// number.
		if( type == 2 )
		{
			int mi = val/1000;
			if( mi < 10 )
				text = "0" + mi;
			else
				text = "" + mi;
			
			x = (screenWidth >> 1) - ((text.length() * font.getWidth())>>1);
			y = (screenHeight >> 1) - ((font.getHeight())>>1);
		} else if( type == 1 )
		{
			text = Integer.toString(val) + "%";
		} else if( type == 3 )
		{	
			String total = Integer.toString(val);
			text = "" + total.charAt(0) + "/" + total.charAt(1);
			
			x = (screenWidth >> 1) - ((text.length() * font.getWidth())>>1);
		} else {
			text = Integer.toString(val);
		}
		
		for( int i = 0; i < text.length(); i++ )
		{
			char ch = text.charAt(i);
			if( ch == '%' )
			{
				font.setFrame(10);
			} else 
			if( ch == '/' )
			{
				font.setFrame(11);
			} else {
				// Characters other than '%' and '/' are parsed as single digits, which select
				// frames 0 to 9.
				font.setFrame(Integer.parseInt("" + ch));
			}

			font.paint(g, x + font.getOffsetX(), y + font.getOffsetY());
			// Each character advances by the same amount, the entry at index 3 of the first
			// frame's data.
			x += font.getFrames()[0][3];
		}
	}
	
	public final void paintTimerBar( Graphics g, int maxScore )
	{
		int x = 0, y = 0;
		
		// Before the round ends, the bar shows score as a percentage of maxScore, capped at 100
		// for the number.
		if( timeElapsed == 0 )
		{
			int income = activeMode.score * 100 / maxScore;
			if( income > 100 )
				income = 100;

			if( !sixSingerMode )
			{				
				Image image = images[0];
				x = (screenWidth >> 1) - (image.getWidth() >> 1);
				y = 2;
				
				g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);
				
				image = images[1];
				x = (screenWidth >> 1) - (image.getWidth() >> 1);
				y++;
				
				int w = image.getWidth();
				int p = activeMode.score*w/maxScore;
				g.setClip(x, y, p, image.getHeight());
				g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);	
				g.setClip(x, y, w, image.getHeight());
				
				image = images[2];
				x += (p - (image.getWidth() >> 1));
				y++;
				g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);	
				
				x = (screenWidth >> 1) + (w >> 1);
			}
			if( sixSingerMode )
			{
				x = screenWidth - 3 * font.getWidth();
				y = 1;
			}
			
			g.setClip( 0, 0, screenWidth, screenHeight);
				
			drawNumber(g, x, y, income, 1);
		}
		else
		{
			if( !sixSingerMode )
			{
				Image image = images[3];
				int h = image.getHeight();
				image.getWidth();
				image = images[0];
				x = (screenWidth >> 1) - (image.getWidth() >> 1);
				
				// After the round, the gauge slides down by the icon height over the first second,
				// then shows remaining as a percentage.
				if( timeElapsed < 1*1000 )
				{
					y = 2 + ((h) * timeElapsed) / (1*1000) + 2;
				}
				else 
				{
					y = 2 + h + 2;
				}
			
				if( activeMode.remaining >= 0 )
				{
					g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);
					
					image = images[1];
					y++;
					x = (screenWidth >> 1) - (image.getWidth() >> 1);
					
					g.setClip(x, y, activeMode.remaining * image.getWidth() / 100, image.getHeight());
					g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);
					
					int w = image.getWidth();
					g.setClip(x, y, w, image.getHeight() + 1);
					
					image = images[2];
					x += ((activeMode.remaining * w / 100) - (image.getWidth() >> 1));
					y++;
					g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);
					
					g.setClip( 0, 0, screenWidth, screenHeight);
						
					drawNumber(g, (screenWidth >> 1)  + (w >> 1), y, activeMode.remaining, 1);
				}
			}
			
			if( sixSingerMode )
			{
				int offset = screenWidth - 3 * font.getWidth();
				int width = images[5].getWidth();
				int x2;
				if( timeElapsed < 1*1000 )
				{
					// The six-singer layout slides the number left by one slot width instead.
					x2 = offset - (width * timeElapsed) / (1*1000);
				}
				else 
				{
					x2 = offset - width;
				}
				
				drawNumber(g, x2, 1, activeMode.remaining, 1);
			}
			
			// The stage bar joins the HUD only after the first second.
			if( timeElapsed > 1000 )
			{
				paintStageBar(g);
			}
		}
		
		g.setClip( 0, 0, screenWidth, screenHeight);
	}
	
	public final void paintStageBar( Graphics g )
	{	
		// The six-singer layout draws a vertical column clipped to whole segments: 56 per slot,
		// 280 for all five.
		if( sixSingerMode )
		{
			Image slot = images[5];
			int height = slot.getHeight();
			int width = slot.getWidth();
			int maxProgress = 5 * height;
			int filled = (distance / 56) * 56;
			int x = screenWidth - 2 - width;
			int y = 2;

			g.setClip( x, 2, width, filled*maxProgress / 280);

			for( int i = 0; i < 5; i++ )
			{
				g.drawImage(slot, x, y, Graphics.LEFT|Graphics.TOP);
				y += height;
			}			
		}
		if( !sixSingerMode )
		{
			Image slot = images[3];
			int width = slot.getWidth();
			int offsetX = (slot.getWidth() - images[5].getWidth()) >> 1;
			int offsetY = (slot.getHeight() - images[5].getHeight()) >> 1;
	
			int total = 5 * (width + 1);
			
			int x = (screenWidth >> 1) - (total >> 1);
			int y = 2;
			
			slot = images[3];
			for( int i = 0; i < 5; i++ )
			{
				g.drawImage(slot, x, y, Graphics.LEFT|Graphics.TOP);
				x += width + 1;
			}						
			
			slot = images[4];
			x = (screenWidth >> 1) - (total >> 1);
		
			// The fill is clipped to distance * total / 280 pixels, so partial segments show
			// partly; for example, distance 140 fills half.
			g.setClip( x, 2, distance*total / 280, slot.getHeight());
			for( int i = 0; i < ((distance*5) / 280); i++ )
			{
				g.drawImage(slot, x, y, Graphics.LEFT|Graphics.TOP);
				x += width + 1;
			}
			
			slot = images[5];
			x = (screenWidth >> 1) - (total >> 1);
		
			// Whole segments get the segment icon, and image 6 marks the next slot after them.
			for( int i = 0; i < (distance / 56); i++ )
			{
				g.drawImage(slot, x + offsetX, y + offsetY, Graphics.LEFT|Graphics.TOP);
				x += width + 1;
			}
			
			g.drawImage(images[6], x + offsetX, y + offsetY, Graphics.LEFT|Graphics.TOP);
		}
		
		g.setClip( 0, 0, screenWidth, screenHeight);
	}

	public final void advanceStage(int step)
	{	
		// A round starting at 0 resets finishMark, which puts the gauge back into draining.
		if( timeElapsed == 0 )
			finishMark = Integer.MAX_VALUE;
		
		if( finishMark < Integer.MAX_VALUE )
		{
			switch( screen )
			{
			case 10:				
				// After draining, each scene adds delays counted from finishMark, with messages on
				// the ticks that cross 1 or 2 seconds, before finishStage picks the next screen.
				if( timeElapsed < (finishMark + 1*1000) &&  (timeElapsed + step) > (finishMark + 1*1000) )
				{
					showMessage( ResourceLoader.getText(87) );
				}
				
				timeElapsed += step;

				if( timeElapsed > (finishMark + 2*1000) )
					finishStage();
				break;
			case 11:
				if( timeElapsed < (finishMark + 1*1000) &&  (timeElapsed + step) > (finishMark + 1*1000) )
				{
					if( firstRun )
					{
						showMessage( ResourceLoader.getText(48) );
					} 
					else 
					{
						showMessage( ResourceLoader.getText(109 + nextRandom() % 5) );
					}
				}			
				if( timeElapsed < (finishMark + 2*1000) &&  (timeElapsed + step) > (finishMark + 2*1000) )
				{
					if( firstRun )
					{
						showMessage( ResourceLoader.getText(49) );
					} 
					else 
					{
						finishStage();
					}
				}
				
				timeElapsed += step;
				if( timeElapsed > (finishMark + 3*1000) )
					finishStage();
				break;
			case 12:	
				if( timeElapsed < (finishMark + 1*1000) &&  (timeElapsed + step) > (finishMark + 1*1000) )
				{
					if( firstRun )
					{
						showMessage( ResourceLoader.getText(51) );
					} 
					else 
					{
						showMessage( ResourceLoader.getText(114 + nextRandom() % 5) );
					}
				}
				
				timeElapsed += step;
				if( timeElapsed > (finishMark + 2*1000) )
					finishStage();
				break;
			default:
				timeElapsed += step;
				if( timeElapsed > (finishMark + 1*1000) )
					finishStage();
				break;
			}
		} else {
			timeElapsed += step;
		}
	
		// After the round the remaining gauge drains into the stage distance
		if( timeElapsed > 1000 && finishMark == Integer.MAX_VALUE )
		{		
			// After the first second, each step moves step >> 4 from remaining to distance; a 32
			// ms step moves 2.
			if( activeMode.remaining > 0 )
			{
				int inc = step >> 4;
				activeMode.remaining -= inc;
				if( activeMode.remaining <= 0 )
				{	
					activeMode.remaining = 0;
					// Once empty, finishMark records the moment and the delay branch above takes
					// over.
					finishMark = timeElapsed;
				}
				if( distance < 280 )
				{
					distance += inc;
					// Distance is capped at 280, which is five segments.
					if( distance > 280 )
					{
						distance = 280;
						return;
					}
				}
			}
			else
			{
				finishMark = timeElapsed;
			}
		}
	}
	public final void paintBackdrop( Graphics g, int scroll, boolean ground, boolean foreground )
	{
		int y = 0;
		g.setClip( 0, 0, screenWidth, screenHeight);
		g.setColor(0xde1971);

		g.fillRect(0, 0, screenWidth, screenHeight);
		
		paintStripes(g);
		
		if( foreground )
		{
			sprites[32].paint( g, screenWidth >> 1, sprites[32].getOffsetY());
		}
		
		sprites[47].paint( g, sprites[47].getOffsetX(), 0);
		sprites[47].paint( g, screenWidth - sprites[47].getOffsetX(), 0);
		
		Image image = images[11];
		
		if( ground )
		{
			// Ground decorations stand on top of ground image 11.
			y = screenHeight - images[11].getHeight();
			
			g.drawImage(images[12], screenWidth >> 4, y - images[12].getHeight(), Graphics.LEFT|Graphics.TOP);
			g.drawImage(images[13], (screenWidth >> 3) + (screenWidth >> 1), y - images[13].getHeight(), Graphics.LEFT|Graphics.TOP);		
		}
		
		paintParticles(g);

		// Ground tiles are laid from (scroll >> 3) + screenWidth leftwards until past the left
		// edge, so any scroll inside the wrap range fills the strip.
		if( ground )
			for( int i = (scroll>>3) + screenWidth; i > -image.getWidth(); i -= image.getWidth() )
			{
				g.drawImage(image, i, y, Graphics.LEFT|Graphics.TOP);
			}
	}
	
	public final void finishStage()
	{	
		if( Device.scoresEnabled )
		{
			int ratio        = 0;
			int scoreMaximum = 0;
			
			switch( screen )
			{
			case 10:
				// ratio is the score in units of one 200th of the target stat; the submitted value
				// rises toward scoreMaximum / 450, for example 45000 and ratio 200 give 100 -
				// 315000 / 8400 = 63.
				ratio        = activeMode.score / (statFor(24) / 200);
				scoreMaximum = statFor(22);
				break;
			case 11:
				ratio        = activeMode.score / 50;
				scoreMaximum = 30000;
				break;
			case 12:
				ratio        = activeMode.score / (statFor(1) / 200);
				scoreMaximum = statFor(0);
				break;
			}
		
			int result = scoreMaximum/450 - (7*scoreMaximum)/(3600 + 24 * ratio);
			if( !cheatOn )
				Scores.submit(-1, new int[] { result }, "");
		}
		// The scene score is added even when scores are disabled.
		score += activeMode.score;
		
		stageIndex++;	
		// After the third scene the run goes to result screen 17; otherwise it goes to the next
		// scene in stageOrder.
		if( stageIndex >= stageOrder.length )
		{	
			nextScreen = 17;
			return;
		}
		
		nextScreen = stageOrder[stageIndex];			
	}

	public final void spawnParticles(int count)
	{
		// All slots are cleared, then the first count slots are filled; a count above 14 fills all
		// of them.
		int spawnLimit = 0;
		for(int i = 0; i < 14; i++)
		{
			particles[i] = null;
		}
		for(int i = 0; i < 14; i++)
		{
			spawnLimit++;
			particles[i] = new int[4];
			
			// x is a random value masked by screenWidth, which never exceeds it, shifted into
			// 1/256 pixel units.
			particles[i][0] = (nextRandom() & screenWidth) << 8;
			
			particles[i][1] = 0;
			
			// Low byte: horizontal speed, high half: lifetime
			particles[i][2] |= (nextRandom() % 10) << 0;
			// Horizontal speed code 0 to 9 goes in the low byte and lifetime 3000 to 5999 ms in
			// the high 16 bits; bits 8 to 15 stay 0.
			particles[i][2] |= (3000 + nextRandom() % 3000) << 16;
			
			if( spawnLimit == count )
				return;
		}
	}

	public final void updateParticles(int step)
	{
		for(int i = 0; i < 14; i++)
		{
			if( particles[i] != null )
			{
				int state = particles[i][2];
				int lifeTime = (state & ~0xffff) >> 16;
				// The speed code is centred, giving -5 to 4 in 1/256 pixel per millisecond.
				int speedX = ((state & 0xff) >> 0) - 5;
				int speedY = (state & 0xff00) >> 8;
				
				// A slot is freed once its lifetime drops below zero.
				int remaining = (lifeTime & 0xffff) - step;
				
				if( remaining < 0 )
				{
					particles[i] = null;
				} 
				else {
					// The fall speed grows as the particle ages: at remaining 4500 it is 1500 /
					// 300 = 5, so a 30 ms step drops 150/256 pixel.
					int fall = speedY + (6000 - remaining) / 300;
						
					particles[i][0] += speedX*step;
					particles[i][1] += fall*step;
					
					// Only the lifetime half is rewritten; the speed bits stay.
					particles[i][2] &= 0x0000ffff;
					particles[i][2] |= remaining << 16;
				}
			}
		}
	}
	
	public final void paintParticles(Graphics g)
	{
		for(int i = 0; i < 14; i++)
		{
			if( particles[i] != null )
			{
				int lifeTime = (particles[i][2] & ~0xffff) >> 16;
				
				// Frames alternate every 100 ms of remaining lifetime.
				sprites[45].setFrame(lifeTime / 100 % 2);
				sprites[45].paint(g, particles[i][0] >> 8, particles[i][1] >> 8);
			}
		}				
	}

	public final void showMessage(String text)
	{
		// The OK command is replaced so its label matches the dialog.
		if(okCommand != null)
		{	
			canvas.removeCommand( okCommand );
			okCommand = null;
		}
		
		okCommand = new Command(ResourceLoader.getText(5), Command.OK, 1);		
		canvas.setCommand( okCommand, null );

		// The dialog uses the inner rectangle of paintHud's frame; paused stops updates until
		// onActionKey closes it.
		Dialog.open( 10,
			53, 
			screenWidth - 14 - 6, 
			screenHeight - 100 - 6, 
			0, 
			1, new int[]{0xff000000, 0, 0} );
		
		Dialog.setText( text );
		
		paused = true;
	}
	
	public final void loadStats()
	{
		// Thirty rows of six columns; a resource that fails to open or read leaves its remaining
		// rows null.
		levelStats = new int[30][];
		
		try
		{
			DataInputStream dis = ResourceLoader.openData(285);
			// Rows 0 to 17 come from resource 285, one unsigned byte each, scaled by 1000 (rows 0,
			// 14, 16), 100 (row 1) or 10 (row 10).
			for( int i = 0; i < 18; i++ )
			{
				levelStats[i] = new int[6];
				for( int j = 0; j < 6; j++ )
				{
					switch( i )
					{
					case 0:
					case 14:
					case 16:
						levelStats[i][j] = (dis.readByte() & 0xff)*1000;
						break;
					case 1:
						levelStats[i][j] = (dis.readByte() & 0xff)*100;
						break;
					case 10:
						levelStats[i][j] = (dis.readByte() & 0xff)*10;
						break;
					default:
						levelStats[i][j] = (dis.readByte() & 0xff);
						break;
					}
				}
			}
			dis.close();
		} catch(Exception e)
		{}
			
		try
		{
			DataInputStream dis = ResourceLoader.openData(286);
			// Rows 18 to 21 come from resource 286, unscaled.
			for( int i = 18; i < 22; i++ )
			{
				levelStats[i] = new int[6];
				for( int j = 0; j < 6; j++ )
				{
					levelStats[i][j] = (dis.readByte() & 0xff);
				}
			}
			dis.close();
		} catch(Exception e)
		{}
			
		try
		{
			DataInputStream dis = ResourceLoader.openData(287);
			// Rows 22 to 29 come from resource 287, scaled by 1000 (rows 22, 24) or 10 (row 25).
			for( int i = 22; i < 30; i++ )
			{
				levelStats[i] = new int[6];
				for( int j = 0; j < 6; j++ )
				{
					switch( i )
					{
					case 22:
					case 24:
						levelStats[i][j] = (dis.readByte() & 0xff)*1000;
						break;
					case 25:
						levelStats[i][j] = (dis.readByte() & 0xff)*10;
						break;
					default:
						levelStats[i][j] = (dis.readByte() & 0xff);
						break;
					}
				}
			}
			dis.close();
		} catch(Exception e)
		{}
	}
	
	public final int statFor(int index)
	{
		// The column is the number of singers cleared so far.
		return levelStats[index][unlockedCount];
	}

	private void updateBadgeLevel()
	{
		// Same thresholds as the blinking on screen 18; below level 12 the frame is left as it is.
		if( level >= 28 )
		{
			sprites[42].setFrame(4);
			return;
		}
		if( level >= 23 )
		{
			sprites[42].setFrame(3);
			return;
		}	
		if( level >= 18 )
		{				
			sprites[42].setFrame(2);
			return;
		}
		if( level >= 12 )
		{
			sprites[42].setFrame(1);
			return;
		}
	}
}
