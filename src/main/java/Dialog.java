import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The message box: the text word-wrapped to the box, scrolled a line at a
 * time. A literal \n (backslash, n) in the text breaks the line.
 */
public class Dialog
{
	/** A message is open; Diva shows resultText again when play resumes. */
	public static boolean resultReady;

	public static String resultText;

	private static int x;

	private static int y;

	private static int width;

	private static int height;

	private static int spacing;

	private static int color;

	/** The first line in view. */
	private static int top;

	private static Vector lines = new Vector();

	/** Places the box; first is the line shown at its top, spacing the pixels between lines, colors[0] the text's. */
	public static void open(int boxX, int boxY, int boxWidth, int boxHeight, int first, int lineSpacing, int[] colors)
	{
		x = boxX;
		y = boxY;
		width = boxWidth;
		height = boxHeight;
		top = first;
		spacing = lineSpacing;
		color = colors[0];
	}

	public static void setText(String text)
	{
		resultText = text;
		resultReady = true;
		lines.removeAllElements();
		int start = 0;
		for (int end; (end = text.indexOf("\\n", start)) >= 0; start = end + 2)
		{
			wrap(text.substring(start, end));
		}
		wrap(text.substring(start));
	}

	private static void wrap(String paragraph)
	{
		Font font = Font.getDefaultFont();
		String line = "";
		for (int start = 0, space; start <= paragraph.length(); start = space + 1)
		{
			space = paragraph.indexOf(' ', start);
			if (space < 0)
			{
				space = paragraph.length();
			}
			String word = paragraph.substring(start, space);
			if (line.length() > 0 && font.stringWidth(line + " " + word) > width - 4)
			{
				lines.addElement(line);
				line = word;
			}
			else
			{
				line = line.length() > 0 ? line + " " + word : word;
			}
		}
		lines.addElement(line);
	}

	public static void paint(Graphics g)
	{
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(color);
		g.setClip(x, y, width, height);
		for (int i = top, lineY = y; i < lines.size(); i++, lineY += font.getHeight() + spacing)
		{
			g.drawString((String) lines.elementAt(i), x + 2, lineY, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/** Scrolls a line up (-1) or down (1); 0 leaves the text where it is. */
	public static void setState(int step)
	{
		top = Math.max(0, Math.min(top + step, lines.size() - linesInView()));
	}

	/** True when the end of the text is in view. */
	public static boolean isShowing()
	{
		return top + linesInView() >= lines.size();
	}

	public static void close()
	{
		resultReady = false;
	}

	private static int linesInView()
	{
		return Math.max(1, height / (Font.getDefaultFont().getHeight() + spacing));
	}
}
