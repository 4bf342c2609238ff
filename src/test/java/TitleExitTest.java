/*
 * From the title menu, fires on entry 3 and waits until MicroEmulator's current MIDlet is no
 * longer the canvas's own MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleExitTest
{
  @Test
  public void exitEndsTheMidlet()
  {
    GameCanvas game = Phone.start();
    Phone.until("the title menu", () -> game.gameState == 3);
    assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    GameCanvas.menuIndex = 3;
    Phone.press(Phone.FIRE, "the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
  }
}
