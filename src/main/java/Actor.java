import javax.microedition.lcdui.Graphics;

/**
 * Every object on the play field: party members, enemies, effects, buttons, the cursor (player)
 * and backgrounds. An actor has a type and subtype, the sprite set it is drawn from (spriteSet),
 * an action code, hit points and a Menu (sprite) holding its position and animation. The static
 * fields hold the party, cursor and status panel state that the play code shares.
 */
public class Actor {
    // --- party, cursor and panel state shared by the play code
    public static short[] ammo = new short[4];
    public static short[] potions = new short[4];
    public static byte[] ammoKind = new byte[3];
    public static short charges;
    public static short spells;
    public static byte spellTimer = -10;
    public static byte pushCooldown = -1;
    public static int hitCooldown;
    public static short lastUsed;
    public static int lastX;
    public static int lastY;
    public static int leaderIndex = -1;
    public static int idleCount;
    public static int dirDY;
    public static byte stance;
    public static int[] cooldowns = new int[9];
    public static int spawnCooldown;
    public static byte[] cursorSteps = new byte[3];
    public static int cursorLength = 3;
    public static short[] cursorXs = new short[3];
    public static short[] cursorYs = new short[3];
    public static int countdown;
    public static int edgeMargin;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static int selectedIndex = -1;
    public static int stateCounter;
    public static int[] currentX = new int[3];
    public static int[] currentY = new int[3];
    public static int[] defaultX = new int[3];
    public static int[] defaultY = new int[3];
    public static int tokensLeft;
    public static int tokensTotal;
    public static boolean[] slotUsed = new boolean[3];
    public static boolean needsRedraw;
    public static byte[] cellTypes = new byte[9];
    public static short[] cellX = new short[9];
    public static short[] cellY = new short[9];
    public static int[] counters = new int[3];
    public static int freezeTimer;
    public static int dialogTimer;
    public static Object spriteCache;
    public static Object imageCache;
    public static Object frameCache;

    /** Direction 0..7 from a step dx, dy: 0 up, then clockwise (2 right, 4 down, 6 left). */
    public static byte directionTo(int dx, int dy, boolean exact) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // within a 1:2 slope counts as a straight direction, past it as a diagonal
        boolean straightX = exact ? ay == 0 : ay * 2 <= ax;
        boolean straightY = exact ? ax == 0 : ax * 2 <= ay;
        if (straightY) {
            return (byte) (dy < 0 ? 0 : 4);
        }
        if (straightX) {
            return (byte) (dx > 0 ? 2 : 6);
        }
        if (dx > 0) {
            return (byte) (dy < 0 ? 1 : 3);
        }
        return (byte) (dy > 0 ? 5 : 7);
    }

    /** The status strip (y 187..219), plainly: a dark bar with a frame. */
    public static void drawStatusBar(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 187, 176, 33);
        g.setColor(0x808080);
        g.drawRect(0, 187, 175, 32);
        needsRedraw = false;
    }

    /** The action bar: the status strip with one box per action token left. */
    public static void drawActionBar(Graphics g) {
        drawStatusBar(g);
        g.setColor(0xc0c0c0);
        for (int i = 0; i < tokensLeft && i < 8; i++) {
            g.fillRect(4 + i * 12, 192, 8, 8);
        }
    }

    /** The bonus bar: the status strip with the three counters as bars. */
    public static void drawBonusBar(Graphics g) {
        drawStatusBar(g);
        g.setColor(0xe0c040);
        for (int i = 0; i < 3; i++) {
            g.fillRect(4, 191 + i * 9, Math.min(counters[i], 168), 6);
        }
    }

    /** One party slot box (0..2) of the panel; a used slot is filled. */
    public static void drawSlot(Graphics g, byte slot) {
        int x = 4 + slot * 58;
        g.setColor(slotUsed[slot] ? 0x606060 : 0x303030);
        g.fillRect(x, 190, 54, 27);
        g.setColor(0xa0a0a0);
        g.drawRect(x, 190, 53, 26);
    }

    /** An icon box of the given kind at x, y, w, h. */
    public static void drawIcon(Graphics g, byte kind, short x, short y, short w, short h) {
        g.setColor(kind == 0 ? 0x404040 : 0x808080);
        g.fillRect(x, y, w, h);
    }

    // --- one actor
    public Menu sprite;
    public int type;
    public int subtype;
    public int spriteSet;
    private int image;
    public byte action;
    public int state;
    public int hp;
    public int maxHp;
    public byte charge;
    public int id;
    public int slot;
    public int slotIndex = -1;
    public int team;
    public int score;
    public int variant;
    public byte direction;
    public int facingDir;
    public int targetIndex = -1;
    public int followIndex = -1;
    public int linkedIndex;
    public int delay;
    public int moveDelay;
    public int cooldown;
    public int hurtTimer;
    public int animPhase = -1;
    public int velocity;
    public int groupFlags;
    public int currentValue;
    public int initialValue;
    public int aimX;
    public int aimY;
    public int angle;
    public int[] lengths = new int[2];
    public short[] params;
    public short[] xs;
    public short[] ys;
    public int frameCount;
    public int frameIndex;
    public long deathTime;
    public boolean visible = true;
    public boolean hidden;
    public boolean highlighted;
    public boolean ready = true;
    public boolean exploding;
    public boolean finished;
    public boolean dirty;
    public boolean flagged;
    public boolean locked;
    public boolean armed;
    private int savedX;
    private int savedY;
    private int startX;
    private int startY;

    /** An actor of a type and subtype, drawn from a sprite set with an image, at x, y. */
    public Actor(int type, int subtype, int set, int animation, byte image, int x, int y) {
        this.type = type;
        this.subtype = subtype;
        this.spriteSet = set;
        this.image = image;
        Menu.loadSet(set);
        if (image >= 0 && image < GameCanvas.images.length) {
            GameCanvas.loadImage(image);
        }
        sprite = new Menu(set);
        sprite.image = image;
        sprite.setAnimation(animation, 0);
        setPosition(x, y);
        startX = x;
        startY = y;
    }

    public void setPosition(int x, int y) {
        sprite.x = x;
        sprite.y = y;
    }

    /** Starts a walk along xs/ys (frameCount points) from its first point x, y. */
    public void setFrame(int x, int y) {
        frameIndex = 0;
        setPosition(x, y);
    }

    public void rememberPosition(int x, int y) {
        savedX = x;
        savedY = y;
    }

    /** Takes the current (restored) position as the one reset() goes back to. */
    public void syncPosition() {
        startX = sprite.x;
        startY = sprite.y;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public void setMode(byte mode) {
        setAction(mode);
    }

    /** Sets the action code, the animation and a delay in frames. */
    public void configure(byte action, byte animation, byte delay) {
        setAction(action);
        sprite.setAnimation(animation, 0);
        this.delay = delay;
    }

    /** Horizontal (true) or vertical (false) centre of the current frame box. */
    public int anchorX(boolean horizontal) {
        int set = sprite.set;
        int id = frameId();
        if (id < 0) {
            return horizontal ? sprite.x : sprite.y;
        }
        if (horizontal) {
            return sprite.x - (Menu.frameOriginX[set][id] & 0xff) + (Menu.frameWidth[set][id] >> 1);
        }
        return sprite.y - (Menu.frameOriginY[set][id] & 0xff) + (Menu.frameHeight[set][id] >> 1);
    }

    private int frameId() {
        int set = sprite.set;
        if (set < 0 || set >= Menu.animFrames.length || Menu.animFrames[set] == null
                || sprite.animation < 0 || sprite.animation >= Menu.animFrames[set].length
                || Menu.animFrames[set][sprite.animation].length == 0) {
            return -1;
        }
        short[] frames = Menu.animFrames[set][sprite.animation];
        return frames[sprite.frame < frames.length ? sprite.frame : 0];
    }

    /** True when x, y lies inside the level's bounds. */
    public boolean canMoveTo(int x, int y) {
        return x >= 0 && y >= 0 && x < 176 + Level.maxScrollX && y < 187 + Level.maxScrollY;
    }

    public boolean isBlocked() {
        return locked;
    }

    public boolean isMoving() {
        return xs != null && frameIndex < frameCount;
    }

    public boolean isBusy() {
        return isMoving();
    }

    public boolean isReady() {
        return ready && hp > 0;
    }

    public boolean isSelectable() {
        return visible && !hidden && !finished;
    }

    /** True when the actor is shown and on the screen. */
    public boolean isVisible() {
        int x = sprite.x - GameCanvas.scrollX;
        int y = sprite.y - GameCanvas.scrollY;
        return visible && !hidden && x >= 0 && x < 176 && y >= 0 && y < 187;
    }

    /** Whether this actor can take an action aimed at it from within range2 (a squared distance). */
    public boolean accepts(int range2, short action) {
        return visible && !finished;
    }

    /** One frame: the animation steps, and a walk moves 2 pixels toward its next point. */
    public void update() {
        sprite.update();
        if (isMoving()) {
            int dx = xs[frameIndex] - sprite.x;
            int dy = ys[frameIndex] - sprite.y;
            sprite.x += dx > 2 ? 2 : dx < -2 ? -2 : dx;
            sprite.y += dy > 2 ? 2 : dy < -2 ? -2 : dy;
            if (sprite.x == xs[frameIndex] && sprite.y == ys[frameIndex]) {
                frameIndex++;
            }
        }
    }

    /** Update when the scene runs its alternate pass: only the animation steps. */
    public void updateAlternate() {
        sprite.update();
    }

    /** An exploding actor plays its animation once, then is finished. */
    public void updateExploding() {
        sprite.update();
        if (sprite.isDone()) {
            exploding = false;
            finished = true;
        }
    }

    public void draw(Graphics g) {
        if (sprite == null || !visible || hidden) {
            return;
        }
        if (image >= 0 && image < GameCanvas.images.length && GameCanvas.images[image] == null) {
            GameCanvas.loadImage(image);
        }
        sprite.draw(g, 0);
    }

    public void drawActor(Graphics g) {
        draw(g);
    }

    /** Marks the aim point as shown; drawing it is left to the panel code. */
    public void drawAim() {
        highlighted = true;
    }

    public void onRemoved() {
        visible = false;
    }

    /** Back to the state it was created in: start position, ready, full hit points. */
    public void reset() {
        setPosition(startX, startY);
        ready = true;
        exploding = false;
        finished = false;
        if (maxHp > 0) {
            hp = maxHp;
        }
    }

    /** Frees what the actor holds; with dropImage its image too. */
    public void release(boolean dropImage) {
        if (dropImage && image >= 0 && image < GameCanvas.images.length) {
            GameCanvas.images[image] = null;
        }
    }
}
