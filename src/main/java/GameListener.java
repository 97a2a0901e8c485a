import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameListener {
    void onShow();

    void onHide();

    void onPress(int x, int y);

    void paintLayer(Graphics g, boolean bg);

    void onDrag(int x, int y);

    void onRelease(int x, int y);

    void onCommand(Command c);
}
