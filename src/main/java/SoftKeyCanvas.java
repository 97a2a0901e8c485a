/*
 * Full-screen canvas that paints the game through midlet and draws up to two soft key labels over
 * it, turning the left and right soft keys into commands instead of passing them to the game.
 * setCommand and removeCommand sort commands by type, so each side holds at most one command, with
 * an optional image shown in place of its label. Visibility changes pause and resume the midlet,
 * and the suspended and ignoreNextShow flags stop showDisplay's own transitions from doing so.
 * Each platform callback discards any Throwable, so a failure in game code ends only that call.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoftKeyCanvas extends FullCanvas
{
    /**
     * Callbacks forward to it, and showDisplay uses it to find the Display.
     */
    public GameMIDlet midlet = null;

    /** Set while the canvas is being shown by showDisplay. */
    private boolean ignoreNextShow = false;

    /**
     * Set by showDisplay(false) so the hide that follows does not pause the midlet; showing the
     * canvas again clears it.
     */
    private boolean suspended = false;

    private Command leftCommand = null;

    private Command rightCommand = null;

    private Image leftCommandImage = null;

    private Image rightCommandImage = null;

    /**
     * Its height sets the strip that drawCommandLabels clips to.
     */
    private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public final void paint(Graphics g)
    {
	try
	{
	    // The game is painted first so that the labels stay on top.
	    midlet.paintScreen(g);
	    drawCommandLabels(g);
	} catch(Throwable ignored)
	{
	}
    }

    protected final void keyPressed(int keyCode)
    {
	try
	{
	    // -6 and -7 are the left and right soft keys: they fire the command stored for that side,
	    // or nothing when it is empty, and never reach the game. Codes -11 and -12 are dropped as
	    // well.
	    if(keyCode == -6)
	    {
		if(leftCommand != null)
		{
		    midlet.handleCommand(leftCommand);
		}
	    } else if(keyCode == -7)
	    {
		if(rightCommand != null)
		{
		    midlet.handleCommand(rightCommand);
		}
	    } else if(keyCode != -11 && keyCode != -12)
	    {
		midlet.handleKeyPressed(keyCode);
	    }
	} catch(Throwable ignored)
	{
	}
    }

    protected final void keyRepeated(int keyCode)
    {
	try
	{
	    // Repeats and releases of the soft keys are kept from the game, as their presses are.
	    if(keyCode != -6 && keyCode != -7)
	    {
		midlet.handleKeyRepeated(keyCode);
	    }
	} catch(Throwable ignored)
	{
	}
    }

    protected final void keyReleased(int keyCode)
    {
	try
	{
	    if(keyCode != -6 && keyCode != -7)
	    {
		midlet.handleKeyReleased(keyCode);
	    }
	} catch(Throwable ignored)
	{
	}
    }

    protected final void hideNotify()
    {
	try
	{
	    if(!suspended)
	    {
		midlet.pauseApp();
	    }
	} catch(Throwable ignored)
	{
	}
    }

    protected final void showNotify()
    {
	try
	{
	    if(ignoreNextShow)
	    {
		ignoreNextShow = false;
	    } else
	    {
		midlet.resumeApp();
	    }
	} catch(Throwable ignored)
	{
	}
    }

    public final void showDisplay(boolean show)
    {
	if(show)
	{
	    suspended = false;
	    // The flag is raised around setCurrent, so a showNotify delivered during the call does not
	    // resume the midlet.
	    ignoreNextShow = true;
	    Display.getDisplay(midlet).setCurrent(this);
	    ignoreNextShow = false;
	} else
	{
	    suspended = true;
	}
    }

    public final void setCommand(Command command, Image image)
    {
	// Every Command type falls in one group: SCREEN, OK, HELP and ITEM go left, BACK, CANCEL, STOP
	// and EXIT right, and a new command replaces the one on that side.
	switch(command.getCommandType())
	{
	case Command.SCREEN:
	case Command.OK:
	case Command.HELP:
	case Command.ITEM:
	    leftCommand = command;
	    leftCommandImage = image;
	    break;

	case Command.BACK:
	case Command.CANCEL:
	case Command.STOP:
	case Command.EXIT:
	    rightCommand = command;
	    rightCommandImage = image;
	    break;
	}
    }

    public final void removeCommand(Command command)
    {
	// Clears the side for the command's type, whichever command is stored there.
	switch(command.getCommandType())
	{
	case Command.SCREEN:
	case Command.OK:
	case Command.HELP:
	case Command.ITEM:
	    leftCommand = null;
	    leftCommandImage = null;
	    break;

	case Command.BACK:
	case Command.CANCEL:
	case Command.STOP:
	case Command.EXIT:
	    rightCommand = null;
	    rightCommandImage = null;
	    break;
	}
    }

    /**
     * Draws the soft key labels, outlined in black, or their images.
     */
    private void drawCommandLabels(Graphics g)
    {
	int baseY = GameMIDlet.screenHeight - 2;
	// Clips to a bottom strip of font height plus 6, so labels cannot cover the rest of the frame;
	// the clip is left set because this runs last in paint.
	g.setClip(0, GameMIDlet.screenHeight - (labelFont.getHeight() + 2
		+ 4), GameMIDlet.screenWidth,
		labelFont.getHeight() + 2 + 4);
	g.setFont(labelFont);
	if(leftCommand != null)
	{
	    if(leftCommandImage != null)
	    {
		g.drawImage(leftCommandImage, 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
	    } else
	    {
		// Four black copies, one pixel left, up, right and down of the white text, give it a black
		// outline, with the white copy at x 3.
		int labelY = baseY - 1;
		g.setColor(0);
		g.drawString(leftCommand.getLabel(), 2, labelY, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(leftCommand.getLabel(), 2 + 1, labelY - 1, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(leftCommand.getLabel(), 2 + 2, labelY, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(leftCommand.getLabel(), 2 + 1, labelY + 1, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(leftCommand.getLabel(), 2 + 1, labelY, Graphics.BOTTOM | Graphics.LEFT);
	    }
	}
	if(rightCommand != null)
	{
	    if(rightCommandImage != null)
	    {
		g.drawImage(rightCommandImage, GameMIDlet.screenWidth - 2, baseY, Graphics.BOTTOM | Graphics.RIGHT);
	    } else
	    {
		// The same outline is drawn here, anchored at the right, with the white copy 3 pixels from
		// the edge.
		int labelX = GameMIDlet.screenWidth - 3;
		int labelY = baseY - 1;
		g.setColor(0);
		g.drawString(rightCommand.getLabel(), labelX - 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString(rightCommand.getLabel(), labelX, labelY - 1, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString(rightCommand.getLabel(), labelX + 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString(rightCommand.getLabel(), labelX, labelY + 1, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0xffffff);
		g.drawString(rightCommand.getLabel(), labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
	    }
	}
    }

}
