/*
 * Follows one MIDlet from launch through states 1 and 2 to the title menu (3), then from a fire
 * press through loading (7) and the stage screen (9) into play (8), checking the images and
 * counters each step sets up. NAME_ASCENDING runs the "starts" test before the "then" test,
 * because the logos appear only after the first Phone.start in the JVM.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the first new game, in this order, on one fresh MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
  @Test
  public void startsThroughTheLogosToTheTitleMenu()
  {
    GameCanvas game = Phone.start();
    // State 1 can be caught only because this test runs first, right after launch.
    Phone.until("the logo", () -> game.gameState == 1);
    Phone.until("the intro logos", () -> game.gameState == 2);
    assertNotNull(game.introLogo1);
    Phone.until("the title menu", () -> game.gameState == 3);
    assertNotNull(game.titleImage);
    assertNotNull(game.option0Image);
    assertNotNull(game.option4Image);
    assertNotNull(game.cursorImage);
    assertEquals(0, GameCanvas.menuIndex);
    Phone.render();
  }

  @Test
  public void thenStartFromTheTitleLoadsStageOneAndPlays()
  {
    GameCanvas game = Phone.start();
    Phone.until("the title menu", () -> game.gameState == 3);
    Phone.press(Phone.FIRE, "the loading bar", () -> game.gameState == 7);
    Phone.until("the bar fills", () -> GameCanvas.loadProgress > 50);
    Phone.render();
    Phone.until("the stage 1 screen", () -> game.gameState == 9);
    Phone.until("play", () -> game.gameState == 8 && GameCanvas.playActive);
    assertEquals(1, GameCanvas.stageNumber);
    assertEquals(30, GameCanvas.lifeCounter);
    assertEquals(0, GameCanvas.score);
    assertEquals(0, GameCanvas.weaponType);
    assertNotNull(game.playerImage);
    assertNotNull(game.menuImage);
    assertNotNull(GameCanvas.equipImage0);
    assertNotNull(GameCanvas.mapData);
    Phone.until("the player lands", () -> !GameCanvas.airborne && GameCanvas.playerY == 144);
    Phone.render();
  }
}
