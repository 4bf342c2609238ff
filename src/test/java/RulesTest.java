/*
 * Calls GameCanvas's terrain, velocity and lane methods directly, freezing the world with
 * pausedFlag where the tests write positions. It also plays short scenes at the gap, step and
 * ledge columns of the shipped maps. x(column) and mapX() convert between map columns and x
 * positions using the 32 px tile width, so probes and positions line up with tiles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The terrain, motion and aiming rules that play rests on. */
public class RulesTest
{
  // The map columns of the shipped maps' gap, one-tile step and ledge.
  static final int GAP = 60, STEP = 63, LEDGE = 66;

  /** Screen x of the centre of a map column, with mapColumn 8 and no scroll offset. */
  static int x(int column)
  {
    // With mapColumn 8 the screen's left edge shows column 1, so column c starts at (c - 1) * 32;
    // for example, column 10 centres at 304.
    return (column - 1) * 32 + 16;
  }

  @Test
  public void probeTerrainFindsFloorGapStepLedgeAndOpenSkyOnEveryMap()
  {
    GameCanvas game = Phone.newGame();
    // Freezing keeps ticks from moving the player or the map while maps are swapped and probed.
    Phone.freeze();
    try {
      for (int map = 1; map <= 3; map++) {
        game.loadMap(map);
        Phone.place(GameCanvas.playerX, 8);
        String on = " on map " + map;
        // The test reads probeTerrain's flags as: 0 ceiling, 1 floor below, 2 wall behind, 3 wall
        // ahead, 4 open space, 5 ledge that holds.
        assertTrue("floor" + on, game.probeTerrain(x(10), 144, 35, 32)[1]);
        assertFalse("gap" + on, game.probeTerrain(x(GAP), 144, 35, 32)[1]);
        assertTrue("step ahead" + on, game.probeTerrain(x(STEP) - 20, 144, 35, 32)[3]);
        assertTrue("step behind" + on, game.probeTerrain(x(STEP) + 20, 144, 35, 32)[2]);
        assertTrue("on the step" + on, game.probeTerrain(x(STEP), 114, 35, 32)[1]);
        boolean[] ledge = game.probeTerrain(x(LEDGE), 134, 35, 32);
        assertTrue("ledge is a ceiling" + on, ledge[0]);
        assertTrue("ledge holds" + on, ledge[5]);
        // y 20 is the respawn height; columns 1 to 119 of every map must be open there, with no
        // wall, floor or ceiling.
        for (int column = 1; column < 120; column++) {
          boolean[] sky = game.probeTerrain(x(column), 20, 35, 32);
          assertTrue("open at the respawn height, column " + column + on, sky[4] && !sky[0] && !sky[1] && !sky[2] && !sky[3]);
        }
      }
    }
    finally {
      // Map 1 is loaded again even when a check fails, because later tests share the canvas and
      // expect stage 1.
      game.loadMap(1);
    }
  }

  @Test
  public void computeVelocityStepsNineOnTheLongerAxis()
  {
    GameCanvas game = Phone.start();
    // The longer axis steps 9 toward the target and the other axis scales by the ratio: dx -60 and
    // dy 30 give -9 and 4 (4.5 cut down); the last argument then multiplies both, giving 40 rather
    // than 45.
    assertArrayEquals(new int[] { -9, 4 }, game.computeVelocity(100, 50, 40, 80, 1));
    assertArrayEquals(new int[] { -90, 40 }, game.computeVelocity(100, 50, 40, 80, 10));
    // Here dx is 10 and dy is -90, so y takes the 9 and x gets 10 * 9 / 90 = 1.
    assertArrayEquals(new int[] { 1, -9 }, game.computeVelocity(0, 0, 10, -90, 1));
    assertArrayEquals(new int[] { -9, -9 }, game.computeVelocity(0, 0, -20, -20, 1));
    // When start and target are the same point, the result is (9, 9), not zero.
    assertArrayEquals(new int[] { 9, 9 }, game.computeVelocity(5, 5, 5, 5, 1));
  }

  @Test
  public void clampToLanesSnapsOnlyAGroundedPlayer()
  {
    GameCanvas game = Phone.newGame();
    Phone.freeze();
    // Each pair is a grounded y and the lane it snaps to: 150 goes to the floor at 144, 120 to the
    // step top at 114, and 132 stays where it is.
    int[][] groundedFromTo = { { 150, 144 }, { 120, 114 }, { 132, 132 }, { 90, 84 }, { 55, 50 }, { 25, 20 } };
    GameCanvas.airborne = false;
    for (int[] fromTo : groundedFromTo) {
      GameCanvas.playerY = fromTo[0];
      game.clampToLanes();
      assertEquals("grounded at " + fromTo[0], fromTo[1], GameCanvas.playerY);
    }
    // An airborne player keeps y 120 unchanged.
    GameCanvas.airborne = true;
    GameCanvas.playerY = 120;
    game.clampToLanes();
    assertEquals(120, GameCanvas.playerY);
  }

  /** The player's x on the map, as probeTerrain reckons it, read while the world is frozen. */
  static int mapX()
  {
    // (mapColumn - 8) * 32 is the scroll in whole tiles, and playerX - scrollOffset adds the
    // screen position; for example, column 65, x 110 and offset 0 give 1934.
    return (GameCanvas.mapColumn - 8) * 32 + GameCanvas.playerX - GameCanvas.scrollOffset;
  }

  @Test
  public void aStepStopsThePlayerAndCarriesItAfterAJump()
  {
    // Centre two columns before the step, at the x where walking right only scrolls the world.
    GameCanvas game = Phone.playAt(110, STEP + 2);
    game.keyPressed(Phone.RIGHT);
    try {
      // canMoveRight turns false once the step blocks; 20 more frames then show the player stays
      // in front of it.
      Phone.until("the step stops the player", () -> !GameCanvas.canMoveRight);
      Phone.frames(20);
      Phone.freeze();
      // x(STEP) - 16 is the step's left edge.
      assertTrue("still before the step", mapX() < x(STEP) - 16);
      GameCanvas.pausedFlag = false;
      // With right still held, the jump lands on the step top at y 114, and walking on carries the
      // player off the far side down to 144.
      Phone.press(Phone.FIRE, "a jump lands on the step", () -> GameCanvas.playerY == 114 && !GameCanvas.airborne);
      Phone.until("walking off the step falls to the floor", () -> GameCanvas.playerY == 144 && !GameCanvas.airborne);
    }
    finally {
      game.keyReleased(Phone.RIGHT);
    }
  }

  @Test
  public void aJumpIntoALedgeHangsThereAndDownLetsGo()
  {
    // Centre under the ledge, which has an empty tile below it.
    Phone.playAt(50, LEDGE + 6);
    // Jumping under the ledge ends in state 22, hanging, in which y stays fixed above the floor
    // for 5 frames.
    Phone.press(Phone.FIRE, "the player hangs", () -> GameCanvas.playerState == 22);
    int y = GameCanvas.playerY;
    Phone.frames(5);
    assertEquals(22, GameCanvas.playerState);
    assertEquals(y, GameCanvas.playerY);
    assertTrue(y < 144);
    // Down lets go of the hang, and the player falls back to the floor.
    Phone.press(Phone.DOWN, "the player lets go", () -> GameCanvas.playerState != 22);
    Phone.until("the player lands", () -> GameCanvas.playerY == 144 && !GameCanvas.airborne);
  }

  @Test
  public void crouchingUnderACeilingCrawls()
  {
    // Centre under the step, a ceiling one tile wide at head height.
    GameCanvas game = Phone.playAt(50, STEP + 6);
    // Down and left held under the step give the crawl states 20 or 21; headClear at x 40 or less
    // shows the ceiling is behind the player.
    game.keyPressed(Phone.DOWN);
    game.keyPressed(Phone.LEFT);
    try {
      Phone.until("the player crawls", () -> GameCanvas.playerState == 20 || GameCanvas.playerState == 21);
      Phone.until("the player crawls out from under it", () -> GameCanvas.playerX <= 40 && GameCanvas.headClear);
    }
    finally {
      game.keyReleased(Phone.LEFT);
      game.keyReleased(Phone.DOWN);
    }
  }

  @Test
  public void walkingIntoTheGapCostsALife()
  {
    // Two columns before the gap, walking right drops the player below the map into a hit state,
    // then a respawn on the floor.
    Phone.playAt(110, GAP + 2);
    int lives = GameCanvas.lifeCounter;
    Phone.press(Phone.RIGHT, "the player falls below the map", () -> GameCanvas.playerState >= 23);
    Phone.until("the player respawns", () -> GameCanvas.lifeCounter == lives - 1 && GameCanvas.playActive);
    Phone.until("on the floor again", () -> GameCanvas.playerState == 0 && GameCanvas.playerY == 144);
  }
}
