/*
 * Runs one battle level of a tile-map shooter. onResume builds the level, player, base, boss,
 * pickup and HUD layout. runGameLoop advances one tick through the current phase, and render draws
 * the map, health bars, weather, HUD and end-of-level banners. Every object sits in one of the
 * stage's numbered lists, each with a fixed role: 0 obstacles, 2 the pickup, 3 player and base, 4
 * player shots, 5 enemies, 6 enemy shots, 7 boss, runners and bombs, and 9 objects removed once
 * their animation ends. Positions are fixed point at 64 units per pixel, so pixel values are
 * shifted left by 6.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene
implements GameScene {
    /**
     * Owns the map, the prototypes that new objects are copied from, and the object lists that
     * every update loop scans.
     */
    public Stage stage = new Stage();
    public int offsetX = 0;
    public int offsetY = 0;
    public int screenWidth = GameMidlet.screenWidth;
    public int screenHeight = GameMidlet.screenHeight;
    /**
     * Raised by 10 in takeHit for every hit that lands, on any target.
     */
    private int score = 0;
    /**
     * Read only by advanceLevel, where it chooses argument 1 instead of 0 when the play scene is
     * reopened.
     */
    public static boolean hardMode = false;
    public GameObject player;
    public GameObject playerBase;
    /**
     * Holds the pickup object. onResume and dropPickup both take prototype 27 itself rather than a
     * copy, so the same object is reused for every drop.
     */
    public GameObject target;
    /**
     * playerShotCount counts live shots in list 4. A normal shot needs it below maxPlayerShots,
     * unless energy is above 20.
     */
    public short maxPlayerShots = 1;
    public short playerShotCount = 0;
    /**
     * Caps how many enemies may be alive at once. onResume sets it to 5, or to 8 from level 42 on.
     */
    private static short maxEnemiesAlive = 6;
    public short enemiesAlive = 0;
    /**
     * Lane for the next spawn: 1 is the left edge, 2 the right edge and 3 the centre, taken in
     * that rotating order.
     */
    public byte nextLane = 1;
    /**
     * Index of the next kind taken from stage.spawnQueue. The HUD shows queue length minus this as
     * the number of enemies still to come.
     */
    public byte spawnIndex = 0;
    public int pickupChance;
    /**
     * A lane flag is cleared when that lane spawns. updateUnits sets it again once a unit finishes
     * entering the map on that side, so each lane waits for an arrival before it spawns again.
     */
    public boolean spawnLeftReady = true;
    public boolean spawnRightReady = true;
    public boolean spawnMidReady = true;
    public int[] playerShotMask;
    public int[] enemyShotMask;
    public int[] moveMask;
    /**
     * Indexed by the terrain id under the unit. moveUnit multiplies acceleration by it and divides
     * by 64: an acceleration of 128 gives a step of 64 on terrain 0 but only 4 on terrain 2.
     */
    private final int[] frictionScale = new int[]{32, 16, 2, 64, 32, 32, 32, 32, 32, 32};
    /**
     * accelByType and topSpeedByType are indexed by unit kind, in position units per tick.
     */
    private final int[] accelByType = new int[]{128, 256, 192, 128, 128, 256, 128};
    private final int[] topSpeedByType = new int[]{256, 320, 256, 128, 128, 320, 128};
    /**
     * Indexed by terrain like frictionScale. The speed limit is top speed times this over 64, so
     * kind 0 tops out at 256 on terrain 0 and at 128 on terrain 1.
     */
    private final int[] speedScale = new int[]{64, 32, 64, 32, 64, 64, 64, 64, 64, 64};
    /**
     * tileThresholds and tileFlags are indexed by tile id. damageTiles only acts on a tile whose
     * flags share a bit with the shot's break mask. It cracks a quarter when power is above the
     * threshold and removes it when power is above twice the threshold.
     */
    public final int[] tileThresholds = new int[]{0, 0, 0, 0, 10, 20, 40, 10, 20, 40};
    public final int[] tileFlags = new int[]{0, 128, 64, 0, 7, 6, 4, 7, 6, 4};
    /**
     * This array and the arrays through pushByType are indexed by shot kind 0 to 10.
     * projectileKinds maps each shot kind to the prototype the shot is copied from.
     */
    private final int[] projectileSpeed = new int[]{448, 448, 448, 448, 288, 288, 512, 288, 384, 0, 0};
    private final int[] projectileKinds = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Example for shot kind 2 with damage 25. It removes a tile-4 quarter at once (25 > 2*10). It
     * only cracks a tile-5 quarter (20 < 25 <= 40). It leaves tile 6 alone, because break mask 3
     * shares no bit with flags 4.
     */
    private short[] damageByType = new short[]{15, 15, 25, 25, 35, 35, 50, 25, 41, 20, 20};
    private short[] breakMaskByType = new short[]{1, 1, 3, 3, 15, 15, 15, 11, 15, 9, 9};
    private short[] pushByType = new short[]{40, 40, 60, 60, 80, 80, 0, 30, 100, 40, 40};
    /**
     * This array and the ones that follow are indexed by unit kind. defaultShotByType is the shot
     * a unit falls back to when its ammo runs out.
     */
    private final byte[] defaultShotByType = new byte[]{1, 0, 0, 1, 7, 9, 8};
    /**
     * Firing lowers flags[1] by one per call, starting from 0, and the shot leaves when flags[1]
     * equals this value. Kind 0 therefore fires on the first call and kind 4 on the fifth.
     */
    private final byte[] animEndByType = new byte[]{-1, -1, -1, -1, -5, -3, -1};
    private short[] maxHpByType = new short[]{100, 10, 20, 40, 70, 20, 100};
    /**
     * Divides knockback and recoil. A push of 40 on kind 0 adds (40 << 6) / 12 = 213 to the
     * velocity.
     */
    private short[] speedDivByType = new short[]{12, 5, 10, 12, 15, 5, 18};
    /**
     * Weight of the fire action in updateUnits. The fire share is total * 40 / 80, which is half
     * the movement total.
     */
    private int fireWeight = 40;
    private short baseMaxHp = 150;
    /**
     * Progress index, saved as stat 3. Layouts repeat every 42 levels, and advanceLevel wraps
     * after 83.
     */
    public int level = 0;
    /**
     * True only when the stage defines prototype 21, the side runner.
     */
    public boolean runnersEnabled = false;
    public SpriteSheet digitSprites;
    public SpriteSheet spriteSheet;
    public SpriteSheet uiSprites;
    /**
     * HUD origin inside hudBuffer. It is also used to place the touch rectangle of the charge
     * gauge.
     */
    private int hudX;
    private int hudY = 3;
    private int hudShift;
    public short[] menuRect;
    public short[] resumeRect;
    public short[] nextRect;
    public short[] backRect;
    /**
     * One cell width in position units (cellsX << 6). It is used to centre mines and to space the
     * blasts of explosion patterns.
     */
    private int tileSize;
    /**
     * 1 playing, 2 level won, 3 defeat, 4 confirm dialog. It selects the update branch in
     * runGameLoop and the overlay in render.
     */
    private int phase = 1;
    /**
     * Ticks to wait after entering phase 2 or 3 before any input is read and the banner appears.
     */
    private int phaseTimer = 20;
    /**
     * Created on the first winning tick and reused after that. Phase 2 input and rendering both
     * read it.
     */
    public TextBox messageBox = null;
    /**
     * One of these messages is picked at random for the win message box.
     */
    public String[] tips = new String[]{"\u8389\u7eb1\uff1a\u5e72\u7684\u4e0d\u9519\uff0c\u5feb\u53bb\u4f11\u606f\u5427\uff0c\u660e\u5929\u8fd8\u6709\u66f4\u56f0\u96be\u7684\u6218\u7b49\u7740\u4f60\u5462\u3002", "\u8389\u7eb1\uff1a\u8fd9\u6b21\u4efb\u52a1\u5b8c\u6210\u7684\u5f88\u597d\u3002", "\u8389\u7eb1\uff1a\u88ab\u4f60\u89e3\u6551\u7684\u4eba\u6c11\u5f88\u611f\u8c22\u4f60\u3002", "\u8389\u7eb1\uff1a\u4efb\u52a1\u5b8c\u6210\u7684\u771f\u6f02\u4eae\uff0c\u518d\u63a5\u518d\u5389\u554a\u3002", "\u76d6\u4e9a\u4f60\u662f\u4eba\u6c11\u7684\u82f1\u96c4\u3002", "\u4efb\u52a1\u5b8c\u6210\u7684\u5e72\u51c0\u5229\u843d\uff0c\u4f30\u8ba1\u5e1d\u56fd\u519b\u6709\u4e00\u6bb5\u65f6\u95f4\u4e0d\u4f1a\u6765\u9a9a\u6270\u6211\u4eec\u4e86\u3002"};
    private PopupMenu popup;
    /**
     * A popup request is stored here and only turned into a popup at the start of the next tick. A
     * type of -1 means no request.
     */
    private int pendingPopupArg;
    private int pendingPopupType = -1;
    /**
     * Index into the shot tables for the player's weapon. ammo counts the shots left before the
     * weapon reverts to the default.
     */
    private byte shotType = 1;
    private short ammo = 0;
    /**
     * Ranges from 0 to 100. It refills by one per tick while not charging, and charging mode
     * starts when it reaches 100.
     */
    private short energy = 0;
    /**
     * While positive, the fire key sends shots in four directions. updatePlayer lowers it every
     * tick.
     */
    private int boostTicks = 0;
    /**
     * Direction pressed while the player was busy, applied when that action ends. 10 means none.
     */
    private byte queuedDirection = 10;
    /**
     * Countdowns for the side runners. The different starting values keep the two sides 10 ticks
     * apart.
     */
    public short leftRunnerTimer = 30;
    public short rightRunnerTimer = 40;
    private boolean bossAlive = false;
    public boolean isCharging = false;
    /**
     * Length of a charged burst. Each playerFire call in charging mode lowers it, and the burst
     * ends once it has passed 0.
     */
    private byte chargeTimer = 29;
    /**
     * shakeX and shakeY hold the offset currently applied to the viewport. render undoes it once
     * shakeTicks runs out.
     */
    public int shakeTicks = 0;
    public int shakeX = 0;
    public int shakeY = 0;
    /**
     * 0 for none, 1 for rain, 2 for snow.
     */
    public byte weather = 1;
    /**
     * The three particle arrays share one index. For rain, particleX is a countdown, particleY the
     * screen x and particleLife the screen y. For snow, particleX is the map y, particleY the
     * screen x and particleLife both the size and the fall speed.
     */
    public short[] particleY;
    public short[] particleLife;
    public short[] particleX;
    public short particleCooldown;
    /**
     * Height in pixels of the black bars closing in from the top and bottom at the end of a level.
     * render grows it by 5 per frame.
     */
    private int bannerOffset = 0;
    public Image hudBuffer;
    public Image sideImage;
    /**
     * Set whenever a HUD value changes. drawHud rebuilds hudBuffer only when it is set.
     */
    public boolean needsRedraw = true;
    /**
     * Touch command for this tick: 0 none, 1 up, 2 down, 3 left, 4 right, 5 fire, 6 stop a charged
     * burst.
     */
    private byte touchDirection = 0;
    public short[] playerHitRect;
    public short[] gaugeRect;
    private TextBox confirmDialog;
    private String fromName;
    private String toName;
    private boolean inputLocked = false;

    /**
     * Rebuilds the battle from saved progress. Old images are released before anything else is
     * loaded, so a repeated init does not keep two HUD buffers alive.
     */
    public final void onResume() {
        GameObject unit;
        GameUtil.releaseImage(this.hudBuffer);
        this.hudBuffer = null;
        GameUtil.releaseImage(this.sideImage);
        this.sideImage = null;
        // The level comes from saved stat 3. buildLevel is given the level modulo 42, so levels 42
        // to 83 reuse the layouts of levels 0 to 41.
        this.level = GameMidlet.getStatInt(3);
        short[][] waveRows = this.stage.buildLevel(this.level % 42, 0, 100);
        GameMidlet.setPaused(false);
        // Each row places one object: prototype index, column, row and facing.
        this.spawnUnits(waveRows);
        maxEnemiesAlive = this.level > 41 ? (short)8 : (short)5;
        // The pickup starts tinted full blue.
        this.target = this.stage.prototypes[27];
        this.target.tinted = true;
        this.target.tintRed = 0;
        this.target.tintGreen = 0;
        this.target.tintBlue = 255;
        // Player stats: [0] is 1 while busy with a firing animation and 0 when free, [3] holds hit
        // points, and [4] counts invulnerable ticks. The value 100 gives a short grace period at
        // the start.
        this.player = this.stage.prototypes[0];
        this.player.kind = 0;
        this.player.stats[0] = 0;
        this.player.stats[3] = this.maxHpByType[this.player.kind];
        this.player.stats[4] = 100;
        // + binds before <<, so this takes column 6 plus one cell in pixels and then converts to
        // position units. The base is placed the same way two rows lower, at row 12.
        this.player.setPosition(6 * this.stage.cellsX + this.stage.cellW << 6, 10 * this.stage.cellsY + this.stage.cellH << 6);
        this.player.dirty = true;
        this.player.tinted = true;
        this.player.tintRed = 0;
        this.player.tintGreen = 255;
        this.player.tintBlue = 0;
        this.stage.addObject(3, this.player);
        this.playerBase = this.stage.prototypes[18];
        // The base's hit points live in stats[0]. Enemy shots only hurt the base while it is not
        // tinted, which is why tinted is set false below.
        this.playerBase.stats[0] = this.baseMaxHp;
        this.playerBase.dirty = true;
        this.playerBase.setPosition(6 * this.stage.cellsX + this.stage.cellW << 6, 12 * this.stage.cellsY + this.stage.cellH << 6);
        this.playerBase.tinted = false;
        this.playerBase.tintRed = 0;
        this.playerBase.tintGreen = 255;
        this.playerBase.tintBlue = 0;
        this.stage.addObject(3, this.playerBase);
        this.enemiesAlive = 0;
        this.playerShotCount = 0;
        this.isCharging = false;
        this.nextLane = 1;
        this.spawnIndex = 0;
        this.spawnLeftReady = true;
        this.spawnRightReady = true;
        this.spawnMidReady = true;
        // These three masks are handed to the stage's collision checks. One is used for player
        // shots, one for enemy shots, and one for unit movement.
        this.enemyShotMask = new int[]{3, 0, 7};
        this.playerShotMask = new int[]{5, 0, 7};
        this.moveMask = new int[]{3, 5, 0};
        this.phase = 1;
        this.runnersEnabled = this.stage.prototypes[21] != null;
        this.tileSize = this.stage.cellsX << 6;
        // Prototype 26 is the boss. It waits below the map, centred horizontally (mapW << 5 is
        // half the width in position units), with an upward speed. activateBoss later moves it to
        // mapH + 26 so it flies up across the map.
        unit = this.stage.prototypes[26];
        unit.velX = 0;
        unit.velY = -256;
        // This object goes into list 7 first, so it sits in slot 0. updateRunners and updateBoss
        // treat slot 0 as the boss and never scan it.
        unit.setPosition(this.stage.mapW << 5, this.stage.mapH + 44 << 6);
        this.stage.addObject(7, unit);
        this.bossAlive = false;
        this.setWeather(this.stage.weather);
        // Each spawned enemy carries a pickup on a roll at or below this value.
        this.pickupChance = 20;
        // Weapon and ammo carry over from the last win, which stores them as stats 0 and 1. With
        // no ammo left, the player starts with the default shot of kind 0.
        this.shotType = (byte)GameMidlet.getStatInt(0);
        this.ammo = (short)GameMidlet.getStatInt(1);
        if (this.ammo <= 0) {
            this.shotType = this.defaultShotByType[this.player.kind];
        }
        // Images 12 to 21 of main.pak become the digit font and images 0 to 11 the battle sprites.
        // Each pak is opened, read and closed in turn.
        GameUtil.loadPak("/main.pak");
        this.digitSprites = new SpriteSheet();
        for (int idx = 12; idx <= 21; ++idx) {
            this.digitSprites.addImage(GameUtil.loadImage(idx));
        }
        this.spriteSheet = new SpriteSheet();
        for (int idx = 0; idx <= 11; ++idx) {
            this.spriteSheet.addImage(GameUtil.loadImage(idx));
        }
        GameUtil.configureText(GameUtil.loadText(22), '\n');
        GameUtil.closePak();
        GameUtil.loadPak("/menu.pak");
        // uiSprites frames 0 to 3 are, in order, menu.pak images 27, 28, 14 and 23. Later code
        // refers to them only by frame index.
        this.uiSprites = new SpriteSheet();
        this.uiSprites.addImage(GameUtil.loadImage(27));
        this.uiSprites.addImage(GameUtil.loadImage(28));
        this.uiSprites.addImage(GameUtil.loadImage(14));
        this.uiSprites.addImage(GameUtil.loadImage(23));
        GameUtil.closePak();
        // Centres the map horizontally on the screen. With a 240 px screen and a 208 px map, it
        // starts 16 px in.
        this.stage.resetMap();
        this.stage.viewport.scrollTo(this.offsetX + (this.screenWidth - this.stage.mapW >> 1), this.offsetY);
        this.stage.viewport.setSize(this.stage.mapW, this.stage.mapH);
        // The HUD buffer only covers the strip below the map viewport. The HUD is drawn into it
        // and blitted each frame.
        this.hudBuffer = GameUtil.createImage(this.screenWidth, this.screenHeight - this.stage.viewport.height);
        // menuRect and resumeRect are screen-space touch areas in the bottom-left and bottom-right
        // corners, each sized from its sprite.
        this.menuRect = new short[4];
        this.resumeRect = new short[4];
        this.hudX = 0;
        this.hudShift = 0;
        this.resumeRect[0] = (short)(this.offsetX + this.screenWidth - this.uiSprites.frameWidth(0));
        this.menuRect[0] = (short)(this.offsetX + this.hudShift);
        this.menuRect[1] = (short)(this.offsetY + this.screenHeight - this.spriteSheet.frameHeight(7) - 1);
        this.menuRect[2] = (short)this.spriteSheet.frameWidth(7);
        this.menuRect[3] = (short)this.spriteSheet.frameHeight(7);
        this.resumeRect[1] = (short)(this.offsetY + this.screenHeight - this.uiSprites.frameHeight(0));
        this.resumeRect[2] = (short)this.uiSprites.frameWidth(0);
        this.resumeRect[3] = (short)this.uiSprites.frameHeight(0);
        // Width of each empty margin beside the map. When positive, a strip tiled with sprite
        // frame 10 is built once here, and drawHud draws it on both sides.
        int n = this.screenWidth - this.stage.viewport.width >> 1;
        if (n > 0) {
            this.sideImage = GameUtil.createImage(n, this.stage.viewport.height);
            this.spriteSheet.tileFrame(this.sideImage.getGraphics(), 10, 0, 0, this.sideImage.getWidth(), this.sideImage.getHeight(), 0);
        }
        this.nextRect = new short[4];
        this.backRect = new short[4];
        // The bit chooses which corner gets next and which gets back. The two rectangles always
        // share a row and a size.
        if (GameUtil.testBit(36, 4)) {
            this.nextRect[0] = (short)this.offsetX;
            this.nextRect[1] = (short)(this.offsetY + this.screenHeight - this.uiSprites.frameHeight(3));
            this.nextRect[2] = (short)this.uiSprites.frameWidth(3);
            this.nextRect[3] = (short)this.uiSprites.frameHeight(3);
            this.backRect[0] = (short)(this.offsetX + this.screenWidth - this.nextRect[2]);
            this.backRect[1] = this.nextRect[1];
            this.backRect[2] = this.nextRect[2];
            this.backRect[3] = this.nextRect[3];
        } else {
            this.backRect[0] = (short)this.offsetX;
            this.backRect[1] = (short)(this.offsetY + this.screenHeight - this.uiSprites.frameHeight(2));
            this.backRect[2] = (short)this.uiSprites.frameWidth(2);
            this.backRect[3] = (short)this.uiSprites.frameHeight(2);
            this.nextRect[0] = (short)(this.offsetX + this.screenWidth - this.backRect[2]);
            this.nextRect[1] = this.backRect[1];
            this.nextRect[2] = this.backRect[2];
            this.nextRect[3] = this.backRect[3];
        }
    }

    /**
     * Places one map object from a level row: data[0] is the prototype, data[1] the column,
     * data[2] the row, and data[3] a facing 0 to 3 mapped to frames 4, 2, 0 and 6. A unit no wider
     * than a cell is centred in its cell. A wider one is placed on the cell's far corner, so it
     * spans into the neighbouring cell. With 16 px cells, column 3 gives 48 + 8 = 56 px for a
     * small unit and 64 px for a large one.
     */
    private void setPosition(short[] data) {
        GameObject unit = this.stage.prototypes[data[0]].copy();
        switch (data[3]) {
            case 0: {
                unit.setFrame(4);
                break;
            }
            case 1: {
                unit.setFrame(2);
                break;
            }
            case 2: {
                unit.setFrame(0);
                break;
            }
            case 3: {
                unit.setFrame(6);
            }
        }
        int n = data[1] * this.stage.cellsX;
        int n2 = data[2] * this.stage.cellsY;
        int n3 = n + (unit.hitbox.width(0) <= this.stage.cellsX ? this.stage.cellsX >> 1 : this.stage.cellsX);
        int n4 = n2 + (unit.hitbox.height(0) <= this.stage.cellsY ? this.stage.cellsY >> 1 : this.stage.cellsY);
        unit.setPosition(n3 << 6, n4 << 6);
        // Kinds 19 and 20 are obstacles. stats[0] holds their maximum hit points and stats[1] the
        // current ones, both set to 100.
        switch (unit.kind) {
            case 19: {
                unit.stats[0] = 100;
                unit.stats[1] = unit.stats[0];
                break;
            }
            case 20: {
                unit.stats[0] = 100;
                unit.stats[1] = unit.stats[0];
                break;
            }
        }
        // The object goes into the list named by its own id, which comes from the prototype.
        this.stage.addObject(unit.id, unit);
    }

    /**
     * Places the rows from last to first.
     */
    private void spawnUnits(short[][] rows) {
        for (int idx = rows.length - 1; idx >= 0; --idx) {
            this.setPosition(rows[idx]);
        }
    }

    /**
     * Adds at most one enemy per tick. It waits while the queue is used up, the alive cap is
     * reached or the current lane's flag is down. nextLane only moves on after a spawn, so one
     * blocked lane stalls the whole queue.
     */
    private void spawnWaveStep() {
        if (this.spawnIndex >= this.stage.spawnQueue.length) {
            return;
        }
        // enemiesAlive counts units still alive, not the total spawned. updateUnits lowers it on
        // each death.
        if (this.enemiesAlive >= maxEnemiesAlive) {
            return;
        }
        switch (this.nextLane) {
            case 1: {
                if (!this.spawnLeftReady) {
                    return;
                }
                // The spawn points are 9 px from the left edge, 9 px from the right edge and the
                // centre, all 18 px above the top. spawnEnemyAt then moves them fully inside the
                // map width and above the map.
                this.spawnEnemyAt(this.stage.spawnQueue[this.spawnIndex], 9, -18);
                this.spawnLeftReady = false;
                this.nextLane = 2;
                break;
            }
            case 2: {
                if (!this.spawnRightReady) {
                    return;
                }
                this.spawnEnemyAt(this.stage.spawnQueue[this.spawnIndex], this.stage.viewport.width - 9, -18);
                this.spawnRightReady = false;
                this.nextLane = 3;
                break;
            }
            case 3: {
                if (!this.spawnMidReady) {
                    return;
                }
                this.spawnEnemyAt(this.stage.spawnQueue[this.spawnIndex], this.stage.viewport.width >> 1, -18);
                this.spawnMidReady = false;
                this.nextLane = 1;
                break;
            }
            default: {
                return;
            }
        }
        ++this.spawnIndex;
        ++this.enemiesAlive;
    }

    /**
     * Copies the prototype for kind and clamps x so the hitbox lies inside the map width. It
     * forces y so the hitbox ends at or above pixel row 0, then adds the unit to list 5 with full
     * hit points. It always returns true.
     */
    private boolean spawnEnemyAt(byte kind, int x, int y) {
        GameObject unit = this.stage.prototypes[kind].copy();
        unit.kind = kind;
        unit.velX = 0;
        unit.velY = 0;
        BattleScene.setDirection(unit, 4);
        if (x + unit.hitbox.offsetX(0) < 0) {
            x = -unit.hitbox.offsetX(0);
        } else if (x + unit.hitbox.offsetX(0) + unit.hitbox.width(0) > this.stage.cellsX * this.stage.widthCells) {
            x = this.stage.cellsX * this.stage.widthCells - unit.hitbox.offsetX(0) - unit.hitbox.width(0);
        }
        if (y + unit.hitbox.offsetY(0) + unit.hitbox.height(0) > 0) {
            y = 0 - unit.hitbox.offsetY(0) - unit.hitbox.height(0);
        }
        unit.setPosition(x << 6, y << 6);
        // stats[0] = 1 makes updateUnits drive the unit down with descend until it is fully inside
        // the map. stats[4] = 1 makes takeHit ignore it until then, because updateUnits clears it
        // to 0 on arrival.
        unit.stats[0] = 1;
        unit.stats[3] = this.maxHpByType[kind];
        unit.stats[4] = 1;
        // randomInt(0,99) <= 20 succeeds on 21 values out of 100. A unit marked with flags[0]=1
        // calls dropPickup when it dies.
        if (GameUtil.randomInt(0, 99) <= this.pickupChance) {
            unit.flags[0] = 1;
            unit.tinted = true;
            unit.tintRed = 255;
            unit.tintGreen = 255;
            unit.tintBlue = 0;
        }
        this.stage.addObject(5, unit);
        this.needsRedraw = true;
        return true;
    }

    /**
     * Creates one shot of the given kind. Directions 0, 2, 4 and 6 are up, right, down and left;
     * the shot takes the kind's speed along that axis and spread on the other. Player shots go to
     * list 4. Other shots go to list 6 at three quarters speed, so a 448 shot moves at 336.
     */
    private boolean fireProjectile(int kind, int direction, int originX, int originY, int spread, boolean playerShot) {
        GameObject proj = this.stage.prototypes[this.projectileKinds[kind]].copy();
        switch (direction) {
            case 0: {
                proj.velX = spread;
                proj.velY = -this.projectileSpeed[kind];
                break;
            }
            case 2: {
                proj.velX = this.projectileSpeed[kind];
                proj.velY = spread;
                break;
            }
            case 4: {
                proj.velX = spread;
                proj.velY = this.projectileSpeed[kind];
                break;
            }
            case 6: {
                proj.velX = -this.projectileSpeed[kind];
                proj.velY = spread;
            }
        }
        BattleScene.setDirection(proj, direction);
        if (kind == 9) {
            // this kind is a mine: it sits in the centre of its tile
            proj.timers[0] = 60;
            // Integer division snaps to the tile's corner, and half a tile then centres it. With
            // tileSize 1024, x 5000 becomes 4 * 1024 + 512 = 4608.
            originX = originX / this.tileSize * this.tileSize + this.tileSize / 2;
            originY = originY / this.tileSize * this.tileSize + this.tileSize / 2;
        }
        proj.setPosition(originX, originY);
        proj.dirty = true;
        // Shots with this flag go into list 4 and raise playerShotCount. updatePlayerShots lowers
        // playerShotCount when it removes them, so it tracks how many such shots are alive.
        if (playerShot) {
            this.stage.addObject(4, proj);
            ++this.playerShotCount;
        } else {
            proj.id = 6;
            this.stage.addObject(6, proj);
            proj.velX = proj.velX * 3 >> 2;
            proj.velY = proj.velY * 3 >> 2;
        }
        proj.kind = (byte)kind;
        // A muzzle flash (prototype 22) appears only for unspread shots that are neither kind 9
        // nor kind 6. Kinds below 4 use animation 1 and the rest use animation 0. Both paths
        // return true.
        if (kind != 9 && kind != 6 && spread == 0) {
            GameObject unit = this.stage.prototypes[22].copy();
            unit.setAnim(kind < 4 ? 1 : 0, 0);
            unit.setPosition(originX, originY);
            this.stage.addObject(unit.id, unit);
            return true;
        }
        return true;
    }

    /**
     * Small hit spark from prototype 23. Its frame is the shot's direction value.
     */
    private void spawnHitEffect(int type, int x, int y) {
        GameObject unit = this.stage.prototypes[23].copy();
        unit.setFrame(type);
        unit.setPosition(x, y);
        unit.dirty = true;
        this.stage.addObject(unit.id, unit);
    }

    /**
     * Explosion visuals from prototype 24, followed by sound effect 0. Types 0 to 2 are a single
     * blast with animation 0, 1 or 2. Type 3 is a plus shape of nine blasts reaching two tiles
     * out, with the outer four on frame 3. Type 4 is the centre plus its four diagonal neighbours.
     * Damage is applied separately by the callers.
     */
    private void spawnBulletPattern(int x, int y, int type) {
        GameObject unit = null;
        switch (type) {
            case 0: {
                unit = this.stage.prototypes[24].copy();
                unit.setAnim(0, 0);
                unit.setPosition(x, y);
                this.stage.addObject(unit.id, unit);
                break;
            }
            case 1: {
                unit = this.stage.prototypes[24].copy();
                unit.setAnim(1, 0);
                unit.setPosition(x, y);
                this.stage.addObject(unit.id, unit);
                break;
            }
            case 2: {
                unit = this.stage.prototypes[24].copy();
                unit.setAnim(2, 0);
                unit.setPosition(x, y);
                this.stage.addObject(unit.id, unit);
                break;
            }
            case 3: {
                GameObject unit2 = this.stage.prototypes[24].copy();
                unit2.setPosition(x, y);
                this.stage.addObject(unit2.id, unit2);
                unit2.setAnim(1, 2);
                GameObject unit3 = this.stage.prototypes[24].copy();
                unit3.setPosition(x - this.tileSize, y);
                this.stage.addObject(unit3.id, unit3);
                unit3.setAnim(1, 2);
                GameObject unit4 = this.stage.prototypes[24].copy();
                unit4.setPosition(x + this.tileSize, y);
                this.stage.addObject(unit4.id, unit4);
                unit4.setAnim(1, 2);
                GameObject unit5 = this.stage.prototypes[24].copy();
                unit5.setPosition(x, y - this.tileSize);
                this.stage.addObject(unit5.id, unit5);
                unit5.setAnim(1, 2);
                GameObject unit6 = this.stage.prototypes[24].copy();
                unit6.setPosition(x, y + this.tileSize);
                this.stage.addObject(unit6.id, unit6);
                unit6.setAnim(1, 2);
                GameObject unit7 = this.stage.prototypes[24].copy();
                unit7.setPosition(x - this.tileSize * 2, y);
                this.stage.addObject(unit7.id, unit7);
                unit7.setAnim(1, 3);
                GameObject unit8 = this.stage.prototypes[24].copy();
                unit8.setPosition(x + this.tileSize * 2, y);
                this.stage.addObject(unit8.id, unit8);
                unit8.setAnim(1, 3);
                GameObject unit9 = this.stage.prototypes[24].copy();
                unit9.setPosition(x, y - this.tileSize * 2);
                this.stage.addObject(unit9.id, unit9);
                unit9.setAnim(1, 3);
                GameObject unit10 = this.stage.prototypes[24].copy();
                unit10.setPosition(x, y + this.tileSize * 2);
                this.stage.addObject(unit10.id, unit10);
                unit10.setAnim(1, 3);
                break;
            }
            case 4: {
                GameObject unit2 = this.stage.prototypes[24].copy();
                unit2.setAnim(1, 2);
                unit2.setPosition(x, y);
                this.stage.addObject(unit2.id, unit2);
                GameObject unit4 = this.stage.prototypes[24].copy();
                unit4.setAnim(1, 3);
                unit4.setPosition(x - this.tileSize, y - this.tileSize);
                this.stage.addObject(unit4.id, unit4);
                GameObject unit5 = this.stage.prototypes[24].copy();
                unit5.setAnim(1, 3);
                unit5.setPosition(x + this.tileSize, y - this.tileSize);
                this.stage.addObject(unit5.id, unit5);
                GameObject unit6 = this.stage.prototypes[24].copy();
                unit6.setAnim(1, 3);
                unit6.setPosition(x - this.tileSize, y + this.tileSize);
                this.stage.addObject(unit6.id, unit6);
                GameObject unit3 = this.stage.prototypes[24].copy();
                unit3.setAnim(1, 3);
                unit3.setPosition(x + this.tileSize, y + this.tileSize);
                this.stage.addObject(unit3.id, unit3);
            }
        }
        EffectPlayer.play(0);
    }

    /**
     * Rolls a pickup type 0 to 7 from the low three bits. It turns 6 into 7, so type 6 never drops
     * and 7 takes two of the eight values; while the boss is flying, 7 becomes 8. It then retries
     * random cells 2 to 24 on both axes until the tile is below 4 and not 1, and places the pickup
     * at that cell's corner in list 2.
     */
    private void dropPickup() {
        this.target = this.stage.prototypes[27];
        this.target.stats[0] = (short)(GameUtil.randomInt(0, 255) & 7);
        if (this.target.stats[0] == 6) {
            ++this.target.stats[0];
        }
        if (this.target.stats[0] == 7 && this.bossAlive) {
            this.target.stats[0] = 8;
        }
        this.target.setAnim(this.target.stats[0], 0);
        this.target.dirty = true;
        while (true) {
            int n2;
            int n3;
            int tile;
            if ((tile = this.stage.tileAt(n2 = GameUtil.randomInt(2, 24), n3 = GameUtil.randomInt(2, 24))) < 4 && tile != 1) {
                this.target.setPosition((n2 *= this.stage.cellW) << 6, (n3 *= this.stage.cellH) << 6);
                this.stage.addObject(2, this.target);
                return;
            }
        }
    }

    /**
     * Only slot 0 of list 2 is checked. On contact the pickup is removed, and its stats[0] chooses
     * the effect.
     */
    private void collectPickup() {
        if (this.stage.objectLists[2].length == 0) {
            return;
        }
        this.target = this.stage.objectLists[2][0];
        if (!Stage.overlaps(this.target, 0, this.player, 0, false)) {
            return;
        }
        this.target.dirty = false;
        this.stage.removeObject(2, this.target);
        switch (this.target.stats[0]) {
            // Types 0 to 2 switch to shot kinds 3, 5 and 6 with 50 ammo. Type 4 refills ammo and
            // upgrades to kind 3 only while the default shot is equipped.
            case 0: {
                this.shotType = 3;
                this.ammo = 50;
                break;
            }
            case 1: {
                this.shotType = 5;
                this.ammo = 50;
                break;
            }
            case 2: {
                this.shotType = 6;
                this.ammo = 50;
                break;
            }
            case 3: {
                // Gives 100 ticks of four-way fire.
                this.boostTicks = 100;
                break;
            }
            case 4: {
                if (this.shotType == this.defaultShotByType[this.player.kind]) {
                    this.shotType = 3;
                }
                this.ammo = 50;
                break;
            }
            case 5: {
                // Heals 100, capped at the kind's maximum. 30 hp on kind 0 becomes 100, not 130.
                this.player.stats[3] += 100;
                if (this.player.stats[3] > this.maxHpByType[this.player.kind]) {
                    this.player.stats[3] = this.maxHpByType[this.player.kind];
                }
                break;
            }
            case 6: {
                this.energy = 100;
                break;
            }
            // Calls in the boss unless it is already flying.
            case 7: {
                if (this.bossAlive) break;
                this.activateBoss();
                break;
            }
            case 8: {
                // Grants 100 ticks of invulnerability.
                this.player.stats[4] = 100;
            }
        }
        this.needsRedraw = true;
    }

    /**
     * Maps direction 0, 2, 4 or 6 to facing 0 to 3 and records the direction in dir. setFacing is
     * not called again for a direction already held, and any other value only changes dir.
     */
    private static void setDirection(GameObject unit, int dir) {
        if (dir == unit.dir) {
            return;
        }
        switch (dir) {
            case 0: {
                unit.setFacing(0);
                break;
            }
            case 2: {
                unit.setFacing(1);
                break;
            }
            case 4: {
                unit.setFacing(2);
                break;
            }
            case 6: {
                unit.setFacing(3);
            }
        }
        unit.dir = (byte)dir;
    }

    /**
     * Runs one tick of the scene. A popup, the in-game menu or pause takes priority and ends the
     * tick. Otherwise the phase chooses which updates run. Phases 2 and 3 leave the switch with a
     * scene id in n when the player quits.
     */
    public final void runGameLoop() {
        if (this.pendingPopupType != -1) {
            this.popup = new PopupMenu((byte)this.pendingPopupType, this.pendingPopupArg);
            this.pendingPopupType = -1;
            this.pendingPopupArg = 0;
        }
        if (this.popup != null) {
            int n;
            // A popup result of 0 keeps it open. Any other result closes it, and only result 2
            // also leaves for scene 2.
            if ((n = this.popup.update()) != 0) {
                switch (this.popup.kind) {
                    case 0: {
                        if (n == 1 || n != 2) break;
                        GameMidlet.switchScene(2);
                        break;
                    }
                    case 1: {
                        if (n == 1 || n != 2) break;
                        GameMidlet.switchScene(2);
                    }
                }
                this.popup = null;
                GameMidlet.setPaused(false);
            }
            return;
        }
        // From level 2 on, while stored byte 4 of record 0 is not negative, each tick queues popup
        // kind 0 and does nothing else.
        if (this.level >= 2 && GameMidlet.getByteValue(0, 4) >= 0) {
            this.pendingPopupType = 0;
            this.pendingPopupArg = 0;
            return;
        }
        // While the in-game menu is open, result -2 closes it, and result 1 saves and returns to
        // the main menu.
        if (GameMidlet.menuData != null) {
            GameMidlet.setPaused(false);
            switch (GameMidlet.updateMenu()) {
                case -2: {
                    GameMidlet.clearMenu();
                    this.needsRedraw = true;
                    return;
                }
                case 1: {
                    GameMidlet.clearMenu();
                    GameMidlet.saveData(1);
                    GameMidlet.switchScene(GameMidlet.SCENE_MENU);
                }
            }
            return;
        }
        // While paused, only the right soft key or a touch on resumeRect resumes. needsRedraw
        // stays set, so the HUD buffer is rebuilt every frame.
        if (GameUtil.paused) {
            this.needsRedraw = true;
            if (GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_RIGHT) || BattleScene.hitsRect(this.resumeRect)) {
                GameMidlet.setPaused(false);
                return;
            }
        } else {
            int n;
            switch (this.phase) {
                // updateUnits runs before collectPickup, so a pickup dropped by a dying enemy can
                // be taken in the same tick if it lands on the player. The defeat and win checks
                // run after all updates.
                case 1: {
                    this.updatePlayer();
                    this.updatePlayerShots();
                    this.updateBoss();
                    this.spawnWaveStep();
                    this.updateRunners();
                    this.updateUnits();
                    this.collectPickup();
                    this.updateEnemyShots();
                    this.updateObstacles();
                    this.updateAnimations();
                    this.updateParticles();
                    // Player down: a large blast, removal from list 3, and stats[4] = 1000 so no
                    // later hit lands. The defeat phase then starts with a 20-tick wait.
                    if (this.player.stats[3] <= 0) {
                        this.spawnBulletPattern(this.player.posX, this.player.posY, 1);
                        this.player.dirty = false;
                        this.player.timers[0] = 0;
                        this.player.stats[4] = 1000;
                        this.stage.removeObject(3, this.player);
                        this.shake(20);
                        this.phase = 3;
                        this.bannerOffset = 0;
                        this.phaseTimer = 20;
                    }
                    // The base is destroyed when its hit points reach 0, which leads to the same
                    // defeat phase.
                    if (this.playerBase.stats[0] <= 0) {
                        this.spawnBulletPattern(this.playerBase.posX, this.playerBase.posY, 2);
                        this.playerBase.dirty = false;
                        this.playerBase.timers[0] = 0;
                        this.shake(20);
                        this.phase = 3;
                        this.bannerOffset = 0;
                        this.phaseTimer = 20;
                    }
                    // The level is won when the queue is used up and no enemy is alive. Weapon and
                    // ammo are saved for the next level, and stats[4] = 1000 makes the player
                    // immune during the banner. The tip box is built once, sized to the space
                    // between the banner and the buttons.
                    if (this.enemiesAlive <= 0 && this.spawnIndex >= this.stage.spawnQueue.length) {
                        GameMidlet.setStatInt(0, this.shotType);
                        GameMidlet.setStatInt(1, this.ammo);
                        GameMidlet.saveData(1);
                        this.phase = 2;
                        if (this.messageBox == null) {
                            this.messageBox = new TextBox(2, this.screenWidth, this.screenHeight / 2 - this.spriteSheet.frameHeight(4) - this.uiSprites.frameHeight(0), -1, -16777216, 0, 0);
                            this.messageBox.setText(this.tips[GameUtil.randomInt(0, this.tips.length - 1)], false);
                        }
                        this.player.stats[4] = 1000;
                        this.bannerOffset = 0;
                        this.phaseTimer = 20;
                    }
                    // The left soft key or a touch on menuRect opens menu 2. The right soft key
                    // pauses.
                    if (!GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_LEFT) && !BattleScene.hitsRect(this.menuRect)) {
                        if (GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_RIGHT)) {
                            GameMidlet.setPaused(true);
                        }
                        return;
                    }
                    GameMidlet.enterMenu(2, 0, 0);
                    return;
                }
                // Phase 2 keeps shots and effects running but no longer spawns or moves enemies.
                // Any pickup left on the map is removed.
                case 2: {
                    this.updateBoss();
                    this.updateRunners();
                    this.updatePlayer();
                    if (this.stage.objectLists[2].length != 0) {
                        this.target = this.stage.objectLists[2][0];
                        this.stage.removeObject(2, this.target);
                    }
                    this.updatePlayerShots();
                    this.updateEnemyShots();
                    this.updateObstacles();
                    this.updateAnimations();
                    this.updateParticles();
                    // Input is read after 20 ticks. A confirm key or nextRect goes on at once,
                    // first writing 100 into slot level of record 0 for the first 42 levels.
                    // Otherwise input waits until render has grown the bars to half the screen.
                    // The message box then updates, and back or backRect leaves for scene 2, or,
                    // when stored byte 4 is at least 2, moves the level on before leaving.
                    if (this.phaseTimer-- <= 0) {
                        if (!GameMidlet.isKeyPressed(GameMidlet.IN_UI_SELECT | GameMidlet.IN_SOFT_LEFT | GameMidlet.IN_NUM5) && !BattleScene.hitsRect(this.nextRect)) {
                            if (this.bannerOffset + this.spriteSheet.frameHeight(4) >= this.screenHeight / 2) {
                                this.messageBox.update();
                                if (!GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_RIGHT) && !BattleScene.hitsRect(this.backRect)) {
                                    return;
                                }
                                if (GameMidlet.getByteValue(0, 4) < 2) {
                                    GameMidlet.switchScene(2);
                                    return;
                                }
                                LevelTracker.report(this.level);
                                ++this.level;
                                GameMidlet.setStatInt(3, this.level);
                                GameMidlet.saveData(1);
                                n = 2;
                                break;
                            }
                            return;
                        }
                        if (this.level < 42) {
                            GameMidlet.setShortValue(0, 0 + this.level, 100);
                            GameMidlet.saveData(0);
                        }
                        LevelTracker.report(this.level);
                        GameMidlet.saveData(1);
                        this.advanceLevel();
                        return;
                    }
                    return;
                }
                // In defeat, enemies keep acting. After the wait, select, 5, the left soft key or
                // any touch retries the level, and the right soft key leaves for the credits
                // scene.
                case 3: {
                    this.updateBoss();
                    this.updateUnits();
                    this.updateRunners();
                    this.updatePlayerShots();
                    this.updateEnemyShots();
                    this.updateObstacles();
                    this.updateAnimations();
                    this.updateParticles();
                    if (this.phaseTimer-- <= 0) {
                        if (GameMidlet.isKeyPressed(GameMidlet.IN_UI_SELECT | GameMidlet.IN_SOFT_LEFT | GameMidlet.IN_NUM5 | GameMidlet.IN_TOUCH)) {
                            this.retryLevel();
                            return;
                        }
                        if (GameMidlet.isKeyPressed(GameMidlet.IN_SOFT_RIGHT)) {
                            n = GameMidlet.SCENE_CREDITS;
                            break;
                        }
                    }
                    return;
                }
                // Dialog phase. Result 1 raises stored byte 4 of record 0 and moves to the next
                // level; result 2 leaves for scene 2. The pause flag is cleared on every tick
                // here.
                case 4: {
                    int result;
                    if ((result = this.resolveDialog()) == 1) {
                        int count = GameMidlet.getByteValue(0, 4);
                        GameMidlet.setByteValue(0, 4, ++count);
                        GameMidlet.saveData(0);
                        LevelTracker.report(this.level);
                        GameMidlet.saveData(1);
                        this.advanceLevel();
                    } else if (result == 2) {
                        GameMidlet.switchScene(2);
                    }
                    GameUtil.paused = false;
                    return;
                }
                default: {
                    return;
                }
            }
            // Reached only when phase 2 or 3 breaks out of the switch with a scene id in n.
            GameMidlet.switchScene(n);
        }
    }

    /**
     * Player control for one tick. n is the terrain id under the player's centre, which moveUnit
     * uses for friction and speed. While stats[0] is 1 the player is busy with a firing animation:
     * direction input is queued, the player only slows down, and when the animation ends the
     * facing is restored and the queued direction applied. While stats[0] is 0, held keys or touch
     * move the player and fire starts a shot.
     */
    private void updatePlayer() {
        int n = this.stage.tileOf(this.player.worldX / this.stage.cellsX, this.player.worldY / this.stage.cellsY);
        this.updateTouchDirection();
        // boostTicks goes negative while unused. Only a value above 0 is tested.
        --this.boostTicks;
        if (this.player.stats[0] == 1) {
            // During a charged burst, playerFire runs every tick. The burst ends when playerFire
            // stops it, or when fire or a stop touch cancels it.
            if (this.isCharging) {
                this.playerFire();
                if (GameMidlet.isKeyPressed(GameMidlet.IN_UI_SELECT | GameMidlet.IN_NUM5) || this.touchDirection == 6) {
                    this.isCharging = false;
                }
            } else if (this.player.advance()) {
                this.player.stats[0] = 0;
                switch (this.player.dir) {
                    case 0: {
                        this.player.setFacing(0);
                        break;
                    }
                    case 2: {
                        this.player.setFacing(1);
                        break;
                    }
                    case 4: {
                        this.player.setFacing(2);
                        break;
                    }
                    case 6: {
                        this.player.setFacing(3);
                    }
                }
                if (this.queuedDirection != 10) {
                    this.moveUnit(this.player, this.queuedDirection, n);
                    this.queuedDirection = 10;
                }
            }
        }
        if (this.player.stats[0] == 0) {
            // Keys are tested in the order up, down, left, right, so only one axis moves per tick.
            // With nothing held, direction 10 slows the player down.
            if (GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_UP | GameMidlet.IN_NUM2) || this.touchDirection == 1) {
                this.moveUnit(this.player, 0, n);
                this.player.move();
            } else if (GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_DOWN | GameMidlet.IN_NUM8) || this.touchDirection == 2) {
                this.moveUnit(this.player, 4, n);
                this.player.move();
            } else if (GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_LEFT | GameMidlet.IN_NUM4) || this.touchDirection == 3) {
                this.moveUnit(this.player, 6, n);
                this.player.move();
            } else if (GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_RIGHT | GameMidlet.IN_NUM6) || this.touchDirection == 4) {
                this.moveUnit(this.player, 2, n);
                this.player.move();
            } else {
                this.moveUnit(this.player, 10, n);
            }
            // With a charge ready, pressing fire starts the burst. It gives at least 47 ticks of
            // invulnerability, costs 5 energy and fires the first burst shot.
            if (this.isCharging) {
                if (GameMidlet.isKeyPressed(GameMidlet.IN_UI_SELECT | GameMidlet.IN_NUM5) || this.touchDirection == 6 || this.touchDirection == 5) {
                    this.player.flags[1] = 0;
                    this.player.stats[4] = this.player.stats[4] > 47 ? this.player.stats[4] : 47;
                    this.energy -= 5;
                    this.playerFire();
                    this.player.stats[0] = 1;
                }
            } else if (GameMidlet.isKeyHeld(GameMidlet.IN_UI_SELECT | GameMidlet.IN_NUM5) || this.touchDirection == 5) {
                // With boost active, fire shoots four ways. Otherwise a shot needs a free shot
                // slot or more than 20 energy, and costs 20 energy in the latter case. playerFire
                // then takes another 10 when energy is at least 10, so a shot at 50 energy leaves
                // 20.
                if (this.boostTicks > 0) {
                    this.fireInAllDirections(this.player, this.shotType);
                    this.player.stats[0] = 1;
                } else if (this.playerShotCount < this.maxPlayerShots || this.energy > 20) {
                    this.player.flags[1] = 0;
                    if (this.energy > 20) {
                        this.energy -= 20;
                    }
                    this.playerFire();
                    this.player.stats[0] = 1;
                }
            }
        } else {
            if (GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_UP | GameMidlet.IN_NUM2) || this.touchDirection == 1) {
                this.queuedDirection = 0;
            } else if (GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_DOWN | GameMidlet.IN_NUM8) || this.touchDirection == 2) {
                this.queuedDirection = 4;
            } else if (GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_LEFT | GameMidlet.IN_NUM4) || this.touchDirection == 3) {
                this.queuedDirection = 6;
            } else if (GameMidlet.isKeyHeld(GameMidlet.IN_MOVE_RIGHT | GameMidlet.IN_NUM6) || this.touchDirection == 4) {
                this.queuedDirection = 2;
            }
            this.moveUnit(this.player, 10, n);
        }
        // Invulnerability counts down every tick and may go negative. takeHit only checks for a
        // value above 0.
        --this.player.stats[4];
        // Energy refills by one per tick. The HUD is marked dirty only when the old value is a
        // multiple of 10: 30 to 31 redraws, 31 to 32 does not. At 100, charging mode starts with a
        // 30-tick burst timer.
        if (!this.isCharging) {
            if (this.energy < 100) {
                if (this.energy++ % 10 != 0) {
                    return;
                }
            } else {
                this.isCharging = true;
                this.chargeTimer = 30;
            }
            this.needsRedraw = true;
        }
    }

    /**
     * Moves each live player shot and resolves those that detonate. flags[0] = 1 marks a shot that
     * has hit something. Such a shot shows its explosion, damages enemies and obstacles under box
     * 1, destroys runners and breaks tiles, then leaves the list in the same pass. Kinds 9 and 10
     * also reach their box 2.
     */
    private void updatePlayerShots() {
        for (int idx = this.stage.objectLists[4].length - 1; idx >= 0; --idx) {
            GameObject unit = this.stage.objectLists[4][idx];
            if (unit.flags[0] == 0) {
                int n2 = this.stage.objectLists[6].length - 1;
                while (n2 >= 0) {
                    GameObject unit2 = this.stage.objectLists[6][n2];
                    // A colliding enemy shot is moved into list 4 with its detonate flag set, so it
                    // explodes through this list.
                    if (!Stage.overlaps(unit, 0, unit2, 0, true)) {
                        --n2;
                        continue;
                    }
                    // An enemy shot caught this way detonates as well. Because it now sits in list
                    // 4, its blast hurts enemies and obstacles, not the player.
                    this.spawnHitEffect(unit.dir, unit.posX, unit.posY);
                    unit2.flags[0] = 1;
                    this.stage.addObject(4, unit2);
                    this.stage.removeObject(6, unit2);
                    unit.flags[0] = 1;
                    break;
                }
                unit.integrate();
                // The shot detonates on a blocking tile, on an object matching playerShotMask, or
                // at the map edge, where clampToMap reports the pull-back.
                if (!this.stage.blocked(unit, 0, -1, true) && !this.stage.blockedBy(unit, 0, this.playerShotMask, 0, false) && !this.clampToMap(unit)) {
                    // Kinds 4 and 5 gain 64 speed per tick until one tick's travel in pixels
                    // exceeds the hitbox length on that axis. An 8 px tall shot starting at 288
                    // climbs in steps of 64 to 608 (608 >> 6 = 9 > 8) and then holds.
                    if (unit.kind == 4 || unit.kind == 5) {
                        switch (unit.dir) {
                            case 0: {
                                if (-unit.velY >> 6 > unit.hitbox.height(0)) break;
                                unit.velY -= 64;
                                break;
                            }
                            case 2: {
                                if (unit.velX >> 6 > unit.hitbox.width(0)) break;
                                unit.velX += 64;
                                break;
                            }
                            case 4: {
                                if (unit.velY >> 6 > unit.hitbox.height(0)) break;
                                unit.velY += 64;
                                break;
                            }
                            case 6: {
                                if (-unit.velX >> 6 > unit.hitbox.width(0)) break;
                                unit.velX -= 64;
                            }
                        }
                    }
                    unit.move();
                } else {
                    this.spawnHitEffect(unit.dir, unit.posX, unit.posY);
                    unit.flags[0] = 1;
                }
            }
            if (unit.flags[0] != 1) continue;
            // Kinds 0 to 3 have no explosion pattern here. Kinds 4 to 10 each map to a pattern.
            switch (unit.kind) {
                case 4: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 0);
                    break;
                }
                case 5: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 1);
                    break;
                }
                case 6: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 1);
                    break;
                }
                case 7: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 1);
                    break;
                }
                case 8: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 2);
                    break;
                }
                case 9: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 3);
                    break;
                }
                case 10: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 3);
                }
            }
            // Each enemy under box 1 takes the shot's damage and push through takeHit.
            for (int n2 = this.stage.objectLists[5].length - 1; n2 >= 0; --n2) {
                GameObject unit3 = this.stage.objectLists[5][n2];
                if (Stage.overlaps(unit, 1, unit3, 1, false)) {
                    this.takeHit(unit3, unit.dir, this.damageByType[unit.kind], this.pushByType[unit.kind]);
                }
                if ((unit.kind == 9 || unit.kind == 10) && Stage.overlaps(unit, 2, unit3, 1, false)) {
                    this.takeHit(unit3, unit.dir, this.damageByType[unit.kind], this.pushByType[unit.kind]);
                }
            }
            for (int n2 = this.stage.objectLists[0].length - 1; n2 >= 0; --n2) {
                GameObject unit4 = this.stage.objectLists[0][n2];
                if (!Stage.overlaps(unit, 1, unit4, 1, false)) continue;
                BattleScene.applyKnockback(unit4, this.damageByType[unit.kind], unit.dir);
            }
            // Index 0 is skipped here as well, because it holds the boss.
            for (int n2 = this.stage.objectLists[7].length - 1; n2 > 0; --n2) {
                GameObject unit5 = this.stage.objectLists[7][n2];
                if (unit5.kind != 21 || !Stage.overlaps(unit, 1, unit5, 1, false)) continue;
                this.destroyRunner(unit5);
            }
            // Tiles under box 1 take the shot's damage, limited to the tile flags its break mask
            // allows.
            this.damageTiles(unit, 1, this.breakMaskByType[unit.kind], this.damageByType[unit.kind]);
            if (unit.kind == 9 || unit.kind == 10) {
                for (int n2 = this.stage.objectLists[0].length - 1; n2 >= 0; --n2) {
                    GameObject unit4 = this.stage.objectLists[0][n2];
                    if (!Stage.overlaps(unit, 2, unit4, 1, false)) continue;
                    BattleScene.applyKnockback(unit4, this.damageByType[unit.kind], unit.dir);
                }
                for (int n2 = this.stage.objectLists[7].length - 1; n2 > 0; --n2) {
                    GameObject unit5 = this.stage.objectLists[7][n2];
                    if (unit5.kind != 21 || !Stage.overlaps(unit, 2, unit5, 1, false)) continue;
                    this.destroyRunner(unit5);
                }
                this.damageTiles(unit, 2, this.breakMaskByType[unit.kind], this.damageByType[unit.kind]);
            }
            // The detonated shot is removed. Enemy shots moved in from list 6 never raised
            // playerShotCount, yet they also pass the decrement below.
            this.stage.removeObject(4, unit);
            // playerShotCount is clamped at 0 on removal.
            if (this.playerShotCount <= 0) continue;
            --this.playerShotCount;
        }
    }

    /**
     * Moves enemy shots and resolves detonations as updatePlayerShots does. Here the blast hurts
     * the player, the base (only in phase 1 and while it is not tinted), obstacles, runners and
     * tiles, but never enemies.
     */
    private void updateEnemyShots() {
        for (int idx = this.stage.objectLists[6].length - 1; idx >= 0; --idx) {
            GameObject unit = this.stage.objectLists[6][idx];
            if (unit.flags[0] == 0) {
                // A mine detonates on touching the player or when its 60-tick timer runs out.
                // Until then it moves only on ticks where frameCount is a multiple of timer / 15 +
                // 1: every 5th tick at 60, every 4th from 45 to 59, and every tick below 15.
                if (unit.kind == 9) {
                    --unit.timers[0];
                    if (Stage.overlaps(unit, 0, this.player, 0, true)) {
                        unit.flags[0] = 1;
                    } else if (unit.timers[0] <= 0) {
                        unit.flags[0] = 1;
                    } else if (GameUtil.frameCount % (unit.timers[0] / 15 + 1) == 0) {
                        unit.move();
                    }
                } else if (unit.kind == 7) {
                    this.stage.moveObject(unit, null, false, false);
                    if (unit.advance()) {
                        unit.flags[0] = 1;
                    }
                    if (this.clampToMap(unit)) {
                        this.stage.removeObject(6, unit);
                    }
                } else {
                    unit.integrate();
                    if (this.stage.blocked(unit, 0, -1, true) || this.stage.blockedBy(unit, 0, this.enemyShotMask, 0, false) || this.clampToMap(unit)) {
                        this.spawnHitEffect(unit.dir, unit.posX, unit.posY);
                        unit.flags[0] = 1;
                    } else {
                        // Kinds 4 and 5 speed up by a quarter each tick. From the 3/4 start speed
                        // of 216 this gives 270, 337, 421.
                        if (unit.kind == 4 || unit.kind == 5) {
                            unit.velX = unit.velX * 5 >> 2;
                            unit.velY = unit.velY * 5 >> 2;
                        }
                        unit.move();
                    }
                }
            }
            if (unit.flags[0] != 1) continue;
            switch (unit.kind) {
                case 4: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 0);
                    break;
                }
                case 5: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 1);
                    break;
                }
                case 6: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 1);
                    break;
                }
                case 7: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 1);
                    break;
                }
                case 8: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 2);
                    break;
                }
                case 9: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 3);
                    break;
                }
                case 10: {
                    this.spawnBulletPattern(unit.posX, unit.posY, 3);
                }
            }
            if (Stage.overlaps(unit, 1, this.player, 1, false)) {
                this.takeHit(this.player, unit.dir, this.damageByType[unit.kind], this.pushByType[unit.kind]);
            }
            // The base takes a raw hit-point subtraction instead of takeHit, so it gets no
            // knockback and no invulnerability. Its bar shows for 60 frames.
            if (this.phase == 1 && Stage.overlaps(unit, 1, this.playerBase, 1, false) && !this.playerBase.tinted) {
                this.playerBase.stats[0] = (short)(this.playerBase.stats[0] - this.damageByType[unit.kind]);
                this.playerBase.timers[0] = 60;
                this.shake(6);
                this.needsRedraw = true;
            }
            for (int n = this.stage.objectLists[0].length - 1; n >= 0; --n) {
                GameObject unit2 = this.stage.objectLists[0][n];
                if (!Stage.overlaps(unit, 1, unit2, 1, false)) continue;
                BattleScene.applyKnockback(unit2, this.damageByType[unit.kind], unit.dir);
            }
            for (int n = this.stage.objectLists[7].length - 1; n > 0; --n) {
                GameObject unit3 = this.stage.objectLists[7][n];
                if (unit3.kind != 21 || !Stage.overlaps(unit, 1, unit3, 1, false)) continue;
                this.destroyRunner(unit3);
            }
            this.damageTiles(unit, 1, this.breakMaskByType[unit.kind], this.damageByType[unit.kind]);
            // A mine's blast also reaches its box 2, with the same targets.
            if (unit.kind == 9) {
                if (Stage.overlaps(unit, 2, this.player, 1, false)) {
                    this.takeHit(this.player, unit.dir, this.damageByType[unit.kind], this.pushByType[unit.kind]);
                }
                if (this.phase == 1 && Stage.overlaps(unit, 2, this.playerBase, 1, false) && !this.playerBase.tinted) {
                    this.playerBase.stats[0] = (short)(this.playerBase.stats[0] - this.damageByType[unit.kind]);
                    this.playerBase.timers[0] = 60;
                    this.shake(6);
                    this.needsRedraw = true;
                }
                for (int n = this.stage.objectLists[0].length - 1; n >= 0; --n) {
                    GameObject unit4 = this.stage.objectLists[0][n];
                    if (!Stage.overlaps(unit, 2, unit4, 1, false)) continue;
                    BattleScene.applyKnockback(unit4, this.damageByType[unit.kind], unit.dir);
                }
                for (int n = this.stage.objectLists[7].length - 1; n > 0; --n) {
                    GameObject unit5 = this.stage.objectLists[7][n];
                    if (unit5.kind != 21 || !Stage.overlaps(unit, 2, unit5, 1, false)) continue;
                    this.destroyRunner(unit5);
                }
                this.damageTiles(unit, 2, this.breakMaskByType[unit.kind], this.damageByType[unit.kind]);
            }
            this.stage.removeObject(6, unit);
        }
    }

    /**
     * Runners (kind 21) cross the map sideways in list 7. A runner touching an enemy or the player
     * explodes and deals 40 damage with push 20 through takeHit.
     */
    private void updateRunners() {
        if (!this.runnersEnabled) {
            return;
        }
        // slot 0 of list 7 is the boss, so the loops stop before it
        for (int idx = this.stage.objectLists[7].length - 1; idx > 0; --idx) {
            GameObject unit = this.stage.objectLists[7][idx];
            if (unit.kind != 21) continue;
            unit.integrate();
            for (int idx2 = this.stage.objectLists[5].length - 1; idx2 >= 0; --idx2) {
                GameObject unit2 = this.stage.objectLists[5][idx2];
                if (!Stage.overlaps(unit, 0, unit2, 0, false)) continue;
                this.spawnBulletPattern(unit.posX, unit.posY, 0);
                this.takeHit(unit2, unit.dir, (short)40, (short)20);
                this.stage.removeObject(7, unit);
            }
            if (!Stage.overlaps(unit, 0, this.player, 0, false)) continue;
            this.spawnBulletPattern(unit.posX, unit.posY, 0);
            this.takeHit(this.player, unit.dir, (short)40, (short)20);
            this.stage.removeObject(7, unit);
        }
        // Each side launches one side runner every 31 ticks, entering from just outside the map
        // edge.
        if (this.leftRunnerTimer-- <= 0) {
            this.leftRunnerTimer = 30;
            GameObject unit = this.stage.prototypes[21].copy();
            // Left runners start 9 px (576 units) left of the map at 9.5 tiles down and move right
            // at 288 units per tick.
            unit.setPosition(-576, 19 * this.tileSize >> 1);
            unit.setFacing(GameUtil.randomInt(0, 2));
            unit.velX = 288;
            unit.setVariant(5);
            this.stage.addObject(7, unit);
        }
        if (this.rightRunnerTimer-- <= 0) {
            this.rightRunnerTimer = 30;
            GameObject unit = this.stage.prototypes[21].copy();
            // Right runners start 9 px past the right edge at 8.5 tiles down and move left at the
            // same speed.
            unit.setPosition(this.stage.mapW + 9 << 6, 17 * this.tileSize >> 1);
            unit.setFacing(GameUtil.randomInt(0, 2));
            unit.velX = -288;
            unit.setVariant(6);
            this.stage.addObject(7, unit);
        }
    }

    /**
     * Turns the chosen hitbox into the inclusive range of tile columns and rows it covers, clamped
     * to the map, and applies power to each tile in that range.
     */
    private void damageTiles(GameObject unit, int box, int flagMask, int power) {
        int left = unit.worldX + unit.hitbox.offsetX(box);
        int right = left + unit.hitbox.width(box) - 1;
        int firstCol = left > 0 ? left / this.stage.cellW : 0;
        int lastCol = right < this.stage.mapW ? right / this.stage.cellW : this.stage.tileCols - 1;
        int top = unit.worldY + unit.hitbox.offsetY(box);
        int bottom = top + unit.hitbox.height(box) - 1;
        int firstRow = top > 0 ? top / this.stage.cellH : 0;
        int lastRow = bottom < this.stage.mapH ? bottom / this.stage.cellH : this.stage.tileRows - 1;
        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                int tile = this.stage.tileAt(col, row);
                if ((this.tileFlags[tile] & flagMask) != 0) {
                    // a block covers 2x2 tiles; each bit of its masks stands for one quarter
                    if (power > this.tileThresholds[tile] * 2) {
                        int walls = this.stage.wallMask(col >> 1, row >> 1);
                        // The bit index is (row % 2) * 2 + col % 2. Column 5, row 2 gives index 1,
                        // which is value 2.
                        int bit = 1 << row % 2 * 2 + col % 2;
                        if ((walls & bit) != 0) {
                            // Above twice the threshold, the quarter's wall bit is cleared at
                            // once.
                            this.stage.setWallMask(col >> 1, row >> 1, (bit ^ 0xF) & walls);
                        }
                    } else if (power > this.tileThresholds[tile]) {
                        // Between the threshold and twice the threshold, a first hit only sets the
                        // crack bit. A hit on an already cracked quarter clears its wall bit,
                        // since (crack bit | open bits) ^ 0xF equals walls without that bit.
                        int cracks = this.stage.crackMask(col >> 1, row >> 1);
                        int open = this.stage.wallMask(col >> 1, row >> 1) ^ 0xF;
                        int bit = 1 << row % 2 * 2 + col % 2;
                        if ((cracks & bit) != 0) {
                            this.stage.setWallMask(col >> 1, row >> 1, (cracks & bit | open) ^ 0xF);
                        }
                        this.stage.setCrackMask(col >> 1, row >> 1, cracks | bit);
                    }
                }
                // Break masks containing bit 8 (shot kinds 4 to 10) also clear the block's cover
                // cell.
                if ((flagMask & 8) != 0 && this.stage.hasCover(col >> 1, row >> 1)) {
                    this.stage.setCell(col >> 1, row >> 1, -1, 0);
                }
            }
        }
    }

    /**
     * Objects in list 9 are removed, from the list named by their own id, once advance reports
     * that their animation has finished.
     */
    private void updateAnimations() {
        for (int idx = this.stage.objectLists[9].length - 1; idx >= 0; --idx) {
            GameObject unit = this.stage.objectLists[9][idx];
            if (unit.advance()) {
                this.stage.removeObject(unit.id, unit);
            }
        }
    }

    /**
     * Enemy AI. A dead unit explodes according to its kind, lowers enemiesAlive, may drop a pickup
     * and leaves list 5. An entering unit (stats[0] = 1) descends until it is fully inside the
     * map. Any other unit runs the action in stats[1] for stats[2] ticks: 1 to 4 move up, right,
     * down or left, 5 fires, and 6 idles.
     */
    private void updateUnits() {
        for (int idx = this.stage.objectLists[5].length - 1; idx >= 0; --idx) {
            GameObject unit = this.stage.objectLists[5][idx];
            if (unit.stats[3] <= 0) {
                switch (unit.kind) {
                    case 0: {
                        this.spawnBulletPattern(unit.posX, unit.posY, 1);
                        break;
                    }
                    case 1: {
                        this.spawnBulletPattern(unit.posX, unit.posY, 0);
                        break;
                    }
                    case 2: {
                        this.spawnBulletPattern(unit.posX, unit.posY, 0);
                        break;
                    }
                    case 3: {
                        this.spawnBulletPattern(unit.posX, unit.posY, 1);
                        break;
                    }
                    case 4: {
                        this.spawnBulletPattern(unit.posX, unit.posY, 2);
                        break;
                    }
                    case 5: {
                        this.spawnBulletPattern(unit.posX, unit.posY, 0);
                        break;
                    }
                    case 6: {
                        this.spawnBulletPattern(unit.posX, unit.posY, 2);
                    }
                }
                if (this.enemiesAlive > 0) {
                    --this.enemiesAlive;
                }
                // flags[0] was set to 1 by the pickup roll in spawnEnemyAt.
                if (unit.flags[0] == 1) {
                    this.dropPickup();
                }
                this.stage.removeObject(5, unit);
            } else if (unit.stats[0] == 1) {
                this.descend(unit);
                unit.move();
                if (this.isInsideMap(unit)) {
                    unit.stats[0] = 0;
                    unit.stats[4] = 0;
                    // The freed lane depends on which half of the viewport holds the unit's x.
                    // Exactly the middle frees the centre lane.
                    if (unit.worldX < this.stage.viewport.width >> 1) {
                        this.spawnLeftReady = true;
                    } else if (unit.worldX > this.stage.viewport.width >> 1) {
                        this.spawnRightReady = true;
                    } else {
                        this.spawnMidReady = true;
                    }
                }
            } else {
                // A unit that has not moved since the last tick picks a new action at once, unless
                // it is firing (action 5) or is kind 4.
                if (unit.lastX == unit.posX && unit.lastY == unit.posY && unit.stats[1] != 5 && unit.kind != 4) {
                    unit.stats[2] = 0;
                }
                if (unit.stats[2] <= 0) {
                    // pick the next action, weighted by where the unit stands on the map
                    unit.stats[2] = (short)GameUtil.randomInt(5, 10);
                    // The up weight grows with the row and the down weight shrinks with it, while
                    // left and right favour moving toward column 6. At row 4, column 3 the weights
                    // are up 8, down 80, right 48 and left 16, so total = 152 * 5 / 4 = 190 and
                    // fire = 95. A roll from 0 to 285 then gives up below 8, right below 56, down
                    // below 136, left below 152, fire below 247, and idle otherwise.
                    int up = unit.worldY / this.stage.cellsY * 2;
                    int down = 96 - unit.worldY / this.stage.cellsY * 4;
                    int right = unit.worldX / this.stage.cellsX > 6 ? 16 : 48;
                    int left = unit.worldX / this.stage.cellsX > 6 ? 48 : 16;
                    int total = (up + down + right + left) * 5 >> 2;
                    int fire = total * this.fireWeight / 80;
                    int roll = GameUtil.randomInt(0, total + fire);
                    if (roll < up) {
                        unit.stats[1] = 1;
                    } else if (roll < up + right) {
                        unit.stats[1] = 2;
                    } else if (roll < up + right + down) {
                        unit.stats[1] = 3;
                    } else if (roll < up + right + down + left) {
                        unit.stats[1] = 4;
                    } else if (roll < up + right + down + left + fire) {
                        unit.stats[1] = 5;
                    } else {
                        unit.stats[1] = 6;
                        // Choosing idle resets the firing counter, so the next fire action starts
                        // its animation from the beginning.
                        unit.flags[1] = 0;
                    }
                }
                unit.lastX = unit.posX;
                unit.lastY = unit.posY;
                int terrain = this.stage.tileOf(unit.worldX / this.stage.cellsX, unit.worldY / this.stage.cellsY);
                switch (unit.stats[1]) {
                    case 1: {
                        this.moveUnit(unit, 0, terrain);
                        unit.move();
                        break;
                    }
                    case 2: {
                        this.moveUnit(unit, 2, terrain);
                        unit.move();
                        break;
                    }
                    case 3: {
                        this.moveUnit(unit, 4, terrain);
                        unit.move();
                        break;
                    }
                    case 4: {
                        this.moveUnit(unit, 6, terrain);
                        unit.move();
                        break;
                    }
                    // enemyFire sets action 6 once it releases its shot, so the unit idles for the
                    // rest of stats[2].
                    case 5: {
                        this.enemyFire(unit, this.defaultShotByType[unit.kind]);
                        this.moveUnit(unit, 10, terrain);
                        // falls through to the idle step
                    }
                    default: {
                        this.moveUnit(unit, 10, terrain);
                        unit.advance();
                        break;
                    }
                }
                --unit.stats[2];
            }
        }
    }

    /**
     * Moves the boss in slot 0 of list 7 from its waiting place to just below the map and marks it
     * flying.
     */
    private void activateBoss() {
        GameObject boss = this.stage.objectLists[7][0];
        boss.setPosition(boss.posX, this.stage.mapH + 26 << 6);
        this.bossAlive = true;
    }

    /**
     * Moves the flying boss and handles its bombs (kind 25 in list 7). A bomb explodes when its
     * animation ends and deals 30 damage with no push to enemies under its box 1. The boss's
     * stats[0] is the drop countdown.
     */
    private void updateBoss() {
        if (!this.bossAlive) {
            return;
        }
        GameObject boss = this.stage.objectLists[7][0];
        boss.integrate();
        // Flight ends once the boss has left through the top of the map.
        if (boss.worldY < -boss.hitbox.height(0)) {
            this.bossAlive = false;
        }
        for (int idx = this.stage.objectLists[7].length - 1; idx > 0; --idx) {
            GameObject bomb = this.stage.objectLists[7][idx];
            if (bomb.kind != 25 || !bomb.advance()) continue;
            this.spawnBulletPattern(bomb.posX, bomb.posY, 1);
            this.shake(3);
            for (int idx2 = this.stage.objectLists[5].length - 1; idx2 >= 0; --idx2) {
                GameObject unit = this.stage.objectLists[5][idx2];
                if (!Stage.overlaps(bomb, 1, unit, 1, false)) continue;
                this.takeHit(unit, bomb.dir, (short)30, (short)0);
            }
            this.stage.removeObject(7, bomb);
        }
        // Bombs drop only while the boss's y is between -6 and mapH - 27. The countdown resets to
        // 1, so a volley falls every second tick. Outside that band the countdown keeps falling,
        // so the first volley comes as soon as the boss enters it.
        if (boss.stats[0]-- <= 0 && boss.worldY > -6 && boss.worldY < this.stage.mapH - 27) {
            // drop one bomb from each of the boss's four bomb bays
            for (int bay = 1; bay < 5; ++bay) {
                GameObject bomb = this.stage.prototypes[25].copy();
                // Each bomb lands at a random point inside one of bay boxes 1 to 4.
                int left = boss.worldX + boss.hitbox.offsetX(bay);
                int right = left + boss.hitbox.width(bay) - 1;
                int top = boss.worldY + boss.hitbox.offsetY(bay);
                int bottom = top + boss.hitbox.height(bay) - 1;
                bomb.setPosition(GameUtil.randomInt(left, right) << 6, GameUtil.randomInt(top, bottom) << 6);
                this.stage.addObject(7, bomb);
            }
            boss.stats[0] = 1;
        }
    }

    /**
     * Stores and saves the next level, then reloads. Levels below 42 reopen the play scene, with
     * argument 1 in hard mode; higher levels use changeSceneNow(0). From level 83 on, the counter
     * goes back to 0 in memory only and the main menu opens.
     */
    private void advanceLevel() {
        if (this.level < 83) {
            ++this.level;
            GameMidlet.setStatInt(3, this.level);
            GameMidlet.saveData(1);
            if (this.level < 42) {
                if (hardMode) {
                    GameMidlet.changeScene(GameMidlet.SCENE_PLAY, 1);
                    return;
                }
                GameMidlet.changeScene(GameMidlet.SCENE_PLAY, 0);
                return;
            }
            GameMidlet.changeSceneNow(0);
            return;
        }
        this.level = 0;
        GameMidlet.switchScene(GameMidlet.SCENE_MENU);
    }

    /**
     * Clears the charge, refills energy to 100, then reloads through changeSceneNow(0).
     */
    private void retryLevel() {
        this.isCharging = false;
        this.energy = 100;
        GameMidlet.changeSceneNow(0);
    }

    /**
     * Steers a unit for one tick. step is acceleration scaled by terrain friction, and limit is
     * top speed scaled by terrain; kind 0 on terrain 0 gets step 64 and limit 256. If the unit
     * already holds direction, speed on the other axis decays by step, reverse speed brakes at
     * twice step, and speed along direction builds toward limit. Any other direction, including 10
     * for no input, only turns the unit and decays both axes.
     */
    private void moveUnit(GameObject unit, int direction, int terrain) {
        int step = this.accelByType[unit.kind] * this.frictionScale[terrain] >> 6;
        int limit = this.topSpeedByType[unit.kind] * this.speedScale[terrain] >> 6;
        if (unit.dir == direction) {
            switch (direction) {
                case 0: {
                    if (Math.abs(unit.velX) <= step) {
                        unit.velX = 0;
                    } else if (unit.velX < 0) {
                        unit.velX += step;
                    } else {
                        unit.velX -= step;
                    }
                    if (unit.velY > 0) {
                        step *= 2;
                    }
                    // Going up from rest with step 64 and limit 256 gives -64, -128, -192, -256.
                    // Then |-256 - 64| > 256, so the speed stays at -256. Above the limit, for
                    // example after a push, the speed drops by one step per tick instead.
                    if (unit.velY < -limit) {
                        unit.velY += step;
                    } else if (limit >= step && Math.abs(unit.velY - step) <= limit) {
                        unit.velY -= step;
                    } else {
                        unit.velY = -limit;
                    }
                    if (unit.facing != 0) {
                        unit.setFacing(0);
                    }
                    break;
                }
                case 2: {
                    if (Math.abs(unit.velY) <= step) {
                        unit.velY = 0;
                    } else if (unit.velY < 0) {
                        unit.velY += step;
                    } else {
                        unit.velY -= step;
                    }
                    if (unit.velX < 0) {
                        step *= 2;
                    }
                    if (unit.velX > limit) {
                        unit.velX -= step;
                    } else if (limit >= step && Math.abs(unit.velX + step) <= limit) {
                        unit.velX += step;
                    } else {
                        unit.velX = limit;
                    }
                    if (unit.facing != 1) {
                        unit.setFacing(1);
                    }
                    break;
                }
                case 4: {
                    if (Math.abs(unit.velX) <= step) {
                        unit.velX = 0;
                    } else if (unit.velX < 0) {
                        unit.velX += step;
                    } else {
                        unit.velX -= step;
                    }
                    if (unit.velY < 0) {
                        step *= 2;
                    }
                    if (unit.velY > limit) {
                        unit.velY -= step;
                    } else if (limit >= step && Math.abs(unit.velY + step) <= limit) {
                        unit.velY += step;
                    } else {
                        unit.velY = limit;
                    }
                    if (unit.facing != 2) {
                        unit.setFacing(2);
                    }
                    break;
                }
                case 6: {
                    if (Math.abs(unit.velY) <= step) {
                        unit.velY = 0;
                    } else if (unit.velY < 0) {
                        unit.velY += step;
                    } else {
                        unit.velY -= step;
                    }
                    if (unit.velX > 0) {
                        step *= 2;
                    }
                    if (unit.velX < -limit) {
                        unit.velX += step;
                    } else if (limit >= step && Math.abs(unit.velX - step) <= limit) {
                        unit.velX -= step;
                    } else {
                        unit.velX = -limit;
                    }
                    if (unit.facing != 3) {
                        unit.setFacing(3);
                    }
                    break;
                }
            }
        } else {
            if (direction != 10) {
                BattleScene.setDirection(unit, direction);
            }
            if (Math.abs(unit.velX) <= step) {
                unit.velX = 0;
            } else if (unit.velX < 0) {
                unit.velX += step;
            } else {
                unit.velX -= step;
            }
            if (Math.abs(unit.velY) <= step) {
                unit.velY = 0;
            } else if (unit.velY < 0) {
                unit.velY += step;
            } else {
                unit.velY -= step;
            }
        }
        // The stage moves the unit with moveMask collisions, then clampToMap pulls it back inside
        // the map.
        this.stage.moveObject(unit, this.moveMask, false, false);
        this.clampToMap(unit);
    }

    /**
     * A downward-only form of moveUnit for entering enemies. It always uses terrain 0, keeps x
     * velocity and facing, and does not clamp, because the unit starts above the map.
     */
    private void descend(GameObject unit) {
        int step = this.accelByType[unit.kind] * this.frictionScale[0] >> 6;
        int limit = this.topSpeedByType[unit.kind] * this.speedScale[0] >> 6;
        if (unit.velY > limit) {
            unit.velY -= step;
        } else if (limit >= step && Math.abs(unit.velY + step) <= limit) {
            unit.velY += step;
        } else {
            unit.velY = limit;
        }
        this.stage.moveObject(unit, this.moveMask, false, false);
    }

    /**
     * Does nothing while stats[4] is positive. Otherwise it adds a push along direction scaled by
     * unit kind: push 20 on kind 1 gives 1280 / 5 = 256. It then subtracts damage from stats[3],
     * shows the health bar for 60 frames and adds 10 to the score. Direction 10, used by obstacle
     * blasts, gives no push, and no invulnerability is granted here.
     */
    private void takeHit(GameObject unit, int direction, short damage, short push) {
        if (unit.stats[4] > 0) {
            return;
        }
        switch (direction) {
            case 0: {
                unit.velY -= (push << 6) / this.speedDivByType[unit.kind];
                break;
            }
            case 2: {
                unit.velX += (push << 6) / this.speedDivByType[unit.kind];
                break;
            }
            case 4: {
                unit.velY += (push << 6) / this.speedDivByType[unit.kind];
                break;
            }
            case 6: {
                unit.velX -= (push << 6) / this.speedDivByType[unit.kind];
            }
        }
        unit.stats[3] = (short)(unit.stats[3] - damage);
        unit.timers[0] = 60;
        this.score += 10;
        if (unit == this.player) {
            this.shake(6);
            this.needsRedraw = true;
        }
    }

    /**
     * Obstacles hold their maximum hit points in stats[0] and their current ones in stats[1].
     */
    private void updateObstacles() {
        for (int idx = this.stage.objectLists[0].length - 1; idx >= 0; --idx) {
            GameObject unit = this.stage.objectLists[0][idx];
            // applyKnockback sets timers[0] to 60 and drawHealthBar lowers it on each drawn frame,
            // so 59 means one frame has been drawn since the hit. The obstacle then snaps back to
            // where it stood, which makes the push a one-frame jolt.
            if (unit.timers[0] == 59) {
                unit.setPosition(unit.lastX, unit.lastY);
            }
            switch (unit.kind) {
                // Kind 19 explodes at 0 hp and shows pattern 4. Its maximum hit points become
                // damage to enemies and the player in box 2, and knockback to other obstacles
                // there, which may set off further kind 19 obstacles on their own turn. It also
                // damages tiles with mask 7 before leaving the list.
                case 19: {
                    if (unit.stats[1] <= 0) {
                        unit.timers[0] = 0;
                        unit.advance();
                        this.spawnBulletPattern(unit.posX, unit.posY, 4);
                        for (int idx2 = this.stage.objectLists[5].length - 1; idx2 >= 0; --idx2) {
                            GameObject unit2 = this.stage.objectLists[5][idx2];
                            if (!Stage.overlaps(unit, 2, unit2, 1, false)) continue;
                            this.takeHit(unit2, 10, unit.stats[0], (short)20);
                        }
                        if (Stage.overlaps(unit, 2, this.player, 1, false)) {
                            this.takeHit(this.player, 10, unit.stats[0], (short)20);
                        }
                        for (int idx2 = this.stage.objectLists[0].length - 1; idx2 >= 0; --idx2) {
                            GameObject unit3 = this.stage.objectLists[0][idx2];
                            if (!Stage.overlaps(unit, 2, unit3, 1, false)) continue;
                            BattleScene.applyKnockback(unit3, unit.stats[0], (byte)10);
                        }
                        this.damageTiles(unit, 2, 7, unit.stats[0]);
                        this.stage.removeObject(0, unit);
                    }
                    break;
                }
                // Kind 20 is never removed, and its frame shows damage in quarters. With a maximum
                // of 100, 75 or less shows frame 1, 50 or less frame 2, 25 or less frame 3, and 0
                // shows frame 4 with the bar hidden.
                case 20: {
                    if (unit.stats[1] <= 0) {
                        unit.setAnim(0, 4);
                        unit.timers[0] = 0;
                        break;
                    }
                    if (unit.stats[1] <= unit.stats[0] >> 2) {
                        unit.setAnim(0, 3);
                    } else if (unit.stats[1] <= unit.stats[0] >> 1) {
                        unit.setAnim(0, 2);
                    } else if (unit.stats[1] <= unit.stats[0] * 3 >> 2) {
                        unit.setAnim(0, 1);
                    } else {
                        unit.setAnim(0, 0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Subtracts damage from an obstacle's stats[1], shows its bar and saves its position for
     * updateObstacles to restore. It then pushes the obstacle 64 units (one pixel) along
     * direction; 10 pushes nowhere.
     */
    private static void applyKnockback(GameObject unit, short damage, byte direction) {
        unit.stats[1] = (short)(unit.stats[1] - damage);
        unit.timers[0] = 60;
        unit.lastX = unit.posX;
        unit.lastY = unit.posY;
        switch (direction) {
            case 0: {
                unit.push(0, -64);
                break;
            }
            case 2: {
                unit.push(64, 0);
                break;
            }
            case 4: {
                unit.push(0, 64);
                break;
            }
            case 6: {
                unit.push(-64, 0);
                break;
            }
        }
    }

    /**
     * Runners die with a small blast and no damage of their own.
     */
    private void destroyRunner(GameObject unit) {
        this.spawnBulletPattern(unit.posX, unit.posY, 0);
        this.stage.removeObject(7, unit);
    }

    /**
     * Pulls box 0 back inside the map on each axis and returns true if either axis needed it.
     * Shots treat true as hitting the edge.
     */
    private boolean clampToMap(GameObject unit) {
        int n;
        boolean bl;
        if (unit.worldX + unit.hitbox.offsetX(0) < 0) {
            n = -unit.hitbox.offsetX(0) << 6;
            bl = true;
        } else if (unit.worldX + unit.hitbox.offsetX(0) + unit.hitbox.width(0) > this.stage.cellsX * this.stage.widthCells) {
            n = this.stage.cellsX * this.stage.widthCells - unit.hitbox.offsetX(0) - unit.hitbox.width(0) << 6;
            bl = true;
        } else {
            n = unit.posX;
            bl = false;
        }
        boolean bl2 = false;
        int n2 = unit.posY;
        if (unit.worldY + unit.hitbox.offsetY(0) < 0) {
            n2 = -unit.hitbox.offsetY(0) << 6;
            bl2 = true;
        } else if (unit.worldY + unit.hitbox.offsetY(0) + unit.hitbox.height(0) > this.stage.cellsY * this.stage.heightCells) {
            n2 = this.stage.cellsY * this.stage.heightCells - unit.hitbox.offsetY(0) - unit.hitbox.height(0) << 6;
            bl2 = true;
        }
        if (!bl && !bl2) {
            return false;
        }
        unit.setPosition(n, n2);
        return true;
    }

    /**
     * True only when box 0 lies wholly inside the map. updateUnits uses it to end the entering
     * state.
     */
    private boolean isInsideMap(GameObject unit) {
        if (unit.worldX + unit.hitbox.offsetX(0) < 0) {
            return false;
        }
        if (unit.worldX + unit.hitbox.offsetX(0) + unit.hitbox.width(0) > this.stage.cellsX * this.stage.widthCells) {
            return false;
        }
        if (unit.worldY + unit.hitbox.offsetY(0) < 0) {
            return false;
        }
        return !(unit.worldY + unit.hitbox.offsetY(0) + unit.hitbox.height(0) > this.stage.cellsY * this.stage.heightCells);
    }

    /**
     * Fires in steps, like the player. The first call starts the firing animation and pushes the
     * unit back against its facing by a quarter of the shot's push; kind 4 with shot 7 gives (30
     * << 6) / 15 >> 2 = 32. After that, flags[1] counts down on each call and the shot leaves when
     * it reaches animEndByType. The unit then switches to idle action 6.
     */
    private void enemyFire(GameObject unit, int type) {
        int x = unit.posX;
        int y = unit.posY;
        if (unit.flags[1] == 0) {
            switch (unit.dir) {
                case 0: {
                    unit.setAnim(4, 0);
                    unit.velY += (this.pushByType[type] << 6) / this.speedDivByType[unit.kind] >> 2;
                    break;
                }
                case 2: {
                    unit.setAnim(5, 0);
                    unit.velX -= (this.pushByType[type] << 6) / this.speedDivByType[unit.kind] >> 2;
                    break;
                }
                case 4: {
                    unit.setAnim(6, 0);
                    unit.velY -= (this.pushByType[type] << 6) / this.speedDivByType[unit.kind] >> 2;
                    break;
                }
                case 6: {
                    unit.setAnim(7, 0);
                    unit.velX += (this.pushByType[type] << 6) / this.speedDivByType[unit.kind] >> 2;
                }
            }
        }
        --unit.flags[1];
        if (unit.flags[1] != this.animEndByType[unit.kind]) {
            unit.advance();
            return;
        }
        // Mines are laid at the unit's own position. Other shots start at the centre of box 3
        // along the firing axis, passed through TileMath.snap.
        if (type == 9) {
            this.fireProjectile(type, unit.dir, x, y, 0, false);
            unit.stats[1] = 6;
            return;
        }
        switch (unit.dir) {
            case 0: {
                y = TileMath.snap(unit.worldY + unit.hitbox.offsetY(3) + (unit.hitbox.height(3) >> 1));
                break;
            }
            case 2: {
                x = TileMath.snap(unit.worldX + unit.hitbox.offsetX(3) + (unit.hitbox.width(3) >> 1));
                break;
            }
            case 4: {
                y = TileMath.snap(unit.worldY + unit.hitbox.offsetY(3) + (unit.hitbox.height(3) >> 1));
                break;
            }
            case 6: {
                x = TileMath.snap(unit.worldX + unit.hitbox.offsetX(3) + (unit.hitbox.width(3) >> 1));
            }
        }
        this.fireProjectile(type, unit.dir, x, y, 0, false);
        unit.stats[1] = 6;
    }

    /**
     * Fires four shots, one per direction, each offset from the centre by half the hitbox width
     * (width << 5 in position units). One ammo is spent per volley, and with none left the shot
     * type reverts.
     */
    private void fireInAllDirections(GameObject unit, int type) {
        int n = unit.posX;
        int n2 = unit.posY;
        int n3 = unit.hitbox.width(0) << 5;
        this.fireProjectile(type, 0, n, n2 - n3, 0, true);
        this.fireProjectile(type, 2, n + n3, n2, 0, true);
        this.fireProjectile(type, 4, n, n2 + n3, 0, true);
        this.fireProjectile(type, 6, n - n3, n2, 0, true);
        if (this.ammo > 0) {
            --this.ammo;
            this.needsRedraw = true;
        } else {
            this.shotType = this.defaultShotByType[this.player.kind];
        }
        switch (unit.dir) {
            case 0: {
                unit.setAnim(4, 0);
                break;
            }
            case 2: {
                unit.setAnim(5, 0);
                break;
            }
            case 4: {
                unit.setAnim(6, 0);
                break;
            }
            case 6: {
                unit.setAnim(7, 0);
            }
        }
    }

    /**
     * Fires the player's weapon, taking 10 energy on every call when at least 10 is left. In
     * charging mode each call fires at once with a random spread of up to 64 either way. It also
     * adds one to stats[4] so invulnerability does not run out, and counts the burst timer down,
     * twice as fast under boost. Outside charging it works like enemyFire, with recoil and the
     * animation countdown.
     */
    private void playerFire() {
        int x = this.player.posX;
        int y = this.player.posY;
        if (this.energy >= 10) {
            this.energy -= 10;
            this.needsRedraw = true;
        }
        if (this.isCharging) {
            ++this.player.stats[4];
            if (this.chargeTimer-- <= 0) {
                this.isCharging = false;
            }
            switch (this.player.dir) {
                case 0: {
                    this.player.setFacing(4);
                    break;
                }
                case 2: {
                    this.player.setFacing(5);
                    break;
                }
                case 4: {
                    this.player.setFacing(6);
                    break;
                }
                case 6: {
                    this.player.setFacing(7);
                }
            }
            this.player.move();
            if (this.boostTicks > 0) {
                if (this.chargeTimer-- <= 0) {
                    this.isCharging = false;
                }
                int n2 = this.player.hitbox.width(0) << 5;
                this.fireProjectile(this.shotType, 0, x, y - n2, GameUtil.randomInt(-64, 64), true);
                this.fireProjectile(this.shotType, 2, x + n2, y, GameUtil.randomInt(-64, 64), true);
                this.fireProjectile(this.shotType, 4, x, y + n2, GameUtil.randomInt(-64, 64), true);
                this.fireProjectile(this.shotType, 6, x - n2, y, GameUtil.randomInt(-64, 64), true);
            } else {
                switch (this.player.dir) {
                    case 0: {
                        y = TileMath.snap(this.player.worldY + this.player.hitbox.offsetY(3) + (this.player.hitbox.height(3) >> 1));
                        break;
                    }
                    case 2: {
                        x = TileMath.snap(this.player.worldX + this.player.hitbox.offsetX(3) + (this.player.hitbox.width(3) >> 1));
                        break;
                    }
                    case 4: {
                        y = TileMath.snap(this.player.worldY + this.player.hitbox.offsetY(3) + (this.player.hitbox.height(3) >> 1));
                        break;
                    }
                    case 6: {
                        x = TileMath.snap(this.player.worldX + this.player.hitbox.offsetX(3) + (this.player.hitbox.width(3) >> 1));
                    }
                }
                this.fireProjectile(this.shotType, this.player.dir, x, y, GameUtil.randomInt(-64, 64), true);
            }
            // In the burst, ammo is spent after the shot. At zero, the type reverts for the next
            // shot.
            if (this.ammo > 0) {
                --this.ammo;
                this.needsRedraw = true;
                return;
            }
            this.shotType = this.defaultShotByType[this.player.kind];
            return;
        }
        if (this.player.flags[1] == 0) {
            switch (this.player.dir) {
                case 0: {
                    this.player.setAnim(4, 0);
                    this.player.velY += (this.pushByType[this.shotType] << 6) / this.speedDivByType[this.player.kind] >> 2;
                    break;
                }
                case 2: {
                    this.player.setAnim(5, 0);
                    this.player.velX -= (this.pushByType[this.shotType] << 6) / this.speedDivByType[this.player.kind] >> 2;
                    break;
                }
                case 4: {
                    this.player.setAnim(6, 0);
                    this.player.velY -= (this.pushByType[this.shotType] << 6) / this.speedDivByType[this.player.kind] >> 2;
                    break;
                }
                case 6: {
                    this.player.setAnim(7, 0);
                    this.player.velX += (this.pushByType[this.shotType] << 6) / this.speedDivByType[this.player.kind] >> 2;
                }
            }
        }
        --this.player.flags[1];
        if (this.player.flags[1] != this.animEndByType[this.player.kind]) {
            this.player.advance();
            return;
        }
        switch (this.player.dir) {
            case 0: {
                y = TileMath.snap(this.player.worldY + this.player.hitbox.offsetY(3) + (this.player.hitbox.height(3) >> 1));
                break;
            }
            case 2: {
                x = TileMath.snap(this.player.worldX + this.player.hitbox.offsetX(3) + (this.player.hitbox.width(3) >> 1));
                break;
            }
            case 4: {
                y = TileMath.snap(this.player.worldY + this.player.hitbox.offsetY(3) + (this.player.hitbox.height(3) >> 1));
                break;
            }
            case 6: {
                x = TileMath.snap(this.player.worldX + this.player.hitbox.offsetX(3) + (this.player.hitbox.width(3) >> 1));
            }
        }
        // Outside the burst the ammo check comes before the shot, so with 0 ammo this shot already
        // uses the default type.
        if (this.ammo > 0) {
            --this.ammo;
            this.needsRedraw = true;
        } else {
            this.shotType = this.defaultShotByType[this.player.kind];
        }
        this.fireProjectile(this.shotType, this.player.dir, x, y, 0, true);
    }

    /**
     * Keeps the longer of the running shake and the requested one.
     */
    private void shake(int ticks) {
        this.shakeTicks = this.shakeTicks > ticks ? this.shakeTicks : ticks;
    }

    /**
     * Mode 1 uses 10 rain drops and mode 2 uses 40 snow flakes. Other modes allocate
     * nothing, and updateParticles skips mode 0.
     */
    private void setWeather(byte mode) {
        this.weather = mode;
        this.particleX = null;
        this.particleY = null;
        this.particleLife = null;
        switch (this.weather) {
            case 1: {
                this.particleCooldown = 0;
                this.particleX = new short[10];
                break;
            }
            case 2: {
                this.particleCooldown = 3;
                this.particleX = new short[40];
                break;
            }
            default: {
                this.particleCooldown = 0;
            }
        }
        // Every slot starts at -1. For snow, any negative value marks a free slot.
        if (this.particleX != null) {
            for (int idx = this.particleX.length - 1; idx >= 0; --idx) {
                this.particleX[idx] = -1;
            }
            this.particleY = new short[this.particleX.length];
            this.particleLife = new short[this.particleX.length];
        }
    }

    /**
     * Fills the first free slot, searching from the end, with a new drop. The drop gets a fall
     * countdown, a random screen x across the map width plus 10 px, and a start y from
     * randomInt(-24, -36).
     */
    private void spawnRainDrop() {
        for (int idx = this.particleX.length - 1; idx >= 0; --idx) {
            // In mode 1, particleX is a countdown. Values below -6 mark a free slot, and -1 after
            // setWeather counts as in use until it ticks down.
            if (this.particleX[idx] >= -6) continue;
            // The drop falls 12 px per tick, so a countdown of a random height divided by 12 makes
            // it splash at a random height within the map.
            this.particleX[idx] = (short)(GameUtil.randomInt(1, this.stage.mapH - 1) / 12);
            this.particleY[idx] = (short)(GameUtil.randomInt(0, this.stage.mapW + 10) - this.stage.viewport.scrollX + this.stage.viewport.screenX);
            this.particleLife[idx] = (short)GameUtil.randomInt(-24, -36);
            return;
        }
    }

    /**
     * One value sets both size and fall speed: 4 for a roll of 7, 2 for a roll of 2, 8 or 13, and
     * 1 otherwise, which is 1, 3 and 11 chances in 15. New flakes start at map y 0 at a random x.
     */
    private void spawnSnowFlake() {
        int n;
        int n2 = (n = GameUtil.randomInt(0, 14)) == 7 ? 4 : (n != 2 && n != 8 && n != 13 ? 1 : 2);
        for (int idx = this.particleX.length - 1; idx >= 0; --idx) {
            if (this.particleX[idx] >= 0) continue;
            this.particleX[idx] = 0;
            this.particleY[idx] = (short)(GameUtil.randomInt(0, this.stage.mapW - 1) - this.stage.viewport.scrollX + this.stage.viewport.screenX);
            this.particleLife[idx] = (short)n2;
            return;
        }
    }

    /**
     * Rain adds a new drop every tick. While its countdown is above 0, a drop moves 4 px left and
     * 12 px down. From 0 to -6 it is a splash, and below -6 its slot is free.
     */
    private void updateParticles() {
        if (this.weather == 0) {
            return;
        }
        switch (this.weather) {
            case 1: {
                if (this.particleCooldown-- <= 0) {
                    this.spawnRainDrop();
                    this.particleCooldown = 0;
                }
                for (int idx = this.particleX.length - 1; idx >= 0; --idx) {
                    if (this.particleX[idx]-- < -6 || this.particleX[idx] <= 0) {
                        continue;
                    }
                    this.particleY[idx] = (short)(this.particleY[idx] - 4);
                    this.particleLife[idx] = (short)(this.particleLife[idx] + 12);
                }
                return;
            }
            // Snow adds a new flake every third tick. Each flake falls by its size per tick and
            // frees its slot with -3 once past the map bottom.
            case 2: {
                if (this.particleCooldown-- <= 0) {
                    this.spawnSnowFlake();
                    this.particleCooldown = 2;
                }
                for (int idx = this.particleX.length - 1; idx >= 0; --idx) {
                    if (this.particleX[idx] < 0) continue;
                    this.particleX[idx] += this.particleLife[idx];
                    if (this.particleX[idx] <= this.stage.mapH) continue;
                    this.particleX[idx] = -3;
                }
            }
        }
    }

    /**
     * Draws one frame. Shake jitters the viewport. The map, health bars and weather are drawn
     * inside the map clip; the HUD and any menu, pause or end-of-level overlay are drawn on the
     * full screen.
     */
    public final void render(Graphics graphics) {
        if (this.popup != null) {
            GameMidlet.fillScreen(graphics, -16777216);
            this.popup.draw(graphics);
            return;
        }
        if (this.shakeTicks > 0) {
            int n;
            int n2;
            // New offsets from -3 to 3 are rolled until at least one axis does not keep the sign
            // of the last frame. The viewport moves by the difference, so the offsets never add
            // up.
            do {
                n = GameUtil.randomInt(-3, 3);
                n2 = GameUtil.randomInt(-3, 3);
            } while (n * this.shakeX > 0 && n2 * this.shakeY > 0);
            this.stage.viewport.shift(n - this.shakeX, n2 - this.shakeY);
            this.shakeX = n;
            this.shakeY = n2;
            --this.shakeTicks;
        } else if (this.shakeX != 0 || this.shakeY != 0) {
            this.stage.viewport.shift(-this.shakeX, -this.shakeY);
            this.shakeX = 0;
            this.shakeY = 0;
        }
        graphics.setClip(this.offsetX + (this.screenWidth - this.stage.mapW >> 1), this.offsetY, this.stage.mapW, this.stage.viewport.height);
        this.stage.drawMap(graphics);
        for (int idx = this.stage.objectLists[5].length - 1; idx >= 0; --idx) {
            GameObject unit = this.stage.objectLists[5][idx];
            this.drawHealthBar(graphics, unit, unit.stats[3], this.maxHpByType[unit.kind]);
        }
        // The player is drawn tinted while invulnerable.
        this.player.tinted = this.player.stats[4] > 0;
        this.drawHealthBar(graphics, this.player, this.player.stats[3], this.maxHpByType[this.player.kind]);
        this.drawHealthBar(graphics, this.playerBase, this.playerBase.stats[0], this.baseMaxHp);
        for (int idx = this.stage.objectLists[0].length - 1; idx >= 0; --idx) {
            GameObject unit = this.stage.objectLists[0][idx];
            this.drawHealthBar(graphics, unit, unit.stats[1], unit.stats[0]);
        }
        switch (this.weather) {
            case 1: {
                for (int idx = this.particleX.length - 1; idx >= 0; --idx) {
                    if (this.particleX[idx] < -6) continue;
                    if (this.particleX[idx] >= 0) {
                        int n = this.particleY[idx];
                        int n3 = this.particleLife[idx];
                        GameUtil.drawLine(graphics, n, n3, n - 15, n3 + 45, -1);
                        continue;
                    }
                    GameUtil.fillArc(graphics, this.particleY[idx] - 15, this.particleLife[idx] + 45, -this.particleX[idx] << 1, -this.particleX[idx], 0, 360, -1);
                }
                break;
            }
            case 2: {
                for (int i = this.particleX.length - 1; i >= 0; --i) {
                    int n = this.particleY[i];
                    // Flake y is in map space and is converted to the screen here. Size 4 is drawn
                    // as an outline circle, and smaller flakes as filled squares.
                    int n4 = this.particleX[i] - this.stage.viewport.scrollY + this.stage.viewport.screenY;
                    if (this.particleLife[i] == 4) {
                        GameUtil.drawArc(graphics, n, n4, this.particleLife[i], this.particleLife[i], 0, 360, -1);
                        continue;
                    }
                    GameUtil.fillRect(graphics, n, n4, this.particleLife[i], this.particleLife[i], -1);
                }
            }
        }
        graphics.setClip(this.offsetX, this.offsetY, this.screenWidth, this.screenHeight);
        this.drawHud(graphics);
        if (GameMidlet.menuData != null) {
            // The open menu sits on a band two thirds of frame 4's height above and below
            // menuCenterY, edged by two lines.
            int n = this.spriteSheet.frameHeight(4) * 2 / 3;
            GameUtil.fillRect(graphics, this.offsetX, GameMidlet.menuCenterY - n, this.screenWidth, n << 1, -1123650);
            GameUtil.drawLine(graphics, this.offsetX, GameMidlet.menuCenterY - n - 1, this.offsetX + this.screenWidth, GameMidlet.menuCenterY - n - 1, -16777216);
            GameUtil.drawLine(graphics, this.offsetX, GameMidlet.menuCenterY + n, this.offsetX + this.screenWidth, GameMidlet.menuCenterY + n, -16777216);
            GameMidlet.drawMenu(graphics);
        } else if (GameUtil.paused) {
            this.spriteSheet.drawFrame(graphics, 9, this.offsetX, this.offsetY, this.screenWidth, this.screenHeight, 0, 3);
            this.uiSprites.drawFrame(graphics, 0, this.resumeRect[0], this.resumeRect[1]);
            return;
        }
        switch (this.phase) {
            case 1: {
                return;
            }
            // End-of-level overlay. Black bars close in from both edges, and the banner appears
            // once phaseTimer reaches 0. The bars then grow 5 px per frame until bars plus banner
            // reach half the screen, which is also the point where runGameLoop starts reading back
            // and message input.
            case 2: {
                GameUtil.fillRect(graphics, this.offsetX, this.offsetY, this.screenWidth, this.bannerOffset, -16777216);
                GameUtil.fillRect(graphics, this.offsetX, this.offsetY + this.screenHeight - this.bannerOffset, this.screenWidth, this.bannerOffset, -16777216);
                if (this.phaseTimer > 0) {
                    return;
                }
                this.spriteSheet.drawFrame(graphics, 4, this.offsetX, this.offsetY, this.screenWidth, this.screenHeight, 0, 3);
                if (this.bannerOffset + this.spriteSheet.frameHeight(4) < this.screenHeight / 2) {
                    this.bannerOffset += 5;
                    return;
                }
                // The message box rides on the lower bar. uiSprites frames 3 and 2 are the images
                // nextRect and backRect are sized from.
                this.messageBox.draw(graphics, this.offsetX, this.offsetY + this.screenHeight - this.bannerOffset);
                this.uiSprites.drawFrame(graphics, 3, this.offsetX, this.offsetY, this.screenWidth, this.screenHeight, 0, 36);
                this.uiSprites.drawFrame(graphics, 2, this.offsetX, this.offsetY, this.screenWidth, this.screenHeight, 0, 40);
                return;
            }
            case 3: {
                GameUtil.fillRect(graphics, this.offsetX, this.offsetY, this.screenWidth, this.bannerOffset, -16777216);
                GameUtil.fillRect(graphics, this.offsetX, this.offsetY + this.screenHeight - this.bannerOffset, this.screenWidth, this.bannerOffset, -16777216);
                if (this.phaseTimer > 0) {
                    return;
                }
                // The defeat overlay uses banner frame 8 and ui frames 1 and 2, with no message
                // box.
                this.spriteSheet.drawFrame(graphics, 8, this.offsetX, this.offsetY, this.screenWidth, this.screenHeight, 0, 3);
                if (this.bannerOffset + this.spriteSheet.frameHeight(4) < this.screenHeight / 2) {
                    this.bannerOffset += 5;
                    return;
                }
                this.uiSprites.drawFrame(graphics, 1, this.offsetX, this.offsetY, this.screenWidth, this.screenHeight, 0, 36);
                this.uiSprites.drawFrame(graphics, 2, this.offsetX, this.offsetY, this.screenWidth, this.screenHeight, 0, 40);
            }
        }
    }

    /**
     * Draws a bar 30 px wide and 4 px tall centred above the unit while timers[0] is positive, and
     * lowers that timer, so the bar lasts 60 drawn frames after a hit. 55 of 100 hp gives a 16 px
     * first part and a 14 px second part.
     */
    private void drawHealthBar(Graphics g, GameObject unit, short health, short maxHealth) {
        if (unit.timers[0] <= 0) {
            return;
        }
        --unit.timers[0];
        int x = (unit.worldX + unit.hitbox.offsetX(0) + unit.hitbox.width(0) / 2) - this.stage.viewport.scrollX + this.stage.viewport.screenX - 15;
        int y = unit.worldY - this.stage.viewport.scrollY + this.stage.viewport.screenY - unit.hitbox.height(0) / 2 - 4;
        if (health <= 0) {
            health = 0;
        }
        int width = health * 30 / maxHealth;
        GameUtil.fillRect(g, x, y, width, 4, -256);
        GameUtil.fillRect(g, x + width, y, 30 - width, 4, -65536);
    }

    private void drawHud(Graphics g) {
        // The HUD is re-rendered into the HUD buffer only when needsRedraw is set. Otherwise the
        // cached image is reused.
        if (this.needsRedraw) {
            final Graphics backGraphics = this.hudBuffer.getGraphics();
            this.spriteSheet.drawFrame(backGraphics, 2, 0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight(), 0, 17);
            this.spriteSheet.drawFrame(backGraphics, 11, this.hudX, this.hudY);
            if (this.isCharging) {
                this.spriteSheet.drawFrame(backGraphics, 6, this.hudX + 113, this.hudY + 23);
            }
            // Bars are cropped from full sprite images and are 40 px at full health. 75 of 100 hp
            // shows 30 px; the base uses its maximum of 150, so 90 hp shows 24 px.
            int n = this.player.stats[3] * 40 / this.maxHpByType[this.player.kind];
            GameUtil.drawImageRegion(backGraphics, this.spriteSheet.frames[0], 0, 0, n, 8, this.hudX + 48, this.hudY + 14);
            n = this.playerBase.stats[0] * 40 / this.baseMaxHp;
            GameUtil.drawImageRegion(backGraphics, this.spriteSheet.frames[3], 0, 0, n, 8, this.hudX + 48, this.hudY + 48);
            // The energy gauge is 20 px tall and grows upward. Energy 50 gives n = 9, drawn from
            // source y 10, with its bottom kept at hudY + 41.
            n = this.energy * 20 / 100 - 1;
            GameUtil.drawImageRegion(backGraphics, this.spriteSheet.frames[5], 0, 19 - n, 5, n, this.hudX + 133, this.hudY + 41 - n);
            GameUtil.drawText(backGraphics, this.digitSprites, '0', 1, String.valueOf(this.ammo), this.hudX + 153, this.hudY + 30, 17, 10, 3);
            // Counts enemies not yet spawned, not those alive.
            GameUtil.drawText(backGraphics, this.digitSprites, '0', 1, String.valueOf(this.stage.spawnQueue.length - this.spawnIndex), this.hudX + 193, this.hudY + 36, 27, 14, 3);
            this.needsRedraw = false;
        }
        GameUtil.drawImage(g, this.hudBuffer, this.offsetX, this.offsetY + this.stage.viewport.height, 0);
        if (!GameUtil.paused) {
            this.spriteSheet.drawFrame(g, 7, this.offsetX + this.hudShift, this.offsetY + this.screenHeight - this.spriteSheet.frameHeight(7) - 1);
        }
        // The side strips are drawn only during play. The right strip uses transform 2.
        if (this.screenWidth > this.stage.viewport.width && this.phase == 1) {
            GameUtil.drawImage(g, this.sideImage, this.offsetX, this.offsetY, 0);
            GameUtil.drawImage(g, this.sideImage, this.offsetX + this.screenWidth - this.sideImage.getWidth(), this.offsetY, 2);
        }
    }

    private static boolean hitsRect(short[] rect) {
        return GameMidlet.isPointerInRect(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Turns a held touch into a direction code relative to the player's on-screen centre. Returns
     * whether a touch is held.
     */
    private boolean updateTouchDirection() {
        if (GameMidlet.isKeyHeld(GameMidlet.IN_TOUCH)) {
            int cx = GameMidlet.snapPointerX;
            int cy = GameMidlet.snapPointerY;
            int n = this.player.worldX - this.stage.viewport.scrollX + this.stage.viewport.screenX;
            int n5 = this.player.worldY - this.stage.viewport.scrollY + this.stage.viewport.screenY;
            // The player touch rect is built once with a 2 px margin, and afterwards only its
            // position is updated. The gauge rect is built once from the HUD origin.
            if (this.playerHitRect == null) {
                this.playerHitRect = new short[]{(short)(n - this.player.hitbox.width(0) / 2 - 2), (short)(n5 - this.player.hitbox.height(0) / 2 - 2), (short)(this.player.hitbox.width(0) + 4), (short)(this.player.hitbox.height(0) + 4)};
            } else {
                this.playerHitRect[0] = (short)(n - this.player.hitbox.width(0) / 2 - 2);
                this.playerHitRect[1] = (short)(n5 - this.player.hitbox.height(0) / 2 - 2);
            }
            if (this.gaugeRect == null) {
                this.gaugeRect = new short[]{(short)(this.offsetX + this.hudX + 113), (short)(this.offsetY + this.hudY + 23 + this.stage.viewport.height), (short)16, (short)17};
            }
            if (this.isCharging && (BattleScene.hitsRect(this.gaugeRect) || BattleScene.hitsRect(this.playerHitRect))) {
                this.touchDirection = 6;
                return true;
            }
            // Within 7 px on both axes the touch counts as a fire tap. Otherwise the larger offset
            // wins: 20 px right and 5 px up gives 4, which is right.
            int n8 = cx - n;
            int n9 = cy - n5;
            if (Math.abs(n8) <= 7 && Math.abs(n9) <= 7) {
                this.touchDirection = 5;
            } else if (Math.abs(n8) > Math.abs(n9)) {
                if (n8 > 0) {
                    this.touchDirection = 4;
                } else {
                    this.touchDirection = 3;
                }
            } else if (n9 > 0) {
                this.touchDirection = 2;
            } else {
                this.touchDirection = 1;
            }
            return true;
        }
        this.touchDirection = 0;
        return false;
    }

    private final int resolveDialog() {
        // && binds before ||, so confirm means a pressed key after the dialog update, or a
        // soft-key touch on its own. Confirm returns 1 only when GameUtil.duel of the two names
        // gives 1. The other key returns 2, and anything else returns 0.
        if (this.confirmDialog.update() && GameMidlet.isKeyPressed(65536) || GameMidlet.isSoftKeyTouch(65536)) {
            new StringBuffer().append(this.fromName).append(" to ").append(this.toName).toString();
            if (GameUtil.duel(this.fromName, this.toName) == 1) {
                return 1;
            }
        } else if (GameMidlet.isKeyPressed(131072) || GameMidlet.isSoftKeyTouch(131072)) {
            return 2;
        }
        return 0;
    }
}
