import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite set and one animated object drawn from it.
 *
 * The static tables hold, per set, what loadSet(set) reads from /a.bin (GameCanvas.spriteSetData, with
 * the set's offset in GameCanvas.spriteSetOffsets[set]): image parts, frames built from parts, and
 * animations as lists of frames with durations. An instance is one object's animation state:
 * its set, position, current animation, frame in it and frame timer. Positions are world
 * coordinates; draw subtracts GameCanvas.scrollX and scrollY.
 *
 * Set record at spriteSetOffsets[set] (all numbers little-endian, as GameCanvas.readShort reads them):
 *   short image                image index drawn when the object names none (-1: none)
 *   short parts, then per part: short x, short y, short w, short h   (region of the image)
 *   short frames, then per frame: byte originX, byte originY (0..255), short width,
 *         short height, byte n, then n times: short part, byte x, byte y (part offset in frame)
 *   short anims, then per animation: byte loop (1: loops, 0: plays once), byte n,
 *         then n times: short frame, short duration (updates the frame stays)
 */
public class Menu {
    private static final int SETS = 64;

    /** [set][anim][i]: frame id of the i-th frame of an animation. */
    public static short[][][] animFrames = new short[SETS][][];
    /** [set][anim][i]: how many updates the i-th frame of an animation stays. */
    public static short[][][] frameDurations = new short[SETS][][];
    /** [set][frame]: frame origin, read as & 0xff; the object's x, y is where the origin goes. */
    public static byte[][] frameOriginX = new byte[SETS][];
    public static byte[][] frameOriginY = new byte[SETS][];
    /** [set][frame]: size of the frame's box. */
    public static short[][] frameWidth = new short[SETS][];
    public static short[][] frameHeight = new short[SETS][];
    /** [set][frame][p]: the parts a frame is made of, and where each part sits in the frame. */
    public static short[][][] frameParts = new short[SETS][][];
    public static byte[][][] framePartX = new byte[SETS][][];
    public static byte[][][] framePartY = new byte[SETS][][];
    /** [set][part]: size of each image part, and its place in the set's image. */
    public static short[][] partWidths = new short[SETS][];
    public static short[][] partHeights = new short[SETS][];
    private static short[][] partX = new short[SETS][];
    private static short[][] partY = new short[SETS][];
    private static boolean[][] animLoop = new boolean[SETS][];
    private static int[] setImage = new int[SETS];

    /** Reads the tables of one set from /a.bin, unless they are already loaded. */
    public static void loadSet(int set) {
        if (set < 0 || set >= SETS || animFrames[set] != null) {
            return;
        }
        byte[] d = GameCanvas.spriteSetData;
        int[] offsets = GameCanvas.spriteSetOffsets;
        if (d == null || offsets == null) {
            d = GameCanvas.loadResource("/a.bin");
            if (d == null) {
                return;
            }
            int count = u16(d, 0);
            offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = s32(d, 2 + 4 * i);
            }
        }
        if (set >= offsets.length || offsets[set] <= 0 || offsets[set] >= d.length) {
            return;
        }
        int p = offsets[set];
        setImage[set] = (short) u16(d, p);
        p += 2;
        int parts = u16(d, p);
        p += 2;
        partX[set] = new short[parts];
        partY[set] = new short[parts];
        partWidths[set] = new short[parts];
        partHeights[set] = new short[parts];
        for (int i = 0; i < parts; i++) {
            partX[set][i] = (short) u16(d, p);
            partY[set][i] = (short) u16(d, p + 2);
            partWidths[set][i] = (short) u16(d, p + 4);
            partHeights[set][i] = (short) u16(d, p + 6);
            p += 8;
        }
        int frames = u16(d, p);
        p += 2;
        frameOriginX[set] = new byte[frames];
        frameOriginY[set] = new byte[frames];
        frameWidth[set] = new short[frames];
        frameHeight[set] = new short[frames];
        frameParts[set] = new short[frames][];
        framePartX[set] = new byte[frames][];
        framePartY[set] = new byte[frames][];
        for (int i = 0; i < frames; i++) {
            frameOriginX[set][i] = d[p];
            frameOriginY[set][i] = d[p + 1];
            frameWidth[set][i] = (short) u16(d, p + 2);
            frameHeight[set][i] = (short) u16(d, p + 4);
            int n = d[p + 6] & 0xff;
            p += 7;
            frameParts[set][i] = new short[n];
            framePartX[set][i] = new byte[n];
            framePartY[set][i] = new byte[n];
            for (int k = 0; k < n; k++) {
                frameParts[set][i][k] = (short) u16(d, p);
                framePartX[set][i][k] = d[p + 2];
                framePartY[set][i][k] = d[p + 3];
                p += 4;
            }
        }
        int anims = u16(d, p);
        p += 2;
        short[][] frameIds = new short[anims][];
        frameDurations[set] = new short[anims][];
        animLoop[set] = new boolean[anims];
        for (int a = 0; a < anims; a++) {
            animLoop[set][a] = d[p] != 0;
            int n = d[p + 1] & 0xff;
            p += 2;
            frameIds[a] = new short[n];
            frameDurations[set][a] = new short[n];
            for (int k = 0; k < n; k++) {
                frameIds[a][k] = (short) u16(d, p);
                frameDurations[set][a][k] = (short) u16(d, p + 2);
                p += 4;
            }
        }
        animFrames[set] = frameIds;
    }

    /** Drops the tables of one set; loadSet reads them again when needed. */
    public static void unload(int set) {
        if (set < 0 || set >= SETS) {
            return;
        }
        animFrames[set] = null;
        frameDurations[set] = null;
        frameOriginX[set] = null;
        frameOriginY[set] = null;
        frameWidth[set] = null;
        frameHeight[set] = null;
        frameParts[set] = null;
        framePartX[set] = null;
        framePartY[set] = null;
        partWidths[set] = null;
        partHeights[set] = null;
        partX[set] = null;
        partY[set] = null;
        animLoop[set] = null;
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xff) | ((d[p + 1] & 0xff) << 8);
    }

    private static int s32(byte[] d, int p) {
        return (d[p] & 0xff) | ((d[p + 1] & 0xff) << 8) | ((d[p + 2] & 0xff) << 16) | ((d[p + 3] & 0xff) << 24);
    }

    /** The set this object draws from. */
    public int set;
    /** Image index drawn, or -1 for the set's own image. */
    public int image = -1;
    /** World position of the current frame's origin; draw subtracts the view's scroll. */
    public int x;
    public int y;
    /** Current animation, and frame in it. */
    public int animation;
    public int frame;
    /** Updates left on the current frame; setAnimation sets it to the frame's duration. */
    public short frameTimer;
    /** False once an animation that plays once has run out its last frame. */
    public boolean playing = true;
    /** Updates since the object was made or started over; set to 0, a finished animation starts over. */
    public int updateCount;
    public int layer;
    public boolean visible = true;
    /** Drawn mirrored about the frame's origin. */
    public boolean flipped;
    public int delay;
    public int drawFrame;
    /** Keeps the current frame: update does not step it. */
    public boolean animationLocked;
    public boolean moved;
    public boolean flag;
    public int facing;

    public Menu(int set) {
        this.set = set;
    }

    /** Switches to another set, loading its tables, and starts its first animation. */
    public void useSet(int set) {
        this.set = set;
        loadSet(set);
        setAnimation(0, 0);
    }

    /** Starts an animation at a given frame, for that frame's duration. */
    public void setAnimation(int animation, int frame) {
        this.animation = animation;
        this.frame = frame;
        frameTimer = frameDurations[set] == null ? 0 : frameDurations[set][animation][frame];
        playing = true;
    }

    /** Moves the object by dx, dy. */
    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** True once an animation that plays once has run out its last frame, until it starts again. */
    public boolean isDone() {
        return !playing && frameTimer <= 0;
    }

    /**
     * One step: the frame moves on when its time runs out. A looping animation wraps to frame 0;
     * one that plays once stops on its last frame. A finished animation whose updateCount the caller
     * set back to 0 starts over from frame 0 (the effect pool sets frameTimer to frame 0's
     * duration when it reuses one).
     */
    public void update() {
        if (animationLocked || frameDurations[set] == null) {
            return;
        }
        short[] durations = frameDurations[set][animation];
        if (updateCount == 0 && !playing) {
            frame = 0;
            playing = true;
        }
        updateCount++;
        if (!playing || --frameTimer > 0) {
            return;
        }
        if (frame + 1 < durations.length) {
            frame++;
        } else if (animLoop[set][animation]) {
            frame = 0;
        } else {
            playing = false;
            return;
        }
        frameTimer = durations[frame];
    }

    /**
     * Draws frame (frame + offset) of the current animation from the object's image (or the
     * set's) with its origin at x, y less the view's scroll; flipped mirrors it about the origin.
     */
    public void draw(Graphics g, int offset) {
        if (!visible || animFrames[set] == null) {
            return;
        }
        short[] frames = animFrames[set][animation];
        int id = frames[(frame + offset) % frames.length];
        int imageIndex = image >= 0 ? image : setImage[set];
        if (imageIndex < 0 || GameCanvas.images[imageIndex] == null) {
            return;
        }
        Image img = GameCanvas.images[imageIndex];
        int originX = frameOriginX[set][id] & 0xff;
        int left = x - GameCanvas.scrollX - (flipped ? frameWidth[set][id] - originX : originX);
        int top = y - GameCanvas.scrollY - (frameOriginY[set][id] & 0xff);
        short[] parts = frameParts[set][id];
        for (int k = 0; k < parts.length; k++) {
            int part = parts[k];
            int w = partWidths[set][part];
            int px = framePartX[set][id][k] & 0xff;
            if (flipped) {
                px = frameWidth[set][id] - px - w;
            }
            g.drawRegion(img, partX[set][part], partY[set][part], w, partHeights[set][part],
                    flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    left + px, top + (framePartY[set][id][k] & 0xff), Graphics.TOP | Graphics.LEFT);
        }
    }
}
