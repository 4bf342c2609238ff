/*
 * Opens the pause menu from play, fires on entry 4, and waits until MicroEmulator's current MIDlet
 * is no longer the game's own MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuExitTest
{
  @Test
  public void exitFromThePauseMenuEndsTheMidlet()
  {
    GameCanvas game = Phone.newGame();
    Phone.press(Phone.LEFT_SOFT, "the pause menu", () -> game.gameState == 4);
    assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    GameCanvas.menuIndex = 4;
    Phone.press(Phone.FIRE, "the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
  }
}
