import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: its actors, tile map, scroll bounds and scripts, the paths and reach
 * tests the play code asks for, and the progress over all levels (completed, unlocked).
 *
 * load() reads /l<levelIndex> (a loadResource file: 4-byte little-endian length, then the data;
 * numbers below are little-endian, bytes unsigned unless said):
 *   short image            image index of the tile strip (16x16 tiles side by side)
 *   byte cols, byte rows   map size in tiles
 *   cols*rows bytes        back layer, row by row: tile 1..127 drawn (tile n is the strip's
 *                          n-th cell, counted from 1), 0 empty; bit 0x80 marks a blocked cell
 *   cols*rows bytes        front layer, drawn over the actors (0 empty)
 *   short defaultPortrait
 *   byte party             actors 0..party-1 are the party (GameCanvas.activeCount)
 *   short actors, then per actor: byte type, byte subtype, byte set, byte animation, byte image,
 *         short x, short y, short hp, byte team, byte layer
 *   short decorations, then per decoration: byte set, byte animation, byte image, short x, short y
 *   short scripts, then per script: short spawnX, short spawnY (its trigger point),
 *         short focusTarget, short unitId, short stage, byte hasGoal, short scriptEnd,
 *         byte points, then points times: short x, short y (the script's path),
 *         byte commands, then commands times 11 shorts (the command's params)
 */
public class Level {
    private static final int LEVELS = 7;
    private static final int TILE = 16;

    /** completed has one extra true entry past the last level, so a search for a completed level ends. */
    public static boolean[] completed = new boolean[LEVELS + 1];
    public static boolean[] unlocked = new boolean[LEVELS + 1];

    static {
        completed[LEVELS] = true;
        unlocked[0] = true;
    }

    public static Actor[] actors;
    public static Actor[] decorations;
    public static int decorCount;
    public static Actor[] extraActors = new Actor[0];
    public static int extraCount;
    public static Actor[] releasedActors = new Actor[32];
    public static int releasedCount;
    public static Actor[] slots = new Actor[0];
    public static int slotCount;
    public static short[] drawOrder = new short[0];
    public static int drawCount;

    public static Actor[][] actorGroups;
    public static int[] scriptEnd;
    public static short[][] pathX;
    public static short[][] pathY;
    public static short[] spawnX;
    public static short[] spawnY;
    public static boolean[] claimed;
    public static boolean[] triggered;
    public static int[] focusTargets;
    public static int[] unitIds;
    public static int[] stages;
    public static boolean[] hasGoal;
    public static int currentStage;
    public static int playerIndex;

    public static int maxScrollX;
    public static int maxScrollY;
    public static int savedScrollX;
    public static int savedScrollY;
    public static short defaultPortrait;
    public static long levelStartTime;
    public static long triggerTime;
    public static int idleTimer;
    public static boolean axMapMove;
    public static boolean inProgress;
    public static boolean running;
    public static boolean previewMode;

    private static int cols;
    private static int rows;
    private static byte[] back;
    private static byte[] front;
    private static int tileImage = -1;

    /** Image index of the tile strip, dropped by the caller when the level goes. */
    public int imageIndex = -1;
    /** Actor count of the level, the first argument of spawn and loadPart. */
    public int formationCount;
    public int layout;

    private byte[] data;
    private int pos;

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int s16() {
        int v = (short) ((data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8));
        pos += 2;
        return v;
    }

    /** Reads the current level's file and builds its map, actors, decorations and scripts. */
    public void load() {
        data = GameCanvas.loadResource("/l" + GameCanvas.levelIndex);
        pos = 0;
        if (data == null) {
            data = new byte[0];
        }
        try {
            imageIndex = s16();
            tileImage = imageIndex;
            cols = u8();
            rows = u8();
            back = new byte[cols * rows];
            front = new byte[cols * rows];
            System.arraycopy(data, pos, back, 0, back.length);
            pos += back.length;
            System.arraycopy(data, pos, front, 0, front.length);
            pos += front.length;
            maxScrollX = Math.max(0, cols * TILE - 176);
            maxScrollY = Math.max(0, rows * TILE - 187);
            defaultPortrait = (short) s16();
            int party = u8();
            int count = s16();
            // phase 1 adds 30 actors after the level's own
            actors = new Actor[count + 30];
            for (int i = 0; i < count; i++) {
                int type = u8();
                int subtype = u8();
                int set = u8();
                int animation = u8();
                byte image = (byte) u8();
                int x = s16();
                int y = s16();
                Actor a = new Actor(type, subtype, set, animation, image, x, y);
                a.hp = a.maxHp = s16();
                a.team = u8();
                a.sprite.layer = u8();
                a.id = i;
                a.slot = i;
                actors[i] = a;
            }
            formationCount = count;
            layout = count;
            decorCount = s16();
            decorations = new Actor[decorCount];
            for (int i = 0; i < decorCount; i++) {
                int set = u8();
                int animation = u8();
                byte image = (byte) u8();
                int x = s16();
                decorations[i] = new Actor(0, 0, set, animation, image, x, s16());
            }
            int scripts = s16();
            actorGroups = new Actor[scripts][];
            scriptEnd = new int[scripts];
            pathX = new short[scripts][];
            pathY = new short[scripts][];
            spawnX = new short[scripts];
            spawnY = new short[scripts];
            claimed = new boolean[scripts];
            triggered = new boolean[scripts];
            focusTargets = new int[scripts];
            unitIds = new int[scripts];
            stages = new int[scripts];
            hasGoal = new boolean[scripts];
            for (int s = 0; s < scripts; s++) {
                spawnX[s] = (short) s16();
                spawnY[s] = (short) s16();
                focusTargets[s] = s16();
                unitIds[s] = s16();
                stages[s] = s16();
                hasGoal[s] = u8() != 0;
                scriptEnd[s] = s16();
                int points = u8();
                pathX[s] = new short[points];
                pathY[s] = new short[points];
                for (int k = 0; k < points; k++) {
                    pathX[s][k] = (short) s16();
                    pathY[s][k] = (short) s16();
                }
                int commands = u8();
                actorGroups[s] = new Actor[commands];
                for (int k = 0; k < commands; k++) {
                    Actor c = new Actor(0, 0, 0, 0, (byte) -1, 0, 0);
                    c.visible = false;
                    c.params = new short[11];
                    for (int p = 0; p < 11; p++) {
                        c.params[p] = (short) s16();
                    }
                    actorGroups[s][k] = c;
                }
            }
            GameCanvas.enemyCount = count;
            GameCanvas.enemyCount2 = (short) scripts;
            GameCanvas.activeCount = party;
        } catch (ArrayIndexOutOfBoundsException e) {
            // a short file leaves the rest of the level empty
            if (actors == null) {
                actors = new Actor[30];
            }
        }
        releasedActors = new Actor[32];
        releasedCount = 0;
        extraActors = new Actor[0];
        extraCount = 0;
        slots = new Actor[0];
        slotCount = 0;
        data = null;
        refresh();
    }

    /** Loads part `part` of a layout of `count` actors; load() has built them all already. */
    public void loadPart(int count, int part) {
    }

    /** Places part `part` of `count` actors; load() has built them all already. */
    public void spawn(int count, int part) {
    }

    /** Puts every actor back to its start and the scripts back to unclaimed. */
    public void reset() {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].reset();
                }
            }
        }
        if (claimed != null) {
            for (int i = 0; i < claimed.length; i++) {
                claimed[i] = false;
                triggered[i] = false;
            }
        }
        releasedCount = 0;
    }

    public static void update() {
        refresh();
    }

    public static void finish() {
        running = true;
        refresh();
    }

    public static void stop() {
        running = false;
    }

    /** Drops the level's data. */
    public static void clear() {
        actors = null;
        decorations = null;
        decorCount = 0;
        actorGroups = null;
        back = null;
        front = null;
        drawCount = 0;
        releasedCount = 0;
        extraCount = 0;
        slotCount = 0;
    }

    /** Sorts the actors by y into drawOrder, so lower ones draw over higher ones. */
    public static void refresh() {
        if (actors == null) {
            drawCount = 0;
            return;
        }
        if (drawOrder.length < actors.length) {
            drawOrder = new short[actors.length];
        }
        int n = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) {
                continue;
            }
            int k = n++;
            while (k > 0 && actors[drawOrder[k - 1]].sprite.y > actors[i].sprite.y) {
                drawOrder[k] = drawOrder[k - 1];
                k--;
            }
            drawOrder[k] = (short) i;
        }
        drawCount = n;
    }

    public static void prepareDraw() {
        refresh();
    }

    /** Draws the back (true) or front (false) tile layer. */
    public static void drawLayer(Graphics g, boolean backLayer) {
        drawTiles(g, backLayer);
    }

    public static void drawTiles(Graphics g, boolean backLayer) {
        byte[] map = backLayer ? back : front;
        if (map == null || tileImage < 0 || tileImage >= GameCanvas.images.length) {
            return;
        }
        Image img = GameCanvas.images[tileImage];
        if (img == null) {
            return;
        }
        int perRow = img.getWidth() / TILE;
        int c0 = Math.max(0, GameCanvas.scrollX / TILE);
        int r0 = Math.max(0, GameCanvas.scrollY / TILE);
        for (int r = r0; r < rows && r <= r0 + 187 / TILE + 1; r++) {
            for (int c = c0; c < cols && c <= c0 + 176 / TILE + 1; c++) {
                int t = (map[r * cols + c] & 0x7f) - 1;
                if (t < 0 || perRow == 0 || (t / perRow + 1) * TILE > img.getHeight()) {
                    continue;
                }
                g.drawRegion(img, (t % perRow) * TILE, (t / perRow) * TILE, TILE, TILE, 0,
                        c * TILE - GameCanvas.scrollX, r * TILE - GameCanvas.scrollY, 20);
            }
        }
    }

    private static boolean blocked(int x, int y) {
        if (x < 0 || y < 0 || x >= 176 + maxScrollX || y >= 187 + maxScrollY) {
            return true;
        }
        if (back == null || cols == 0) {
            return false;
        }
        int c = x / TILE;
        int r = y / TILE;
        return c < cols && r < rows && (back[r * cols + c] & 0x80) != 0;
    }

    /** True when the straight line from x0, y0 to x1, y1 crosses no blocked cell. */
    public static boolean canReach(short x0, short y0, short x1, short y1) {
        int[] end = findPath(x0, y0, x1, y1, (byte) 0, true);
        return end[0] == x1 && end[1] == y1;
    }

    /**
     * Walks the straight line from x0, y0 toward x1, y1 in steps of at most 4 pixels and
     * returns {x, y}: the target if the way is free (and includeEnd, or the end is free too),
     * else the last free point. Mode 1 also stops at cells held by an actor.
     */
    public static int[] findPath(int x0, int y0, int x1, int y1, byte mode, boolean includeEnd) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 4 + 1;
        int[] last = new int[] { x0, y0 };
        for (int i = 1; i <= steps; i++) {
            int x = x0 + dx * i / steps;
            int y = y0 + dy * i / steps;
            boolean end = i == steps;
            if (!(end && includeEnd) && (blocked(x, y) || (mode == 1 && occupantAt(x, y, x0, y0) >= 0))) {
                return last;
            }
            last[0] = x;
            last[1] = y;
        }
        return last;
    }

    private static int occupantAt(int x, int y, int exceptX, int exceptY) {
        if (actors == null) {
            return -1;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a == null || !a.visible || a.finished) {
                continue;
            }
            int ax = a.sprite.x;
            int ay = a.sprite.y;
            if (Math.abs(ax - exceptX) < 8 && Math.abs(ay - exceptY) < 8) {
                continue;
            }
            if (Math.abs(ax - x) < 8 && Math.abs(ay - y) < 8) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first actor (other than `except`) standing on the line between the two
     * points, both ends left out, or -1.
     */
    public static int findOccupant(int x0, int y0, int x1, int y1, byte mode, short except) {
        if (actors == null) {
            return -1;
        }
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 4 + 1;
        for (int i = 1; i < steps; i++) {
            int x = x0 + dx * i / steps;
            int y = y0 + dy * i / steps;
            for (int k = 0; k < actors.length; k++) {
                Actor a = actors[k];
                if (k == except || a == null || !a.visible || a.finished) {
                    continue;
                }
                if (Math.abs(a.sprite.x - x0) < 8 && Math.abs(a.sprite.y - y0) < 8
                        || Math.abs(a.sprite.x - x1) < 8 && Math.abs(a.sprite.y - y1) < 8) {
                    continue;
                }
                if (Math.abs(a.sprite.x - x) < 8 && Math.abs(a.sprite.y - y) < 8) {
                    return k;
                }
            }
        }
        return -1;
    }
}
