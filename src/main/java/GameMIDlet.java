import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that runs the game: it creates the canvas and the music player,
 * then ticks the game in a loop thread through loading, the menu (an Overlay
 * panel over the game's menu background) and play. The canvas queues keys and
 * commands, which the loop hands on; the loop paints into a picture that the
 * canvas shows, so that the last picture stays while the game paints nothing.
 */
public abstract class GameMIDlet extends MIDlet implements GameListener, CommandListener, Runnable
{
	public static int screenWidth;

	public static int screenHeight;

	private static GameMIDlet instance;

	public SoftKeyCanvas canvas;

	public MidiPlayer music;

	private Image picture;

	private boolean loading;

	private boolean running;

	private long startTime;

	private long lastTick;

	/** Keys ({PRESSED, RELEASED or REPEATED, key code}) and commands, in the order they came. */
	private Vector events = new Vector();

	private static final int PRESSED = 0;

	private static final int RELEASED = 1;

	private static final int REPEATED = 2;

	public static GameMIDlet getInstance()
	{
		return instance;
	}

	protected abstract void initGame();

	protected abstract void loadAssets();

	protected abstract void releaseAssets();

	protected abstract boolean tickLoading(int dt, int time);

	protected abstract void paintLoading(Graphics g);

	protected abstract void tickBackground(int dt, int time);

	protected abstract void paintMenuBackground(Graphics g);

	protected abstract void toggleSound();

	protected abstract void requestExit();

	public abstract int[][] getTracks();

	public abstract String formatScore(int type, int gameId, int score);

	protected void startApp()
	{
		// A second startApp follows pauseApp; it only resumes, so the canvas, picture and loop
		// thread are built once.
		if (canvas != null)
		{
			resumeApp();
			return;
		}
		instance = this;
		canvas = new SoftKeyCanvas();
		canvas.midlet = this;
		canvas.showDisplay(true);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		picture = Image.createImage(screenWidth, screenHeight);
		// A missing property gives null, which never equals "true", so the feature stays off.
		Device.online = "true".equals(getAppProperty("Diva-Online"));
		Device.scoresEnabled = "true".equals(getAppProperty("Diva-Scores"));
		music = new MidiPlayer();
		// Music is enabled only while Device state 3 is 0; the Sound menu item sets it to 1.
		music.setEnabled(Device.getState(3) == 0);
		initGame();
		loadAssets();
		loading = true;
		running = true;
		// Both start from one clock reading, so the first tick gets a dt near zero.
		startTime = lastTick = System.currentTimeMillis();
		new Thread(this).start();
	}

	/** The phone takes the screen away. */
	protected void pauseApp()
	{
		requestExit();
	}

	/** The screen is back: go on from now and paint. */
	public void resumeApp()
	{
		// Without this, the whole time spent away would reach the next tick as one huge dt.
		lastTick = System.currentTimeMillis();
		Device.repaintRequested = true;
		canvas.repaint();
	}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
		music.reset();
	}

	/** Exit from the menu. */
	void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public void run()
	{
		while (running)
		{
			long now = System.currentTimeMillis();
			// dt covers the 30 ms sleep plus the last tick's own work.
			int dt = (int) (now - lastTick);
			lastTick = now;
			try
			{
				// Anything a tick throws is dropped and the loop goes on with the next tick.
				tick(dt, (int) (now - startTime));
			}
			catch (Throwable ignored)
			{
			}
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void tick(int dt, int time)
	{
		// Events are drained in arrival order before the tick. The canvas thread adds while this
		// thread removes, and Vector's methods are synchronized.
		while (!events.isEmpty())
		{
			Object event = events.firstElement();
			events.removeElementAt(0);
			if (event instanceof Command)
			{
				command((Command) event);
			}
			else
			{
				key((int[]) event);
			}
		}
		if (loading)
		{
			// tickLoading returns false once loading is done; the menu panel then replaces it.
			if (!tickLoading(dt, time))
			{
				loading = false;
				releaseAssets();
				Overlay.showPanel(2);
			}
		}
		else if (Overlay.panel != 0)
		{
			tickBackground(dt, time);
		}
		else
		{
			onTick(dt, time);
			onShow();
		}
		paintNow();
	}

	private void key(int[] event)
	{
		int action = canvas.getGameAction(event[1]);
		// During loading only presses count. On a panel, repeats act as presses and releases are
		// dropped. In play, repeats are dropped.
		if (loading)
		{
			if (event[0] == PRESSED)
			{
				onKeyPressed(event[1], action);
			}
		}
		else if (Overlay.panel != 0)
		{
			if (event[0] != RELEASED)
			{
				Overlay.handleKey(action);
			}
		}
		else if (event[0] == PRESSED)
		{
			onKeyPressed(event[1], action);
		}
		else if (event[0] == RELEASED)
		{
			onKeyReleased(event[1], action);
		}
	}

	private void command(Command c)
	{
		// The dismissed alert is handled ahead of any panel, so it always returns to the canvas.
		if (c == Alert.DISMISS_COMMAND)
		{
			// The online status is read: go on into the new game
			canvas.showDisplay(true);
			Device.setState(10, 0);
			onHide();
		}
		else if (Overlay.panel != 0)
		{
			Overlay.handleCommand(c);
		}
		else if (!loading)
		{
			onCommand(c);
		}
	}

	/** Paints the screen at once. */
	public final void paintNow()
	{
		Graphics g = picture.getGraphics();
		if (loading)
		{
			paintLoading(g);
		}
		else if (Overlay.panel != 0)
		{
			// On a panel the picture is only redrawn on request, and the canvas keeps showing the
			// last one.
			if (!Device.repaintRequested)
			{
				return;
			}
			Device.repaintRequested = false;
			paintMenuBackground(g);
			Overlay.paint(g);
		}
		else
		{
			paintLayer(g, true);
		}
		canvas.repaint();
		// This waits until the canvas has copied the picture, before the next tick draws into it
		// again.
		canvas.serviceRepaints();
	}

	public void paintScreen(Graphics g)
	{
		g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void handleKeyPressed(int key)
	{
		// These run on the canvas thread and only queue; the loop thread does the handling.
		events.addElement(new int[] { PRESSED, key });
	}

	public void handleKeyRepeated(int key)
	{
		events.addElement(new int[] { REPEATED, key });
	}

	public void handleKeyReleased(int key)
	{
		events.addElement(new int[] { RELEASED, key });
	}

	public void handleCommand(Command c)
	{
		events.addElement(c);
	}

	/** The status alert is dismissed. */
	public void commandAction(Command c, Displayable d)
	{
		handleCommand(c);
	}
}
