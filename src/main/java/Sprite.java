import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture drawn at its anchor. Type 0 is an animated sprite: frames cut from
 * the sheet /r/<id>.png, played in animations. Type 1 is one image with its
 * anchor. The definition /r/<id> holds, for type 1, the anchor (two shorts);
 * for type 0, a byte count of frames, each seven shorts {duration ms, x, y,
 * width, height, anchor x, anchor y}, then a byte count of animations, each a
 * byte count of frame indices and the indices. Id -1, or an id with no
 * resources, is an empty sprite that paints nothing.
 */
public class Sprite
{
	private static Hashtable images = new Hashtable();

	private Image image;

	private int[][] frames = { new int[7] };

	private byte[][] animations = { new byte[1] };

	/** The animation played. */
	public int animation;

	/** The frame shown. */
	public int frameIndex;

	private int elapsed;

	private boolean loop = true;

	private boolean running = true;

	public Sprite(int type, int id)
	{
		if (id == -1)
		{
			return;
		}
		image = loadImage(id);
		DataInputStream in = ResourceLoader.openData(id);
		if (image == null || in == null)
		{
			image = null;
			return;
		}
		try
		{
			if (type == 1)
			{
				frames[0] = new int[] { 0, 0, 0, image.getWidth(), image.getHeight(), in.readShort(), in.readShort() };
				return;
			}
			frames = new int[in.readByte()][7];
			for (int f = 0; f < frames.length; f++)
			{
				for (int i = 0; i < 7; i++)
				{
					frames[f][i] = in.readShort();
				}
			}
			animations = new byte[in.readByte()][];
			for (int a = 0; a < animations.length; a++)
			{
				animations[a] = new byte[in.readByte()];
				in.readFully(animations[a]);
			}
			setAnimation(0);
		}
		catch (Exception e)
		{
		}
	}

	/** Forgets the images loaded so far. */
	public static void init()
	{
		images.clear();
	}

	/** The image with this id, loaded once; null for -1. */
	public static Image loadImage(int id)
	{
		if (id == -1)
		{
			return null;
		}
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null)
		{
			image = ResourceLoader.loadImage(id);
			if (image != null)
			{
				images.put(key, image);
			}
		}
		return image;
	}

	/** Plays animation a from its first frame, looping or once; with run false it waits for setAnimation. */
	public void start(int a, boolean loop, boolean run)
	{
		this.loop = loop;
		setAnimation(a);
		running = run;
	}

	/** Plays animation a from its first frame. */
	public void setAnimation(int a)
	{
		animation = a;
		elapsed = 0;
		running = true;
		frameIndex = animations[a][0];
	}

	public void setFrame(int f)
	{
		frameIndex = f;
	}

	/** Moves the animation on by dt ms. */
	public void update(int dt)
	{
		int duration = getDuration();
		if (running)
		{
			elapsed += dt;
		}
		if (loop && duration > 0)
		{
			elapsed %= duration;
		}
		byte[] steps = animations[animation];
		int t = elapsed;
		int step = 0;
		while (step < steps.length - 1 && t >= frames[steps[step]][0])
		{
			t -= frames[steps[step]][0];
			step++;
		}
		frameIndex = steps[step];
	}

	/** True once an animation played once has run its length. */
	public boolean isFinished()
	{
		return !loop && elapsed >= getDuration();
	}

	/** The length of the animation in ms. */
	public int getDuration()
	{
		int duration = 0;
		for (int i = 0; i < animations[animation].length; i++)
		{
			duration += frames[animations[animation][i]][0];
		}
		return duration;
	}

	/** Draws the frame with its anchor at x, y. */
	public void paint(Graphics g, int x, int y)
	{
		if (image != null)
		{
			int[] f = frames[frameIndex];
			g.drawRegion(image, f[1], f[2], f[3], f[4], 0, x - f[5], y - f[6], Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getWidth()
	{
		return frames[frameIndex][3];
	}

	public int getHeight()
	{
		return frames[frameIndex][4];
	}

	public int getOffsetX()
	{
		return frames[frameIndex][5];
	}

	public int getOffsetY()
	{
		return frames[frameIndex][6];
	}

	public int[][] getFrames()
	{
		return frames;
	}
}
