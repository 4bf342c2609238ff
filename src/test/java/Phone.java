import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Starts the shimohuanqu MIDlet in MicroEmulator's headless mode, once per test JVM, the way the
 * play script starts it, and plays it with the game's own key codes.
 */
final class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48;

  static GameCanvas game;

  static synchronized GameCanvas start()
  {
    if (game == null) {
      Headless.main(new String[] { "--appclassloader", "system", "shimohuanqu" });
      until("the game canvas is shown", () -> shimohuanqu.display != null && shimohuanqu.display.getCurrent() instanceof GameCanvas);
      game = (GameCanvas) shimohuanqu.display.getCurrent();
    }
    return game;
  }

  /** Waits, up to 30 s, for what the game should reach. */
  static void until(String what, BooleanSupplier reached)
  {
    long end = System.currentTimeMillis() + 30000;
    while (!reached.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting until " + what + " (gameState " + (game == null ? "-" : "" + game.gameState) + ", playerState " + GameCanvas.playerState + " at " + GameCanvas.playerX + ", " + GameCanvas.playerY + ", mapColumn " + GameCanvas.mapColumn + ")");
      }
      try {
        Thread.sleep(2);
      }
      catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** Holds a key until the game shows its effect, then lets it go. */
  static void press(int key, String what, BooleanSupplier reached)
  {
    game.keyPressed(key);
    try {
      until(what, reached);
    }
    finally {
      game.keyReleased(key);
    }
  }

  /** Waits until the game has painted a few more frames of play. */
  static void frames(int count)
  {
    int painted = game.frameCount;
    until(count + " more frames", () -> game.frameCount >= painted + count);
  }

  /** From the title menu, the pause menu, help or play, to a fresh stage 1 with the player landed. */
  static GameCanvas newGame()
  {
    start();
    until("the title, a menu or play", () -> game.gameState == 3 || game.gameState == 4 || game.gameState == 6 || (game.gameState == 8 && !GameCanvas.gameOver));
    if (game.gameState == 6) {
      press(RIGHT_SOFT, "help is left", () -> game.gameState != 6);
    }
    if (game.gameState == 3) {
      GameCanvas.menuIndex = 0;
      press(FIRE, "the load starts", () -> game.gameState == 7);
    }
    else {
      if (game.gameState == 8) {
        press(LEFT_SOFT, "the pause menu", () -> game.gameState == 4);
      }
      GameCanvas.menuIndex = 1;
      press(FIRE, "stage 1 loads", () -> game.gameState == 9);
    }
    // A jump asked for on the tick of a landing is lost: wait until the landing is over too.
    until("play", () -> game.gameState == 8 && GameCanvas.playActive && !GameCanvas.airborne && GameCanvas.playerState == 0 && !game.playerFalling);
    return game;
  }

  /** Takes the enemies and the spawns still due off the field. */
  static void clearField()
  {
    GameCanvas.sceneEventPending = false;
    Arrays.fill(GameCanvas.enemyActive, false);
    Arrays.fill(GameCanvas.enemyShotActive, false);
  }

  /** Puts the player at x, with the map's left edge showing column mapColumn - 7. */
  static void place(int x, int mapColumn)
  {
    GameCanvas.scrollOffset = 0;
    GameCanvas.mapColumn = mapColumn;
    GameCanvas.playerX = x;
  }

  /** A fresh stage 1 with no enemies, the player at x and the map scrolled to mapColumn. */
  static GameCanvas playAt(int x, int mapColumn)
  {
    newGame();
    clearField();
    place(x, mapColumn);
    return game;
  }

  /** Stops the game thread's ticks (pausedFlag) and waits out the one that may be running. */
  static void freeze()
  {
    GameCanvas.pausedFlag = true;
    frames(3);
  }

  /** Waits until the player may be hit again after a respawn. */
  static void vulnerable()
  {
    until("the player may be hit", () -> GameCanvas.respawnTimer >= 28);
  }

  static int enemyOfType(int type)
  {
    for (int i = 0; i < 5; i++) {
      if (GameCanvas.enemyActive[i] && GameCanvas.enemyType[i] == type) {
        return i;
      }
    }
    return -1;
  }

  /** Paints one frame off screen, as the display does. */
  static Image render()
  {
    Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    game.paint(screen.getGraphics());
    return screen;
  }

  static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** The state of the music Player (back.mid) the canvas made. */
  static int music()
  {
    try {
      return ((Player) musicField().get(game)).getState();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Gives the canvas another music Player, or none as on a phone that can't make one. */
  static Player swapMusicPlayer(Player next)
  {
    try {
      Field player = musicField();
      Player was = (Player) player.get(game);
      player.set(game, next);
      return was;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Field musicField() throws NoSuchFieldException
  {
    Field player = GameCanvas.class.getDeclaredField("bgmPlayer");
    player.setAccessible(true);
    return player;
  }
}
