import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The panels drawn over the game's menu background: the main menu (2) and the
 * scores (1). While one shows, the MIDlet hands it the keys and commands.
 */
public class Overlay
{
	/** The panel shown: 0 none (the game plays), 1 the scores, 2 the main menu. */
	public static int panel;

	/** Text ids of the menu items: 1 Continue, 2 New game, 3 Sound (4 when off), 6 Scores, 8 Exit. */
	private static int[] items;

	private static int selected;

	private static Command command;

	public static void showPanel(int shown)
	{
		SoftKeyCanvas canvas = GameMIDlet.getInstance().canvas;
		if (command != null)
		{
			canvas.removeCommand(command);
		}
		if (shown == 2)
		{
			items = Device.getState(10) == 0 ? new int[] { 1, 2, 3, 6, 8 } : new int[] { 2, 3, 6, 8 };
			command = new Command(ResourceLoader.getText(31), Command.OK, 1);
		}
		else
		{
			command = new Command(ResourceLoader.getText(7), Command.BACK, 1);
		}
		canvas.setCommand(command, null);
		panel = shown;
		selected = 0;
		Device.repaintRequested = true;
	}

	static void handleKey(int action)
	{
		if (panel == 1)
		{
			if (action == Canvas.FIRE)
			{
				showPanel(2);
			}
		}
		else if (action == Canvas.UP)
		{
			selected = (selected + items.length - 1) % items.length;
		}
		else if (action == Canvas.DOWN)
		{
			selected = (selected + 1) % items.length;
		}
		else if (action == Canvas.FIRE)
		{
			choose();
		}
		Device.repaintRequested = true;
	}

	static void handleCommand(Command c)
	{
		if (panel == 1)
		{
			showPanel(2);
		}
		else
		{
			choose();
		}
	}

	private static void choose()
	{
		GameMIDlet midlet = GameMIDlet.getInstance();
		switch (items[selected])
		{
		case 1:
			Device.setState(9, 1);
			hide();
			midlet.onHide();
			break;
		case 2:
			Device.setState(9, 0);
			// Online, a new game with none saved first shows the status (Diva.onShow)
			if (!Device.online)
			{
				Device.setState(10, 0);
			}
			hide();
			midlet.onHide();
			break;
		case 3:
			Device.setState(3, 1 - Device.getState(3));
			midlet.toggleSound();
			break;
		case 6:
			showPanel(1);
			break;
		case 8:
			midlet.exit();
			break;
		}
	}

	private static void hide()
	{
		GameMIDlet.getInstance().canvas.removeCommand(command);
		command = null;
		panel = 0;
	}

	static void paint(Graphics g)
	{
		Font font = Font.getDefaultFont();
		int lineHeight = font.getHeight() + 4;
		int centre = GameMIDlet.screenWidth >> 1;
		g.setFont(font);
		if (panel == 2)
		{
			int y = (GameMIDlet.screenHeight - items.length * lineHeight) >> 1;
			for (int i = 0; i < items.length; i++, y += lineHeight)
			{
				if (i == selected)
				{
					g.setColor(0xa963eb);
					g.fillRect(20, y, GameMIDlet.screenWidth - 40, lineHeight);
				}
				g.setColor(0xffffff);
				g.drawString(ResourceLoader.getText(items[i] == 3 ? 3 + Device.getState(3) : items[i]), centre, y + 2, Graphics.HCENTER | Graphics.TOP);
			}
			return;
		}
		// A track is {the id that formats its second value, title text, header text}; table i holds track i
		GameMIDlet midlet = GameMIDlet.getInstance();
		int[][] tracks = midlet.getTracks();
		int y = 30;
		g.setColor(0xffffff);
		for (int i = 0; i < tracks.length; i++)
		{
			g.drawString(ResourceLoader.getText(tracks[i][1]), centre, y, Graphics.HCENTER | Graphics.TOP);
			g.drawString(ResourceLoader.getText(tracks[i][2]), centre, y += lineHeight, Graphics.HCENTER | Graphics.TOP);
			int[] scores = Scores.getScores(i, 0);
			int[] second = Scores.getScores(i, 1);
			for (int j = 0; j < scores.length; j++)
			{
				String entry = (j + 1) + ". " + midlet.formatScore(i, 0, scores[j]) + midlet.formatScore(i, tracks[i][0], second[j]);
				g.drawString(entry, centre, y += lineHeight, Graphics.HCENTER | Graphics.TOP);
			}
			y += lineHeight * 2;
		}
	}
}
