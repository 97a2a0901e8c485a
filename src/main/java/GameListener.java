/*
 * Callbacks a game screen receives: showing and hiding, timed ticks, painting a background or
 * foreground layer, key presses and releases, and commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameListener {
    void onShow();

    void onHide();

    void onTick(int dt, int time);

    void paintLayer(Graphics g, boolean bg);

    void onKeyPressed(int key, int action);

    void onKeyReleased(int key, int action);

    void onCommand(Command c);
}
