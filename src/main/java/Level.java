import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The level being played: its actors, decorations, tile map and scroll bounds, its scripts with
 * their trigger points, the routes the play code asks for, and the progress over the seven
 * levels (completed, unlocked), read from saveBuffer, which the record store keeps.
 *
 * load() reads /l<levelIndex> (tools/make_levels.py writes them), a loadResource file: a 4-byte
 * little-endian length, then one section for each phase the level is played in (a goal actor
 * hands play from one to the next through startPhase, which reloads the level in the new
 * phase). Numbers are little-endian; bytes are unsigned unless said.
 *   byte phase, short length   the section's phase (GameCanvas.phase) and the bytes that follow
 *   short image                image index of the tile strip (16x16 tiles side by side)
 *   byte cols, byte rows       map size in tiles, at least the 176x187 play area
 *   cols*rows bytes            back layer, row by row: tile 1..127 (tile n is the strip's n-th
 *                              cell, counted from 1), 0 empty; bit 0x80 marks a blocked cell
 *   cols*rows bytes            front layer, drawn over the actors (0 empty)
 *   short defaultPortrait      dialog portrait (boss animation) for portrait 255
 *   byte party                 actors 0..party-1 are the party (GameCanvas.partySize)
 *   8 shorts                   the party's stocks at the start: ammo of kinds 0..2 (Actor.ammo),
 *                              potions of kinds 0..2 (Actor.potions), spells, charges
 *   short actors, then per actor 14 bytes: byte type, byte subtype, byte set, byte animation,
 *         byte image (signed), short x, short y, short hp, byte team, byte layer, byte groupFlags
 *   short decorations, then per decoration the same 14 bytes
 *   short scripts, then per script: short spawnX, short spawnY (its trigger point), short stage
 *         (the event awaited once it ends), byte hasGoal, short scriptEnd (its last step),
 *         byte points, then points times short x, short y (its path),
 *         byte commands, then per command 11 shorts (the params applyScript reads)
 */
public class Level {
    private static final int LEVELS = 7;
    private static final int TILE = 16;
    private static final int ACTOR_BYTES = 14;
    /** updateLoading builds the decorations in steps 13 to 21, one part each. */
    private static final int PARTS = 9;

    /**
     * Per level: completed below the furthest level reached (saveBuffer[9] - 1), unlocked below
     * saveBuffer[7]. finishRound moves both bytes on and the record store keeps them; load reads
     * them again. completed has one more entry, true, so runLoadStep's search for a completed
     * level ends.
     */
    public static boolean[] completed = new boolean[LEVELS + 1];
    public static boolean[] unlocked = new boolean[LEVELS];

    static {
        completed[LEVELS] = true;
        readProgress();
    }

    /** The actors in play: the level's, then room for the 30 that phase 1 adds. */
    public static Actor[] actors;
    public static Actor[] decorations;
    public static int decorCount;
    /** Actors a script took off the field (command 6), for command 7 to bring back. */
    public static Actor[] releasedActors;
    public static int releasedCount;
    /** Per-actor slots phase 0 updates (an actor's slotIndex); no level has any. */
    public static Actor[] slots;
    public static int slotCount;
    /** Indices of the actors in play, by y (lower ones later); refresh builds it. */
    public static short[] drawOrder = new short[0];
    public static int drawCount;

    /** Per script: the command actors whose params applyScript runs. */
    public static Actor[][] actorGroups;
    /** Per script: its last step; a skip jumps there. */
    public static int[] scriptEnd;
    public static short[][] pathX;
    public static short[][] pathY;
    /** Per script: the trigger point; a party actor within 44 pixels starts the script. */
    public static short[] spawnX;
    public static short[] spawnY;
    /** Per script: it has run (the save keeps these flags and a restore replays those scripts). */
    public static boolean[] triggered;
    public static int[] stages;
    public static boolean[] hasGoal;
    /** The party actor that started the running script (script slot 255). */
    public static int triggerActorIndex;

    public static int maxScrollX;
    public static int maxScrollY;
    public static int savedScrollX;
    public static int savedScrollY;
    public static short defaultPortrait;
    /**
     * The event awaited since the last script ended (its stage; 0 none), the play frame it
     * ended on, and whether the awaited action has been taken (triggerTimedEvent, markTrigger).
     */
    public static int currentStage;
    public static long levelStartTime;
    public static boolean inProgress;
    /** True from the end of a fresh load of a party phase (finish) until cleanup (stop). */
    public static boolean running;
    public static boolean previewMode;

    private static int cols;
    private static int rows;
    private static byte[] back;
    private static byte[] front;
    private static int tileImage;

    /** Image index of the tile strip, dropped by cleanup. */
    public int imageIndex;
    /** The decorations spawn builds, part by part. */
    public int decorTotal;

    /** The section's actors, which reset puts back in play. */
    private Actor[] own;
    private int party;
    private short[] stocks = new short[8];
    private byte[] data;
    private int decorPos;

    private Actor readActor() {
        int type = GameCanvas.readUnsignedByte(data);
        int subtype = GameCanvas.readUnsignedByte(data);
        int set = GameCanvas.readUnsignedByte(data);
        int animation = GameCanvas.readUnsignedByte(data);
        byte image = (byte) GameCanvas.readUnsignedByte(data);
        int x = GameCanvas.readShort(data);
        int y = GameCanvas.readShort(data);
        Actor a = new Actor(type, subtype, set, animation, image, x, y);
        a.hp = a.maxHp = GameCanvas.readShort(data);
        a.team = GameCanvas.readUnsignedByte(data);
        a.sprite.layer = GameCanvas.readUnsignedByte(data);
        a.groupFlags = GameCanvas.readUnsignedByte(data);
        return a;
    }

    /**
     * Reads the section of the current level for the current phase: the map, the actors (put in
     * play by reset) and the scripts. spawn builds the decorations afterwards.
     */
    public void load() {
        data = GameCanvas.loadResource("/l" + GameCanvas.levelIndex);
        GameCanvas.dataCursor = 0;
        while (data[GameCanvas.dataCursor] != GameCanvas.phase) {
            GameCanvas.dataCursor += 3 + ((data[GameCanvas.dataCursor + 1] & 0xff) | ((data[GameCanvas.dataCursor + 2] & 0xff) << 8));
        }
        GameCanvas.dataCursor += 3;
        imageIndex = GameCanvas.readShort(data);
        tileImage = imageIndex;
        GameCanvas.loadImage(imageIndex);
        cols = GameCanvas.readUnsignedByte(data);
        rows = GameCanvas.readUnsignedByte(data);
        back = new byte[cols * rows];
        front = new byte[cols * rows];
        System.arraycopy(data, GameCanvas.dataCursor, back, 0, back.length);
        GameCanvas.dataCursor += back.length;
        System.arraycopy(data, GameCanvas.dataCursor, front, 0, front.length);
        GameCanvas.dataCursor += front.length;
        maxScrollX = cols * TILE - 176;
        maxScrollY = rows * TILE - 187;
        defaultPortrait = GameCanvas.readShort(data);
        party = GameCanvas.readUnsignedByte(data);
        for (int k = 0; k < stocks.length; k++) {
            stocks[k] = GameCanvas.readShort(data);
        }
        own = new Actor[GameCanvas.readShort(data)];
        for (int i = 0; i < own.length; i++) {
            own[i] = readActor();
            own[i].id = i;
            own[i].slot = i;
        }
        decorTotal = GameCanvas.readShort(data);
        decorations = new Actor[decorTotal];
        decorCount = 0;
        decorPos = GameCanvas.dataCursor;
        GameCanvas.dataCursor += decorTotal * ACTOR_BYTES;
        int scripts = GameCanvas.readShort(data);
        actorGroups = new Actor[scripts][];
        scriptEnd = new int[scripts];
        pathX = new short[scripts][];
        pathY = new short[scripts][];
        spawnX = new short[scripts];
        spawnY = new short[scripts];
        triggered = new boolean[scripts];
        stages = new int[scripts];
        hasGoal = new boolean[scripts];
        int releases = 0;
        for (int s = 0; s < scripts; s++) {
            spawnX[s] = GameCanvas.readShort(data);
            spawnY[s] = GameCanvas.readShort(data);
            stages[s] = GameCanvas.readShort(data);
            hasGoal[s] = GameCanvas.readUnsignedByte(data) != 0;
            scriptEnd[s] = GameCanvas.readShort(data);
            int points = GameCanvas.readUnsignedByte(data);
            pathX[s] = new short[points];
            pathY[s] = new short[points];
            for (int k = 0; k < points; k++) {
                pathX[s][k] = GameCanvas.readShort(data);
                pathY[s][k] = GameCanvas.readShort(data);
            }
            actorGroups[s] = new Actor[GameCanvas.readUnsignedByte(data)];
            for (int k = 0; k < actorGroups[s].length; k++) {
                Actor c = new Actor(0, 0, 0, 0, (byte) -1, 0, 0);
                c.visible = false;
                c.params = new short[11];
                for (int p = 0; p < 11; p++) {
                    c.params[p] = GameCanvas.readShort(data);
                }
                if (c.params[0] == 6) {
                    releases++;
                }
                actorGroups[s][k] = c;
            }
        }
        // a command 6 runs at its step and again when a skip applies the whole script
        releasedActors = new Actor[2 * releases];
        readProgress();
        reset();
    }

    /**
     * Builds part `part` of the `count` decorations (updateLoading steps 13 to 21 give parts 0
     * to 8); the last part drops the file's data.
     */
    public void spawn(int count, int part) {
        for (int i = count * part / PARTS; i < count * (part + 1) / PARTS; i++) {
            GameCanvas.dataCursor = decorPos + i * ACTOR_BYTES;
            decorations[i] = readActor();
            decorCount = i + 1;
        }
        if (part == PARTS - 1) {
            data = null;
        }
    }

    /**
     * Puts the section's actors back in play at their start, whole and shown (what runFrame
     * took off comes back), the scripts back to not run, the game's counts (actors, scripts,
     * party) and the party's stocks back to the level's, each member on its first kind. A
     * restart of the level (flags[7]) runs this without a new load; a restored game then sets the
     * ammo and potions it saved.
     */
    public void reset() {
        actors = new Actor[own.length + 30];
        for (int i = 0; i < own.length; i++) {
            actors[i] = own[i];
            own[i].hp = own[i].maxHp;
            own[i].visible = true;
            own[i].reset();
        }
        for (int s = 0; s < triggered.length; s++) {
            triggered[s] = false;
        }
        releasedCount = 0;
        for (int k = 0; k < 3; k++) {
            Actor.ammo[k] = stocks[k];
            Actor.potions[k] = stocks[3 + k];
            Actor.ammoKind[k] = 0;
        }
        Actor.spells = stocks[6];
        Actor.charges = stocks[7];
        GameCanvas.actorCount = own.length;
        GameCanvas.scriptCount = (short) triggered.length;
        GameCanvas.partySize = party;
    }

    private static void readProgress() {
        for (int i = 0; i < LEVELS; i++) {
            completed[i] = i < GameCanvas.saveBuffer[9] - 1;
            unlocked[i] = i < GameCanvas.saveBuffer[7];
        }
    }

    /** Loading step 10 of the party phases: the draw order of the level just built. */
    public static void update() {
        refresh();
    }

    /** Loading step 12: a fresh level of a party phase is built and runs. */
    public static void finish() {
        running = true;
    }

    /** cleanup: the level stops, whether or not it is kept for a restart. */
    public static void stop() {
        running = false;
    }

    /** Drops the level's data. */
    public static void clear() {
        actors = null;
        decorations = null;
        decorCount = 0;
        releasedActors = null;
        releasedCount = 0;
        actorGroups = null;
        pathX = null;
        pathY = null;
        back = null;
        front = null;
        drawCount = 0;
    }

    /** Sorts the actors in play by y into drawOrder, so lower ones draw over higher ones. */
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

    /** Draws the back (true) or front (false) tile layer of the view, clipped to the play area. */
    public static void drawTiles(Graphics g, boolean backLayer) {
        Image img = GameCanvas.images[tileImage];
        byte[] map = backLayer ? back : front;
        int perRow = img.getWidth() / TILE;
        g.setClip(0, 0, 176, 187);
        for (int r = GameCanvas.scrollY / TILE; r < rows && r * TILE < GameCanvas.scrollY + 187; r++) {
            for (int c = GameCanvas.scrollX / TILE; c < cols && c * TILE < GameCanvas.scrollX + 176; c++) {
                int t = (map[r * cols + c] & 0x7f) - 1;
                if (t >= 0) {
                    g.drawRegion(img, t % perRow * TILE, t / perRow * TILE, TILE, TILE, Sprite.TRANS_NONE,
                            c * TILE - GameCanvas.scrollX, r * TILE - GameCanvas.scrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** The map cell of a point, or -1 off the map. */
    private static int cell(int x, int y) {
        if (x < 0 || y < 0 || x >= cols * TILE || y >= rows * TILE) {
            return -1;
        }
        return y / TILE * cols + x / TILE;
    }

    /**
     * The cells of a route from x0, y0 toward x1, y1, start cell first. Modes 0 and 1 search the
     * map breadth first, in the eight directions without cutting a blocked corner, around
     * blocked cells, and in mode 1 also around cells where an actor stands (the actors in the
     * start and end cells are the mover and its target and do not count). Mode 2 goes straight.
     * The start cell is always free; with includeEnd the end cell is free whatever its tile.
     * When the end cell cannot be reached, the route ends in the reached cell nearest to it.
     */
    private static int[] route(int x0, int y0, int x1, int y1, byte mode, boolean includeEnd) {
        int start = cell(x0, y0);
        int end = cell(x1, y1);
        boolean[] free = new boolean[cols * rows];
        for (int c = 0; c < free.length; c++) {
            free[c] = (back[c] & 0x80) == 0 || c == end && includeEnd;
        }
        if (mode == 1) {
            for (int i = 0; i < actors.length; i++) {
                Actor a = actors[i];
                int c;
                if (a != null && a.visible && !a.finished && (c = cell(a.sprite.x, a.sprite.y)) >= 0
                        && c != start && c != end) {
                    free[c] = false;
                }
            }
        }
        free[start] = true;
        if (mode == 2) {
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 4 + 1;
            int[] line = new int[steps + 1];
            int n = 0;
            line[n++] = start;
            for (int i = 1; i <= steps; i++) {
                int c = cell(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
                if (c < 0 || !free[c]) {
                    break;
                }
                if (c != line[n - 1]) {
                    line[n++] = c;
                }
            }
            int[] cells = new int[n];
            System.arraycopy(line, 0, cells, 0, n);
            return cells;
        }
        // breadth first from the start: dist holds the moves to each cell reached
        int[] dist = new int[free.length];
        int[] queue = new int[free.length];
        for (int c = 0; c < dist.length; c++) {
            dist[c] = -1;
        }
        dist[start] = 0;
        queue[0] = start;
        int head = 0;
        int tail = 1;
        int best = start;
        long bestDist = Long.MAX_VALUE;
        while (head < tail) {
            int c = queue[head++];
            if (c == end) {
                best = c;
                break;
            }
            long dx = c % cols * TILE + TILE / 2 - x1;
            long dy = c / cols * TILE + TILE / 2 - y1;
            if (dx * dx + dy * dy < bestDist) {
                bestDist = dx * dx + dy * dy;
                best = c;
            }
            for (int d = 0; d < 8; d++) {
                int next = step(c, d, free);
                if (next >= 0 && dist[next] < 0) {
                    dist[next] = dist[c] + 1;
                    queue[tail++] = next;
                }
            }
        }
        // back from the last cell, each time to the neighbour one move nearer the start that
        // lies nearest to the start point, so the route runs as straight as the moves allow
        int[] cells = new int[dist[best] + 1];
        int c = best;
        for (int k = cells.length - 1; k > 0; k--) {
            cells[k] = c;
            int prev = -1;
            long prevDist = Long.MAX_VALUE;
            for (int d = 0; d < 8; d++) {
                int p = step(c, d, free);
                if (p >= 0 && dist[p] == dist[c] - 1) {
                    long dx = p % cols * TILE + TILE / 2 - x0;
                    long dy = p / cols * TILE + TILE / 2 - y0;
                    if (dx * dx + dy * dy < prevDist) {
                        prevDist = dx * dx + dy * dy;
                        prev = p;
                    }
                }
            }
            c = prev;
        }
        cells[0] = start;
        return cells;
    }

    /**
     * The free cell one move from c in direction d (GameCanvas.directionOffsets), or -1 when it
     * is off the map, blocked, or a diagonal past a blocked corner.
     */
    private static int step(int c, int d, boolean[] free) {
        int cx = c % cols;
        int cy = c / cols;
        int nx = cx + GameCanvas.directionOffsets[d][0];
        int ny = cy + GameCanvas.directionOffsets[d][1];
        if (nx < 0 || ny < 0 || nx >= cols || ny >= rows || !free[ny * cols + nx] || !free[cy * cols + nx]
                || !free[ny * cols + cx]) {
            return -1;
        }
        return ny * cols + nx;
    }

    /**
     * Routes from x0, y0 toward x1, y1 (modes as route describes) and returns {x, y, then the
     * points to walk through}: x, y is x1, y1 when the route gets there, else the middle of the
     * reached cell nearest to it (x0, y0 when that is the start cell). The points are the
     * middles of the route's cells after the start cell, the last one being x, y.
     */
    public static int[] findPath(int x0, int y0, int x1, int y1, byte mode, boolean includeEnd) {
        int[] cells = route(x0, y0, x1, y1, mode, includeEnd);
        int last = cells[cells.length - 1];
        int[] path = new int[2 * cells.length];
        for (int i = 1; i < cells.length; i++) {
            path[2 * i] = cells[i] % cols * TILE + TILE / 2;
            path[2 * i + 1] = cells[i] / cols * TILE + TILE / 2;
        }
        if (last == cell(x1, y1)) {
            path[0] = x1;
            path[1] = y1;
        } else if (cells.length == 1) {
            path[0] = x0;
            path[1] = y0;
        } else {
            path[0] = path[path.length - 2];
            path[1] = path[path.length - 1];
        }
        if (cells.length > 1) {
            path[path.length - 2] = path[0];
            path[path.length - 1] = path[1];
        }
        return path;
    }

    /** True when a walk from x0, y0 gets to x1, y1 around blocked cells and other actors. */
    public static boolean canReach(short x0, short y0, short x1, short y1) {
        int[] end = findPath(x0, y0, x1, y1, (byte) 1, false);
        return end[0] == x1 && end[1] == y1;
    }

    /**
     * Index of the first actor (other than `except`) standing in a cell of the route (mode as
     * findPath's) between the two points, the start and end cells left out, or -1.
     */
    public static int findOccupant(int x0, int y0, int x1, int y1, byte mode, short except) {
        int[] cells = route(x0, y0, x1, y1, mode, true);
        for (int k = 1; k < cells.length; k++) {
            if (cells[k] == cell(x1, y1)) {
                break;
            }
            for (int i = 0; i < actors.length; i++) {
                Actor a = actors[i];
                if (i != except && a != null && a.visible && !a.finished && cell(a.sprite.x, a.sprite.y) == cells[k]) {
                    return i;
                }
            }
        }
        return -1;
    }
}
