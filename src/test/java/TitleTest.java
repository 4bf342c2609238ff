/*
 * Drives the title menu (state 3) with key presses: the cursor wrapping over four entries, the
 * sound entry's image swap, and the four help pages. The @Before method waits for the title each
 * time, so each test starts from the menu, but menuIndex and optionFlags are static and carry over
 * between tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TitleTest
{
  GameCanvas game;

  @Before
  public void title()
  {
    game = Phone.start();
    Phone.until("the title menu", () -> game.gameState == 3);
  }

  @Test
  public void upAndDownMoveTheCursorAndWrapAtBothEnds()
  {
    GameCanvas.menuIndex = 0;
    Phone.press(Phone.UP, "up wraps to exit", () -> GameCanvas.menuIndex == 3);
    Phone.press(Phone.DOWN, "down wraps to start", () -> GameCanvas.menuIndex == 0);
    Phone.press(Phone.DOWN, "down moves to sound", () -> GameCanvas.menuIndex == 1);
    Phone.press(Phone.DOWN, "down moves to help", () -> GameCanvas.menuIndex == 2);
    Phone.press(Phone.UP, "up moves to sound", () -> GameCanvas.menuIndex == 1);
  }

  @Test
  public void soundEntrySwapsItsImage()
  {
    GameCanvas.menuIndex = 1;
    boolean off = GameCanvas.optionFlags[0];
    Phone.press(Phone.FIRE, "sound toggles", () -> GameCanvas.optionFlags[0] != off);
    // optionFlags[0] true means sound off, which expects option2Image; otherwise option1Image is
    // expected, compared by its corner pixel.
    assertEquals(Phone.pixel(GameCanvas.optionFlags[0] ? game.option2Image : game.option1Image, 0, 0), soundEntryPixel());
    Phone.press(Phone.FIRE, "sound toggles back", () -> GameCanvas.optionFlags[0] == off);
    assertEquals(Phone.pixel(off ? game.option2Image : game.option1Image, 0, 0), soundEntryPixel());
  }

  private int soundEntryPixel()
  {
    Image screen = Phone.render();
    // Samples the point where the test expects the sound entry's image to have its top-left
    // corner.
    return Phone.pixel(screen, game.centerX, game.centerY + 10);
  }

  @Test
  public void helpHasFourPagesAndTheRightSoftKeyGoesBack()
  {
    GameCanvas.menuIndex = 2;
    Phone.press(Phone.FIRE, "help", () -> game.gameState == 6);
    assertEquals(0, GameCanvas.helpPage);
    Phone.render();
    Phone.press(Phone.DOWN, "page 2", () -> GameCanvas.helpPage == 1);
    Phone.press(Phone.FIRE, "page 3", () -> GameCanvas.helpPage == 2);
    Phone.press(Phone.LEFT, "page 4", () -> GameCanvas.helpPage == 3);
    Phone.render();
    // Down on the last page leaves helpPage as it is, so the wait is for the tick that clears
    // downHeld.
    Phone.press(Phone.DOWN, "the last page stays", () -> !GameCanvas.downHeld);
    assertEquals(3, GameCanvas.helpPage);
    Phone.press(Phone.UP, "back to page 3", () -> GameCanvas.helpPage == 2);
    Phone.press(Phone.RIGHT_SOFT, "the title", () -> game.gameState == 3);
    assertEquals(0, GameCanvas.helpPage);
  }
}
