/*
 * Moves each stage to just before its boss warning by writing stageNumber and mapColumn, walks
 * through the warning (state 12), and checks the boss, its art and the change of stage after its
 * HP is set to 0. Other tests check spots around the bosses: shots past column 105, enemy art
 * after a warning, the stage 3 long shot, and nine enemy shots alive at once.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Boss warnings, bosses and the stage loop, with the faults that once stopped them. */
public class StagesTest
{
  /** Walks right from the column before the stage's boss warning through the warning. */
  private static void throughTheWarning(GameCanvas game, int stage, int warningColumn)
  {
    // Clearing first keeps enemies from the earlier position out of the warning scene.
    Phone.clearField();
    GameCanvas.stageNumber = stage;
    Phone.place(50, warningColumn - 1);
    Phone.press(Phone.RIGHT, "the boss warning", () -> game.gameState == 12);
    Phone.render();
    Phone.until("play after the warning", () -> game.gameState == 8);
  }

  private static int bossComes(int type)
  {
    Phone.press(Phone.RIGHT, "the boss comes", () -> Phone.enemyOfType(type) >= 0);
    return Phone.enemyOfType(type);
  }

  @Test
  public void eachBossWarnsComesAndItsDeathLoadsTheNextStage()
  {
    GameCanvas game = Phone.newGame();
    // Per stage: the warning column, the boss's enemy type, and the loading state that follows its
    // death, where 10, 11 and 9 load stages 2, 3 and 1.
    int[] warningColumns = { 102, 97, 97 };
    int[] bossTypes = { 9, 8, 10 };
    int[] nextLoadStates = { 10, 11, 9 };
    for (int stage = 1; stage <= 3; stage++) {
      int s = stage - 1;
      throughTheWarning(game, stage, warningColumns[s]);
      int boss = bossComes(bossTypes[s]);
      Image art = stage == 1 ? game.enemy9Image : stage == 2 ? game.enemy8Image : game.enemy100Image;
      assertNotNull("boss art of stage " + stage, art);
      Phone.render();
      // its last hit
      GameCanvas.enemyHP[boss] = 0;
      // With HP at 0, the game sets stageClear and moves on to the next stage's loading state.
      Phone.until("the stage is clear", () -> GameCanvas.stageClear);
      Phone.until("the next stage loads", () -> game.gameState == nextLoadStates[s]);
      Phone.render();
      Phone.until("play", () -> game.gameState == 8);
      // stage % 3 + 1 wraps stage 3 back to 1, and each new stage starts at mapColumn 7.
      assertEquals(stage % 3 + 1, GameCanvas.stageNumber);
      assertEquals(7, GameCanvas.mapColumn);
    }
    // Coming back round to stage 1 resets the score to 0.
    assertEquals("stage 1 again starts from no score", 0, GameCanvas.score);
  }

  @Test
  public void stageTwoBossTakesShotsPastColumn105()
  {
    GameCanvas game = Phone.newGame();
    throughTheWarning(game, 2, 97);
    int boss = bossComes(8);
    // Column 106 is the last of stage 2; a crouching shot must still lower the boss's HP there.
    Phone.press(Phone.RIGHT, "the last column of stage 2", () -> GameCanvas.mapColumn == 106);
    int hp = GameCanvas.enemyHP[boss];
    Phone.press(Phone.DOWN, "a shot hurts the boss", () -> GameCanvas.enemyHP[boss] < hp);
  }

  @Test
  public void stageOneAfterABossWarningDrawsItsEnemies()
  {
    GameCanvas game = Phone.newGame();
    throughTheWarning(game, 1, 102);
    // After a warning on stage 1, a new game must still give its walkers their art.
    Phone.newGame();
    Phone.until("a stage 1 walker", () -> Phone.enemyOfType(0) >= 0);
    assertNotNull(game.enemy0Image);
    Phone.render();
  }

  @Test
  public void bossWarningLeavesNoEnemyWithoutItsArt()
  {
    GameCanvas game = Phone.playAt(50, 101);
    game.spawnEnemy(170, 144, 14, false, 0);
    Phone.press(Phone.RIGHT, "the boss warning", () -> game.gameState == 12);
    Phone.until("play after the warning", () -> game.gameState == 8);
    // Passing the warning removes the walker placed near it, along with the walker art.
    assertNull(game.enemy0Image);
    assertEquals(-1, Phone.enemyOfType(0));
    Phone.render();
  }

  @Test
  public void stageThreeBossLongShotIsDrawn()
  {
    GameCanvas game = Phone.newGame();
    throughTheWarning(game, 3, 97);
    int boss = bossComes(10);
    Phone.until("the player is far from the boss", () -> Math.abs(GameCanvas.enemyX[boss] - GameCanvas.playerX) > 30);
    // Setting enemyState to 4 makes the boss fire; shot type 8 is the long shot that the render
    // then draws.
    GameCanvas.enemyState[boss] = 4;
    Phone.until("the boss fires its long shot", () -> longShot());
    Phone.render();
  }

  private static boolean longShot()
  {
    // Scans 16 enemy shot slots for a live shot of type 8.
    for (int i = 0; i < 16; i++) {
      if (GameCanvas.enemyShotActive[i] && GameCanvas.enemyShotType[i] == 8) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void nineLiveEnemyShotsKeepTheGameTicking()
  {
    GameCanvas game = Phone.newGame();
    Phone.clearField();
    for (int i = 0; i < 9; i++) {
      // Nine enemy shots at x 170, spaced 5 px apart from y 20 down.
      game.spawnEnemyShot(170, 20 + 5 * i, 7, false);
    }
    Phone.frames(5);
    // The test expects the ninth shot to have made at least four 14 px steps in 5 frames, so it is
    // left of 114.
    assertTrue("the ninth shot moves", GameCanvas.enemyShotX[8] < 170 - 14 * 4);
  }
}
