/*
 * Runs a side-scrolling platform shooter on a Nokia FullCanvas. A thread started by the
 * constructor ticks every frameDelay milliseconds, calling processInput, then updateState, then
 * repaint, while keyPressed and keyReleased set static key flags on the UI thread for processInput
 * to read. gameState selects the behaviour of all three: intro loading and logos, the title,
 * pause, sound and help screens, the asset-load bar, the stage-load screens, the boss warning and
 * play (8). The player, shots, enemies and items live in static parallel arrays used as fixed slot
 * pools, each filled by a linear scan for a free flag. paint reads the same arrays and, in play,
 * also scrolls the tile map and places each new column's enemies. A stage must be loaded by
 * loadMap before play starts, because probeTerrain and scrollMap index mapData.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
  /**
   * Set afresh by drawMirroredClip from the Graphics it is given; only that method draws through
   * it, for horizontally flipped frames.
   */
  public DirectGraphics directGraphics;
  /**
   * Looping background MIDI player built in the constructor; it stays null when creating the
   * player fails, and the run loop checks for null before starting it.
   */
  private Player bgmPlayer = null;

  /**
   * True while the run loop treats the music as playing: set when bgmPlayer.start succeeds and
   * cleared by the stop branch in run. The sound toggles in processInput also write it directly
   * while a menu is open, and because a menu is not play, the run loop's stop branch acts on it on
   * a later tick.
   */
  private boolean musicPlaying = false;
  public int frameCount = 0;
  /**
   * Resource stream of the stage's .map file, opened, read and closed inside loadMap.
   */
  public InputStream mapStream;
  /**
   * Owning MIDlet; processInput calls its notifyDestroyed for the exit entries of the title and
   * pause menus.
   */
  public shimohuanqu midlet;
  public Thread gameThread;
  /**
   * Minimum gap in milliseconds between ticks in run; updateState writes it on entering the
   * asset-load, play and stage-load states.
   */
  public static int frameDelay = 100;
  public Random random;
  /**
   * Key flags written by keyPressed and keyReleased on the UI thread and read by processInput on
   * the game thread. The two soft-key flags and key5Held are cleared by processInput after one
   * use, so each press acts once. upHeld and downHeld are cleared only in menu states, so in play
   * they act as held keys, like leftHeld, rightHeld and key0Held.
   */
  public static boolean leftSoftPressed = false;
  public static boolean rightSoftPressed = false;
  public static boolean key5Held = false;
  public static boolean upHeld = false;
  public static boolean downHeld = false;
  public static boolean leftHeld = false;
  public static boolean rightHeld = false;
  public static boolean key0Held = false;
  /**
   * Screen state: 0 and 1 load the intro art, 2 shows the logos, 3 is the title menu, 4 the pause
   * menu, 5 a sound-setting screen, 6 help, 7 the asset-load bar, 8 play, 9 to 11 the stage 1 to 3
   * load screens and 12 the boss warning. updateState, processInput and paint each switch on it.
   */
  public int gameState = 0;
  /**
   * Canvas size read once in the constructor; drawCenteredClip and drawMirroredClip restore the
   * clip to it after each sprite.
   */
  public static int screenWidth;
  public static int screenHeight;
  public int centerX;
  public int centerY;
  /**
   * Line height of the default font; menu and help rows are spaced fontHeight + 2 pixels apart.
   */
  public final int fontHeight = Font.getDefaultFont().getHeight();
  public Image logoImage;
  public Image introLogo1;
  public Image introLogo2;
  public Image titleImage;
  public Image menuImage;
  public Image option0Image;
  public Image option1Image;
  public Image option2Image;
  public Image option3Image;
  public Image option4Image;
  public Image cursorImage;
  /**
   * Intro tick counter: 0 to 29 in state 1 while images load, then 30 to 89 in state 2, where
   * paint shows the first logo below 60 and the second from 60.
   */
  public static int introFrame = 0;
  /**
   * While set, run skips processInput and updateState but keeps repainting, and keyPressed drops
   * every key except the two soft keys during play.
   */
  public static boolean pausedFlag = false;
  /**
   * Cursor row shared by the title menu (rows 0 to 3) and the pause menu (rows 0 to 4). Pressing
   * down may push it one past the end, and paint then wraps it to 0.
   */
  public static int menuIndex;
  public static String[] menuItems = null;
  public static int helpPage = 0;
  /**
   * processInput acts only on entry 0, which means sound off when set; paint's sound screen also
   * reads entries 1 and 2.
   */
  public static boolean[] optionFlags = new boolean[4];
  /**
   * Step counter of asset-load state 7, from 0 to 100. Each tick loads the asset for its step,
   * with many steps loading nothing, and paint fills that many pixels of the 101-pixel bar.
   */
  public static int loadProgress = 0;
  /**
   * RGB of the loading-bar fill; the new-game entries of the pause menu set these back to their
   * starting values.
   */
  public static int loadRed = 0;
  public static int loadGreen = 0;
  public static int loadBlue = 250;
  /**
   * Becomes true on the first play tick and false at game over. The right soft key on the help and
   * sound screens uses it to return to the pause menu during a game, or to the title otherwise.
   */
  public static boolean stageActive = false;
  /**
   * Player centre in screen pixels. The sprite is drawn as a 40-pixel-high frame centred here, and
   * clampToLanes snaps y to the ledge heights while grounded.
   */
  public static int playerX;
  public static int playerY;
  public static int playerDX;
  public static int playerDY;
  /**
   * Player animation state. It is also the frame index into playerFrameOffsets when paint draws
   * the player, so each value must have a frame in that table.
   */
  public static int playerState;
  /**
   * Cleared when the hit animation rises above y 10; the next play tick then spends a life and
   * respawns, or ends the game. While it is false, paint draws neither the player nor the player's
   * shots.
   */
  public static boolean playActive;
  public static boolean facingRight;
  /**
   * Screen y 16 below the player's centre at the last grounded moment; a jump rises until it is 60
   * pixels above it.
   */
  public static int jumpBaseY;
  /**
   * Counts ticks in the idle animation: above 80 in states 1 and 2 it starts state 27, and state
   * 27 ends after five ticks.
   */
  public static int idleTimer;
  /**
   * Direction flag of the 20-22 cycle entered by pressing left in crouch frame 11.
   */
  public static boolean stateReverse;
  /**
   * Ticks since the last respawn, capped at 28; shots and contact only hurt above 26, and paint
   * skips the player on odd values, so it blinks.
   */
  public static int respawnTimer;
  public Image playerImage;
  /**
   * Player-shot pool of 20 parallel slots. spawnBullet takes the first slot whose bulletActive is
   * false, and the bullet loop in updateState moves, scrolls and retires the shots.
   */
  public static int[] bulletX = new int[20];
  public static int[] bulletY = new int[20];
  public static int[] bulletType = new int[20];
  public static int[] bulletDX = new int[20];
  public static int[] bulletDY = new int[20];
  public static int[] bulletFrame = new int[20];
  /**
   * Spare lives. Each loss with a value of 1 or more respawns the player and decrements it, so
   * from 30 the player has 31 lives in all; a loss at 0 ends the game.
   */
  public static int lifeCounter = 30;
  public static boolean[] bulletActive = new boolean[20];
  /**
   * Set by the enemy collision tests earlier in the same tick. The bullet loop then removes or
   * transforms the shot by type, so one shot may damage every enemy it overlaps before it goes.
   */
  public static boolean[] bulletHit = new boolean[20];
  /**
   * Hitbox height, width and damage per player-shot type, indexed by bulletType 0 to 4.
   */
  public static int[] bulletHeight = { 6, 6, 30, 16, 10 };
  public static int[] bulletWidth = { 20, 20, 3, 17, 10 };
  public static int[] bulletDamage = { 4, 6, 2, 3, 3 };
  /**
   * Play tick counter from 0 to 19; fire rates use animTick % 4, so a held fire state shoots every
   * fourth tick.
   */
  public static int animTick;
  /**
   * Ticks since the shot in this slot was fired; type-4 shots switch from their fast launch to a
   * falling arc after age 5.
   */
  public static int[] bulletAge = new int[20];
  /**
   * Set for shots that go straight up or down rather than sideways; paint uses it with bulletDown
   * to pick the sprite.
   */
  public static boolean[] bulletVertical = new boolean[20];
  public static boolean[] bulletDown = new boolean[20];
  public static boolean[] bulletRight = new boolean[20];
  public Image[] playerShot0Images;
  public Image[] playerShot1Images;
  public static Image playerShot2Image;
  public static Image[] playerShot3Images = new Image[2];
  public Image playerShot4Image;
  /**
   * Helper companion, started by pickups of item types 4 to 6 through pendingStart; steerCompanion
   * sets its velocity and the next play tick moves it.
   */
  public static int companionX;
  public static int companionY;
  public static int companionDX;
  public static int companionDY;
  /**
   * 0 fires companion shots in bursts, 1 keeps a ring of orbit shots, and 2 is drawn as a copy of
   * the player's current frame and fires nothing.
   */
  public static int companionPattern;
  public static int companionFrame;
  public static boolean companionFacingRight;
  public static boolean companionActive;
  /**
   * Set by a companion pickup and handled on the next play tick, which starts the companion with
   * pendingPattern.
   */
  public static boolean pendingStart;
  public Image companionImage1;
  public Image companionImage2;
  /**
   * Companion-shot pool of 8 slots, filled by spawnCompanionShot and moved by
   * updateCompanionShots.
   */
  public static int[] companionShotX = new int[8];
  public static int[] companionShotY = new int[8];
  public static int[] companionShotDX = new int[8];
  public static int[] companionShotDY = new int[8];
  public static boolean[] companionShotActive = new boolean[8];
  public static boolean[] companionShotRight = new boolean[8];
  public static int[] companionShotAge = new int[8];
  /**
   * Counts ticks of the 18-tick burst cycle of companion pattern 0.
   */
  public static int companionAttackTimer;
  public Image companionShotImage;
  /**
   * The orbit-shot arrays have 12 entries; spawnOrbitShot and the pattern-1 update use slots 0 to
   * 5, while updateOrbitShots and paint scan all 12.
   */
  public static int[] orbitShotX = new int[12];
  public static int[] orbitShotY = new int[12];
  public static int[] orbitShotDX = new int[12];
  public static int[] orbitShotDY = new int[12];
  /**
   * Index 0 to 11 into orbitOffsetX and orbitOffsetY for the shot's next ring position; it is
   * reset to 0 when the shot is removed.
   */
  public static int[] orbitShotPhase = new int[12];
  /**
   * Ticks since the ring last had to be restarted; after 18 ticks with an enemy present the ring
   * stops being repositioned, so the shots fly off at their homing velocity.
   */
  public static int orbitTimer;
  public static boolean noOrbitShot = true;
  public static boolean[] orbitShotActive = new boolean[12];
  public Image orbitShotImage;
  public final int[] orbitOffsetX;
  public final int[] orbitOffsetY;
  /**
   * 224 by 192 offscreen image holding seven 32-pixel tile columns and six rows of the map; paint
   * draws it at scrollOffset.
   */
  public Image mapBuffer;
  public Image mapTiles;
  /**
   * Bytes per map cell; scrollMap and loadMap draw both layers of each cell, layer 0 first.
   */
  public static int mapLayers = 2;
  /**
   * Starts at 1 and is set to 7 by every stage load; paint's spawn tables and the boss triggers in
   * updateState compare against it.
   */
  public static int mapColumn = 1;
  /**
   * Current stage, 1 to 3; it selects the map file, the spawn table, the boss column and the boss
   * art.
   */
  public static int stageNumber = 1;
  /**
   * Map size in cells, read as single bytes from the map file, so each must be at most 127 to stay
   * positive.
   */
  public static byte mapWidth;
  public static byte mapHeight;
  /**
   * Two bytes per cell in row-major order; a negative byte marks a solid tile, which probeTerrain
   * tests.
   */
  public static byte[] mapData;
  /**
   * Horizontal draw offset of mapBuffer, moved 5 left per scroll step; paint resets it to 0 and
   * calls scrollMap once it drops below -32.
   */
  public static int scrollOffset = 0;
  /**
   * Pixels the world moves left this tick: 5 while the player pushes right and may scroll,
   * otherwise 0. Enemies, shots and items subtract it each tick so they stay fixed to the map.
   */
  public static int scrollSpeed;
  /**
   * The enemy arrays have 8 entries, but spawnEnemy, the update loop, the paint loop and resetGame
   * use slots 0 to 4 only.
   */
  public static int[] enemyX = new int[8];
  public static int[] enemyY = new int[8];
  public static int[] enemyDX = new int[8];
  public static int[] enemyDY = new int[8];
  public static int[] enemyStartY = new int[8];
  public static int[] enemyType = new int[8];
  /**
   * Behaviour state, switched on twice per tick: once to set velocity and frame range, and again
   * when the frame reaches the range's end, to choose the next state.
   */
  public static int[] enemyState = new int[8];
  public static int[] enemyFrame = new int[8];
  /**
   * Remaining hit points, set from enemyMaxHP by type on spawn; the enemy dies at 0 or below.
   */
  public static int[] enemyHP = new int[8];
  /**
   * Recomputed on each play tick: true when at least one enemy slot finished its update this tick.
   */
  public static boolean enemyAlive;
  public final int[] enemyMaxHP;
  public final int[] enemy9HitOffsetX;
  /**
   * Per-type frame range for the enemy's current state, rebuilt as new arrays on every enemy
   * update.
   */
  public static int[] enemyFrameEnd = null;
  public static int[] enemyFrameStart = null;
  public Image enemy0Image;
  public Image enemy1Image;
  public Image enemy2Image;
  public Image enemy3Image;
  public Image enemy4Image;
  public Image enemy5Image;
  public Image enemy60Image;
  public Image enemy8Image;
  public Image enemy9Image;
  public Image enemy100Image;
  public Image enemy11Image;
  public static boolean[] enemyActive = new boolean[8];
  /**
   * enemyTimer, enemySubTimer and enemyAge count ticks per slot. spawnEnemy clears the first two,
   * while enemyAge and enemyShootTimer are cleared only by the states that use them.
   */
  public static int[] enemyTimer = new int[8];
  public static int[] enemySubTimer = new int[8];
  public static int[] enemyShootTimer = new int[8];
  public static int[] enemyAge = new int[8];
  public static int[] enemyDeathCount = new int[8];
  /**
   * Incremented once per active enemy per tick and wrapped after 20. Its parity doubles the frame
   * rate of patrolling enemies, so that rate depends on how many enemies are active.
   */
  public static int enemyTick;
  /**
   * Enemy-shot pool of 16 slots, filled by spawnEnemyShot; the play tick steers each shot by type,
   * moves and scrolls it, and tests it against the player.
   */
  public static int[] enemyShotX = new int[16];
  public static int[] enemyShotY = new int[16];
  public static int[] enemyShotDX = new int[16];
  public static int[] enemyShotDY = new int[16];
  public static int[] enemyShotType = new int[16];
  /**
   * Direction toward the player, computed each tick by a type-8 boss as computeVelocity with scale
   * 10; type-2 shots divide it by 10 to get their speed.
   */
  public static int[] aimVector = new int[2];
  public static int[] enemyShotFrame = new int[16];
  public static boolean[] enemyShotBounced = new boolean[16];
  public static boolean[] enemyShotActive = new boolean[16];
  public static boolean[] enemyShotRight = new boolean[16];
  public static int[] enemyShotTimer = new int[16];
  public static Image enemyShotImage0;
  public static Image enemyShotImage1;
  public static Image enemyShotImage2;
  public static Image enemyShotImage3;
  public static Image enemyShotImage4;
  public static boolean[] probeFlags = { false, false, false, false, false, false, false };
  /**
   * Enemy-shot hitbox height and width, indexed by enemyShotType 0 to 8.
   */
  public final int[] enemyShotHeight;
  public final int[] enemyShotWidth;
  /**
   * Enemy body height and width, indexed by type. The shot tests for types 8 and 9 use their own
   * boxes, and these tables hold 0 for them.
   */
  public final int[] enemyHeight;
  public final int[] enemyWidth;
  /**
   * Facing flag per enemy; for every type other than 0 and 3 to 7 it is turned toward the player
   * each tick.
   */
  public static boolean[] enemyFacingRight = new boolean[8];
  /**
   * Item pool of 5 slots filled by spawnItem. Types are 0 coin, 1 crate, 2 and 3 weapon pickups,
   * and 4 to 6 companion pickups.
   */
  public static int[] itemX = new int[5];
  public static int[] itemY = new int[5];
  public static int[] itemFrame = new int[5];
  public static int[] itemType = new int[5];
  public static int pendingPattern;
  /**
   * Player weapon: 0 fires shot type 0, 1 fires type 1, and 2 fires types 3 and 4 together. New
   * games set it to 0.
   */
  public static int weaponType = 1;
  public static boolean[] itemActive = new boolean[5];
  /**
   * Shots a freshly spawned item absorbs, by item type; only crates (type 1) use it.
   */
  public static int[] itemHitsInit = { 0, 5, 0, 0, 0, 0, 0 };
  public static int[] itemHits = new int[5];
  public static Image itemImage0;
  public static Image itemImage10;
  public static Image itemImage20;
  public static Image itemImage30;
  public static Image itemImage40;
  public static Image itemImage50;
  public static Image itemImage60;
  public static Image equipImage0;
  public static Image equipImage1;
  public static Image equipImage2;
  /**
   * Results of the player's terrain probe: airborne when there is no floor under the feet,
   * headClear when there is no solid tile at the top edge, and the move flags when there is no
   * wall at either side.
   */
  public static boolean airborne = true;
  public static boolean headClear = true;
  public static boolean canMoveLeft = true;
  public static boolean canMoveRight = true;
  public static boolean touchingLedge = false;
  public static boolean[] playerTerrain = new boolean[6];
  public static boolean[] enemyTerrain = new boolean[6];
  /**
   * Set by scrollMap whenever a new column is drawn, and by resetGame; paint's spawn table clears
   * it once it handles the column.
   */
  public static boolean sceneEventPending = true;
  public final int[] enemyScore;
  public static int score;
  /**
   * Per-slot record set when the enemy in that slot dies, with the position where it died and a
   * 10-tick timer.
   */
  public static int[] deathTimer = new int[5];
  public static boolean[] deathPending = new boolean[5];
  public static int[] deathX = new int[5];
  public static int[] deathY = new int[5];
  /**
   * Set when an explosion finishes from column 100 on; the play tick then counts stageTimer and
   * moves to the next stage's load screen.
   */
  public static boolean stageClear;
  /**
   * Counts ticks in the stage-load states 9 to 11, which load on fixed counts and reset it to 0 on
   * entering play.
   */
  public static int loadCounter;
  /**
   * Raised when a type-13 enemy shows frame 4, and consumed by a type-12 enemy waiting in state 9,
   * which then moves to state 4.
   */
  public static boolean enemyTriggered;
  /**
   * Ticks since the stage was cleared; the next stage starts once it passes 30, about 3 s at 100
   * ms per tick.
   */
  public static int stageTimer;
  public static int[] enemyCounter = new int[16];
  /**
   * Set when a life is lost with lifeCounter at 0; after more than 20 further ticks the play tick
   * returns to the title.
   */
  public static boolean gameOver;
  /**
   * Shared by every enemy in state 15, the stage-3 boss charge, and reset when that state ends.
   */
  public static int enemyPhaseTimer;
  /**
   * Frame tables: frame f of a horizontal sprite strip spans x from offsets[f] to offsets[f+1], so
   * each table has one more entry than there are frames.
   */
  public final int[] playerFrameOffsets;
  public final int[] enemy0FrameOffsets;
  public final int[] enemy1FrameOffsets;
  public final int[] enemy2FrameOffsets;
  public final int[] enemy3FrameOffsets;
  public final int[] enemy4FrameOffsets;
  public final int[] enemy5FrameOffsets;
  public final int[] enemy8FrameOffsets;
  public final int[] enemy9FrameOffsets;
  public final int[] enemy11FrameOffsets;
  public final int[] coinFrameOffsets;
  public final int[] bulletFrameOffsets;
  public final int[] companionFrameOffsets;
  public static int[] enemyAnimCounter = new int[8];
  /**
   * Nonzero only between a stage load, which also respawns the player, and the first play tick,
   * which clears it.
   */
  public static int mapLoaded = 0;
  /**
   * Ticks shown on the boss warning screen; reset when play resumes.
   */
  public static int warningTimer;
  /**
   * Whether this stage's boss art has been loaded. It gates the boss trigger, so the warning shows
   * once per stage load.
   */
  public boolean bossLoaded;
  /**
   * Ticks since gameOver was set.
   */
  public int gameOverTimer;
  /**
   * False while a jump still rises and true once it falls; a ledge grab needs it false and a
   * landing needs it true.
   */
  public boolean playerFalling;
  /**
   * Step counter shared by the idle, crouch and jump animations and wrapped to 0 above 9 or 10;
   * its modulus picks which ticks advance the frame.
   */
  public int animPhase;

  /**
   * Starts the game thread before creating the music player, so the first ticks may run while
   * bgmPlayer is still null; run uses the player only in play.
   */
  public GameCanvas(Display display, shimohuanqu midlet)
  {
    this.playerShot0Images = new Image[2];
    this.playerShot1Images = new Image[8];
    // Twelve points 30 degrees apart on a ring of radius about 18, going clockwise on screen:
    // phase 0 is (9, -15), phase 2 is (18, 0) and phase 11 is (0, -18), where spawnOrbitShot
    // places new shots.
    this.orbitOffsetX = new int[] { 9, 15, 18, 15, 9, 0, -9, -15, -18, -15, -9, 0 };
    this.orbitOffsetY = new int[] { -15, -9, 0, 9, 15, 18, 15, 9, 0, -9, -15, -18 };
    // Tables indexed by enemy type 0 to 13: maximum HP, size and score.
    this.enemyMaxHP = new int[] { 3, 3, 30, 20, 3, 10, 20, 20, 300, 300, 400, 0, 5, 0 };
    this.enemy9HitOffsetX = new int[] { 26, -10, -10, -5, -5, 30, 20 };
    // Enemy-shot box sizes by shot type 0 to 8; type 8 is a beam 50 wide and 5 high.
    this.enemyShotHeight = new int[] { 12, 20, 14, 10, 10, 10, 10, 10, 5 };
    this.enemyShotWidth = new int[] { 12, 20, 14, 10, 10, 10, 10, 10, 50 };
    this.enemyHeight = new int[] { 32, 20, 45, 32, 26, 32, 40, 20, 0, 0, 90, 0, 0, 0 };
    this.enemyWidth = new int[] { 20, 3, 45, 24, 30, 24, 28, 34, 0, 0, 100, 0, 0, 0 };
    this.enemyScore = new int[] { 5, 10, 30, 20, 10, 20, 25, 30, 200, 300, 350, 50, 50, 50 };
    // Player frame x offsets, 29 entries for frames 0 to 27; frame 1, for example, spans x 27 to
    // 62 and is 35 wide.
    this.playerFrameOffsets = new int[] { 0, 27, 62, 125, 141, 164, 193, 209, 234, 258, 283, 318, 376, 403, 434, 493,
        531, 550, 584, 609, 628, 642, 660, 713, 737, 768, 807, 844, 884 };
    this.enemy0FrameOffsets = new int[] { 0, 15, 42, 69, 95, 125, 159, 191, 225, 259, 293, 325, 359, 393, 427, 461,
        487, 519, 551, 583 };
    this.enemy1FrameOffsets = new int[] { 0, 8, 28, 50, 72 };
    this.enemy2FrameOffsets = new int[] { 0, 58, 108, 152, 208, 260 };
    this.enemy3FrameOffsets = new int[] { 0, 22, 44, 60 };
    this.enemy4FrameOffsets = new int[] { 0, 32, 64 };
    this.enemy5FrameOffsets = new int[] { 0, 38, 63 };
    this.enemy8FrameOffsets = new int[] { 0, 176, 352 };
    this.enemy9FrameOffsets = new int[] { 0, 41, 83, 126, 169, 230, 317, 377 };
    this.enemy11FrameOffsets = new int[] { 0, 16, 40, 72, 110, 150, 198, 246, 296, 341 };
    // Coin frames 0 to 2 span x 0 to 27, 27 to 29 and 29 to 56.
    this.coinFrameOffsets = new int[] { 0, 27, 29, 56, 58 };
    // Type-4 shot frames. Sideways shots index them by bulletFrame 0 to 6; upward shots index them
    // by bulletFrame + 6, with the frame counting from -6 to 0.
    this.bulletFrameOffsets = new int[] { 0, 8, 16, 26, 34, 42, 50, 60, 68 };
    // Companion pattern-0 frames 0 to 3.
    this.companionFrameOffsets = new int[] { 0, 16, 33, 50, 66 };
    screenWidth = getWidth();
    screenHeight = getHeight();
    this.centerX = (screenWidth / 2);
    this.centerY = (screenHeight / 2);
    this.random = new Random();
    this.gameThread = null;
    this.midlet = midlet;
    this.gameThread = new Thread(this);
    this.gameThread.start();
    try {
      // Loads the background MIDI; setLoopCount(-1) makes it repeat indefinitely once run starts
      // it in play.
      this.bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/back.mid"), "audio/midi");
      this.bgmPlayer.prefetch();
      this.bgmPlayer.realize();
      this.bgmPlayer.setMediaTime(0L);
      this.bgmPlayer.setLoopCount(-1);
    }
    catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      System.out.println("Image Error");
    }
  }

  public final void commandAction(Command command, Displayable displayable)
  {
  }

  public final void run()
  {
    // A tick runs once at least frameDelay ms have passed since lastTick began, and the loop spins
    // on Thread.yield in between. frameDelay is 30 during the asset load, 100 in play and 200 on
    // the stage load screens.
    long lastTick = 0L;
    try
    {
      while (true) {
        // Yields on every pass so the UI thread can deliver keys and paint between ticks.
        Thread.yield();
        try
        {
          if (System.currentTimeMillis() - lastTick >= frameDelay) {
            // lastTick is taken at the start of the tick, so the tick's own work counts toward the
            // delay.
            lastTick = System.currentTimeMillis();
            // While paused, no input or state update runs; only the music stop and the repaint
            // below continue.
            if (!pausedFlag) {
              processInput();
              updateState();
              // optionFlags[0] set means sound off. Music only starts in play, and only if the
              // player could be made.
              if ((gameState == 8) && (!optionFlags[0]) && (!this.musicPlaying) && (this.bgmPlayer != null)) {
                try {
                  this.bgmPlayer.start();
                  this.musicPlaying = true;
                }
                catch (MediaException e) {
                  System.out.println("4:" + e);
                }
              }
            }
            // Stops the music whenever the game is paused or out of play, including after the menu
            // sound toggles have set musicPlaying.
            if (((pausedFlag) || (gameState != 8)) && (this.musicPlaying)) {
              try {
                this.bgmPlayer.stop();
                this.musicPlaying = false;
              }
              catch (MediaException e) {
                System.out.println("4:" + e);
              }
            }
            repaint();
          }
        } catch (Exception e) {
        }
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Advances the current gameState by one tick. Loading states spread image loads over successive
   * ticks. State 8 runs the whole game step in a fixed order: boss trigger, player movement and
   * lives, companion, terrain, firing, player state, enemies, player shots, items, stage clear,
   * enemy shots and companion steering.
   */
  public final synchronized void updateState()
  {
    switch (gameState)
    {
    // First tick: loads the logo and creates the map buffer, then moves on to state 1 even if
    // loading fails.
    case 0:
      try {
        logoImage = Image.createImage("/Logo1.png");
        mapBuffer = Image.createImage(224, 192);
      }
      catch (Exception e) {
        System.out.println("image err");
      }
      gameState = 1;
      return;
    case 1:
      // title and logo images are loaded one per frame
      try {
        switch (introFrame) {
        case 0:
          titleImage = Image.createImage("/title.png");
          break;
        case 1:
          option0Image = Image.createImage("/Option0.png");
          break;
        case 2:
          option1Image = Image.createImage("/Option1.png");
          break;
        case 3:
          option2Image = Image.createImage("/Option2.png");
          break;
        case 4:
          option3Image = Image.createImage("/Option3.png");
          option4Image = Image.createImage("/Option4.png");
          break;
        case 5:
          cursorImage = Image.createImage("/Cursor.png");
          break;
        case 6:
          introLogo1 = Image.createImage("/Logo1.png");
          break;
        case 7:
          introLogo2 = Image.createImage("/Logo2.png");
          break;
        default:
          break;
        }
      }
      catch (Exception e) {
        System.out.println("image err");
      }
      // Frames 8 to 29 load nothing, so the logo stays up for 30 ticks, about 3 s at the initial
      // 100 ms.
      introFrame += 1;
      if (introFrame == 30) {
        gameState = 2;
        return;
      }
      break;
    case 2:
      // Logo display for 60 ticks, about 6 s; paint switches from the first logo to the second at
      // introFrame 60.
      introFrame += 1;
      if (introFrame == 90) {
        gameState = 3;
        return;
      }
      break;
    // Menu and help states do nothing here; processInput and paint drive them.
    case 3:
      return;
    case 4:
      return;
    case 5:
      return;
    case 6:
      return;
    case 7:
      // Every tick of this state drops the title art and calls System.gc again; at 30 ms per tick
      // the 101 steps take at least about 3 s.
      frameDelay = 30;
      this.logoImage = null;
      this.introLogo1 = null;
      this.introLogo2 = null;
      this.option0Image = null;
      this.option1Image = null;
      this.option2Image = null;
      this.option3Image = null;
      this.option4Image = null;
      this.titleImage = null;
      this.cursorImage = null;
      System.gc();
      try {
        switch (loadProgress) {
        case 0:
          this.playerImage = Image.createImage("/Player.png");
          break;
        case 1:
          this.companionImage1 = Image.createImage("/Baby0.png");
          break;
        case 2:
          this.companionImage2 = Image.createImage("/Baby10.png");
          break;
        case 3:
          this.playerShot0Images[0] = Image.createImage("/PShot00.png");
          this.playerShot0Images[1] = Image.createImage("/PShot01.png");
          break;
        case 4:
          for (int i = 0; i < 8; i++) {
            this.playerShot1Images[i] = Image.createImage("/PShot1" + i + ".png");
          }
          break;
        case 5:
          playerShot2Image = Image.createImage("/PShot20.png");
          break;
        case 6:
          for (int i = 0; i < 2; i++) {
            playerShot3Images[i] = Image.createImage("/PShot3" + i + ".png");
          }
          this.enemy5Image = Image.createImage("/Enemy5.png");
          break;
        case 7:
          playerShot4Image = Image.createImage("/PShot4.png");
          break;
        case 9:
          companionShotImage = Image.createImage("/BShot0.png");
          break;
        case 10:
          orbitShotImage = Image.createImage("/BShot1.png");
          break;
        case 11:
          enemy0Image = Image.createImage("/Enemy0.png");
          break;
        case 12:
          enemy1Image = Image.createImage("/Enemy1.png");
          break;
        case 14:
          enemy2Image = Image.createImage("/Enemy2.png");
          break;
        case 15:
          enemy11Image = Image.createImage("/Enemy11.png");
          break;
        case 16:
          enemy60Image = Image.createImage("/Enemy60.png");
          break;
        case 21:
          itemImage0 = Image.createImage("/Item0.png");
          break;
        case 24:
          itemImage10 = Image.createImage("/Item10.png");
          break;
        case 25:
          itemImage20 = Image.createImage("/Item20.png");
          break;
        case 26:
          itemImage30 = Image.createImage("/Item30.png");
          break;
        case 27:
          itemImage40 = Image.createImage("/Item40.png");
          break;
        case 28:
          itemImage50 = Image.createImage("/Item50.png");
          break;
        case 29:
          itemImage60 = Image.createImage("/Item60.png");
          break;
        case 30:
          enemyShotImage0 = Image.createImage("/EShot0.png");
          break;
        case 31:
          enemyShotImage1 = Image.createImage("/EShot1.png");
          break;
        case 32:
          menuImage = Image.createImage("/Menu.png");
          break;
        case 34:
          equipImage0 = Image.createImage("/Equipment0.png");
          break;
        case 35:
          equipImage1 = Image.createImage("/Equipment1.png");
          break;
        case 36:
          equipImage2 = Image.createImage("/Equipment2.png");
          break;
        default:
          break;
        }
      }
      catch (Exception e)
      {
        System.out.println("image err");
      }

      // After the tick with loadProgress 100, the state becomes 9, the stage-1 load.
      if (loadProgress < 100) {
        loadProgress += 1;
        return;
      }
      gameState = 9;
      return;
    case 8:
      // Boss trigger: reaching column 102 on stage 1, or 97 on stages 2 and 3, switches to warning
      // state 12, which sets bossLoaded so this fires once per load. The rest of this tick still
      // runs.
      if ((stageNumber == 1) && (mapColumn == 102) && (!this.bossLoaded)) {
        gameState = 12;
      }
      if ((stageNumber == 2) && (mapColumn == 97) && (!this.bossLoaded)) {
        gameState = 12;
      }
      if ((stageNumber == 3) && (mapColumn == 97) && (!this.bossLoaded)) {
        gameState = 12;
      }
      // Stage loads run at 200 ms per tick, so play restores 100 ms.
      if (frameDelay != 100) {
        frameDelay = 100;
      }
      stageActive = true;
      animTick += 1;
      if (animTick >= 20) {
        animTick = 0;
      }
      // respawnTimer climbs from 0 after a respawn and stops at 28. Collisions need it above 26,
      // about 2.7 s of invulnerability at 100 ms. It ends on an even value, so the blinking stops
      // with the player visible.
      if (respawnTimer < 28) {
        respawnTimer += 1;
      }
      // Last tick's velocity is applied before the terrain probes, so the probes see the new
      // position.
      playerX += playerDX;
      playerY += playerDY;
      // Life handling once the death animation has cleared playActive: with lives left, the player
      // respawns and a life is spent. At 0 the game is over, and this branch repeats each tick
      // because playActive stays false.
      if ((!playActive) && (lifeCounter >= 0)) {
        if (lifeCounter >= 1) {
          resetPlayerState();
        }
        if (lifeCounter > 0) {
          lifeCounter -= 1;
        }
        else {
          gameOver = true;
        }
      }
      if (gameOver) {
        this.gameOverTimer += 1;
      }
      // After more than 20 game-over ticks, about 2 s, all game art is freed, the title art is
      // reloaded, counters are reset and the title menu (state 3) takes over. A new game then
      // passes through asset-load state 7 again.
      if ((gameOver) && (this.gameOverTimer > 20))
      {
        unloadImages();
        try
        {
          this.titleImage = Image.createImage("/title.png");
          this.option0Image = Image.createImage("/Option0.png");
          this.option1Image = Image.createImage("/Option1.png");
          this.option2Image = Image.createImage("/Option2.png");
          this.option3Image = Image.createImage("/Option3.png");
          this.option4Image = Image.createImage("/Option4.png");
          this.cursorImage = Image.createImage("/Cursor.png");
        }
        catch (Exception e)
        {
          System.out.println("image err");
        }
        loadProgress = 0;
        companionActive = false;
        weaponType = 0;
        this.gameOverTimer = 0;
        lifeCounter = 30;
        stageNumber = 1;
        gameOver = false;
        stageActive = false;
        resetGame();
        gameState = 3;
      }

      // Pickups only set pendingStart; the companion appears here one tick later, next to wherever
      // the player is at that time.
      if (pendingStart) {
        startCompanion(pendingPattern);
        pendingStart = false;
      }

      // Moves by the velocity steerCompanion chose at the end of the previous tick, then runs the
      // pattern's shot logic.
      if (companionActive) {
        companionX += companionDX;
        companionY += companionDY;
        switch (companionPattern) {
        // Fires on attack ticks 1 to 5 of an 18-tick cycle, five shots into eight slots. The frame
        // then alternates between 1 and 0 until tick 18 resets the cycle with frame 2.
        case 0:
          companionAttackTimer += 1;
          companionFrame += 1;
          if ((companionAttackTimer < 6) && (companionFrame != 2)) {
            companionFrame = 3;
            spawnCompanionShot();
          }
          else if (companionAttackTimer == 18) {
            companionAttackTimer = 0;
            companionFrame = 2;
          }
          else if ((companionAttackTimer > 5) && (companionAttackTimer < 18) && ((companionFrame == 2) || (companionFrame >= 3))) {
            companionFrame = 0;
          }
          updateCompanionShots();
          break;
        case 1:
          // Pattern 1 moves any active ring shots by their homing velocity and removes those that
          // leave x 0 to screenWidth or y 0 to 160. When none remain, one new shot is placed above
          // the companion and orbitTimer restarts.
          orbitTimer += 1;
          noOrbitShot = true;
          for (int i = 0; i < 6; i++) {
            if (orbitShotActive[i]) {
              noOrbitShot = false;
              orbitShotX[i] += orbitShotDX[i];
              orbitShotY[i] += orbitShotDY[i];
              if ((orbitShotActive[i]) && ((orbitShotX[i] > screenWidth) || (orbitShotX[i] < 0) || (orbitShotY[i] < 0) || (orbitShotY[i] > 160)))
              {
                orbitShotActive[i] = false;
                orbitShotPhase[i] = 0;
              }
            }
          }
          if (noOrbitShot) {
            spawnOrbitShot();
            orbitTimer = 0;
          }
          // Once the ring has existed for 18 ticks and an enemy is present, positions are no
          // longer forced onto the ring, so the homing velocities set in the enemy loop carry the
          // shots off.
          if ((orbitTimer >= 18) && (enemyAlive)) {
            break;
          }
          updateOrbitShots();
          break;
        default:
          break;
        }
        // Orbit shots exist only in pattern 1; any other pattern clears slots 0 to 5 on every
        // tick.
        clearOrbitShots();
      }
      // The wall probe runs first and nudges the player 1 pixel out of a wall. The probe is
      // repeated after the nudge for floor, ceiling and ledge. States 11 and 20 to 22 skip the
      // wall test.
      if (((playerState < 20) || (playerState > 22)) && (playerState != 11))
      {
        playerTerrain = probeTerrain(playerX, playerY, 35, 32);
        if (playerTerrain[2]) {
          canMoveLeft = false;
          playerX += 1;
        } else {
          canMoveLeft = true;
        }
        if (playerTerrain[3]) {
          canMoveRight = false;
          playerX -= 1;
        } else {
          canMoveRight = true;
        }
      }
      // The flags are copied into airborne, headClear and touchingLedge right away, because the
      // enemy probes later in the tick overwrite the same array.
      playerTerrain = probeTerrain(playerX, playerY, 35, 32);
      if (playerTerrain[0]) {
        headClear = false;
      }
      else headClear = true;
      if (playerTerrain[1]) {
        airborne = false;
      }
      else airborne = true;
      if (playerTerrain[5]) {
        touchingLedge = true;
      }
      else {
        touchingLedge = false;
      }
      // A grounded player stops falling, except in running frame 7, whose vertical speed is left
      // as it is.
      if ((!airborne) && (playerState != 7)) {
        playerDY = 0;
      }
      // Snaps a grounded player onto the nearest ledge height before firing and the state logic
      // use playerY.
      clampToLanes();

      if (playActive) {
        // Fire timing: hanging from a ledge (22) fires every tick, idle state 2 fires when
        // animPhase is a multiple of 3, and the crouch and jump states 9 to 14, except 12, fire
        // every fourth tick.
        if ((playerState == 22) || ((playerState == 2) && (this.animPhase % 3 == 0)) || ((animTick % 4 == 0) && (playerState > 8) && (playerState < 15) && (playerState != 12)))
        {
          switch (weaponType) {
          case 0:
            // Crouch frames 9 to 11 fire at the player's centre height; other states fire 10
            // pixels higher.
            if ((playerState >= 9) && (playerState <= 11)) {
              spawnBullet(playerX, playerY, 0, false, false, facingRight);
              break;
            }
            spawnBullet(playerX, playerY - 10, 0, false, false, facingRight);
            break;
          case 1:
            if ((playerState >= 9) && (playerState <= 11)) {
              spawnBullet(playerX, playerY, 1, false, false, facingRight);
              break;
            }
            spawnBullet(playerX, playerY - 10, 1, false, false, facingRight);
            break;
          // Weapon 2 fires a straight type-3 shot and a type-4 lob together, using two slots.
          case 2:
            if ((playerState >= 9) && (playerState <= 11))
            {
              spawnBullet(playerX, playerY, 3, false, false, facingRight);
              spawnBullet(playerX, playerY, 4, false, false, facingRight);
              break;
            }
            spawnBullet(playerX, playerY - 10, 3, false, false, facingRight);
            spawnBullet(playerX, playerY - 10, 4, false, false, facingRight);
            break;
          default:
            break;
          }
        }
        // State 12 fires straight up at the same every-fourth-tick rate.
        if ((playerState == 12) && (animTick % 4 == 0)) {
          switch (weaponType) {
          case 0:
            spawnBullet(playerX, playerY, 0, true, false, facingRight);
            break;
          case 1:
            spawnBullet(playerX, playerY, 1, true, false, facingRight);
            break;
          case 2:
            spawnBullet(playerX, playerY, 3, true, false, facingRight);
            spawnBullet(playerX, playerY, 4, true, false, facingRight);
            break;
          default:
            break;
          }
        }

        // Player states: 0 idle; 1, 2 and 27 an idle animation started by key 0; 3 to 8 running; 9
        // to 11 crouching; 12 firing upward; 13 and 14 jumping; 20 and 21 a cycle entered from
        // crouch frame 11 with left; 22 hanging from a ledge; 23 to 25 hit; 26 rising until
        // playActive clears.
        switch (playerState)
        {
        case 0:
          this.playerFalling = false;
          break;
        case 1:
        case 2:
          // States 1 and 2 step one frame every third tick and fall back to standing once past 2.
          // Key 0 enters at 2, so the next step goes straight to 0.
          this.animPhase += 1;
          if (this.animPhase % 3 == 0) {
            playerState += 1;
          }
          if (this.animPhase > 9) {
            this.animPhase = 0;
          }
          if (playerState > 2) {
            playerState = 0;
          }
          idleTimer += 1;
          if (idleTimer > 80)
          {
            playerState = 27;
            idleTimer = 0;
          }
          recordJumpBase();
          this.playerFalling = false;
          break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
          // Running frames 3 to 8 advance every tick and wrap. Losing the floor switches to jump
          // state 13 already falling, so walking off a ledge gives no rise.
          recordJumpBase();
          playerState += 1;
          if (playerState > 8) {
            playerState = 3;
          }
          if (airborne) {
            playerState = 13;
            this.playerFalling = true;
          }
          break;
        case 9:
        case 10:
        case 11:
          // Crouching stops horizontal motion and steps through frames 9 to 11 every other tick.
          playerDX = 0;
          this.animPhase += 1;
          if (this.animPhase % 2 == 0) {
            playerState += 1;
          }
          if (this.animPhase > 10) {
            this.animPhase = 0;
          }
          if (playerState > 11) {
            playerState = 9;
          }
          break;
        case 12:
          playerDX = 0;
          break;
        // playerFalling false means still rising. It turns true at the top, and a landing only
        // counts once it is true.
        case 13:
        case 14:
          this.animPhase += 1;
          if (this.animPhase % 2 == 0) {
            playerState += 1;
          }
          if (this.animPhase > 10) {
            this.animPhase = 0;
          }
          if (playerState > 14) {
            playerState = 13;
          }
          // rise until 60 pixels above the take-off line, then fall
          if ((playerY >= jumpBaseY - 60) && (!this.playerFalling)) {
            playerDY = -10;
          }
          else {
            playerDY = 10;
            this.playerFalling = true;
          }
          if ((!airborne) && (this.playerFalling)) {
            playerState = 0;
          }
          break;
        // Crawl cycle while something solid is overhead. Starting from 20, successive ticks end on
        // 21, 21, 20, 21, 21, 20, passing through 22 within a tick. The -2 playerDX set on entry
        // keeps the player moving left, because processInput leaves velocity alone above state 12.
        // Once the ceiling probe clears, it returns to crouch frame 10.
        case 19:
        case 20:
        case 21:
          if ((playerState < 22) && (!stateReverse)) {
            if (playerState == 21) {
              stateReverse = true;
            }
            playerState += 1;
          }
          if ((playerState > 20) && (stateReverse)) {
            playerState -= 1;
            if (playerState == 20) {
              stateReverse = false;
            }
          }
          if (headClear) {
            playerState = 10;
          }
          break;
        case 22:
          // Hanging: held in place until down is pressed while airborne, which processInput turns
          // into a falling jump.
          playerDX = 0;
          playerDY = 0;
          break;
        case 23:
        case 24:
        case 25:
          // Hit: frozen through states 23 to 25, one tick each, then state 26.
          playerDX = 0;
          playerDY = 0;
          playerState += 1;
          if (playerState == 26) {
            playerState = 26;
          }
          break;
        case 26:
          // Rises 12 pixels per tick; from y 144 it takes 12 ticks to pass above y 10, and then
          // playActive clears.
          playerDY = -12;
          if (playerY < 10) {
            playActive = false;
          }
          break;
        case 27:
          // Entered with idleTimer reset to 0, so it lasts five ticks before the player stands
          // again.
          idleTimer += 1;
          if (idleTimer > 4)
          {
            playerState = 0;
            idleTimer = 0;
          }
          break;
        default:
          break;
        }
        // A ledge tile touched while still rising hangs the player there in state 22. Pressing down
        // while airborne releases it.
        if ((playerState >= 13) && (playerState <= 14) && (touchingLedge) && (!this.playerFalling)) {
          playerDX = 0;
          playerDY = 0;
          playerState = 22;
        }
      }
      // Cleared before the loop and set by each enemy that finishes its update, so the orbit ring
      // can tell whether any enemy is present.
      enemyAlive = false;
      for (int i = 0; i < 5; i++) {
        if (enemyActive[i]) {
          // World scroll: each enemy moves left by this tick's scroll before any of its own
          // movement.
          enemyX[i] -= scrollSpeed;
          // The stage-2 boss (type 8) is pinned to the screen centre from mapColumn 105 on. It
          // takes damage from then on.
          if ((enemyType[i] == 8) && (mapColumn >= 105)) {
            enemyX[i] = centerX;
          }
          if (enemyType[i] < 7) {
            for (int k = 0; k < 20; k++) {
              // Half the heights bound the vertical distance and half the widths the horizontal
              // one. Example: a type-0 enemy 32 high and 20 wide and a type-0 shot 6 high and 20
              // wide collide when |dy| ≤ 16 + 3 = 19 and |dx| ≤ 10 + 10 = 20. A shot is
              // only flagged in bulletHit here and is removed in the bullet loop later, so one
              // shot can damage several enemies in the same tick.
              if ((bulletActive[k]) && (Math.abs(bulletY[k] - enemyY[i]) <= enemyHeight[enemyType[i]] / 2 + bulletHeight[bulletType[k]] / 2) && (Math.abs(bulletX[k] - enemyX[i]) <= enemyWidth[enemyType[i]] / 2 + bulletWidth[bulletType[k]] / 2))
              {
                bulletHit[k] = true;
                enemyHP[i] -= bulletDamage[bulletType[k]];
              }
              // Companion and orbit shots share the loop over k, tested only at indexes inside
              // their pools. Both use a fixed half-size of 9, deal 1 and 2 damage, and are removed
              // at once on a hit.
              if ((k < 8) && (companionShotActive[k]) && (Math.abs(companionShotY[k] - enemyY[i]) <= enemyHeight[enemyType[i]] / 2 + 9) && (Math.abs(companionShotX[k] - enemyX[i]) <= enemyWidth[enemyType[i]] / 2 + 9))
              {
                companionShotActive[k] = false;
                enemyHP[i] -= 1;
              }
              if ((k < 6) && (orbitShotActive[k]) && (Math.abs(orbitShotY[k] - enemyY[i]) <= enemyHeight[enemyType[i]] / 2 + 9) && (Math.abs(orbitShotX[k] - enemyX[i]) <= enemyWidth[enemyType[i]] / 2 + 9))
              {
                orbitShotActive[k] = false;
                orbitShotPhase[k] = 0;
                enemyHP[i] -= 2;
              }
            }
            // Death: an explosion (type 11, state 6) is placed in another free slot, since this
            // slot is still active, and it is lost if all five slots are busy. The score gains
            // enemyScore for the type, and the slot is freed.
            if (enemyHP[i] <= 0) {
              spawnEnemy(enemyX[i], enemyY[i], 6, true, 11);
              enemyDeathCount[i] += 1;
              if (enemyDeathCount[i] > 0) {
                score += this.enemyScore[enemyType[i]];
                if ((!deathPending[i]) && (enemyActive[i])) {
                  deathTimer[i] = 10;
                  deathPending[i] = true;
                  deathX[i] = enemyX[i];
                  deathY[i] = enemyY[i];
                  enemyDeathCount[i] = 0;
                }
              }
              enemyActive[i] = false;
              enemyTimer[i] = 0;
              enemySubTimer[i] = 0;
            }
          }

          // Removes enemies that leave past the left edge or below the play area; types 10, 12 and
          // 13 are exempt.
          if ((enemyActive[i]) && (enemyType[i] != 10) && (enemyType[i] != 12) && (enemyType[i] != 13) && ((enemyX[i] < -10) || (enemyY[i] > 160)))
          {
            enemyActive[i] = false;
          }
          switch (enemyType[i])
          {
          // Type 4's own probe, which its fall and hop states 11 and 12 read later.
          case 4:
            enemyTerrain = probeTerrain(enemyX[i], enemyY[i], 26, 26);
            break;
          // Stage-2 boss: from column 105 on, player shots and companion shots hit a box 64 wide
          // and 160 tall, centred 32 right of x.
          case 8:
            if (mapColumn >= 105) {
              for (int k = 0; k < 20; k++) {
                if ((bulletActive[k]) && (Math.abs(bulletY[k] - enemyY[i]) <= 80) && (Math.abs(bulletX[k] - (enemyX[i] + 32)) <= 32))
                {
                  bulletHit[k] = true;
                  enemyHP[i] -= bulletDamage[bulletType[k]];
                }
                if ((k < 8) && (companionShotActive[k]) && (Math.abs(companionShotY[k] - enemyY[i]) <= 80) && (Math.abs(companionShotX[k] - (enemyX[i] + 32)) <= 32))
                {
                  companionShotActive[k] = false;
                  enemyHP[i] -= 1;
                }
                if ((k < 6) && (orbitShotActive[k]) && (Math.abs(orbitShotY[k] - enemyY[i]) <= 80) && (Math.abs(orbitShotX[k] - (enemyX[i] - 32)) <= 32))
                {
                  orbitShotActive[k] = false;
                  orbitShotPhase[k] = 0;
                  enemyHP[i] -= 2;
                }
              }
            }
            // On death, five explosions are requested around the boss, but its own slot is still
            // active, so at most four of them can find a free slot.
            if (enemyHP[i] <= 0) {
              spawnEnemy(enemyX[i], enemyY[i], 6, true, 11);
              spawnEnemy(enemyX[i] + 50, enemyY[i] - 30, 6, true, 11);
              spawnEnemy(enemyX[i] - 20, enemyY[i] + 30, 6, true, 11);
              spawnEnemy(enemyX[i] + 30, enemyY[i] - 60, 6, true, 11);
              spawnEnemy(enemyX[i] + 10, enemyY[i] + 40, 6, true, 11);
              enemyDeathCount[i] += 1;
              if (enemyDeathCount[i] > 0) {
                score += this.enemyScore[enemyType[i]];
                if ((!deathPending[i]) && (enemyActive[i])) {
                  deathTimer[i] = 10;
                  deathPending[i] = true;
                  deathX[i] = enemyX[i];
                  deathY[i] = enemyY[i];
                  enemyDeathCount[i] = 0;
                }
              }
              enemyActive[i] = false;
            }
            // Aim for type-2 shots. Example: boss at (88, 70) and player at (50, 144). dy
            // dominates, so the step is (-4, 9), where 38 * 9 / 74 truncates to 4. It is stored as
            // (-40, 90), and each type-2 shot divides it back to (-4, 9) per tick.
            aimVector = computeVelocity(enemyX[i], enemyY[i], playerX, playerY, 10);
            break;
          case 9:
            for (int k = 0; k < 20; k++) {
              // The hitbox follows the frame: it is centred enemy9HitOffsetX[frame] right of x
              // and, for player shots, 40 below y. The table's seven entries cover the frames 0 to
              // 6 this type uses.
              if ((bulletActive[k]) && (Math.abs(bulletY[k] - enemyY[i] - 40) <= 30) && (Math.abs(bulletX[k] - (enemyX[i] + this.enemy9HitOffsetX[enemyFrame[i]])) <= 26))
              {
                bulletHit[k] = true;
                enemyHP[i] -= bulletDamage[bulletType[k]];
              }
              if ((k < 8) && (companionShotActive[k]) && (Math.abs(companionShotY[k] - enemyY[i]) <= 26) && (Math.abs(companionShotX[k] - (enemyX[i] + this.enemy9HitOffsetX[enemyFrame[i]])) <= 26))
              {
                companionShotActive[k] = false;
                enemyHP[i] -= 1;
              }
              if ((k < 6) && (orbitShotActive[k]) && (Math.abs(orbitShotY[k] - enemyY[i]) <= 26) && (Math.abs(orbitShotX[k] - (enemyX[i] + this.enemy9HitOffsetX[enemyFrame[i]])) <= 26))
              {
                orbitShotActive[k] = false;
                orbitShotPhase[k] = 0;
                enemyHP[i] -= 2;
              }
            }
            // Frame 5 is this boss's attack frame. It hurts a player whose horizontal distance is
            // 1 to 29 or 71 to 99 pixels, once respawn invulnerability is over.
            if ((enemyFrame[i] == 5) && (playerState < 23))
            {
              if ((Math.abs(playerX - enemyX[i]) > 70) && (Math.abs(playerX - enemyX[i]) < 100) && (playerState < 24) && (respawnTimer > 26))
              {
                playerState = 23;
              }
              if ((Math.abs(playerX - enemyX[i]) > 0) && (Math.abs(playerX - enemyX[i]) < 30) && (playerState < 24) && (respawnTimer > 26))
              {
                playerState = 23;
              }
            }
            if (enemyHP[i] <= 0) {
              spawnEnemy(enemyX[i], enemyY[i], 6, true, 11);
              spawnEnemy(enemyX[i] + 50, enemyY[i] - 30, 6, true, 11);
              spawnEnemy(enemyX[i] - 20, enemyY[i] + 30, 6, true, 11);
              spawnEnemy(enemyX[i] + 30, enemyY[i] - 60, 6, true, 11);
              spawnEnemy(enemyX[i] + 10, enemyY[i] + 40, 6, true, 11);
              enemyDeathCount[i] += 1;
              if (enemyDeathCount[i] > 0) {
                score += this.enemyScore[enemyType[i]];
                if ((!deathPending[i]) && (enemyActive[i])) {
                  deathTimer[i] = 10;
                  deathPending[i] = true;
                  deathX[i] = enemyX[i];
                  deathY[i] = enemyY[i];
                  enemyDeathCount[i] = 0;
                }
              }
              enemyActive[i] = false;
            }
            break;
          case 10:
            for (int k = 0; k < 20; k++) {
              // The stage-3 boss uses the generic box from the size tables. Against a type-0 shot
              // (6 high, 20 wide) it is hit when |dy| ≤ 45 + 3 = 48 and |dx| ≤ 50 + 10 = 60.
              if ((bulletActive[k]) && (Math.abs(bulletY[k] - enemyY[i]) <= enemyHeight[enemyType[i]] / 2 + bulletHeight[bulletType[k]] / 2) && (Math.abs(bulletX[k] - enemyX[i]) <= enemyWidth[enemyType[i]] / 2 + bulletWidth[bulletType[k]] / 2))
              {
                bulletHit[k] = true;
                enemyHP[i] -= bulletDamage[bulletType[k]];
              }
              if ((k < 8) && (companionShotActive[k]) && (Math.abs(companionShotY[k] - enemyY[i]) <= enemyHeight[enemyType[i]] / 2 + 9) && (Math.abs(companionShotX[k] - enemyX[i]) <= enemyWidth[enemyType[i]] / 2 + 9))
              {
                companionShotActive[k] = false;
                enemyHP[i] -= 1;
              }
              if ((k < 6) && (orbitShotActive[k]) && (Math.abs(orbitShotY[k] - enemyY[i]) <= enemyHeight[enemyType[i]] / 2 + 9) && (Math.abs(orbitShotX[k] - enemyX[i]) <= enemyWidth[enemyType[i]] / 2 + 9))
              {
                orbitShotActive[k] = false;
                orbitShotPhase[k] = 0;
                enemyHP[i] -= 2;
              }
            }
            if (enemyHP[i] <= 0) {
              spawnEnemy(enemyX[i], enemyY[i], 6, true, 11);
              enemyDeathCount[i] += 1;
              if (enemyDeathCount[i] > 0) {
                score += this.enemyScore[enemyType[i]];
                if ((!deathPending[i]) && (enemyActive[i])) {
                  deathTimer[i] = 10;
                  deathPending[i] = true;
                  deathX[i] = enemyX[i];
                  deathY[i] = enemyY[i];
                  enemyDeathCount[i] = 0;
                }
              }
              enemyActive[i] = false;
            }
            break;
          default:
            break;
          }
          // Sets movement and frame range for each state. The frame tables are indexed by type:
          // those built in states 0, 4, 9, 15 and 16 have 14 entries and cover type 13, while the
          // others have 13 entries, for types 0 to 12.
          switch (enemyState[i]) {
          case 0:
          {
            // Patrol bounds per type; only types 0, 2 and 7 have real limits. The probe looks 20
            // pixels ahead in the facing direction, and the enemy turns at the bound, at a missing
            // floor or at a wall.
            int[] leftLimits = { 10, 0, 10, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0 };
            int[] rightLimits = { 160, 0, 160, 0, 0, 0, 0, 130, 0, 0, 0, 0, 0, 0 };
            if (enemyType[i] != 6) {
              if (enemyFacingRight[i]) {
                enemyTerrain = probeTerrain(enemyX[i] + 20, enemyY[i], this.enemyWidth[enemyType[i]], this.enemyHeight[enemyType[i]]);
              }
              else
              {
                enemyTerrain = probeTerrain(enemyX[i] - 20, enemyY[i], this.enemyWidth[enemyType[i]], this.enemyHeight[enemyType[i]]);
              }
              if ((enemyFacingRight[i]) && ((enemyX[i] > rightLimits[enemyType[i]]) || (!enemyTerrain[1]) || (enemyTerrain[3])))
                enemyFacingRight[i] = false;
              else if ((!enemyFacingRight[i]) && ((enemyX[i] < leftLimits[enemyType[i]]) || (!enemyTerrain[1]) || (enemyTerrain[2]))) {
                enemyFacingRight[i] = true;
              }
            }
            // Type 0 paces at 3 per tick in its facing direction.
            if (enemyType[i] == 0) {
              if (enemyFacingRight[i])
                enemyDX[i] = 3;
              else {
                enemyDX[i] = -3;
              }
            }
            // Type 1 flies left at 3 per tick and bobs. dy is +2 while enemySubTimer is 0 to 7,
            // keeps that value at 8, and is -2 from 9 to 16, where the timer resets to 0 before
            // its tick increment makes it 1. The first cycle nets +2 pixels and later cycles net
            // 0.
            if (enemyType[i] == 1)
            {
              enemyDX[i] = -3;
              if (enemySubTimer[i] < 8) {
                enemyDY[i] = 2;
              }
              if (enemySubTimer[i] > 8)
              {
                enemyDY[i] = -2;
                if (enemySubTimer[i] == 16) {
                  enemySubTimer[i] = 0;
                }
              }
            }
            // Type 2 walks 2 per tick only while it is more than 50 from the player; closer, it
            // keeps its last dx.
            if ((enemyType[i] == 2) && (Math.abs(enemyX[i] - playerX) > 50)) {
              if (enemyFacingRight[i])
                enemyDX[i] = 2;
              else {
                enemyDX[i] = -2;
              }
            }
            // Type 5 uses the same 16-tick bob as type 1, but faster: left 4 per tick, with dy ±3.
            if (enemyType[i] == 5)
            {
              enemyDX[i] = -4;
              if (enemySubTimer[i] < 8) {
                enemyDY[i] = 3;
              }
              if (enemySubTimer[i] > 8)
              {
                enemyDY[i] = -3;
                if (enemySubTimer[i] == 16) {
                  enemySubTimer[i] = 0;
                }
              }
            }
            // Type 6 follows a fixed path by enemySubTimer, which it never wraps: ticks 0-15 (-6,
            // +1), 16-27 (-3, -2), 28-35 (3, -2), 36-41 (3, 2), then (-6, -3) until it leaves. At
            // tick 30 it fires the three-shot spread of types 4 to 6.
            if (enemyType[i] == 6)
            {
              if (enemySubTimer[i] < 16)
              {
                enemyDX[i] = -6;
                enemyDY[i] = 1;
              }
              if ((enemySubTimer[i] > 15) && (enemySubTimer[i] < 28))
              {
                enemyDX[i] = -3;
                enemyDY[i] = -2;
              }
              if ((enemySubTimer[i] > 27) && (enemySubTimer[i] < 36))
              {
                enemyDX[i] = 3;
                enemyDY[i] = -2;
              }
              if ((enemySubTimer[i] > 35) && (enemySubTimer[i] < 42))
              {
                enemyDX[i] = 3;
                enemyDY[i] = 2;
              }
              if (enemySubTimer[i] > 41)
              {
                enemyDX[i] = -6;
                enemyDY[i] = -3;
              }
              if (enemySubTimer[i] == 30)
              {
                spawnEnemyShot(enemyX[i], enemyY[i], 4, enemyFacingRight[i]);
                spawnEnemyShot(enemyX[i], enemyY[i], 5, enemyFacingRight[i]);
                spawnEnemyShot(enemyX[i], enemyY[i], 6, enemyFacingRight[i]);
              }
              if ((enemyX[i] < -10) || (enemyY[i] < -10)) {
                enemyActive[i] = false;
              }
            }
            // Type 7 paces at 5 per tick.
            if (enemyType[i] == 7) {
              if (enemyFacingRight[i])
                enemyDX[i] = 5;
              else {
                enemyDX[i] = -5;
              }
            }
            // Type 9 moves at 4 per tick against its facing flag, as that flag stands after the
            // patrol turn above.
            if (enemyType[i] == 9) {
              if (enemyFacingRight[i])
                enemyDX[i] = -4;
              else {
                enemyDX[i] = 4;
              }
              enemyDY[i] = 0;
            }
            // Type 10 changes dx only at the edges, so it sweeps between x 20 and 150 at 6 per
            // tick.
            if (enemyType[i] == 10)
            {
              enemyDY[i] = 0;
              if (20 > enemyX[i]) {
                enemyDX[i] = 6;
              }
              if (enemyX[i] > 150) {
                enemyDX[i] = -6;
              }
            }
            // Patrol frame ranges: type 0 walks frames 9 to 13, type 1 flies 1 to 3, and types 2,
            // 7 and 9 use 0 to 3.
            enemyFrameStart = new int[] { 9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 13, 3, 3, 0, 0, 0, 0, 3, 0, 3, 0, 0, 0, 0 };
            break;
          }
          // State 1 drops 3 pixels per tick; type 1 cycles frames 1 to 3.
          case 1:
            enemyDY[i] = 3;
            enemyFrameStart = new int[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          // State 2 stands still.
          case 2:
            enemyDX[i] = 0;
            enemyDY[i] = 0;
            enemyFrameStart = new int[] { 8, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 8, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 };
            break;
          // State 3 is the attack pose: types 0 and 9 stop, and type 1 flies straight left.
          case 3:
            if (enemyType[i] == 0) {
              enemyDX[i] = 0;
              enemyDY[i] = 0;
            }
            if (enemyType[i] == 1) {
              enemyDX[i] = -3;
              enemyDY[i] = 0;
            }
            if (enemyType[i] == 9) {
              enemyDX[i] = 0;
              enemyDY[i] = 0;
            }
            enemyFrameStart = new int[] { 2, 1, 0, 2, 0, 0, 0, 0, 0, 5, 0, 0, 0 };
            enemyFrameEnd = new int[] { 2, 3, 0, 2, 0, 0, 0, 0, 0, 5, 0, 0, 0 };
            break;
          // State 4 stands still while the end-of-cycle handler fires the shots.
          case 4:
            enemyDX[i] = 0;
            enemyDY[i] = 0;
            enemyFrameStart = new int[] { 0, 0, 3, 0, 0, 0, 0, 0, 1, 4, 0, 0, 1, 0 };
            enemyFrameEnd = new int[] { 0, 0, 3, 0, 0, 0, 0, 6, 1, 4, 0, 0, 3, 7 };
            break;
          // State 5 sets only the horizontal speed, for types 0 and 2.
          case 5:
            if (enemyType[i] == 0) {
              enemyDX[i] = 5;
            }
            if (enemyType[i] == 2) {
              enemyDX[i] = 3;
            }
            enemyFrameStart = new int[] { 15, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 19, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          // State 6 plays the type-11 explosion through frames 0 to 8, about 8 ticks, after which
          // the end handler frees the slot.
          case 6:
            enemyDX[i] = 0;
            enemyDY[i] = 0;
            enemyFrameStart = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0 };
            break;
          case 8:
            enemyDX[i] = 0;
            enemyDY[i] = 0;
            enemyFrameStart = new int[] { 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          case 9:
            if ((enemyType[i] == 3) || (enemyType[i] == 12)) {
              enemyDX[i] = 0;
              enemyDY[i] = 0;
            }
            enemyFrameStart = new int[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          // States 10, 11 and 12 form type 4's sequence: walk left 2 per tick for 4 ticks, drop 2
          // per tick until the probe finds floor, then hop left.
          case 10:
            if (enemyType[i] == 4) {
              enemyDX[i] = -2;
              enemyDY[i] = 0;
            }
            enemyFrameStart = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          case 11:
            if (enemyType[i] == 4) {
              enemyDX[i] = 0;
              enemyDY[i] = 2;
            }
            enemyFrameStart = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          // Hop: rises 4 per tick while on the floor or younger than 20 ticks, and falls 4 per
          // tick once airborne after 20; at exactly 20 the last dy stays. Type 9 instead leaps
          // right at 8, up 2 before age 10 and down 2 after.
          case 12:
            if ((enemyType[i] == 4) || (enemyType[i] == 12))
            {
              enemyDX[i] = -2;
              if ((enemyTerrain[1]) || (enemyAge[i] < 20))
              {
                enemyDY[i] = -4;
              }
              if ((!enemyTerrain[1]) && (enemyAge[i] > 20))
              {
                enemyDY[i] = 4;
              }
            }
            if (enemyType[i] == 9) {
              enemyDX[i] = 8;
              if (enemyAge[i] < 10)
              {
                enemyDY[i] = -2;
              }
              if (enemyAge[i] > 10)
              {
                enemyDY[i] = 2;
              }
            }
            enemyFrameStart = new int[] { 0, 0, 0, 0, 1, 0, 0, 0, 0, 6, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 0, 0, 0, 1, 0, 0, 0, 0, 6, 0, 0, 0 };
            break;
          case 13:
            // Type 5 dashes left at 7 per tick after more than five ticks in this state.
            enemyCounter[i] += 1;
            if ((enemyType[i] == 5) && (enemyCounter[i] > 5))
            {
              enemyDX[i] = -7;
              enemyDY[i] = 0;
              enemyCounter[i] = 0;
            }
            enemyFrameStart = new int[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 };
            break;
          case 14:
            // State 14 is the entry pose of many placed type-0 enemies: they stand through frames
            // 0 to 6, then the end handler sends them to state 2.
            if (enemyType[i] == 0)
            {
              enemyDX[i] = 0;
              enemyDY[i] = 0;
            }
            enemyFrameStart = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          case 15:
            // Stage-3 boss charge, timed by the shared enemyPhaseTimer: rises 3 per tick for 29
            // ticks, keeps that velocity at 30, moves right at 9 from 31 to 49, and drops 3 per
            // tick once past x 160.
            enemyPhaseTimer += 1;
            if (enemyPhaseTimer < 30)
            {
              enemyDX[i] = 0;
              enemyDY[i] = -3;
            }
            if ((enemyPhaseTimer > 30) && (enemyPhaseTimer < 50))
            {
              enemyDY[i] = 0;
              enemyDX[i] = 9;
            }
            if (enemyX[i] > 160) {
              enemyDY[i] = 3;
              enemyDX[i] = 0;
            }
            enemyFrameStart = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          case 16:
            // Stomp: down 12 for counts 1 to 3 and up 12 for counts 4 to 6. With a one-frame
            // range, the end handler runs every tick and returns to state 0 after count 6, so the
            // enemy ends where it started.
            enemyAnimCounter[i] += 1;
            if (enemyAnimCounter[i] <= 3) {
              enemyY[i] += 12;
            }
            else {
              enemyY[i] -= 12;
            }
            enemyFrameStart = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            enemyFrameEnd = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            break;
          default:
            break;
          }

          // Patrolling enemies gain an extra frame on even enemyTick. Every type except 9 gains
          // one frame each tick, so type 9 steps frames only while patrolling.
          if ((enemyTick % 2 == 0) && (enemyState[i] == 0)) {
            enemyFrame[i] += 1;
          }
          if (enemyType[i] != 9) {
            enemyFrame[i] += 1;
          }
          // Velocity is applied after the state chose it, so a state's speed takes effect in the
          // same tick.
          enemyX[i] += enemyDX[i];
          enemyY[i] += enemyDY[i];
          // Types 1, 2 and 8 to 13 turn toward the player; the other types keep their own facing.
          if ((enemyType[i] != 3) && (enemyType[i] != 4) && (enemyType[i] != 5) && (enemyType[i] != 6) && (enemyType[i] != 7) && (enemyType[i] != 0))
          {
            if (enemyX[i] > playerX)
              enemyFacingRight[i] = false;
            else {
              enemyFacingRight[i] = true;
            }
          }
          // Whenever a state's range has one frame (start equals end), this reset lands on the end
          // frame, so the transition handler below runs every tick.
          if ((enemyFrame[i] < enemyFrameStart[enemyType[i]]) || (enemyFrame[i] > enemyFrameEnd[enemyType[i]]))
          {
            enemyFrame[i] = enemyFrameStart[enemyType[i]];
          }

          // state transitions happen when an animation cycle completes
          if (enemyFrame[i] == enemyFrameEnd[enemyType[i]]) {
            enemyFrame[i] = enemyFrameStart[enemyType[i]];
            switch (enemyState[i]) {
            case 0:
              if ((enemyY[i] == playerY) && (Math.abs(enemyX[i] - playerX) < 40) && (enemyType[i] == 0))
              {
                enemyState[i] = 3;
              }
              if ((enemyTimer[i] > 40) && ((enemyType[i] == 0) || (enemyType[i] == 2) || (enemyType[i] == 7)))
              {
                // random.nextInt() can be negative and % keeps the dividend's sign, so % 6 < 3
                // holds about 3 times in 4, and % 6 < 1 about 7 times in 12.
                if (random.nextInt() % 6 < 3) {
                  enemyState[i] = 2;
                }
                if ((random.nextInt() % 6 < 1) && (enemyType[i] == 7))
                {
                  enemyState[i] = 4;
                }
                enemyTimer[i] = 0;
              }
              // Type 2 switches to standing whenever the player is within 80 pixels.
              if (((Math.abs(enemyX[i] - playerX) < 80) || (Math.abs(enemyX[i] - playerX) < 80)) && (enemyType[i] == 2))
              {
                enemyState[i] = 2;
              }
              // Type 9 attacks (state 3) at a distance of 70 to 110 and leaps (state 12) within
              // 50.
              if (enemyType[i] == 9) {
                if ((Math.abs(enemyX[i] - playerX) <= 110) && (Math.abs(enemyX[i] - playerX) >= 70))
                {
                  enemyState[i] = 3;
                  enemyTimer[i] = 0;
                }
                if (Math.abs(enemyX[i] - playerX) <= 50)
                {
                  enemyState[i] = 12;
                  enemyAge[i] = 0;
                }
              }
              if ((enemyType[i] == 10) && (Math.abs(enemyX[i] - playerX) < 15)) {
                // Type 10 close to the player: nextInt() % 4 == 0, about one time in four, fires
                // (state 4); otherwise it stomps (state 16).
                if (random.nextInt() % 4 == 0)
                {
                  enemyState[i] = 4;
                }
                else {
                  enemyState[i] = 16;
                }
              }
              break;
            case 1:
              // A falling enemy attacks once it is within 3 pixels of the player's height.
              if (Math.abs(enemyY[i] - playerY) < 4)
                enemyState[i] = 3;
              break;
            case 2:
              if ((enemyTimer[i] > 15) && (enemyType[i] == 0))
              {
                // A remainder of % 4 is always below 4, so type 0 always returns to patrol here;
                // the next draw then picks state 1 about one time in eight (remainder 3).
                if (random.nextInt() % 4 < 4) {
                  enemyState[i] = 0;
                }
                if (random.nextInt() % 4 == 3) {
                  enemyState[i] = 1;
                }
                enemyTimer[i] = 0;
              }
              if ((enemyType[i] == 1) && (Math.abs(enemyX[i] - playerX) < 50))
              {
                enemyState[i] = 1;
              }
              if ((enemyTimer[i] > 15) && (enemyType[i] == 2))
              {
                // Type 2 patrols about 7 times in 8 and fires (state 4) about 1 time in 8; the
                // second draw overrides the first.
                if (random.nextInt() % 4 < 3) {
                  enemyState[i] = 0;
                }
                if (random.nextInt() % 4 == 3) {
                  enemyState[i] = 4;
                }
                enemyTimer[i] = 0;
              }
              if ((enemyTimer[i] > 60) && (enemyType[i] == 3))
              {
                enemyState[i] = 9;
                enemyTimer[i] = 0;
              }
              // Type 4 starts hopping after more than 4 ticks of standing, recording its starting
              // y.
              if ((enemyType[i] == 4) && (enemyTimer[i] > 4))
              {
                enemyState[i] = 12;
                enemyStartY[i] = enemyY[i];
                enemyAge[i] = 0;
              }
              if ((enemyTimer[i] > 30) && (enemyType[i] == 7))
              {
                // Type 7 returns to patrol about 19 times in 20, facing a random side (an even
                // remainder, about half the time), and fires about 1 time in 20.
                if (random.nextInt() % 10 < 9)
                {
                  enemyState[i] = 0;
                  if (random.nextInt() % 2 == 0)
                    enemyFacingRight[i] = true;
                  else {
                    enemyFacingRight[i] = false;
                  }
                }
                if (random.nextInt() % 10 == 9) {
                  enemyState[i] = 4;
                }
                enemyTimer[i] = 0;
              }
              // The stage-2 boss fires every 9 ticks once it is pinned at column 105.
              if ((enemyType[i] == 8) && (enemyTimer[i] > 8) && (mapColumn >= 105))
              {
                enemyTimer[i] = 0;
                enemyState[i] = 4;
              }
              // Stage-3 boss: charges (state 15) when the player is to its right, and resumes
              // sweeping when the player is more than 90 to its left.
              if (enemyType[i] == 10) {
                if (enemyX[i] < playerX) {
                  enemyState[i] = 15;
                }
                if (enemyX[i] - playerX > 90) {
                  enemyState[i] = 0;
                }
              }
              break;
            case 3:
              // Type 0 after an attack stands about 5 times in 6 (% 3 < 2); a second draw then
              // switches it to patrol about 1 time in 4 (% 2 == 1).
              if ((enemyTimer[i] > 5) && (enemyType[i] == 0))
              {
                if (random.nextInt() % 3 < 2) {
                  enemyState[i] = 2;
                }
                if (random.nextInt() % 2 == 1) {
                  enemyState[i] = 0;
                }
                enemyTimer[i] = 0;
              }
              // Type 3 places a type-4 enemy 10 to its left, in state 10, when its timer reaches
              // 6, then stands.
              if ((enemyType[i] == 3) && (enemyTimer[i] == 6))
              {
                spawnEnemy(enemyX[i] - 10, enemyY[i], 10, false, 4);
                enemyState[i] = 2;
                enemyTimer[i] = 0;
              }
              if ((enemyType[i] == 9) && (enemyTimer[i] == 10))
              {
                enemyState[i] = 0;
                enemyTimer[i] = 0;
              }
              break;
            case 4:
              // One volley per end of cycle; type 2 stands or patrols after its fifth shot.
              enemyShootTimer[i] += 1;
              if (enemyType[i] == 2)
              {
                if (!enemyFacingRight[i]) {
                  spawnEnemyShot(enemyX[i] - 25, enemyY[i] - 15, 1, enemyFacingRight[i]);
                }
                else
                {
                  spawnEnemyShot(enemyX[i] + 25, enemyY[i] - 15, 1, enemyFacingRight[i]);
                }
                if ((enemyShootTimer[i] > 4) && (enemyType[i] == 2))
                {
                  if (random.nextInt() % 3 < 2) {
                    enemyState[i] = 2;
                  }
                  if (random.nextInt() % 2 == 1) {
                    enemyState[i] = 0;
                  }
                  enemyShootTimer[i] = 0;
                }
              }
              if (enemyType[i] == 8)
              {
                // Stage-2 boss: about 13 times in 24 (% 12 < 1) it drops a bouncing type-3 shot
                // from x 140 (about 5 times in 6) or from x 110. Otherwise, about 1 time in 12, it
                // fires an aimed type-2 shot from 20 right of the screen centre.
                if (random.nextInt() % 12 < 1)
                {
                  if (random.nextInt() % 3 < 2) {
                    spawnEnemyShot(140, 50, 3, enemyFacingRight[i]);
                  }
                  else
                  {
                    spawnEnemyShot(110, 50, 3, enemyFacingRight[i]);
                  }
                }
                else if (random.nextInt() % 12 > 9) {
                  spawnEnemyShot(centerX + 20, centerY, 2, enemyFacingRight[i]);
                }
                enemyState[i] = 2;
              }
              // Type 9 fires a type-7 shot 32 below its y, in its facing direction.
              if (enemyType[i] == 9)
              {
                enemyState[i] = 0;
                spawnEnemyShot(enemyX[i], enemyY[i] + 32, 7, enemyFacingRight[i]);
              }
              // Stage-3 boss: from more than 30 away it fires a single type-8 beam; closer, it
              // fires the three-shot spread.
              if (enemyType[i] == 10) {
                enemyState[i] = 0;
                if (Math.abs(enemyX[i] - playerX) > 30)
                {
                  spawnEnemyShot(enemyX[i], enemyY[i], 8, enemyFacingRight[i]);
                  break;
                }
                spawnEnemyShot(enemyX[i], enemyY[i], 4, enemyFacingRight[i]);
                spawnEnemyShot(enemyX[i], enemyY[i], 5, enemyFacingRight[i]);
                spawnEnemyShot(enemyX[i], enemyY[i], 6, enemyFacingRight[i]);
              }
              break;
            // An enemy finishing state 6 (the explosions spawned on kills) frees its slot. From
            // mapColumn 100 on, any finished explosion marks the stage clear.
            case 6:
              enemyActive[i] = false;
              if ((mapColumn >= 100) && (stageNumber == 1) && (!stageClear))
              {
                stageClear = true;
              }
              if ((mapColumn >= 100) && (stageNumber == 2) && (!stageClear))
              {
                stageClear = true;
              }
              if ((mapColumn >= 100) && (stageNumber == 3) && (!stageClear))
              {
                stageClear = true;
              }
              break;
            case 8:
              // State 8 returns to patrol when its timer reaches 8.
              if (enemyTimer[i] == 8)
              {
                enemyState[i] = 0;
                enemyTimer[i] = 0;
              }
              break;
            case 9:
              // Type 3 attacks when its timer reaches 8; type 12 waits here until enemyTriggered
              // is raised.
              if ((enemyTimer[i] == 8) && (enemyType[i] != 12))
              {
                enemyState[i] = 3;
                enemyTimer[i] = 0;
              }
              if ((enemyType[i] == 12) && (enemyTriggered))
              {
                enemyTriggered = false;
                enemyState[i] = 4;
              }
              break;
            case 10:
              // State 10 lasts until enemyTimer reaches 4, then the enemy falls (state 11).
              if (enemyTimer[i] == 4)
              {
                enemyState[i] = 11;
                enemyTimer[i] = 0;
              }
              break;
            case 11:
              // Landing from the fall starts the hop.
              if ((enemyTerrain[1]) && (enemyType[i] == 4))
              {
                enemyState[i] = 12;
              }
              break;
            case 12:
              // The hop ends on landing; type 9's leap ends at the screen's vertical centre,
              // followed by a shot.
              if (((enemyType[i] == 4) || (enemyType[i] == 12)) && (enemyTerrain[1]))
              {
                enemyState[i] = 2;
              }
              if ((enemyType[i] == 9) && (enemyY[i] >= centerY)) {
                enemyState[i] = 4;
              }
              break;
            case 14:
              if (enemyType[i] == 0) {
                enemyState[i] = 2;
              }
              break;
            case 15:
              // The charge ends when the boss is back at y 120 after more than 60 phase ticks, or
              // when the enemy is below y 120.
              if (((enemyType[i] == 10) && (enemyY[i] == 120) && (enemyPhaseTimer > 60)) || (enemyY[i] > 120))
              {
                enemyPhaseTimer = 0;
                enemyState[i] = 2;
              }
              break;
            case 16:
              if (enemyAnimCounter[i] > 5) {
                enemyState[i] = 0;
                enemyAnimCounter[i] = 0;
              }
              break;
            default:
              break;
            }
          }
          // Points every active orbit shot at 6 per axis toward this enemy. With several enemies,
          // the last one processed wins. These velocities only take effect on ticks when
          // updateOrbitShots is skipped, because updateOrbitShots overwrites positions.
          for (int k = 0; k < 6; k++) {
            if (orbitShotActive[k]) {
              if (enemyX[i] < orbitShotX[k]) {
                orbitShotDX[k] = -6;
              }
              if (enemyX[i] > orbitShotX[k]) {
                orbitShotDX[k] = 6;
              }
              if (enemyY[i] < orbitShotY[k]) {
                orbitShotDY[k] = -6;
              }
              if (enemyY[i] > orbitShotY[k]) {
                orbitShotDY[k] = 6;
              }
            }
          }

          // Contact hurts only after the respawn invulnerability (respawnTimer above 26) or once
          // the stage is clear, and not during death states 23 to 27. Explosions (type 11) never
          // hurt. Tolerance is enemyHeight/2 + 16 vertically and enemyWidth/2 + 16 horizontally.
          if (((respawnTimer > 26) || (stageClear)) && (Math.abs(playerY - enemyY[i]) <= enemyHeight[enemyType[i]] / 2 + 16) && (Math.abs(playerX - enemyX[i]) <= enemyWidth[enemyType[i]] / 2 + 16) && ((playerState < 23) || (playerState > 27)) && (enemyType[i] != 11))
          {
            // Type-0 enemies hurt only on frames 3 to 14. The continue skips the rest of this
            // enemy's update for the tick, including its timers, enemyTick and enemyAlive.
            if ((enemyType[i] == 0) && ((enemyFrame[i] > 14) || (enemyFrame[i] < 3))) {
              continue;
            }
            playerState = 23;
          }
          // These per-slot timers count every tick the enemy is active.
          enemyTimer[i] += 1;
          enemySubTimer[i] += 1;
          enemyAge[i] += 1;
          enemyTick += 1;
          if (enemyTick > 20) {
            enemyTick = 0;
          }
          enemyAlive = true;
          if ((enemyType[i] == 13) && (enemyFrame[i] == 4))
            enemyTriggered = true;
        }
      }
      // Player shots: each is moved, scrolled and retired off screen (x outside 0 to screenWidth,
      // y outside 0 to 160), then reacts to bulletHit by type.
      for (int i = 0; i < 20; i++) {
        if (bulletActive[i]) {
          bulletX[i] += bulletDX[i];
          bulletY[i] += bulletDY[i];
          bulletX[i] -= scrollSpeed;
          if ((bulletX[i] > screenWidth) || (bulletX[i] < 0) || (bulletY[i] < 0) || (bulletY[i] > 160))
          {
            bulletActive[i] = false;
            bulletAge[i] = 0;
          }
          switch (bulletType[i]) {
          case 0:
            // Types 0, 2 and 3 vanish on their first hit.
            if (bulletHit[i]) {
              bulletActive[i] = false;
            }
            break;
          case 1:
            // A type-1 shot stops on a hit and, while it still overlaps, damages the enemy again
            // on each following tick. On its third hit tick it is replaced by a rising type-2 shot
            // in another free slot.
            if (bulletHit[i]) {
              bulletDX[i] = 0;
              bulletDY[i] = 0;
              bulletFrame[i] += 1;
              if (bulletFrame[i] == 3) {
                spawnBullet(bulletX[i], bulletY[i], 2, false, false, facingRight);
                bulletActive[i] = false;
              }
            }
            break;
          case 2:
            // Type 2 rises 6 per tick after its first move, which uses spawnBullet's sideways
            // speed of 16.
            bulletDY[i] = -6;
            bulletDX[i] = 0;
            if (bulletHit[i])
              bulletActive[i] = false;
            break;
          case 3:
            if (bulletHit[i]) {
              bulletActive[i] = false;
            }
            break;
          case 4:
            // Sideways type-4 lob: moves 16 per tick through age 5, then 6 per tick, with dy
            // growing by 2 each tick and frames cycling 0 to 6.
            if (!bulletVertical[i]) {
              if (bulletAge[i] < 6) {
                if (bulletRight[i])
                  bulletDX[i] = 16;
                else {
                  bulletDX[i] = -16;
                }
                bulletDY[i] = 0;
              }
              if (bulletAge[i] > 5) {
                if (bulletRight[i])
                  bulletDX[i] = 6;
                else {
                  bulletDX[i] = -6;
                }
                bulletDY[i] += 2;
                bulletFrame[i] += 1;
                if (bulletFrame[i] == 7)
                  bulletFrame[i] = 0;
              }
            }
            else {
              // Upward lob: climbs 16 per tick through age 5, then drifts 3 sideways and falls 6
              // per tick. Its frame counts from -6 to 0, with 1 wrapping to -6, and paint offsets
              // it by 6.
              if (bulletAge[i] < 6) {
                bulletDX[i] = 0;
                bulletDY[i] = -16;
              }
              if (bulletAge[i] > 5) {
                if (bulletRight[i])
                  bulletDX[i] = 3;
                else {
                  bulletDX[i] = -3;
                }
                bulletDY[i] = 6;
                bulletFrame[i] += 1;
                if (bulletFrame[i] + 6 == 7)
                  bulletFrame[i] = -6;
              }
            }
            if (bulletHit[i]) {
              bulletActive[i] = false;
              bulletAge[i] = 0;
            }
            break;
          default:
            break;
          }
          // This runs even on the tick a slot is retired, so a slot whose age was just reset holds
          // 1 when spawnBullet reuses it.
          bulletAge[i] += 1;
        }
      }
      for (int i = 0; i < 5; i++) {
        if (itemActive[i]) {
          // The off-screen test uses x before this tick's scroll, so the item still moves and can
          // be collected this tick.
          if ((itemActive[i]) && (itemX[i] < -10)) {
            itemActive[i] = false;
          }
          itemX[i] -= scrollSpeed;
          switch (itemType[i]) {
          case 0:
            // Coin: frames 0 to 2; touching it within 10 pixels on both axes collects it for 5
            // points.
            itemFrame[i] += 1;
            if (itemFrame[i] == 3) {
              itemFrame[i] = 0;
            }
            if ((Math.abs(playerX - itemX[i]) <= 10) && (Math.abs(playerY - itemY[i]) <= 10)) {
              itemActive[i] = false;
              score += 5;
            }
            break;
          // Type 1 is a crate. It absorbs itemHitsInit[1] = 5 shots, consuming each one, then
          // turns into a type-0 coin in another slot.
          case 1:
            // Crate hits use the crate's half-size of 10 plus half the shot's size, and remove the
            // shot directly. The coin takes another free slot, since the crate's is still active,
            // and is lost if none is free.
            for (int k = 0; k < 20; k++) {
              if ((bulletActive[k]) && (Math.abs(bulletY[k] - itemY[i]) <= 10 + bulletHeight[bulletType[k]] / 2) && (Math.abs(bulletX[k] - itemX[i]) <= 10 + bulletWidth[bulletType[k]] / 2))
              {
                itemHits[i] -= 1;
                if (itemHits[i] == 0) {
                  spawnItem(itemX[i], itemY[i], 0);
                  itemActive[i] = false;
                }
                bulletActive[k] = false;
              }
            }
            break;
          case 2:
            // Weapon pickups: type 2 gives weapon 1 and type 3 gives weapon 2.
            if ((Math.abs(playerX - itemX[i]) <= 10) && (Math.abs(playerY - itemY[i]) <= 10)) {
              itemActive[i] = false;
              weaponType = 1;
            }
            break;
          case 3:
            if ((Math.abs(playerX - itemX[i]) <= 10) && (Math.abs(playerY - itemY[i]) <= 10)) {
              itemActive[i] = false;
              weaponType = 2;
            }
            break;
          case 4:
            // Companion pickups 4, 5 and 6 request patterns 0, 1 and 2.
            if ((Math.abs(playerX - itemX[i]) <= 10) && (Math.abs(playerY - itemY[i]) <= 10)) {
              itemActive[i] = false;
              pendingPattern = 0;
              pendingStart = true;
            }
            break;
          case 5:
            if ((Math.abs(playerX - itemX[i]) <= 10) && (Math.abs(playerY - itemY[i]) <= 10)) {
              itemActive[i] = false;
              pendingPattern = 1;
              pendingStart = true;
            }
            break;
          case 6:
            if ((Math.abs(playerX - itemX[i]) <= 10) && (Math.abs(playerY - itemY[i]) <= 10)) {
              itemActive[i] = false;
              pendingPattern = 2;
              pendingStart = true;
            }
            break;
          default:
            break;
          }
        }
      }
      // Falling below y 165 costs a life: the player is pinned at y 175 and enters the hit
      // sequence, whose rise from 175 takes 14 ticks in state 26 to pass above y 10.
      if ((playerY > 165) && ((playerState < 23) || (playerState > 27)))
      {
        playerY = 175;
        playerDY = 0;
        playerState = 23;
      }
      // The stage advances more than 30 ticks after the clear, counted only while playerState is
      // below 23. Each branch clears stageClear, so only one branch runs per tick. Stage 3 leads
      // to state 9, which restarts stage 1 with score and lives reset.
      if ((stageClear) && (playerState < 23))
      {
        stageTimer += 1;
        if ((stageNumber == 1) && (stageClear) && (stageTimer > 30))
        {
          stageNumber = 2;
          gameState = 10;
          stageClear = false;
          stageTimer = 0;
        }
        if ((stageNumber == 2) && (stageClear) && (stageTimer > 30))
        {
          stageNumber = 3;
          gameState = 11;
          stageClear = false;
          stageTimer = 0;
        }
        if ((stageNumber == 3) && (stageClear) && (stageTimer > 30))
        {
          stageNumber = 1;
          gameState = 9;
          stageClear = false;
          stageTimer = 0;
        }
      }
      for (int i = 0; i < 16; i++)
      {
        if (enemyShotActive[i]) {
          switch (enemyShotType[i]) {
          // Type 1 flies 8 per tick. From timer 6 it climbs 2 faster each tick and, starting from
          // timer 0, it is removed when dy reaches -12 at timer 11.
          case 1:
            enemyShotTimer[i] += 1;
            if (!enemyShotRight[i])
              enemyShotDX[i] = -8;
            else {
              enemyShotDX[i] = 8;
            }
            if (enemyShotTimer[i] >= 6) {
              enemyShotDY[i] -= 2;
            }
            if (enemyShotDY[i] <= -12) {
              enemyShotActive[i] = false;
              enemyShotTimer[i] = 0;
            }
            break;
          case 2:
            // Type 2 follows the boss-to-player direction recomputed each tick while the stage-2
            // boss is active, not a path from the shot itself.
            enemyShotDX[i] = aimVector[0] / 10;
            enemyShotDY[i] = aimVector[1] / 10;
            break;
          case 3:
            // Type 3 falls 7 per tick until y 144, bounces up and to the left, and turns down
            // again once back above y 60. % 3 == 1 and % 3 == 2 each hold about 1 time in 6, and
            // they pick the faster speeds.
            if (!enemyShotBounced[i]) {
              enemyShotDY[i] = 7;
              enemyShotDX[i] = 0;
            }
            if (enemyShotY[i] >= 144)
            {
              if (random.nextInt() % 3 == 1) {
                enemyShotDX[i] = -6;
              }
              else {
                enemyShotDX[i] = -5;
              }
              if (random.nextInt() % 3 == 2) {
                enemyShotDY[i] = -7;
              }
              else {
                enemyShotDY[i] = -5;
              }
              enemyShotBounced[i] = true;
            }
            if ((enemyShotY[i] <= 60) && (enemyShotBounced[i])) {
              if (random.nextInt() % 3 == 1) {
                enemyShotDX[i] = -6;
              }
              else {
                enemyShotDX[i] = -5;
              }
              if (random.nextInt() % 3 == 2) {
                enemyShotDY[i] = 7;
                break;
              }
              enemyShotDY[i] = 5;
            }
            break;
          case 4:
            // Types 4 to 6 form the spread: each rises 4 per tick for frames 0 to 2, then dy grows
            // by 1 per tick. Type 4 goes straight up; type 5 moves left at 4 through frame 5 and
            // slows to 2 by frame 7, and type 6 mirrors it to the right.
            enemyShotDX[i] = 0;
            if (enemyShotFrame[i] < 3) {
              enemyShotDY[i] = -4;
            }
            else {
              enemyShotDY[i] += 1;
            }
            enemyShotFrame[i] += 1;
            break;
          case 5:
            if (enemyShotFrame[i] < 6) {
              enemyShotDX[i] = -4;
            }
            if ((enemyShotDX[i] < -2) && (enemyShotFrame[i] > 5)) {
              enemyShotDX[i] += 1;
            }
            if (enemyShotFrame[i] < 3) {
              enemyShotDY[i] = -4;
            }
            else {
              enemyShotDY[i] += 1;
            }
            enemyShotFrame[i] += 1;
            break;
          case 6:
            if (enemyShotFrame[i] < 6) {
              enemyShotDX[i] = 4;
            }
            if ((enemyShotDX[i] > 2) && (enemyShotFrame[i] > 5)) {
              enemyShotDX[i] -= 1;
            }
            if (enemyShotFrame[i] < 3) {
              enemyShotDY[i] = -4;
            }
            else {
              enemyShotDY[i] += 1;
            }
            enemyShotFrame[i] += 1;
            break;
          case 7:
            // Types 7 and 8 fly level at 14 per tick.
            if (enemyShotRight[i])
              enemyShotDX[i] = 14;
            else {
              enemyShotDX[i] = -14;
            }
            enemyShotDY[i] = 0;
            break;
          case 8:
            if (enemyShotRight[i])
              enemyShotDX[i] = 14;
            else {
              enemyShotDX[i] = -14;
            }
            enemyShotDY[i] = 0;
            break;
          default:
            break;
          }
          enemyShotX[i] += enemyShotDX[i];
          enemyShotY[i] += enemyShotDY[i];
          enemyShotX[i] -= scrollSpeed;
          if ((enemyShotActive[i]) && (enemyShotType[i] != 9))
          {
            // Type 7 may start off screen, so it gets wide horizontal bounds of -176 to 352.
            if (enemyShotType[i] == 7) {
              if ((enemyShotX[i] > 352) || (enemyShotX[i] < -176) || (enemyShotY[i] < 0) || (enemyShotY[i] > 160))
              {
                enemyShotActive[i] = false;
                enemyShotFrame[i] = 0;
              }
            } else if ((enemyShotX[i] > screenWidth) || (enemyShotX[i] < 0) || (enemyShotY[i] < 0) || (enemyShotY[i] > 160))
            {
              enemyShotActive[i] = false;
              enemyShotFrame[i] = 0;
            }
          }
          // Tolerance is half the shot's height + 12 against the vertical distance and half its
          // width + 12 against the horizontal one. In player state 6 the box moves 20 down and
          // narrows vertically to half the height + 6.
          if ((respawnTimer > 26) && ((playerState < 23) || (playerState > 28)))
          {
            if (playerState == 6) {
              if ((Math.abs(playerY + 20 - enemyShotY[i]) <= this.enemyShotHeight[enemyShotType[i]] / 2 + 6) && (Math.abs(playerX - enemyShotX[i]) <= this.enemyShotWidth[enemyShotType[i]] / 2 + 12))
              {
                playerState = 23;
              }
            }
            else if ((Math.abs(playerY - enemyShotY[i]) <= this.enemyShotHeight[enemyShotType[i]] / 2 + 12) && (Math.abs(playerX - enemyShotX[i]) <= this.enemyShotWidth[enemyShotType[i]] / 2 + 12))
            {
              playerState = 23;
            }
          }
        }
      }
      // Chooses the companion's velocity for the next tick's move.
      steerCompanion();
      if (mapLoaded != 0) {
        // Cleared on the first play tick after a stage load.
        mapLoaded = 0;
        return;
      }
      break;
    case 9:
      // Waits 5 ticks at 200 ms (1 s) before loading; the resets above repeat on each of those
      // ticks. Boss art from state 12 is dropped, and the regular enemy sprites it freed are loaded
      // again, before map1 loads.
      frameDelay = 200;
      loadCounter += 1;
      stageNumber = 1;
      stageClear = false;
      score = 0;
      lifeCounter = 30;
      companionActive = false;
      weaponType = 0;
      if (loadCounter == 5) {
        this.mapTiles = null;
        this.enemy8Image = null;
        enemyShotImage3 = null;
        enemyShotImage2 = null;
        this.enemy100Image = null;
        enemyShotImage4 = null;
        System.gc();
        try {
          this.enemy0Image = Image.createImage("/Enemy0.png");
          this.enemy1Image = Image.createImage("/Enemy1.png");
          this.enemy2Image = Image.createImage("/Enemy2.png");
          this.enemy5Image = Image.createImage("/Enemy5.png");
          this.enemy60Image = Image.createImage("/Enemy60.png");
          this.mapTiles = Image.createImage("/map" + stageNumber + ".png");
          loadMap(stageNumber);
        }
        catch (Exception e) {
          System.out.println("image err");
        }
        // resetPlayerState runs only while mapLoaded is 0, which holds here because every play
        // tick clears it.
        if (mapLoaded == 0) {
          resetPlayerState();
          mapLoaded += 1;
        }
        this.bossLoaded = false;
        mapColumn = 7;
        loadCounter = 0;
        gameState = 8;
        return;
      }
      break;
    case 10:
      // Stage-2 load: each tick at 200 ms does one step, chosen by loadCounter. It frees the
      // stage-1 boss art and the map first, reloads the enemy art, loads the map at step 9 and
      // enters play at 10. Score and lives carry over.
      frameDelay = 200;
      loadCounter += 1;
      stageClear = false;
      System.gc();
      try {
        switch (loadCounter) {
        case 1:
          this.enemy9Image = null;
          this.mapTiles = null;
          System.gc();
          break;
        case 2:
          this.enemy0Image = Image.createImage("/Enemy0.png");
          break;
        case 3:
          this.enemy1Image = Image.createImage("/Enemy1.png");
          break;
        case 4:
          this.enemy2Image = Image.createImage("/Enemy2.png");
          break;
        case 5:
          this.enemy5Image = Image.createImage("/Enemy5.png");
          break;
        case 8:
          this.enemy60Image = Image.createImage("/Enemy60.png");
          break;
        case 9:
          this.mapTiles = Image.createImage("/map" + stageNumber + ".png");
          loadMap(stageNumber);
          break;
        case 10:
          if (mapLoaded == 0) {
            resetPlayerState();
            mapLoaded += 1;
          }
          this.bossLoaded = false;
          gameState = 8;
          mapColumn = 7;
          loadCounter = 0;
          break;
        default:
          break;
        }
        return;
      }
      catch (Exception e) {
        System.out.println("image err");
        return;
      }
    case 11:
      // Stage-3 load: waits five ticks, then frees the map, the stage-2 boss sprite and EShot2,
      // and reloads the enemy art and the map; score and lives carry over.
      frameDelay = 200;
      loadCounter += 1;
      stageClear = false;
      if (loadCounter == 5) {
        this.mapTiles = null;
        this.enemy8Image = null;
        enemyShotImage2 = null;
        System.gc();
        try {
          this.enemy0Image = Image.createImage("/Enemy0.png");
          this.enemy1Image = Image.createImage("/Enemy1.png");
          this.enemy2Image = Image.createImage("/Enemy2.png");
          this.enemy5Image = Image.createImage("/Enemy5.png");
          this.enemy60Image = Image.createImage("/Enemy60.png");
          this.mapTiles = Image.createImage("/map" + stageNumber + ".png");
          loadMap(stageNumber);
        }
        catch (Exception e) {
          System.out.println("image err");
        }
        if (mapLoaded == 0) {
          resetPlayerState();
          mapLoaded += 1;
        }
        this.bossLoaded = false;
        gameState = 8;
        mapColumn = 7;
        loadCounter = 0;
        return;
      }
      break;
    case 12:
      // Frees the regular enemy sprites and loads this stage's boss art once, guarded by
      // bossLoaded. The warning then shows for 10 ticks, 1 s at 100 ms. Regular enemies still
      // alive leave with their sprites; explosions (type 11) keep theirs.
      warningTimer += 1;
      // The loop stops once bossLoaded is set, so regular enemies are cleared only on the first
      // warning tick.
      for (int i = 0; (i < 5) && (!this.bossLoaded); i++) {
        if (enemyType[i] != 11) {
          enemyActive[i] = false;
        }
      }
      // Each stage loads its boss art here. The boss enemy itself is placed later by paint's spawn
      // table, at column 105 on stages 1 and 3 and at column 100 on stage 2.
      if ((stageNumber == 1) && (!this.bossLoaded)) {
        this.enemy0Image = null;
        this.enemy1Image = null;
        this.enemy2Image = null;
        this.enemy3Image = null;
        this.enemy4Image = null;
        this.enemy5Image = null;
        this.enemy60Image = null;
        System.gc();
        try {
          this.enemy9Image = Image.createImage("/Enemy9.png");
        }
        catch (Exception e)
        {
          System.out.println("image err");
        }
        this.bossLoaded = true;
      }
      if ((stageNumber == 2) && (!this.bossLoaded)) {
        this.enemy0Image = null;
        this.enemy1Image = null;
        this.enemy2Image = null;
        this.enemy3Image = null;
        this.enemy4Image = null;
        this.enemy5Image = null;
        this.enemy60Image = null;
        System.gc();
        try {
          this.enemy8Image = Image.createImage("/Enemy8.png");
          enemyShotImage3 = Image.createImage("/EShot3.png");
          enemyShotImage2 = Image.createImage("/EShot2.png");
        }
        catch (Exception e)
        {
          System.out.println("image err");
        }
        this.bossLoaded = true;
      }
      if ((stageNumber == 3) && (!this.bossLoaded)) {
        this.enemy0Image = null;
        this.enemy1Image = null;
        this.enemy2Image = null;
        this.enemy3Image = null;
        this.enemy4Image = null;
        this.enemy5Image = null;
        this.enemy60Image = null;
        System.gc();
        try {
          this.enemy100Image = Image.createImage("/Enemy100.png");
          enemyShotImage4 = Image.createImage("/EShot4.png");
          enemyShotImage0 = Image.createImage("/EShot0.png");
        }
        catch (Exception e)
        {
          System.out.println("image err");
        }
        this.bossLoaded = true;
      }
      if (warningTimer >= 10) {
        gameState = 8;
        warningTimer = 0;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Applies the key flags once per tick, before updateState. Menus act on presses. In play, the
   * keys switch playerState and, for states up to 12, rebuild playerDX from scratch each tick.
   */
  public final void processInput()
  {
    // The left soft key is consumed here once per press. In play it opens the pause menu unless
    // the game is over.
    if (leftSoftPressed) {
      switch (gameState) {
      // Title menu: 0 starts asset loading (state 7), 1 toggles sound, 2 opens help and 3 exits.
      case 3:
        switch (menuIndex) {
        case 0:
          gameState = 7;
          break;
        case 1:
          // optionFlags[0] set means sound off; musicPlaying is written to match, and the run
          // loop's stop branch acts on it, since a menu is not play.
          if (optionFlags[0]) {
            optionFlags[0] = false;
            musicPlaying = true;
            break;
          }
          optionFlags[0] = true;
          musicPlaying = false;
          break;
        case 2:
          gameState = 6;
          break;
        case 3:
          try {
            this.midlet.notifyDestroyed();
          }
          catch (Exception e)
          {
          }
          break;
        default:
          break;
        }
        break;
      case 4:
        // Pause menu: 0 resumes, 1 starts a new game through the stage-1 load (state 9), 2 toggles
        // sound, 3 opens help and 4 exits. Any selection also lifts a pause.
        if (pausedFlag) {
          pausedFlag = false;
        }
        switch (menuIndex) {
        case 0:
          System.out.println("fu");
          gameState = 8;
          break;
        case 1:
          loadProgress = 0;
          mapColumn = 1;
          loadRed = 0;
          loadGreen = 0;
          loadBlue = 250;
          resetGame();
          gameState = 9;
          break;
        case 2:
          if (optionFlags[0]) {
            optionFlags[0] = false;
            musicPlaying = true;
            break;
          }
          optionFlags[0] = true;
          musicPlaying = false;
          break;
        case 3:
          gameState = 6;
          break;
        case 4:
          try {
            this.midlet.notifyDestroyed();
          }
          catch (Exception e)
          {
          }
          break;
        default:
          break;
        }
        break;
      case 5:
        if (optionFlags[0]) {
          optionFlags[0] = false;
          musicPlaying = true;
          break;
        }
        optionFlags[0] = true;
        musicPlaying = false;
        break;
      case 6:
        // Help pages advance 0, 1, 2, 3 and then stay on 3.
        if (helpPage <= 1) {
          helpPage += 1;
          break;
        }
        helpPage = 3;
        break;
      case 8:
        System.out.println("ii");
        if (!gameOver) {
          gameState = 4;
        }
        break;
      default:
        break;
      }
      leftSoftPressed = false;
    }

    if (rightSoftPressed) {
      // From the sound or help screen, goes back to the pause menu if a game is under way,
      // otherwise to the title.
      switch (gameState) {
      case 5:
        if (!stageActive) {
          gameState = 3;
          break;
        }
        gameState = 4;
        break;
      case 6:
        if (!stageActive)
          gameState = 3;
        else
          gameState = 4;
        helpPage = 0;
        break;
      default:
        break;
      }
      rightSoftPressed = false;
    }

    if (key5Held) {
      // The select or 5 key repeats the left soft key's menu actions; in play it starts a jump
      // from any state below 13.
      switch (gameState) {
      case 3:
        switch (menuIndex) {
        case 0:
          gameState = 7;
          break;
        case 1:
          if (optionFlags[0]) {
            optionFlags[0] = false;
            musicPlaying = true;
            break;
          }
          optionFlags[0] = true;
          musicPlaying = false;
          break;
        case 2:
          gameState = 6;
          break;
        case 3:
          try {
            this.midlet.notifyDestroyed();
          }
          catch (Exception e)
          {
          }
          break;
        default:
          break;
        }
        break;
      case 4:
        switch (menuIndex) {
        case 0:
          gameState = 8;
          break;
        case 1:
          loadProgress = 0;
          mapColumn = 1;
          loadRed = 0;
          loadGreen = 0;
          loadBlue = 250;
          resetGame();
          gameState = 9;
          break;
        case 2:
          if (optionFlags[0]) {
            optionFlags[0] = false;
            musicPlaying = true;
            break;
          }
          optionFlags[0] = true;
          musicPlaying = false;
          break;
        case 3:
          gameState = 6;
          break;
        case 4:
          try {
            this.midlet.notifyDestroyed();
          }
          catch (Exception e)
          {
          }
          break;
        default:
          break;
        }
        break;
      case 5:
        if (optionFlags[0]) {
          optionFlags[0] = false;
          musicPlaying = true;
          break;
        }
        optionFlags[0] = true;
        musicPlaying = false;
        break;
      case 6:
        if (helpPage <= 1) {
          helpPage += 1;
          break;
        }
        helpPage = 3;
        break;
      case 8:
        if (playerState < 13) {
          playerState = 13;
        }
        break;
      default:
        break;
      }
      key5Held = false;
    }

    if (leftHeld) {
      // In play, left turns the player, except in states 12 to 15, and turns the companion too.
      // Jumps drift left 5 unless blocked or x is below 10; crouch frame 11 starts the 20-22 crawl
      // at 2 per tick.
      switch (gameState) {
      case 6:
        if (helpPage <= 1) {
          helpPage += 1;
          break;
        }
        helpPage = 3;
        break;
      case 8:
        if ((playerState < 12) || (playerState > 15)) {
          facingRight = false;
        }
        if (companionActive) {
          companionFacingRight = false;
        }
        if (((playerState == 13) || (playerState == 14)) && (canMoveLeft))
          playerDX = -5;
        if (((playerState == 13) || (playerState == 14)) && ((!canMoveLeft) || (playerX < 10)))
        {
          playerDX = 0;
        }
        if (playerState == 11) {
          if (playerX < 10) {
            playerDX = 0;
          }
          else {
            playerDX = -2;
          }
          stateReverse = false;
          playerState = 20;
        }
        if (playerState == 29) {
          idleTimer = 5;
        }
        break;
      default:
        break;
      }
    }

    if (upHeld) {
      switch (gameState) {
      // Up wraps the title cursor from 0 to 3 and the pause cursor from 0 to 4, and is cleared so
      // a held key moves the cursor once. In play it switches states 0 to 10 to firing upward
      // (12).
      case 3:
        if (menuIndex > 0)
          menuIndex -= 1;
        else {
          menuIndex = 3;
        }
        upHeld = false;
        break;
      case 4:
        if (menuIndex > 0)
          menuIndex -= 1;
        else {
          menuIndex = 4;
        }
        upHeld = false;
        break;
      case 6:
        if (helpPage > 0)
          helpPage -= 1;
        else {
          helpPage = 0;
        }
        upHeld = false;
        break;
      case 8:
        if (playerState < 11) {
          playerDX = 0;
          playerState = 12;
        }
        break;
      default:
        break;
      }
    }

    if (downHeld) {
      switch (gameState) {
      case 3:
        // Down stops one past the last row (4 on the title, 5 in the pause menu), and paint wraps
        // that to 0. In play it crouches from states below 9 and drops from a ledge while
        // airborne.
        if (menuIndex < 4)
          menuIndex += 1;
        else {
          menuIndex = 0;
        }
        downHeld = false;
        break;
      case 4:
        if (menuIndex < 5)
          menuIndex += 1;
        else {
          menuIndex = 0;
        }
        downHeld = false;
        break;
      case 6:
        if (helpPage <= 1) {
          helpPage += 1;
        } else {
          helpPage = 3;
        }
        downHeld = false;
        break;
      case 8:
        if (playerState < 9) {
          playerDX = 0;
          playerState = 9;
        }
        if ((playerState == 22) && (airborne))
        {
          playerState = 13;
          this.playerFalling = true;
        }
        if (playerState == 29) {
          idleTimer = 5;
        }
        break;
      default:
        break;
      }
    }

    if (key0Held) {
      switch (gameState) {
      case 8:
        // Key 0 starts the idle animation from standing.
        if (playerState == 0) {
          playerState = 2;
        }
        break;
      default:
        break;
      }
    }

    if (rightHeld) {
      switch (gameState) {
      // In play, right turns the player and the companion. In a jump the player moves right 5
      // directly until x 100, and from there the world scrolls instead. Crouch frames 9 and 10
      // stop at a wall or past x 90.
      case 8:
        if ((playerState < 12) || (playerState > 15)) {
          facingRight = true;
        }
        if (companionActive) {
          companionFacingRight = true;
        }
        if (((playerState == 13) || (playerState == 14)) && (canMoveRight))
        {
          if (playerX < 100)
            playerX += 5;
          else {
            scrollSpeed = 5;
          }
        }
        if ((stageNumber == 1) && ((playerState == 9) || (playerState == 10)) && ((!canMoveRight) || (playerX > 90)))
        {
          playerDX = 0;
        }
        if ((stageNumber == 2) && ((playerState == 9) || (playerState == 10)) && ((!canMoveRight) || (playerX > 90)))
        {
          playerDX = 0;
        }
        if ((stageNumber == 3) && ((playerState == 9) || (playerState == 10)) && ((!canMoveRight) || (playerX > 90)))
        {
          playerDX = 0;
        }
        if (playerState >= 22) {
          scrollSpeed = 0;
        }
        // Scrolling: each stage allows it up to its last column (107, 105, 110), outside states 9
        // to 12 and 22 and above. scrollSpeed moves enemies and shots, while the map image itself
        // moves only when the player is right of x 40.
        if ((stageNumber == 1) && (canMoveRight) && ((playerState < 9) || (playerState > 12)) && (playerState < 22) && (mapColumn <= 107))
        {
          scrollSpeed = 5;
          if (playerX > 40)
            scrollOffset -= scrollSpeed;
        }
        if ((stageNumber == 2) && (canMoveRight) && ((playerState < 9) || (playerState > 12)) && (playerState < 22) && (mapColumn <= 105))
        {
          scrollSpeed = 5;
          if (playerX > 40)
            scrollOffset -= scrollSpeed;
        }
        if ((stageNumber == 3) && (canMoveRight) && ((playerState < 9) || (playerState > 12)) && (playerState < 22) && (mapColumn <= 110))
        {
          scrollSpeed = 5;
          if (playerX > 40)
            scrollOffset -= scrollSpeed;
        }
        if (playerState == 29) {
          idleTimer = 5;
        }
        break;
      default:
        break;
      }
    }
    switch (gameState)
    {
    case 8:
      // scrollSpeed is zeroed unless right is held and not blocked, and also on running frames 7
      // and 8.
      if ((!rightHeld) || (!canMoveRight) || (playerState == 7) || (playerState == 8))
      {
        scrollSpeed = 0;
      }
      // States above 12 keep their velocity. The other states get dx and dy rebuilt from the keys
      // each tick, ±5 horizontally, stopping at x 110 on the right and x 10 on the left.
      if (playActive) {
        if (playerState > 12) {
          return;
        }
        playerDX = 0;
        playerDY = 0;
        if ((leftHeld) && (!upHeld) && (!downHeld) && (playerState < 22))
        {
          if (canMoveLeft) {
            playerDX = -5;
          }
          facingRight = false;
        }
        if ((rightHeld) && (!upHeld) && (!downHeld) && (playerState < 22))
        {
          if (canMoveRight) {
            playerDX = 5;
          }
          facingRight = true;
        }
        if ((playerX > 110) && (rightHeld)) {
          playerDX = 0;
        }
        if ((playerX <= 10) && (leftHeld)) {
          playerDX = 0;
        }
        // Standing, idle and running frames 7 and 8 turn with the motion, start running on a
        // sideways key, and record the jump base.
        if (((playerState >= 0) && (playerState <= 2)) || (playerState == 7) || (playerState == 8))
        {
          if (playerDX < 0)
            facingRight = false;
          else if (playerDX > 0) {
            facingRight = true;
          }
          if (((rightHeld) || (leftHeld)) && (!upHeld) && (!downHeld))
          {
            playerState = 3;
          }
          recordJumpBase();
        }
        // With no key held, states 3 to 12 return to standing.
        if ((playerDX == 0) && (playerDY == 0) && (playerState < 13) && (!upHeld) && (!downHeld) && (!rightHeld) && (!leftHeld) && (playerState > 2) && (!key5Held))
        {
          playerState = 0;
        }
      }
      return;
    default:
      return;
    }
  }

  public final void keyPressed(int keyCode)
  {
    // While paused in play, only the soft keys get through.
    if ((gameState == 8) && (pausedFlag) && (keyCode != -7) && (keyCode != -6))
    {
      return;
    }
    // Codes -1 to -5 are the up, down, left, right and select keys. -6 and -7 are
    // FullCanvas.KEY_SOFTKEY1 and KEY_SOFTKEY2.
    if ((keyCode == -1) || (keyCode == KEY_NUM2)) {
      upHeld = true;
    }
    if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
      downHeld = true;
    }
    if ((keyCode == -3) || (keyCode == KEY_NUM4)) {
      leftHeld = true;
    }
    if ((keyCode == -4) || (keyCode == KEY_NUM6)) {
      rightHeld = true;
    }
    if ((keyCode == -5) || (keyCode == KEY_NUM5)) {
      key5Held = true;
    }
    // The left soft key also lifts a pause, and then opens the pause menu in play.
    if (keyCode == -6) {
      if (pausedFlag) {
        pausedFlag = false;
      }
      leftSoftPressed = true;
    }
    if (keyCode == -7) {
      rightSoftPressed = true;
    }
    // The right soft key toggles the pause in play unless the game is over. The test reads the
    // flag, which stays set while the key is held, so another key pressed meanwhile also toggles
    // the pause.
    if ((gameState == 8) && (rightSoftPressed) && (!gameOver))
    {
      if (!pausedFlag)
        pausedFlag = true;
      else {
        pausedFlag = false;
      }
    }
    if (keyCode == KEY_NUM0)
      key0Held = true;
  }

  public final void keyReleased(int keyCode)
  {
    // A release clears the flag, so a press and release that both arrive between two ticks leave
    // nothing for processInput to see.
    if ((keyCode == -1) || (keyCode == KEY_NUM2)) {
      upHeld = false;
    }
    if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
      downHeld = false;
    }
    if ((keyCode == -3) || (keyCode == KEY_NUM4)) {
      leftHeld = false;
    }
    if ((keyCode == -4) || (keyCode == KEY_NUM6)) {
      rightHeld = false;
    }
    if ((keyCode == -5) || (keyCode == KEY_NUM5)) {
      key5Held = false;
    }
    if (keyCode == -6) {
      leftSoftPressed = false;
    }
    if (keyCode == -7) {
      rightSoftPressed = false;
    }
    if (keyCode == KEY_NUM0)
      key0Held = false;
  }

  public final synchronized void paint(Graphics graphics)
  {
    // paint also changes state: it wraps menuIndex, scrolls the map and spawns stage events. These
    // happen once per repaint on the UI thread, not once per game tick. paint and updateState are
    // synchronized, so neither runs while the other changes the enemies and the stage.
    switch (gameState)
    {
    case 1:
      // Intro loading: the logo centred on a filled background.
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
      graphics.drawImage(this.logoImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setColor(16711680);
      return;
    case 2:
      // introFrame 30 to 59 shows the first logo and 60 to 89 the second, about 3 s each.
      if (introFrame < 60) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
        graphics.drawImage(this.introLogo1, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
      graphics.drawImage(this.introLogo2, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
      return;
    case 3:
      // Title: four option images 20 pixels apart, starting at centerY - 10. Option 1 or 2 is
      // chosen by the sound flag, and the cursor sits 50 pixels left of the selected row.
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
      graphics.drawImage(this.titleImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
      graphics.drawImage(this.option0Image, this.centerX, this.centerY - 10, Graphics.HCENTER | Graphics.VCENTER);
      if (!optionFlags[0])
        graphics.drawImage(this.option1Image, this.centerX, this.centerY + 10, Graphics.HCENTER | Graphics.VCENTER);
      else {
        graphics.drawImage(this.option2Image, this.centerX, this.centerY + 10, Graphics.HCENTER | Graphics.VCENTER);
      }
      graphics.drawImage(this.option3Image, this.centerX, this.centerY + 30, Graphics.HCENTER | Graphics.VCENTER);
      graphics.drawImage(this.option4Image, this.centerX, this.centerY + 50, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setColor(16711680);
      switch (menuIndex) {
      case 0:
        graphics.drawImage(this.cursorImage, this.centerX - 50, this.centerY - 10, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 1:
        graphics.drawImage(this.cursorImage, this.centerX - 50, this.centerY + 10, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 2:
        graphics.drawImage(this.cursorImage, this.centerX - 50, this.centerY + 30, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 3:
        graphics.drawImage(this.cursorImage, this.centerX - 50, this.centerY + 50, Graphics.HCENTER | Graphics.VCENTER);
        break;
      default:
        break;
      }
      if (menuIndex == 4) {
        menuIndex = 0;
        return;
      }
      if (menuIndex == -1) {
        menuIndex = 3;
        return;
      }
      break;
    case 4:
      // Pause menu: a bordered panel with five labels at y 60 + row × (fontHeight + 2), the
      // selected one redrawn in a second colour; entry 2 shows the sound state.
      graphics.setColor(0, 50, 200);
      graphics.fillRect(0, 0, screenWidth + 1, 208);
      graphics.setColor(255, 255, 255);
      graphics.drawRect(10, 10, 155, 184);
      graphics.drawRect(5, 5, 165, 194);
      graphics.drawRect(1, 1, 174, 202);
      for (int i = 0; i < 2; i++) {
        graphics.drawLine(10, 10 + i * 4, 100, 10 + i * 4);
        graphics.drawLine(162, 194 - i * 4, 72, 194 - i * 4);
      }
      menuItems = new String[] { "返回游戏", "新的游戏", "声音：开", "游戏帮助", "退出游戏" };
      graphics.setColor(16711680);
      if (!optionFlags[0])
        menuItems[2] = "声音：开";
      else {
        menuItems[2] = "声音：关";
      }
      for (int j = 0; j < menuItems.length; j++) {
        graphics.drawString(menuItems[j], this.centerX, (this.fontHeight + 2) * j + 60, Graphics.HCENTER | Graphics.TOP);
      }
      if ((menuIndex < 5) && (menuIndex > -1))
      {
        graphics.setColor(128, 255, 255);
        graphics.drawString(menuItems[menuIndex], this.centerX, (this.fontHeight + 2) * menuIndex + 60, Graphics.HCENTER | Graphics.TOP);
      }
      if (menuIndex == 5) {
        menuIndex = 0;
        graphics.drawString(menuItems[menuIndex], this.centerX, (this.fontHeight + 2) * menuIndex + 60, Graphics.HCENTER | Graphics.TOP);
        return;
      }
      if (menuIndex == -1) {
        menuIndex = 4;
        graphics.drawString(menuItems[menuIndex], this.centerX, (this.fontHeight + 2) * menuIndex + 60, Graphics.HCENTER | Graphics.TOP);
        return;
      }
      break;
    case 5:
      graphics.setColor(0, 50, 200);
      graphics.fillRect(0, 0, screenWidth + 1, 208);
      graphics.setColor(255, 255, 255);
      graphics.drawRect(10, 10, 155, 184);
      graphics.drawRect(5, 5, 165, 194);
      graphics.drawRect(1, 1, 174, 202);
      for (int j = 0; j < 2; j++) {
        graphics.drawLine(10, 10 + j * 4, 100, 10 + j * 4);
        graphics.drawLine(162, 194 - j * 4, 72, 194 - j * 4);
      }
      // Sound screen: menuItems holds two halves of three entries; row k shows entry k when
      // optionFlags[k] is set and entry k + 3 when it is clear.
      menuItems = new String[] { "音乐: 关", "", "", "音乐: 开", "", "" };
      graphics.setColor(16777215);
      graphics.drawString("游戏设置", screenWidth / 2, this.fontHeight + 10, Graphics.HCENTER | Graphics.TOP);
      for (int k = 0; k < menuItems.length >> 1; k++) {
        if (optionFlags[k])
        {
          graphics.drawString(menuItems[k], screenWidth / 2, screenHeight / 2 + (this.fontHeight + 2) * k, Graphics.HCENTER | Graphics.TOP);
        }
        else {
          graphics.drawString(menuItems[(k + (menuItems.length >> 1))], screenWidth / 2, screenHeight / 2 + (this.fontHeight + 2) * k, Graphics.HCENTER | Graphics.TOP);
        }
      }
      graphics.setColor(16711680);
      if (optionFlags[menuIndex])
      {
        graphics.drawString(menuItems[menuIndex], screenWidth / 2, screenHeight / 2 + (this.fontHeight + 2) * menuIndex, Graphics.HCENTER | Graphics.TOP);
        return;
      }
      graphics.drawString(menuItems[(menuIndex + (menuItems.length >> 1))], screenWidth / 2, screenHeight / 2 + (this.fontHeight + 2) * menuIndex, Graphics.HCENTER | Graphics.TOP);
      return;
    case 6:
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth + 1, 208);
      graphics.setColor(16777215);
      graphics.drawRect(10, 10, 155, 184);
      graphics.drawRect(5, 5, 165, 194);
      graphics.drawRect(1, 1, 174, 202);
      for (int m = 0; m < 2; m++) {
        graphics.drawLine(10, 10 + m * 4, 100, 10 + m * 4);
        graphics.drawLine(162, 194 - m * 4, 72, 194 - m * 4);
      }
      graphics.drawString("游戏帮助", screenWidth / 2, this.fontHeight + 10, Graphics.HCENTER | Graphics.TOP);
      String[][] helpPages = { { "左软键返回菜单", "右软键游戏暂停", "按键4/左键左移动", "按键8/下键 下蹲", "按键6/右键右移动",
      "" },
      { "按键2/上键向上射击", "按键5/Fire键跳跃", "抓住台阶按键8", "翻身下台阶", "", "", "", "" },
      { "示例软件", "开发工作室", "客服电话：", "000-00000000", "", "电子邮箱：", "", "" },
      { "support@mail.example", "", "网址:", "game.example", "", "", "欢迎您下载", "该款游戏！", "" } };
      // Each of the six rows is drawn twice, first one pixel down and right in grey as a shadow,
      // then in white; helpPage picks page 0 to 3.
      for (int row = 0; row < 6; row++) {
        graphics.setColor(8421504);
        graphics.drawString(helpPages[helpPage][row], this.centerX + 1, (this.fontHeight + 2) * row + 60 + 1, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        graphics.drawString(helpPages[helpPage][row], this.centerX, (this.fontHeight + 2) * row + 60, Graphics.HCENTER | Graphics.TOP);
      }
      break;
    }
    case 7:
      // Load bar: a 101 by 10 outline with a grey shadow, filled loadProgress pixels wide.
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
      graphics.setColor(8421504);
      graphics.drawRect(this.centerX - 50 + 1, screenHeight / 2 - 5 + 1, 101, 10);
      graphics.setColor(16777215);
      graphics.drawRect(this.centerX - 50, screenHeight / 2 - 5, 101, 10);
      graphics.setColor(loadRed, loadGreen, loadBlue);
      graphics.fillRect(this.centerX - 50 + 1, screenHeight / 2 - 5 + 1, loadProgress, 9);
      graphics.setColor(16777215);
      return;
    case 8:
      frameCount += 1;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
      // Seven 5-pixel steps take the offset to -35, past -32; it is reset to 0 while scrollMap
      // shifts the buffer one 32-pixel column.
      if (scrollOffset < -32) {
        scrollOffset = 0;
        scrollMap();
      }
      graphics.drawImage(mapBuffer, scrollOffset, 0, 0);
      // HUD strip centred at y 196, with the weapon icon drawn from its centre down.
      graphics.drawImage(menuImage, this.centerX, 196, Graphics.HCENTER | Graphics.VCENTER);
      if (pausedFlag) {
        graphics.setColor(1244766);
        graphics.drawString("游戏暂停", this.centerX, this.centerY - 40, Graphics.HCENTER | Graphics.TOP);
      }
      switch (weaponType) {
      case 0:
        graphics.drawImage(equipImage0, this.centerX, 196, Graphics.HCENTER | Graphics.TOP);
        break;
      case 1:
        graphics.drawImage(equipImage1, this.centerX, 196, Graphics.HCENTER | Graphics.TOP);
        break;
      case 2:
        graphics.drawImage(equipImage2, this.centerX, 196, Graphics.HCENTER | Graphics.TOP);
        break;
      default:
        break;
      }

      // spawn the enemies and items placed at the map column just scrolled in
      if (sceneEventPending) {
        // spawnEnemy takes x, y, initial state, facing right and type; spawnItem takes x, y and
        // item type. A spawn that finds no free slot is lost. On columns with no case the flag
        // stays set until the next column.
        if (stageNumber == 2) {
          // Stage-2 table, keyed by the column just drawn.
          switch (mapColumn) {
          case 7:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(150, 80, 2, false, 0);
            sceneEventPending = false;
            break;
          case 11:
            spawnItem(180, 80, 2);
            spawnEnemy(180, 144, 2, false, 0);
            sceneEventPending = false;
            break;
          case 12:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 15:
            spawnEnemy(180, 144, 2, false, 0);
            spawnEnemy(50, 144, 14, false, 0);
            spawnEnemy(200, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 17:
            spawnEnemy(150, 50, 14, false, 0);
            spawnEnemy(200, 75, 2, false, 1);
            spawnEnemy(50, 144, 14, false, 0);
            sceneEventPending = false;
            // falls through
          case 18:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(200, 75, 2, false, 1);
            sceneEventPending = false;
            spawnItem(200, 144, 0);
            spawnEnemy(200, 144, 2, false, 0);
            spawnEnemy(150, 50, 14, false, 0);
            sceneEventPending = false;
            break;
          case 19:
            spawnItem(200, 144, 0);
            spawnEnemy(200, 144, 2, false, 0);
            spawnEnemy(150, 50, 14, false, 0);
            sceneEventPending = false;
            break;
          case 23:
            spawnEnemy(30, 144, 2, false, 0);
            sceneEventPending = false;
            break;
          case 26:
            spawnEnemy(170, 112, 2, false, 0);
            spawnEnemy(30, 144, 2, false, 0);
            sceneEventPending = false;
            break;
          case 29:
            spawnItem(200, 70, 5);
            sceneEventPending = false;
            break;
          case 32:
            spawnEnemy(180, 80, 14, false, 0);
            spawnEnemy(30, 80, 14, false, 0);
            sceneEventPending = false;
            break;
          case 35:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 38:
            spawnEnemy(170, 144, 2, false, 0);
            spawnEnemy(170, 80, 2, false, 0);
            spawnItem(180, 150, 1);
            sceneEventPending = false;
            break;
          case 43:
            spawnEnemy(190, 80, 2, false, 0);
            spawnEnemy(170, 80, 14, false, 0);
            spawnEnemy(50, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 47:
            spawnEnemy(190, 60, 0, false, 6);
            spawnItem(200, 112, 4);
            sceneEventPending = false;
            break;
          case 48:
            spawnEnemy(190, 60, 0, false, 5);
            sceneEventPending = false;
            break;
          case 49:
            spawnEnemy(200, 40, 0, false, 5);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 50:
            spawnEnemy(200, 60, 0, false, 5);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 51:
            spawnEnemy(200, 60, 0, false, 5);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 52:
            spawnEnemy(200, 60, 0, false, 5);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 53:
            spawnEnemy(200, 60, 0, false, 5);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 54:
            spawnEnemy(200, 60, 0, false, 5);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 55:
            spawnEnemy(200, 60, 0, false, 5);
            spawnEnemy(180, 144, 0, false, 2);
            sceneEventPending = false;
            break;
          case 58:
            spawnEnemy(180, 85, 0, false, 2);
            spawnItem(180, 112, 4);
            sceneEventPending = false;
            break;
          case 59:
            spawnEnemy(180, 144, 2, false, 2);
            spawnItem(180, 112, 3);
            sceneEventPending = false;
            break;
          case 64:
            sceneEventPending = false;
            break;
          case 66:
            spawnEnemy(180, 144, 14, false, 0);
            spawnEnemy(30, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 68:
            spawnEnemy(180, 144, 14, false, 0);
            spawnItem(200, 112, 0);
            spawnEnemy(200, 90, 2, false, 1);
            sceneEventPending = false;
            break;
          case 70:
            spawnEnemy(200, 90, 2, false, 1);
            spawnEnemy(200, 90, 14, false, 0);
            sceneEventPending = false;
            break;
          case 72:
            spawnEnemy(200, 144, 2, false, 0);
            spawnEnemy(30, 144, 2, false, 0);
            sceneEventPending = false;
            break;
          case 73:
            spawnEnemy(200, 144, 2, false, 0);
            spawnEnemy(200, 50, 2, false, 0);
            sceneEventPending = false;
            break;
          case 77:
            spawnEnemy(200, 144, 2, false, 2);
            spawnEnemy(200, 50, 2, false, 0);
            sceneEventPending = false;
            break;
          case 78:
            spawnEnemy(50, 144, 14, true, 0);
            spawnItem(200, 144, 0);
            sceneEventPending = false;
            break;
          case 80:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(20, 144, 14, true, 0);
            sceneEventPending = false;
            break;
          case 82:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(20, 144, 14, true, 0);
            sceneEventPending = false;
            break;
          case 83:
            spawnEnemy(20, 144, 14, true, 0);
            spawnEnemy(200, 144, 14, false, 0);
            spawnEnemy(200, 80, 14, false, 0);
            sceneEventPending = false;
            break;
          case 85:
            spawnEnemy(20, 144, 14, true, 0);
            spawnEnemy(200, 144, 14, false, 0);
            spawnEnemy(200, 80, 14, false, 0);
            sceneEventPending = false;
            break;
          case 87:
            spawnEnemy(200, 60, 0, false, 5);
            sceneEventPending = false;
            break;
          case 90:
            spawnEnemy(200, 90, 0, false, 5);
            spawnEnemy(190, 60, 0, false, 6);
            sceneEventPending = false;
            break;
          case 93:
            spawnEnemy(200, 144, 14, false, 0);
            spawnEnemy(50, 144, 14, true, 0);
            sceneEventPending = false;
            break;
          case 100:
            // The stage-2 boss enters 200 right of the centre and scrolls in; from column 105 on,
            // updateState pins it at centerX.
            spawnEnemy(this.centerX + 200, this.centerY - 30, 2, false, 8);
            sceneEventPending = false;
            break;
          default:
            break;
          }
        }
        if (stageNumber == 1) {
          switch (mapColumn) {
          case 7:
            spawnEnemy(150, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 8:
            spawnEnemy(180, 144, 14, false, 0);
            spawnEnemy(150, 112, 14, false, 0);
            sceneEventPending = false;
            break;
          case 9:
            spawnEnemy(30, 144, 14, false, 0);
            spawnEnemy(190, 60, 0, false, 6);
            sceneEventPending = false;
            break;
          case 10:
            spawnEnemy(30, 144, 14, true, 0);
            sceneEventPending = false;
            break;
          case 11:
            spawnEnemy(160, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 12:
            spawnEnemy(160, 144, 14, false, 0);
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(190, 144, 2, false, 0);
            sceneEventPending = false;
            break;
          case 13:
            spawnEnemy(160, 112, 14, false, 0);
            spawnEnemy(180, 112, 0, false, 1);
            sceneEventPending = false;
            break;
          case 14:
            spawnItem(180, 114, 0);
            spawnEnemy(160, 112, 14, false, 0);
            sceneEventPending = false;
            break;
          case 15:
            spawnEnemy(160, 144, 14, false, 0);
            spawnEnemy(190, 60, 0, false, 6);
            sceneEventPending = false;
            break;
          case 16:
            spawnItem(180, 114, 3);
            spawnEnemy(180, 112, 0, false, 1);
            sceneEventPending = false;
            break;
          case 17:
            spawnEnemy(180, 112, 0, false, 1);
            spawnEnemy(160, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 18:
            spawnEnemy(180, 112, 0, false, 1);
            spawnEnemy(160, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 19:
            spawnEnemy(190, 70, 0, false, 6);
            sceneEventPending = false;
            break;
          case 20:
            spawnEnemy(160, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 21:
            spawnEnemy(30, 144, 14, false, 0);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 23:
            spawnEnemy(190, 90, 0, false, 6);
            spawnEnemy(30, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 31:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 32:
            spawnEnemy(180, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 33:
            sceneEventPending = false;
            break;
          case 34:
            spawnEnemy(190, 90, 0, false, 6);
            sceneEventPending = false;
            break;
          case 35:
            spawnEnemy(40, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 36:
            spawnEnemy(160, 144, 14, false, 0);
            spawnEnemy(190, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 37:
            spawnItem(180, 144, 0);
            spawnEnemy(160, 80, 14, false, 0);
            sceneEventPending = false;
            break;
          case 38:
            spawnEnemy(180, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 39:
            spawnItem(180, 112, 2);
            spawnEnemy(40, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 40:
            spawnEnemy(190, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 41:
            spawnEnemy(40, 144, 14, false, 0);
            spawnEnemy(160, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 42:
            spawnItem(180, 112, 0);
            sceneEventPending = false;
            break;
          case 43:
            spawnEnemy(160, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 44:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 45:
            spawnItem(180, 144, 0);
            sceneEventPending = false;
            break;
          case 46:
            sceneEventPending = false;
            break;
          case 47:
            spawnEnemy(180, 144, 14, false, 0);
            spawnItem(180, 144, 0);
            sceneEventPending = false;
            break;
          case 48:
            spawnEnemy(180, 144, 14, false, 0);
            spawnItem(180, 144, 0);
            sceneEventPending = false;
            break;
          case 49:
            spawnEnemy(180, 144, 14, false, 0);
            spawnItem(180, 144, 0);
            sceneEventPending = false;
            break;
          case 50:
            spawnItem(180, 112, 0);
            sceneEventPending = false;
            break;
          case 55:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 56:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 57:
            spawnEnemy(180, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 58:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 66:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 68:
            sceneEventPending = false;
            break;
          case 71:
            spawnItem(180, 144, 4);
            spawnEnemy(40, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 72:
            spawnItem(180, 80, 0);
            spawnEnemy(180, 80, 14, false, 0);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 73:
            spawnEnemy(180, 144, 2, false, 0);
            spawnItem(180, 48, 0);
            sceneEventPending = false;
            break;
          case 74:
            spawnEnemy(180, 144, 14, false, 0);
            spawnEnemy(40, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 75:
            spawnItem(180, 48, 0);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 76:
            spawnItem(180, 144, 0);
            sceneEventPending = false;
            break;
          case 77:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 78:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 79:
            spawnEnemy(180, 144, 14, false, 0);
            spawnEnemy(30, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 93:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 94:
            spawnEnemy(190, 70, 0, false, 5);
            sceneEventPending = false;
            break;
          case 95:
            spawnEnemy(180, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 96:
            spawnEnemy(180, 144, 14, false, 0);
            spawnEnemy(30, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 97:
            spawnEnemy(170, 112, 14, false, 0);
            sceneEventPending = false;
            break;
          case 105:
            // The stage-1 boss appears at column 105, 100 right of the centre.
            spawnEnemy(this.centerX + 100, this.centerY, 0, false, 9);
            sceneEventPending = false;
            break;
          default:
            break;
          }
        }
        if (stageNumber == 3) {
          switch (mapColumn) {
          case 7:
            spawnEnemy(100, 144, 2, false, 0);
            spawnEnemy(140, 144, 2, false, 0);
            sceneEventPending = false;
            break;
          case 8:
            spawnEnemy(170, 144, 14, false, 0);
            spawnItem(180, 80, 2);
            sceneEventPending = false;
            break;
          case 9:
            spawnEnemy(170, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 12:
            spawnEnemy(40, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 14:
            spawnEnemy(180, 144, 14, false, 0);
            spawnEnemy(40, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 15:
            spawnEnemy(190, 70, 0, false, 6);
            sceneEventPending = false;
            break;
          case 16:
            spawnItem(180, 100, 0);
            sceneEventPending = false;
            break;
          case 18:
            spawnItem(180, 112, 0);
            sceneEventPending = false;
            break;
          case 20:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 23:
            spawnEnemy(180, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 24:
            sceneEventPending = false;
            break;
          case 26:
            sceneEventPending = false;
            break;
          case 27:
            spawnItem(180, 48, 5);
            sceneEventPending = false;
            break;
          case 28:
            sceneEventPending = false;
            break;
          case 29:
            sceneEventPending = false;
            break;
          case 30:
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 31:
            spawnEnemy(60, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 33:
            spawnEnemy(180, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 34:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 35:
            spawnEnemy(40, 144, 14, false, 0);
            spawnEnemy(190, 112, 14, false, 0);
            sceneEventPending = false;
            break;
          case 36:
            spawnEnemy(190, 100, 0, false, 1);
            spawnEnemy(180, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 37:
            spawnItem(190, 112, 3);
            spawnEnemy(40, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 38:
            spawnEnemy(50, 144, 14, false, 0);
            spawnEnemy(190, 70, 0, false, 1);
            sceneEventPending = false;
            break;
          case 39:
            sceneEventPending = false;
            break;
          case 41:
            spawnItem(190, 112, 1);
            sceneEventPending = false;
            break;
          case 42:
            spawnEnemy(190, 60, 0, false, 6);
            sceneEventPending = false;
            break;
          case 43:
            sceneEventPending = false;
            break;
          case 44:
            spawnEnemy(180, 144, 2, false, 2);
            sceneEventPending = false;
            break;
          case 45:
            spawnEnemy(190, 144, 0, false, 0);
            sceneEventPending = false;
            break;
          case 46:
            spawnEnemy(190, 70, 14, false, 6);
            sceneEventPending = false;
            break;
          case 51:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 52:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 54:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 55:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 56:
            spawnEnemy(190, 144, 14, false, 0);
            spawnEnemy(190, 60, 0, false, 6);
            sceneEventPending = false;
            break;
          case 57:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 58:
            spawnEnemy(190, 144, 14, false, 0);
            spawnEnemy(40, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 59:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 60:
            sceneEventPending = false;
            break;
          case 64:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 65:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 66:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 67:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 68:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 69:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 70:
            spawnEnemy(190, 60, 0, false, 6);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 71:
            spawnEnemy(190, 100, 0, false, 5);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 72:
            spawnEnemy(190, 100, 0, false, 5);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 73:
            spawnEnemy(190, 100, 0, false, 5);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 74:
            spawnEnemy(190, 100, 0, false, 5);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 75:
            spawnEnemy(190, 100, 0, false, 5);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 76:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 77:
            spawnEnemy(190, 80, 0, false, 1);
            sceneEventPending = false;
            break;
          case 78:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 79:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 81:
            spawnItem(200, 120, 4);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 83:
            spawnEnemy(190, 80, 0, false, 1);
            sceneEventPending = false;
            break;
          case 85:
            spawnItem(190, 120, 4);
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 86:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 87:
            spawnEnemy(190, 144, 14, false, 0);
            sceneEventPending = false;
            break;
          case 88:
            spawnEnemy(40, 144, 14, true, 0);
            sceneEventPending = false;
            break;
          case 89:
            spawnEnemy(190, 144, 2, true, 2);
            sceneEventPending = false;
            break;
          case 90:
            spawnEnemy(190, 100, 0, false, 5);
            sceneEventPending = false;
            break;
          case 105:
            // The stage-3 boss appears at column 105, standing at (180, 50).
            spawnEnemy(180, 50, 2, false, 10);
            sceneEventPending = false;
            break;
          default:
            break;
          }
        }
      }
      for (int k = 0; k < 5; k++) {
        if (itemActive[k]) {
          // Coins animate through coinFrameOffsets with a 32-high frame; other items are drawn
          // whole.
          switch (itemType[k]) {
          case 0:
            drawCenteredClip(graphics, itemImage0, itemX[k], itemY[k], this.coinFrameOffsets[itemFrame[k]], 0, this.coinFrameOffsets[(itemFrame[k] + 1)] - this.coinFrameOffsets[itemFrame[k]], 32);
            break;
          case 1:
            graphics.drawImage(itemImage10, itemX[k], itemY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 2:
            graphics.drawImage(itemImage20, itemX[k], itemY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 3:
            graphics.drawImage(itemImage30, itemX[k], itemY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 4:
            graphics.drawImage(itemImage40, itemX[k], itemY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 5:
            graphics.drawImage(itemImage50, itemX[k], itemY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 6:
            graphics.drawImage(itemImage60, itemX[k], itemY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          default:
            break;
          }
        }
      }

      if (companionActive) {
        switch (companionPattern) {
        // Pattern 0 flips its sprite by companionFacingRight and draws companion shots from slots
        // 0 to 5.
        case 0:
          if (companionFacingRight) {
            drawCenteredClip(graphics, companionImage1, companionX, companionY, this.companionFrameOffsets[companionFrame], 0, this.companionFrameOffsets[(companionFrame + 1)] - this.companionFrameOffsets[companionFrame], 22);
          }
          else
          {
            drawMirroredClip(graphics, companionImage1, companionX, companionY, 22, this.companionFrameOffsets[(companionFrame + 1)], this.companionFrameOffsets[companionFrame]);
          }
          for (int k = 0; k < 6; k++) {
            if (companionShotActive[k]) {
              graphics.drawImage(companionShotImage, companionShotX[k], companionShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            }
          }
          break;
        case 1:
          if (companionFacingRight) {
            graphics.drawImage(companionImage2, companionX, companionY, Graphics.HCENTER | Graphics.VCENTER);
          }
          else {
            drawMirroredClip(graphics, companionImage2, companionX, companionY, 22, 21, 0);
          }
          for (int k = 0; k < 12; k++) {
            if (orbitShotActive[k]) {
              graphics.drawImage(orbitShotImage, orbitShotX[k], orbitShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            }
          }
          break;
        case 2:
          // Pattern 2 draws the player's current frame at the companion's position, facing the way
          // the player faces.
          if (facingRight) {
            drawCenteredClip(graphics, playerImage, companionX, companionY, this.playerFrameOffsets[playerState], 0, this.playerFrameOffsets[(playerState + 1)] - this.playerFrameOffsets[playerState], 40);
            break;
          }
          drawMirroredClip(graphics, playerImage, companionX, companionY, 40, this.playerFrameOffsets[(playerState + 1)], this.playerFrameOffsets[playerState]);
          break;
        default:
          break;
        }
      }

      for (int k = 0; k < 5; k++) {
        if (enemyActive[k]) {
          // Enemies are drawn from each type's offset table and frame height. The unflipped art
          // faces left, so facing right draws it mirrored. Type 2 is drawn 10 up and type 9 20
          // down.
          if (enemyType[k] == 0) {
            if (!enemyFacingRight[k]) {
              drawCenteredClip(graphics, enemy0Image, enemyX[k], enemyY[k], this.enemy0FrameOffsets[enemyFrame[k]], 0, this.enemy0FrameOffsets[(enemyFrame[k] + 1)] - this.enemy0FrameOffsets[enemyFrame[k]], 32);
            }
            else
            {
              drawMirroredClip(graphics, enemy0Image, enemyX[k], enemyY[k], 32, this.enemy0FrameOffsets[(enemyFrame[k] + 1)], this.enemy0FrameOffsets[enemyFrame[k]]);
            }
          }
          if (enemyType[k] == 1) {
            drawCenteredClip(graphics, enemy1Image, enemyX[k], enemyY[k], this.enemy1FrameOffsets[enemyFrame[k]], 0, this.enemy1FrameOffsets[(enemyFrame[k] + 1)] - this.enemy1FrameOffsets[enemyFrame[k]], 27);
          }
          if (enemyType[k] == 2) {
            if (!enemyFacingRight[k]) {
              drawCenteredClip(graphics, enemy2Image, enemyX[k], enemyY[k] - 10, this.enemy2FrameOffsets[enemyFrame[k]], 0, this.enemy2FrameOffsets[(enemyFrame[k] + 1)] - this.enemy2FrameOffsets[enemyFrame[k]], 55);
            }
            else
            {
              drawMirroredClip(graphics, enemy2Image, enemyX[k], enemyY[k] - 10, 55, this.enemy2FrameOffsets[(enemyFrame[k] + 1)], this.enemy2FrameOffsets[enemyFrame[k]]);
            }
          }
          if (enemyType[k] == 3) {
            if (!enemyFacingRight[k]) {
              drawCenteredClip(graphics, enemy3Image, enemyX[k], enemyY[k], this.enemy3FrameOffsets[enemyFrame[k]], 0, this.enemy3FrameOffsets[(enemyFrame[k] + 1)] - this.enemy3FrameOffsets[enemyFrame[k]], 32);
            }
            else
            {
              drawMirroredClip(graphics, enemy3Image, enemyX[k], enemyY[k], 32, this.enemy3FrameOffsets[(enemyFrame[k] + 1)], this.enemy3FrameOffsets[enemyFrame[k]]);
            }
          }
          if (enemyType[k] == 4) {
            if (!enemyFacingRight[k]) {
              drawCenteredClip(graphics, enemy4Image, enemyX[k], enemyY[k], this.enemy4FrameOffsets[enemyFrame[k]], 0, this.enemy4FrameOffsets[(enemyFrame[k] + 1)] - this.enemy4FrameOffsets[enemyFrame[k]], 36);
            }
            else
            {
              drawMirroredClip(graphics, enemy4Image, enemyX[k], enemyY[k], 36, this.enemy4FrameOffsets[(enemyFrame[k] + 1)], this.enemy4FrameOffsets[enemyFrame[k]]);
            }
          }
          if (enemyType[k] == 5) {
            drawCenteredClip(graphics, enemy5Image, enemyX[k], enemyY[k], this.enemy5FrameOffsets[enemyFrame[k]], 0, this.enemy5FrameOffsets[(enemyFrame[k] + 1)] - this.enemy5FrameOffsets[enemyFrame[k]], 32);
          }
          // Type 6 is drawn only while its facing flag is false.
          if ((enemyType[k] == 6) && (!enemyFacingRight[k])) {
            graphics.drawImage(enemy60Image, enemyX[k], enemyY[k], Graphics.HCENTER | Graphics.VCENTER);
          }
          if (enemyType[k] == 8) {
            drawCenteredClip(graphics, enemy8Image, enemyX[k], enemyY[k], this.enemy8FrameOffsets[enemyFrame[k]], 0, this.enemy8FrameOffsets[(enemyFrame[k] + 1)] - this.enemy8FrameOffsets[enemyFrame[k]], 192);
          }
          if (enemyType[k] == 9) {
            if (!enemyFacingRight[k]) {
              drawCenteredClip(graphics, enemy9Image, enemyX[k], enemyY[k] + 20, this.enemy9FrameOffsets[enemyFrame[k]], 0, this.enemy9FrameOffsets[(enemyFrame[k] + 1)] - this.enemy9FrameOffsets[enemyFrame[k]], 118);
            }
            else
            {
              drawMirroredClip(graphics, enemy9Image, enemyX[k], enemyY[k] + 20, 118, this.enemy9FrameOffsets[(enemyFrame[k] + 1)], this.enemy9FrameOffsets[enemyFrame[k]]);
            }
          }
          if (enemyType[k] == 10)
            graphics.drawImage(enemy100Image, enemyX[k], enemyY[k], Graphics.HCENTER | Graphics.VCENTER);
          if (enemyType[k] == 11)
            drawCenteredClip(graphics, enemy11Image, enemyX[k], enemyY[k], this.enemy11FrameOffsets[enemyFrame[k]], 0, this.enemy11FrameOffsets[(enemyFrame[k] + 1)] - this.enemy11FrameOffsets[enemyFrame[k]], 39);
        }
      }

      for (int k = 0; k < 16; k++) {
        if (enemyShotActive[k]) {
          // Shot types 0 and 4 to 7 share EShot0; type 8 uses EShot4.
          switch (enemyShotType[k]) {
          case 0:
            graphics.drawImage(enemyShotImage0, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 1:
            graphics.drawImage(enemyShotImage1, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 2:
            graphics.drawImage(enemyShotImage2, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 3:
            graphics.drawImage(enemyShotImage3, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 4:
            graphics.drawImage(enemyShotImage0, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 5:
            graphics.drawImage(enemyShotImage0, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 6:
            graphics.drawImage(enemyShotImage0, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 7:
            graphics.drawImage(enemyShotImage0, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          case 8:
            graphics.drawImage(enemyShotImage4, enemyShotX[k], enemyShotY[k], Graphics.HCENTER | Graphics.VCENTER);
            break;
          default:
            break;
          }
        }
      }

      // Shots and player are drawn only while playActive is set, so neither shows between the
      // death rise and the respawn.
      if (playActive) {
        for (int k = 0; k < 20; k++) {
          if (bulletActive[k]) {
            switch (bulletType[k]) {
            case 0:
              if (!bulletVertical[k]) {
                if (bulletRight[k]) {
                  graphics.drawImage(playerShot0Images[0], bulletX[k], bulletY[k], Graphics.HCENTER | Graphics.VCENTER);
                  break;
                }
                // Left-moving shots are mirrored from the same art; the last two arguments are the
                // frame's end x and start x.
                drawMirroredClip(graphics, playerShot0Images[0], bulletX[k], bulletY[k], 6, 20, 0);
                break;
              }
              if (!bulletDown[k]) {
                graphics.drawImage(playerShot0Images[1], bulletX[k], bulletY[k], Graphics.HCENTER | Graphics.VCENTER);
              }
              break;
            case 1:
              if (!bulletVertical[k]) {
                if (bulletRight[k]) {
                  // Type-1 frames 0 to 3 pick from playerShot1Images; upward shots use the second
                  // four.
                  graphics.drawImage(playerShot1Images[bulletFrame[k]], bulletX[k], bulletY[k], Graphics.HCENTER | Graphics.VCENTER);
                  break;
                }
                drawMirroredClip(graphics, playerShot1Images[bulletFrame[k]], bulletX[k], bulletY[k], 14, 22, 0);
                break;
              }
              if (!bulletDown[k]) {
                graphics.drawImage(playerShot1Images[(bulletFrame[k] + 4)], bulletX[k], bulletY[k], Graphics.HCENTER | Graphics.VCENTER);
              }
              break;
            case 2:
              graphics.drawImage(playerShot2Image, bulletX[k], bulletY[k], Graphics.HCENTER | Graphics.VCENTER);
              break;
            case 3:
              if (!bulletVertical[k]) {
                if (bulletRight[k]) {
                  graphics.drawImage(playerShot3Images[0], bulletX[k], bulletY[k], Graphics.HCENTER | Graphics.VCENTER);
                  break;
                }
                drawMirroredClip(graphics, playerShot3Images[0], bulletX[k], bulletY[k], 6, 17, 0);
                break;
              }
              if (!bulletDown[k]) {
                graphics.drawImage(playerShot3Images[1], bulletX[k], bulletY[k], Graphics.HCENTER | Graphics.VCENTER);
              }
              break;
            case 4:
              if (!bulletVertical[k]) {
                if (bulletRight[k]) {
                  // Type-4 frames come from bulletFrameOffsets: sideways shots use bulletFrame,
                  // upward shots bulletFrame + 6.
                  drawCenteredClip(graphics, playerShot4Image, bulletX[k], bulletY[k], this.bulletFrameOffsets[bulletFrame[k]], 0, this.bulletFrameOffsets[(bulletFrame[k] + 1)] - this.bulletFrameOffsets[bulletFrame[k]], 10);
                  break;
                }
                drawMirroredClip(graphics, playerShot4Image, bulletX[k], bulletY[k], 10, this.bulletFrameOffsets[(bulletFrame[k] + 1)], this.bulletFrameOffsets[bulletFrame[k]]);
                break;
              }
              if (!bulletDown[k]) {
                if (bulletRight[k]) {
                  drawCenteredClip(graphics, playerShot4Image, bulletX[k], bulletY[k], this.bulletFrameOffsets[(bulletFrame[k] + 6)], 0, this.bulletFrameOffsets[(bulletFrame[k] + 7)] - this.bulletFrameOffsets[(bulletFrame[k] + 6)], 10);
                  break;
                }
                drawMirroredClip(graphics, playerShot4Image, bulletX[k], bulletY[k], 10, this.bulletFrameOffsets[(bulletFrame[k] + 7)], this.bulletFrameOffsets[(bulletFrame[k] + 6)]);
              }
              break;
            default:
              break;
            }
          }
        }

        // the player blinks while invulnerable after respawning
        if (respawnTimer % 2 == 0) {
          if (facingRight)
            drawCenteredClip(graphics, playerImage, playerX, playerY, this.playerFrameOffsets[playerState], 0, this.playerFrameOffsets[(playerState + 1)] - this.playerFrameOffsets[playerState], 40);
          else {
            drawMirroredClip(graphics, playerImage, playerX, playerY, 40, this.playerFrameOffsets[(playerState + 1)], this.playerFrameOffsets[playerState]);
          }
        }
      }

      graphics.setColor(255, 255, 255);
      // Lives are drawn at (40, 190), and the score right-aligned near the bottom right.
      graphics.drawString(lifeCounter + "", 40, 190, 0);
      graphics.drawString(score + "", screenWidth - 10, screenHeight - 6, Graphics.RIGHT | Graphics.BOTTOM);
      graphics.setColor(1244766);
      if (gameOver) {
        graphics.drawString("游戏结束", this.centerX, this.centerY, Graphics.HCENTER | Graphics.TOP);
        return;
      }
      break;
    case 9:
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
      graphics.setColor(16777215);
      // Stage title screens shown while states 9 to 11 load.
      graphics.drawString("第一关!!", this.centerX, this.centerY, Graphics.HCENTER | Graphics.TOP);
      return;
    case 10:
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
      graphics.setColor(16777215);
      graphics.drawString("第二关!!", this.centerX, this.centerY, Graphics.HCENTER | Graphics.TOP);
      return;
    case 11:
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
      graphics.setColor(16777215);
      graphics.drawString("第三关!!", this.centerX, this.centerY, Graphics.HCENTER | Graphics.TOP);
      return;
    case 12:
      graphics.setColor(0);
      // Boss warning screen, shown for the ticks of state 12.
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16711680);
      graphics.drawString("警告!", this.centerX, this.centerY - 20, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString("前方出现强大敌人!", this.centerX, this.centerY + 10, Graphics.HCENTER | Graphics.TOP);
      break;
    default:
      break;
    }
  }

  public final void resetPlayerState()
  {
    // Respawns at (50, 20) in the jump state with playerFalling set, so the player falls to the
    // ground. respawnTimer 0 starts the invulnerability count, which collisions require to exceed
    // 26.
    playerX = 50;
    playerY = 20;
    playerDX = 0;
    playerDY = 0;
    facingRight = true;
    playerState = 13;
    playActive = true;
    respawnTimer = 0;
    this.playerFalling = true;
  }

  public final void recordJumpBase()
  {
    // jumpBaseY is recorded while standing or running, so a jump measures its 60-pixel rise from
    // the last grounded y + 16. Example: from y 144, jumpBaseY is 160, and the jump rises while
    // y ≥ 100, peaking at 94.
    jumpBaseY = playerY + 16;
  }

  public final void spawnBullet(int x, int y, int type, boolean vertical, boolean down, boolean right)
  {
    // Takes the first free of 20 slots and drops the shot when all are busy. With the vertical flag
    // set, the down flag picks dy +16, and without it the shot goes up the screen (dy -16).
    // Otherwise the right flag picks dx +16 or -16. bulletAge is not reset here.
    for (int i = 0; i < 20; i++)
      if (!bulletActive[i]) {
        bulletX[i] = x;
        bulletY[i] = y;
        bulletActive[i] = true;
        bulletType[i] = type;
        bulletFrame[i] = 0;
        bulletHit[i] = false;
        bulletVertical[i] = vertical;
        bulletDown[i] = down;
        bulletRight[i] = right;
        if (bulletVertical[i]) {
          bulletDX[i] = 0;
          if (!bulletDown[i])
            bulletDY[i] = -16;
          else
            bulletDY[i] = 16;
        }
        else {
          if (bulletRight[i])
            bulletDX[i] = 16;
          else
            bulletDX[i] = -16;
          bulletDY[i] = 0;
        }
        return;
      }
  }

  public final void startCompanion(int pattern)
  {
    // Places the companion 10 left of and 10 above the player; shots, timers and the frame from an
    // earlier companion are kept.
    companionX = playerX - 10;
    companionY = playerY - 10;
    companionPattern = pattern;
    companionActive = true;
  }

  // steers the helper companion towards the player
  public final void steerCompanion()
  {
    // Horizontal: more than 28 away it heads toward the player at 4, within 24 it stops, and
    // between 24 and 28 it keeps its last dx. Vertical: with y above playerY - 4 it moves up 4,
    // below playerY - 12 it moves down 4, and in between it keeps its last dy, so it bobs over the
    // player's head. Example: with the player at y 144, it moves up while its y is above 140 and
    // down while below 132.
    if ((playerX - companionX) > 28) {
      companionDX = 4;
    }
    if ((companionX - playerX) > 28) {
      companionDX = -4;
    }
    if ((playerY - companionY) > 12) {
      companionDY = 4;
    }
    if ((companionY - playerY) > -4) {
      companionDY = -4;
    }
    if (Math.abs(playerX - companionX) < 24) {
      companionDX = 0;
    }
  }

  public final void spawnCompanionShot()
  {
    // Takes the first free of eight slots and places the shot 14 ahead on the companion's facing
    // side; updateCompanionShots gives it speed.
    for (int i = 0; i < 8; i++)
      if (!companionShotActive[i]) {
        if (companionFacingRight) {
          companionShotX[i] = (companionX + 14);
          companionShotRight[i] = true;
        }
        else {
          companionShotX[i] = (companionX - 14);
          companionShotRight[i] = false;
        }
        companionShotY[i] = companionY;
        companionShotDX[i] = 0;
        companionShotDY[i] = 0;
        companionShotActive[i] = true;
        return;
      }
  }

  public final void updateCompanionShots()
  {
    // Companion shots move 8 per tick. From age 6 they climb 2 faster each tick, and they expire
    // at age 11 when the climb reaches -12, about 88 pixels out. The age is cleared here on expiry
    // because spawnCompanionShot leaves it alone. An expiring shot still moves once.
    for (int i = 0; i < 8; i++) {
      if (companionShotActive[i]) {
        companionShotAge[i] += 1;
        if (companionShotRight[i])
          companionShotDX[i] = 8;
        else {
          companionShotDX[i] = -8;
        }
        if (companionShotAge[i] >= 6) {
          companionShotDY[i] -= 2;
        }
        if (companionShotDY[i] <= -12)
        {
          companionShotActive[i] = false;
          companionShotAge[i] = 0;
        }
        companionShotX[i] += companionShotDX[i];
        companionShotY[i] += companionShotDY[i];
      }
    }
  }

  public final void spawnOrbitShot()
  {
    // Takes the first free of six slots and places the shot 18 above the companion, the ring
    // position of phase 11. orbitShotPhase keeps the slot's last value, which is 0 after a
    // removal.
    for (int i = 0; i < 6; i++)
      if (!orbitShotActive[i]) {
        orbitShotX[i] = companionX;
        orbitShotY[i] = (companionY - 18);
        orbitShotDX[i] = 0;
        orbitShotDY[i] = 0;
        orbitShotActive[i] = true;
        return;
      }
  }

  // orbits the active shots around the companion
  public final void updateOrbitShots()
  {
    // Each orbit shot steps 30 degrees a tick around a ring of radius about 18. It starts
    // above-right at phase 0 and turns clockwise on screen. Each shot passing phase 2 adds
    // another, so the ring fills up to the six slots spawnOrbitShot uses.
    for (int i = 0; i < 12; i++) {
      if (orbitShotActive[i]) {
        if (orbitShotPhase[i] == 2) {
          spawnOrbitShot();
        }
        // Example: with the companion at (60, 100), phase 3 puts the shot at (75, 109).
        orbitShotX[i] = (companionX + this.orbitOffsetX[orbitShotPhase[i]]);
        orbitShotY[i] = (companionY + this.orbitOffsetY[orbitShotPhase[i]]);
        orbitShotPhase[i] += 1;
        if (orbitShotPhase[i] == 12) {
          orbitShotPhase[i] = 0;
        }
      }
    }
  }

  // redraws the visible tile columns into the map buffer and advances one column
  public final void scrollMap()
  {
    try
    {
      // Draws into the existing buffer without clearing it. Each cell's clip is overwritten by its
      // layers, and a cell whose two bytes are both 0 keeps what was there before.
      Graphics bufferGraphics = this.mapBuffer.getGraphics();
      // Cell j is column (j - 1) % mapWidth of row (j - 1) / mapWidth; with mapWidth 120, j = 121
      // is column 0 of row 1. Cell 0 is never drawn.
      for (int j = 1; j < mapWidth * mapHeight; j++) {
        for (int k = 0; k < mapLayers; k++) {
          int tile;
          // Each cell holds two bytes, one per layer. A byte's sign is the solid flag and its
          // magnitude is the tile number. Tiles are counted from 1 along a tileset 8 tiles wide.
          // Tile 10 gives tileColumn = 1 and tileRow = 1, a source at (32, 32). Tile 0 gives
          // tileColumn = -1, which puts the sheet just right of the clip cell, so nothing is drawn.
          if ((tile = mapData[(j * 2 + k)]) < 0)
            tile = -tile;
          int column = (j - 1) % mapWidth;
          int row = (j - column - 1) / mapWidth;
          int tileColumn = (tile - 1) % 8;
          int tileRow = (tile - 1 - tileColumn) / 8;
          // Redraws only columns mapColumn-7 to mapColumn, shifted left by mapColumn-6 columns.
          // With mapColumn 7, columns 1 to 7 land at x 0 to 192 of the 224-wide buffer, and
          // column 0 falls at -32, outside it.
          if (((j - 1) % mapWidth < mapColumn + 1) && ((j - 1) % mapWidth > mapColumn - 8)) {
            bufferGraphics.setClip(column * 32 - (mapColumn - 6) * 32, row * 32, 32, 32);
            bufferGraphics.drawImage(this.mapTiles, column * 32 - tileColumn * 32 - (mapColumn - 6) * 32, row * 32 - tileRow * 32, 0);
          }
        }
      }
      // Reached only when drawing succeeded; an exception leaves mapColumn and the spawn flag
      // unchanged.
      sceneEventPending = true;
      mapColumn += 1;
    }
    catch (Exception e)
    {
      System.out.println("Init Image Error");
    }
  }

  public final void loadMap(int stage)
  {
    try
    {
      // File layout: one width byte, one height byte, then width × height cells of two bytes each.
      this.mapStream = getClass().getResourceAsStream("/map" + stage + ".map");
      if (this.mapStream == null) {
        System.out.println("date is Null");
      }
      mapWidth = (byte)this.mapStream.read();
      mapHeight = (byte)this.mapStream.read();
      byte[] cells = new byte[mapWidth * mapHeight * 2];
      this.mapStream.read(cells);
      this.mapStream.close();
      mapData = cells;
      Graphics bufferGraphics = this.mapBuffer.getGraphics();
      for (int i = 1; i < mapWidth * mapHeight; i++) {
        for (int j = 0; j < mapLayers; j++) {
          int tile;
          if ((tile = mapData[(i * 2 + j)]) < 0) {
            tile = -tile;
          }
          int column = (i - 1) % mapWidth;
          int row = (i - column - 1) / mapWidth;
          int tileColumn = (tile - 1) % 8;
          int tileRow = (tile - 1 - tileColumn) / 8;
          // Draws columns 0 to 6 at their own positions, filling the 224-pixel buffer.
          if ((i - 1) % mapWidth < 7) {
            bufferGraphics.setClip(column * 32, row * 32, 32, 32);
            bufferGraphics.drawImage(this.mapTiles, column * 32 - tileColumn * 32, row * 32 - tileRow * 32, 0);
          }
        }
      }
      // mapColumn names the next column scrollMap will bring in. Stage spawn tables, boss
      // triggers and scroll limits are all keyed to it.
      mapColumn = 7;
    }
    catch (Exception e) {
      System.out.println("Init Image Error");
    }
  }

  public final void spawnEnemy(int x, int y, int state, boolean right, int type)
  {
    // Takes the first free of five slots and drops the spawn when all are busy. Velocity,
    // enemyAge, enemyShootTimer and enemyAnimCounter keep their old values until a state sets
    // them.
    for (int i = 0; i < 5; i++)
      if (!enemyActive[i]) {
        enemyX[i] = x;
        enemyY[i] = y;
        enemyType[i] = type;
        enemyActive[i] = true;
        enemyFacingRight[i] = right;
        enemyState[i] = state;
        enemyFrame[i] = 0;
        // type must be 0 to 13, the length of enemyMaxHP.
        enemyHP[i] = this.enemyMaxHP[type];
        enemyTimer[i] = 0;
        enemySubTimer[i] = 0;
        return;
      }
  }

  public final void spawnEnemyShot(int x, int y, int type, boolean right)
  {
    // 16 slots. Velocity starts at zero, and the per-type update sets it on the next tick.
    // enemyShotFrame, enemyShotTimer and enemyShotBounced are not reset here.
    for (int i = 0; i < 16; i++)
      if (!enemyShotActive[i]) {
        enemyShotX[i] = x;
        enemyShotY[i] = y;
        enemyShotDX[i] = 0;
        enemyShotDY[i] = 0;
        enemyShotType[i] = type;
        enemyShotActive[i] = true;
        enemyShotRight[i] = right;
        return;
      }
  }

  public final void spawnItem(int x, int y, int type)
  {
    // Five slots. itemHits starts from itemHitsInit by type, so the type must be 0 to 6.
    for (int i = 0; i < 5; i++)
      if (!itemActive[i]) {
        itemX[i] = x;
        itemY[i] = y;
        itemType[i] = type;
        itemHits[i] = itemHitsInit[itemType[i]];
        itemActive[i] = true;
        return;
      }
  }

  public final int[] computeVelocity(int fromX, int fromY, int toX, int toY, int scale)
  {
    int stepX;
    int stepY;
    // Gives the longer axis a step of 9 toward the target and scales the other axis by the
    // distance ratio, truncating toward zero. Equal distances, including a target at the start
    // point, give 9 on both axes, positive when the coordinates are equal. Both steps are then
    // multiplied by scale.
    if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
      if (toX < fromX)
        stepX = -9;
      else
        stepX = 9;
      if (toY < fromY)
        stepY = -(Math.abs(fromY - toY) * 9 / Math.abs(fromX - toX));
      else
        stepY = Math.abs(fromY - toY) * 9 / Math.abs(fromX - toX);
    }
    else if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
      if (toY < fromY)
        stepY = -9;
      else
        stepY = 9;
      if (toX < fromX)
        stepX = -(Math.abs(fromX - toX) * 9 / Math.abs(fromY - toY));
      else
        stepX = Math.abs(fromX - toX) * 9 / Math.abs(fromY - toY);
    }
    else {
      if (toY < fromY)
        stepY = -9;
      else
        stepY = 9;
      if (toX < fromX)
        stepX = -9;
      else {
        stepX = 9;
      }
    }
    return new int[] { stepX * scale, stepY * scale };
  }

  // flags: 0 ceiling, 1 ground, 2 wall left, 3 wall right, 4 free/top, 5 ledge, 6 top of screen
  public final boolean[] probeTerrain(int x, int y, int width, int height)
  {
    // Returns the shared static probeFlags array itself, not a fresh one, so playerTerrain,
    // enemyTerrain and every other caller hold the same array. Each call overwrites what earlier
    // callers got back, so a result must be read before the next probe. The width is used by the
    // wall probes and the top-of-screen test, the height by the floor and ceiling probes.
    for (int i = 0; i < 6; i++) {
      probeFlags[i] = false;
    }
    // Converts a screen x into map pixels. The buffer is drawn at scrollOffset (0 down to about
    // -35), and its left edge shows column mapColumn-7, so mapX/32 comes out one column left of
    // the tile under the point. Example: mapColumn 8, scrollOffset -10, x 40 gives mapX 50 and
    // mapX/32 = 1, while buffer x 50 shows column 2. The 5 in the indexes below adds two cells,
    // one for this and one for the j-1 column bias of the map loops, and then selects byte 1 of
    // the cell.
    int mapX = (mapColumn - 8) * 32 + x - scrollOffset;
    // A negative map byte marks a solid tile. The floor is probed at the bottom edge (y plus half
    // the height) under the centre column. It is only probed once y minus half the width is on
    // screen, so an object whose top is still above the screen never gets the floor flag.
    if ((y - width / 2 >= 0) && (mapData[(5 + ((y + height / 2) / 32 * mapWidth + mapX / 32) * 2)] < 0))
    {
      probeFlags[1] = true;
    }
    if (y - width / 2 < 0) {
      probeFlags[4] = true;
    }
    // The wall probes test the row of y at x ± width/2; for the player's width of 35 that is 17
    // pixels each side.
    if (mapData[(5 + (y / 32 * mapWidth + (mapX + width / 2) / 32) * 2)] < 0)
    {
      probeFlags[3] = true;
    }
    if (mapData[(5 + (y / 32 * mapWidth + (mapX - width / 2) / 32) * 2)] < 0)
    {
      probeFlags[2] = true;
    }
    if (mapData[(5 + ((y - height / 2) / 32 * mapWidth + mapX / 32) * 2)] < 0) {
      byte tile;
      // These four solid tile codes count as ledges. They are tested only on the ceiling probe,
      // and a ledge tile sets the ceiling flag as well.
      if (((tile = mapData[(5 + ((y - height / 2) / 32 * mapWidth + mapX / 32) * 2)]) == -15) || (tile == -16) || (tile == -7) || (tile == -8))
      {
        probeFlags[5] = true;
      }
      probeFlags[0] = true;
    }
    // Flag 4 ends up set when none of flags 0 to 3 is set, or when the top is above the screen.
    int anyHit = 0;
    for (int j = 0; j < 5; j++) {
      if (probeFlags[j])
        anyHit = 1;
    }
    if (anyHit == 0)
    {
      probeFlags[4] = true;
    }
    // Flag 6 reads the player's y, whatever object is being probed.
    if (playerY <= 3)
      probeFlags[6] = true;
    return probeFlags;
  }

  public final void clearOrbitShots()
  {
    // Clears slots 0 to 5 whenever the companion pattern is not 1.
    if (companionPattern != 1) {
      for (int i = 0; i < 6; i++)
        orbitShotActive[i] = false;
    }
  }

  public final void resetGame()
  {
    // Empties every pool, clears playActive, respawnTimer and score, and re-arms the spawn table;
    // player position, lives and stage are left to the caller.
    for (int i = 0; i < 20; i++) {
      bulletActive[i] = false;
      if (i < 5) {
        enemyActive[i] = false;
        itemActive[i] = false;
      }
      if (i < 6)
      {
        orbitShotActive[i] = false;
      }
      if (i < 8)
      {
        companionShotActive[i] = false;
      }
      if (i < 16) {
        enemyShotActive[i] = false;
      }
    }
    playActive = false;
    sceneEventPending = true;
    respawnTimer = 0;
    score = 0;
  }

  public final void clampToLanes()
  {
    if ((!airborne) && (playerY > 144))
    {
      playerY = 144;
    }
    if ((!airborne) && (playerY > 114) && (playerY < 130))
    {
      playerY = 114;
    }
    if ((!airborne) && (playerY > 84) && (playerY < 105))
    {
      playerY = 84;
    }
    if ((!airborne) && (playerY > 50) && (playerY < 64))
    {
      playerY = 50;
    }
    if ((!airborne) && (playerY > 20) && (playerY < 34))
    {
      playerY = 20;
    }
  }

  // draws a horizontally mirrored frame of a sprite strip
  public final void drawMirroredClip(Graphics graphics, Image image, int x, int y, int height, int frameEnd, int frameStart)
  {
    // After the position come the frame height, then the frame's end x and start x in the strip,
    // end first. This is a different order from drawCenteredClip. FLIP_HORIZONTAL maps
    // source column c to width-1-c, so drawing the whole strip at left + end - width puts the
    // mirrored frame at left. Example: a 100-wide strip, frame 27 to 62, centre x 50. Then left is
    // 33, the strip is drawn at -5, and the mirrored frame covers 33 to 67.
    int left = x - (frameEnd - frameStart) / 2;
    int top = y - height / 2;
    // The DirectGraphics wrapper is taken from the Graphics passed in, on every call.
    this.directGraphics = DirectUtils.getDirectGraphics(graphics);
    graphics.translate(0, 0);
    graphics.setClip(left, top, frameEnd - frameStart, height);
    this.directGraphics.drawImage(image, left + frameEnd - image.getWidth(), top, 0, DirectGraphics.FLIP_HORIZONTAL);
    // The clip is reset to the full screen afterwards, as in drawCenteredClip.
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public static final void drawCenteredClip(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY, int width, int height)
  {
    // Clips a width × height frame centred on (x, y) and draws the strip shifted so the frame at
    // sourceX lands in it. Example: player frame 1 (x 27 to 62, 35 wide) at (50, 144) gets a clip
    // starting at (33, 124), and the strip is drawn at x 6.
    int left = x - width / 2;
    int top = y - height / 2;
    graphics.setClip(left, top, width, height);
    graphics.drawImage(image, left - sourceX, top - sourceY, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void showNotify()
  {
  }

  public final void hideNotify()
  {
    // Losing the screen during play pauses the game and stops the music; the run loop clears
    // musicPlaying on a later tick.
    if (gameState == 8) {
      pausedFlag = true;
      try {
        if (this.bgmPlayer != null) {
          this.bgmPlayer.stop();
        }
        playActive = true;
      }
      catch (MediaException e)
      {
      }
    }
  }

  public final void unloadImages()
  {
    // Frees the sprite, shot, item and tile images before the title art is reloaded after game
    // over; mapBuffer and menuImage are kept.
    this.enemy0Image = null;
    this.enemy1Image = null;
    this.enemy2Image = null;
    this.enemy3Image = null;
    this.enemy4Image = null;
    this.enemy5Image = null;
    this.enemy60Image = null;
    this.enemy8Image = null;
    this.enemy9Image = null;
    this.enemy100Image = null;
    this.enemy11Image = null;
    this.mapTiles = null;
    itemImage0 = null;
    itemImage10 = null;
    itemImage20 = null;
    itemImage30 = null;
    itemImage40 = null;
    itemImage50 = null;
    itemImage60 = null;
    enemyShotImage0 = null;
    enemyShotImage1 = null;
    enemyShotImage2 = null;
    enemyShotImage3 = null;
    enemyShotImage4 = null;
    this.companionImage1 = null;
    this.companionImage2 = null;
    this.companionShotImage = null;
    this.orbitShotImage = null;
    this.playerImage = null;
    for (int i = 0; i < 2; i++)
      this.playerShot0Images[i] = null;
    for (int i = 0; i < 8; i++)
      this.playerShot1Images[i] = null;
    playerShot2Image = null;
    for (int i = 0; i < 2; i++)
      playerShot3Images[i] = null;
    this.playerShot4Image = null;
    equipImage0 = null;
    equipImage1 = null;
    equipImage2 = null;
  }
}
