/*
 * Phone.start only applies its properties on the first start in a JVM, so this turns Diva-Online
 * on only when the game is not yet running. New game without a save must first show text 122
 * filled with two zeros. Dismissing that alert goes on to screen 2, paused, on the game canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class OnlineTest
{
	@Test
	public void newGameShowsTheOnlineStatusFirst() throws Exception
	{
		Diva diva = Phone.start("Diva-Online: true");
		Phone.toMenu();
		// New game with none saved
		Phone.press(Phone.FIRE);
		Display display = Display.getDisplay(diva);
		assertTrue(Phone.waitFor(5, () -> display.getCurrent() instanceof Alert));
		Alert alert = (Alert) display.getCurrent();
		assertEquals(ResourceLoader.getText(122, new String[] { "0", "0" }), alert.getString());
		// Dismissing it goes on into the new game
		diva.commandAction(Alert.DISMISS_COMMAND, alert);
		assertTrue(Phone.waitFor(10, () -> Phone.screen() == 2 && diva.paused));
		assertEquals(diva.canvas, display.getCurrent());
	}
}
