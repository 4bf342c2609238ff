/*
 * Each test starts a fresh stage 1 through Phone.newGame or playAt on the one shared canvas. It
 * then drives play with held keys, writes GameCanvas's static fields and calls its spawn methods
 * directly, and waits on game state rather than on time. The tests cover movement, shooting and
 * damage, items, music against the sound option, pauses, the pause menu, game over back to the
 * title, and hiding the canvas. In gameState, 8 is play, 4 is the pause menu and 3 is the title.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** The jobs of play, each from a fresh stage 1. */
public class PlayTest
{
  @Test
  public void walksScrollsCrouchesJumpsFiresUpAndIdles()
  {
    // Columns 24 to 26 of stage 1 spawn nothing.
    Phone.playAt(50, 24);
    // Scrolling raises mapColumn, so reaching two columns past 24 shows the world moved under the
    // held right key.
    Phone.press(Phone.RIGHT, "two new columns scroll in", () -> GameCanvas.mapColumn >= 26);
    assertTrue(GameCanvas.facingRight);
    int x = GameCanvas.playerX;
    Phone.press(Phone.LEFT, "the player walks left", () -> GameCanvas.playerX <= x - 10);
    assertFalse(GameCanvas.facingRight);
    // States 9 to 11 are the crouch states this check accepts; the next wait shows the crouch ends
    // once down is let go.
    Phone.press(Phone.DOWN, "the player crouches", () -> GameCanvas.playerState >= 9 && GameCanvas.playerState <= 11);
    Phone.until("the player stands", () -> GameCanvas.playerState == 0);
    // FIRE jumps from standing; 144 is the floor y, so a y of 110 or less means the player rose at
    // least 34 px.
    Phone.press(Phone.FIRE, "the player jumps", () -> GameCanvas.playerY <= 110);
    Phone.until("the player lands", () -> GameCanvas.playerState == 0 && GameCanvas.playerY == 144);
    // UP fires upward, seen as state 12 together with a live vertical bullet moving up.
    Phone.press(Phone.UP, "a shot flies upward", () -> GameCanvas.playerState == 12 && upwardShot());
    Phone.until("the player stands", () -> GameCanvas.playerState == 0);
    // KEY_0 is held until state 1 or 2, which this test takes as the idle animation.
    Phone.press(Phone.KEY_0, "the idle animation", () -> GameCanvas.playerState == 1 || GameCanvas.playerState == 2);
    // Painting one frame while idle shows the idle states draw without throwing.
    Phone.render();
  }

  /**
   * Scans the 20 player bullet slots for one that is live, vertical and has a negative bulletDY.
   */
  private static boolean upwardShot()
  {
    for (int k = 0; k < 20; k++) {
      if (GameCanvas.bulletActive[k] && GameCanvas.bulletVertical[k] && GameCanvas.bulletDY[k] < 0) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void shotsKillEnemiesAndAHitCostsALife()
  {
    GameCanvas game = Phone.newGame();
    // Lets stage 1 spawn its own walker first, then clears the field and places a walker by hand.
    Phone.until("stage 1 spawns the walker of its column 7", () -> Phone.enemyOfType(0) >= 0);
    Phone.clearField();
    Phone.place(50, 24);
    game.spawnEnemy(130, 144, 14, false, 0);
    int score = GameCanvas.score;
    // A kill adds 5 to score, so score + 5 marks the moment the crouching shots bring the walker
    // down.
    Phone.press(Phone.DOWN, "a crouching shot kills the walker", () -> GameCanvas.score == score + 5);
    // The kill leaves an explosion (type 11) and no type 0 enemy.
    assertTrue("an explosion", Phone.enemyOfType(11) >= 0);
    assertEquals(-1, Phone.enemyOfType(0));

    // Waits for respawnTimer to reach 28, so that the shot below can hit.
    Phone.vulnerable();
    int lives = GameCanvas.lifeCounter;
    // An enemy shot 20 px ahead at the player's height; playerState 23 or above is the hit state
    // these waits use.
    game.spawnEnemyShot(GameCanvas.playerX + 20, GameCanvas.playerY, 7, false);
    Phone.until("the shot hits", () -> GameCanvas.playerState >= 23);
    Phone.until("the player respawns", () -> GameCanvas.lifeCounter == lives - 1 && GameCanvas.playActive);
    // The respawn puts the player at x 50, and a respawnTimer of 26 or less shows the blinking
    // time has not yet run out.
    assertEquals(50, GameCanvas.playerX);
    assertTrue("blinking and invulnerable", GameCanvas.respawnTimer <= 26);
    Phone.until("the player lands", () -> GameCanvas.playerState == 0);
    // The same shot again, fired while the player still blinks, must pass through and cost no
    // life.
    game.spawnEnemyShot(GameCanvas.playerX + 20, GameCanvas.playerY, 7, false);
    // The shot counts as passed once slot 0 is free or is more than 40 px behind the player.
    Phone.until("the shot passes", () -> !GameCanvas.enemyShotActive[0] || GameCanvas.enemyShotX[0] < GameCanvas.playerX - 40);
    assertTrue("the shot passes through", GameCanvas.playerState < 23);
    assertEquals(lives - 1, GameCanvas.lifeCounter);
  }

  @Test
  public void itemsGiveScoreWeaponsAndCompanions()
  {
    GameCanvas game = Phone.playAt(50, 24);
    int score = GameCanvas.score;
    // Item type 0 is a coin; spawned on the player, it is taken at once for 5 points.
    game.spawnItem(GameCanvas.playerX, GameCanvas.playerY, 0);
    Phone.until("the coin is taken", () -> GameCanvas.score == score + 5);

    game.spawnItem(GameCanvas.playerX + 70, GameCanvas.playerY, 1);
    // A type 1 crate 70 px ahead takes crouching shots until its slot 0 goes inactive and a coin
    // shows at least 40 px ahead of the player.
    Phone.press(Phone.DOWN, "five shots turn the crate into a coin", () -> !GameCanvas.itemActive[0] && coinAt(GameCanvas.playerX + 40));

    game.spawnItem(GameCanvas.playerX, GameCanvas.playerY, 2);
    // Item types 2 and 3 set weaponType to 1 and 2, and each time the HUD icon must show the
    // matching equip image's corner pixel.
    Phone.until("weapon 1", () -> GameCanvas.weaponType == 1);
    assertEquals(Phone.pixel(GameCanvas.equipImage1, 0, 0), hudIcon(game));
    game.spawnItem(GameCanvas.playerX, GameCanvas.playerY, 3);
    Phone.until("weapon 2", () -> GameCanvas.weaponType == 2);
    assertEquals(Phone.pixel(GameCanvas.equipImage2, 0, 0), hudIcon(game));
    // Weapon 2 is confirmed when bullet types 3 and 4 are both live at the same time.
    Phone.press(Phone.DOWN, "weapon 2 fires both of its shots", () -> shotOfType(3) && shotOfType(4));

    game.spawnItem(GameCanvas.playerX, GameCanvas.playerY, 4);
    // Item type 4 gives a companion in pattern 0 that fires; type 5 then switches it to pattern 1
    // with orbit shots.
    Phone.until("a companion that fires", () -> GameCanvas.companionActive && GameCanvas.companionPattern == 0 && anyActive(GameCanvas.companionShotActive));
    game.spawnItem(GameCanvas.playerX, GameCanvas.playerY, 5);
    Phone.until("a companion with orbit shots", () -> GameCanvas.companionPattern == 1 && anyActive(GameCanvas.orbitShotActive));
    Phone.render();
  }

  /**
   * True if any of the 5 item slots holds a live coin at or to the right of x.
   */
  private static boolean coinAt(int x)
  {
    for (int i = 0; i < 5; i++) {
      if (GameCanvas.itemActive[i] && GameCanvas.itemType[i] == 0 && GameCanvas.itemX[i] >= x) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if any of the 20 player bullet slots is live and has the given type.
   */
  private static boolean shotOfType(int type)
  {
    for (int k = 0; k < 20; k++) {
      if (GameCanvas.bulletActive[k] && GameCanvas.bulletType[k] == type) {
        return true;
      }
    }
    return false;
  }

  private static boolean anyActive(boolean[] slots)
  {
    for (boolean active : slots) {
      if (active) {
        return true;
      }
    }
    return false;
  }

  /**
   * Renders a frame and reads the pixel at (centerX, 200), where the test expects the weapon
   * icon's top-left corner.
   */
  private static int hudIcon(GameCanvas game)
  {
    return Phone.pixel(Phone.render(), game.centerX, 200);
  }

  @Test
  public void musicPlaysInPlayOnlyWhileSoundIsOn()
  {
    GameCanvas game = Phone.newGame();
    // optionFlags[0] false means sound on; toggling the sound entry below sets it to true.
    assertFalse("sound is on", GameCanvas.optionFlags[0]);
    Phone.until("the music plays", () -> Phone.music() == Player.STARTED);
    Phone.press(Phone.LEFT_SOFT, "the pause menu", () -> game.gameState == 4);
    // Opening the pause menu stops the music, so the Player leaves STARTED.
    Phone.until("the music stops", () -> Phone.music() != Player.STARTED);
    GameCanvas.menuIndex = 2;
    // Pause menu entry 2 toggles sound, and its label in menuItems[2] is checked after a render.
    Phone.press(Phone.FIRE, "sound off", () -> GameCanvas.optionFlags[0]);
    Phone.render();
    assertEquals("声音：关", GameCanvas.menuItems[2]);
    GameCanvas.menuIndex = 0;
    Phone.press(Phone.FIRE, "back to the game", () -> game.gameState == 8);
    // Ten frames back in play must pass without the Player starting, since sound is now off.
    Phone.frames(10);
    assertNotEquals(Player.STARTED, Phone.music());

    Phone.press(Phone.LEFT_SOFT, "the pause menu", () -> game.gameState == 4);
    GameCanvas.menuIndex = 2;
    Phone.press(Phone.FIRE, "sound on", () -> !GameCanvas.optionFlags[0]);
    Phone.render();
    assertEquals("声音：开", GameCanvas.menuItems[2]);
    GameCanvas.menuIndex = 0;
    Phone.press(Phone.FIRE, "back to the game", () -> game.gameState == 8);
    // With sound on again, going back to play starts the music once more.
    Phone.until("the music plays again", () -> Phone.music() == Player.STARTED);
  }

  @Test
  public void rightSoftKeyPausesAndResumes()
  {
    GameCanvas game = Phone.newGame();
    Phone.until("the music plays", () -> Phone.music() == Player.STARTED);
    // RIGHT_SOFT in play sets pausedFlag and stops the music.
    Phone.press(Phone.RIGHT_SOFT, "the pause", () -> GameCanvas.pausedFlag);
    Phone.until("the music stops", () -> Phone.music() != Player.STARTED);
    int x = GameCanvas.playerX;
    // Right is held for 5 painted frames; frameCount still rises, so painting goes on while
    // playerX must stay where it was.
    game.keyPressed(Phone.RIGHT);
    Phone.frames(5);
    game.keyReleased(Phone.RIGHT);
    assertEquals("the world stands still", x, GameCanvas.playerX);
    Phone.render();
    Phone.press(Phone.RIGHT_SOFT, "play resumes", () -> !GameCanvas.pausedFlag);
    Phone.until("the music plays again", () -> Phone.music() == Player.STARTED);
  }

  @Test
  public void pauseMenuWrapsResumesRestartsAndShowsHelp()
  {
    GameCanvas game = Phone.newGame();
    Phone.press(Phone.LEFT_SOFT, "the pause menu", () -> game.gameState == 4);
    GameCanvas.menuIndex = 0;
    // The pause menu has five entries, 0 to 4: up from 0 wraps to 4, and down from 4 wraps back to
    // 0.
    Phone.press(Phone.UP, "up wraps to exit", () -> GameCanvas.menuIndex == 4);
    Phone.press(Phone.DOWN, "down wraps to back", () -> GameCanvas.menuIndex == 0);
    Phone.press(Phone.FIRE, "back to the game", () -> game.gameState == 8);

    // Score and lives are set away from their start values, so the new game's reset to 0 and 30 is
    // visible.
    GameCanvas.score = 40;
    GameCanvas.lifeCounter = 20;
    Phone.press(Phone.LEFT_SOFT, "the pause menu", () -> game.gameState == 4);
    Phone.press(Phone.DOWN, "new game", () -> GameCanvas.menuIndex == 1);
    // Entry 1 reloads stage 1 through state 9, and play starts again at mapColumn 7.
    Phone.press(Phone.FIRE, "stage 1 loads", () -> game.gameState == 9);
    Phone.until("play", () -> game.gameState == 8);
    assertEquals(0, GameCanvas.score);
    assertEquals(30, GameCanvas.lifeCounter);
    assertEquals(1, GameCanvas.stageNumber);
    assertEquals(7, GameCanvas.mapColumn);

    Phone.press(Phone.LEFT_SOFT, "the pause menu", () -> game.gameState == 4);
    GameCanvas.menuIndex = 3;
    // Entry 3 opens help (state 6), and RIGHT_SOFT there goes back to the pause menu, not to the
    // title.
    Phone.press(Phone.FIRE, "help", () -> game.gameState == 6);
    Phone.press(Phone.RIGHT_SOFT, "back to the pause menu", () -> game.gameState == 4);
  }

  @Test
  public void gameOverReturnsToTheTitleResetAndANewGameStarts()
  {
    GameCanvas game = Phone.newGame();
    Phone.clearField();
    GameCanvas.weaponType = 2;
    GameCanvas.score = 70;
    Phone.vulnerable();
    // With lifeCounter at 0 and the player open to hits, one hit ends the game instead of leading
    // to a respawn.
    GameCanvas.lifeCounter = 0;
    game.spawnEnemyShot(GameCanvas.playerX + 20, GameCanvas.playerY, 7, false);
    Phone.until("game over", () -> GameCanvas.gameOver);
    Phone.render();
    // The game over screen moves on to the title by itself; by then lives, score, weapon and stage
    // are reset and gameOver is cleared.
    Phone.until("the title", () -> game.gameState == 3);
    assertFalse(GameCanvas.gameOver);
    assertEquals(30, GameCanvas.lifeCounter);
    assertEquals(0, GameCanvas.score);
    assertEquals(0, GameCanvas.weaponType);
    assertEquals(1, GameCanvas.stageNumber);
    assertNotNull(game.titleImage);
    Phone.render();
    GameCanvas.menuIndex = 0;
    // Starting from the title after a game over loads the stage again, and playerImage is checked
    // to be present afterwards.
    Phone.press(Phone.FIRE, "the load", () -> game.gameState == 7);
    Phone.until("play", () -> game.gameState == 8 && GameCanvas.playActive);
    assertNotNull(game.playerImage);
  }

  @Test
  public void hidingTheCanvasPausesPlayAndStopsTheMusic()
  {
    GameCanvas game = Phone.newGame();
    Phone.until("the music plays", () -> Phone.music() == Player.STARTED);
    // Showing a Form in place of the canvas, as a call would, makes the game set pausedFlag and
    // stop the music.
    shimohuanqu.display.setCurrent(new Form("call"));
    Phone.until("play pauses", () -> GameCanvas.pausedFlag);
    Phone.until("the music stops", () -> Phone.music() != Player.STARTED);
    shimohuanqu.display.setCurrent(game);
    Phone.until("the game is shown again", () -> shimohuanqu.display.getCurrent() == game);
    // The pause holds through two frames after the canvas comes back, until RIGHT_SOFT resumes
    // play.
    Phone.frames(2);
    Phone.press(Phone.RIGHT_SOFT, "play resumes", () -> !GameCanvas.pausedFlag);
    Phone.until("the music plays again", () -> Phone.music() == Player.STARTED);
  }

  @Test
  public void playPaintsAndPausesWhenNoMusicPlayerCouldBeMade()
  {
    GameCanvas game = Phone.newGame();
    Phone.press(Phone.LEFT_SOFT, "the pause menu", () -> game.gameState == 4);
    Phone.until("the music stops", () -> Phone.music() != Player.STARTED);
    GameCanvas.menuIndex = 0;
    // Moving the cursor takes a menu tick, so this wait also outlasts the tick that stopped the
    // music before the Player is removed.
    Phone.press(Phone.DOWN, "the tick that stopped it is over", () -> GameCanvas.menuIndex == 1);
    // With no Player on the canvas, play, painting and a hide-and-show pause must all still run;
    // the old Player is put back in finally because later tests share the canvas.
    Player player = Phone.swapMusicPlayer(null);
    try {
      GameCanvas.menuIndex = 0;
      Phone.press(Phone.FIRE, "back to the game", () -> game.gameState == 8);
      Phone.frames(5);
      shimohuanqu.display.setCurrent(new Form("call"));
      Phone.until("play pauses", () -> GameCanvas.pausedFlag);
      shimohuanqu.display.setCurrent(game);
      Phone.until("the game is shown again", () -> shimohuanqu.display.getCurrent() == game);
      Phone.frames(2);
    }
    finally {
      Phone.swapMusicPlayer(player);
    }
  }
}
