import javax.microedition.lcdui.Graphics;

/**
 * A mini game that Diva plays on a stage: it is set up, ticked, painted and
 * given the keys while the stage runs, then released.
 */
public abstract class GameScene
{
	Diva diva;

	int state;

	/** Points scored in this round. */
	int score;

	/** The score in percent of the round's target (0..100); Diva drains it into the stage distance. */
	int remaining;

	GameScene(Diva diva)
	{
		this.diva = diva;
	}

	abstract void initGame();

	abstract void releaseResources();

	abstract void update(int delta, int time);

	abstract void paint(Graphics g);

	abstract void handleKey(int key);
}
