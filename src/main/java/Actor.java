import javax.microedition.lcdui.Graphics;

/**
 * Every object on the play field: party members (type 0), enemies (type 2), effects (type 6),
 * goals, anchors, the cursor (player), buttons and backgrounds. An actor has a type and subtype,
 * the sprite set it is drawn from (spriteSet), an action code, hit points and a Menu (sprite)
 * holding its position and animation. The static fields hold the party, cursor and status panel
 * state that the play code shares.
 *
 * Action codes: 0 idle, 1 walking (canMoveTo, startWalk), 2 using something (a shot, a potion, a
 * blow; it lasts the actor's cooldown), 12 attached to an anchor (Level.actors[linkedIndex]).
 * ready means done: runFrame frees a ready actor (a charge actor explodes first). In the grid of
 * phase 2 an actor ends with finished, in state 2 (sank back) or 5 (shot).
 *
 * Requests from the play code reach the active member on the frame after they were made:
 * GameCanvas.actionRequests 1 (shot), 2 (potion), 3 (blow on blowTargetIndex), 5 (heal healTargetIndex),
 * 6 (blow while attached), and the pending position (pendingPosition) of a spell aimed at lastX,
 * lastY. The member clears the requests as it reads them.
 */
public class Actor {
    /** Hit points a blow, shot, potion, spell or blast takes. */
    private static final int DAMAGE = 40;
    /** Hit points an enemy takes from a member it touches, or from actor 0 in the grid. */
    private static final int TOUCH = 10;
    /** Pixels the phase 3 aim moves in a frame while an arrow is held. */
    private static final int AIM_STEP = 3;
    /** How far a grid actor rises out of the bottom of its cell. */
    private static final int RISE = 20;

    // --- party, cursor and panel state shared by the play code
    /** Stock of each ammo kind, which member 0 cycles through (cycleAmmoKind skips empty ones). */
    public static short[] ammo = new short[3];
    /** Stock of each potion kind, which member 1 cycles through. */
    public static short[] potions = new short[3];
    /** Each member's chosen kind. */
    public static byte[] ammoKind = new byte[3];
    public static int cursorLength = 3;
    public static short charges;
    public static short spells;
    /** Frames left of the last spell; -10 when a new one may be cast. */
    public static byte spellTimer = -10;
    /** Frames left of a push; -1 when a new one may start. */
    public static byte pushCooldown = -1;
    /** Frames before a new blow may be ordered. */
    public static int hitCooldown;
    public static short lastUsed;
    /** Where the last spell was aimed. */
    public static int lastX;
    public static int lastY;
    /** The actor the next blow strikes: the last one that accepted a blow (action 2). */
    public static int blowTargetIndex = -1;
    public static int idleCount;
    public static int dirDY;
    public static byte stance;
    public static int[] cooldowns = new int[9];
    public static int spawnCooldown;
    /** Phase 3: the shots the shooter has left (GameCanvas.resetState gives 15). */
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

    /**
     * Direction 0..7 of a step dx, dy: 0 up, then clockwise (2 right, 4 down, 6 left), as
     * GameCanvas.directionOffsets. Within a 1:2 slope it is a straight direction; straightOnly
     * keeps to the four straight ones by the longer axis (a tie goes vertical).
     */
    public static byte directionTo(int dx, int dy, boolean straightOnly) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (straightOnly ? ax <= ay : ax * 2 <= ay) {
            return (byte) (dy > 0 ? 4 : 0);
        }
        if (straightOnly || ay * 2 <= ax) {
            return (byte) (dx > 0 ? 2 : 6);
        }
        if (dx > 0) {
            return (byte) (dy < 0 ? 1 : 3);
        }
        return (byte) (dy > 0 ? 5 : 7);
    }

    /** The party panel of phases 0 and 4: the three member slots and the active member's stock. */
    public static void drawActionBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 187, 176, 33);
        for (byte slot = 0; slot < 3; slot++) {
            drawSlot(g, slot);
        }
        drawStatusBar(g);
    }

    /** The stock of the active member at the panel's right: ammo, potions, or spells and charges. */
    public static void drawStatusBar(Graphics g) {
        g.setColor(0);
        g.fillRect(122, 189, 52, 29);
        Actor a = at(GameCanvas.memberIndex);
        if (a == null) {
            return;
        }
        String stock = a.subtype == 0 ? "" + ammo[ammoKind[0]]
                : a.subtype == 1 ? "" + potions[ammoKind[1]] : spells + " " + charges;
        GameCanvas.drawText(g, stock, 122, 199, (byte) 4, Graphics.HCENTER, 52);
    }

    /** The phase 3 panel: the three counters, the shots left and a box for each token left of the total. */
    public static void drawBonusBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 187, 176, 33);
        for (int i = 0; i < 3; i++) {
            GameCanvas.drawText(g, "" + counters[i], 2 + i * 40, 192, (byte) 4, Graphics.HCENTER, 38);
        }
        GameCanvas.drawText(g, "" + countdown, 122, 192, (byte) 4, Graphics.HCENTER, 52);
        for (int i = 0; i < tokensTotal; i++) {
            g.setColor(i < tokensLeft ? 0xe0c040 : 0x404040);
            g.fillRect(124 + i * 12, 206, 8, 8);
        }
    }

    /** Party slot 0..2: a box, white for the active member, with the member's hp bar. */
    public static void drawSlot(Graphics g, byte slot) {
        int x = 2 + slot * 40;
        g.setColor(0);
        g.fillRect(x, 189, 38, 29);
        g.setColor(slot == GameCanvas.memberIndex ? 0xffffff : 0x808080);
        g.drawRect(x, 189, 37, 28);
        if (slot < GameCanvas.partySize) {
            drawHpBar(g, slot, (short) (x + 3), (short) 210, (short) 32, (short) 4);
        }
    }

    /** The hp bar of actor number kind (Level.actors) in the box x, y, w, h. */
    public static void drawHpBar(Graphics g, byte kind, short x, short y, short w, short h) {
        g.setColor(0x404040);
        g.fillRect(x, y, w, h);
        Actor a = at(kind);
        if (a != null && a.hp > 0) {
            g.setColor(0xc00000);
            g.fillRect(x, y, w * a.hp / a.maxHp, h);
        }
    }

    /** Level.actors[index], or null when there is none. */
    private static Actor at(int index) {
        return index >= 0 && Level.actors != null && index < Level.actors.length ? Level.actors[index] : null;
    }

    /**
     * Shows a one-shot effect of the pool GameCanvas.entities at x, y: subtype 0 a shot or potion
     * striking, 2 a heal, 3 a blow or a death, 7 a spell falling, 8 a blast. A busy pool shows none.
     */
    private static void effect(int subtype, int x, int y) {
        for (int i = 0; i < GameCanvas.entities.length; i++) {
            Actor e = GameCanvas.entities[i];
            if (e != null && e.subtype == subtype && e.animPhase < 0) {
                e.animPhase = 255;
                e.setPosition(x, y);
                e.sprite.setAnimation(e.sprite.animation, 0);
                return;
            }
        }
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
    /** Frames left of a charge actor's blast. */
    public byte charge;
    public int id;
    public int slot;
    public int slotIndex = -1;
    public int team;
    public int score;
    public int variant;
    public byte direction;
    /** First of the actor's eight facing animations (a member's subtype picks 0, 24 or 48). */
    public int facingAnimBase;
    public int targetIndex = -1;
    public int healTargetIndex = -1;
    public int linkedIndex;
    public int delay;
    public int moveDelay;
    public int cooldown;
    public int hurtTimer;
    public int animPhase = -1;
    /** Vertical patrol step of an enemy: 1 down, -1 up. */
    public int velocity;
    public int groupFlags;
    /** The hp now and at full health, as the healer's choice reads them. */
    public int lastHp;
    public int lastMaxHp;
    public int aimX;
    public int aimY;
    /** An anchor's arm: angle (40..140 degrees) and length lengths[0] (44..109). */
    public int angle;
    public int[] lengths = new int[1];
    public short[] params;
    /** The points of a walk, pathLength of them; pathIndex is the one walked to. */
    public short[] xs;
    public short[] ys;
    public int pathLength;
    public int pathIndex;
    public long deathTime;
    public boolean visible = true;
    public boolean hidden;
    public boolean highlighted;
    public boolean ready;
    public boolean exploding;
    public boolean finished;
    public boolean dirty;
    public boolean flagged;
    /** Walking to an anchor (targetIndex) to attach to it on arrival. */
    public boolean locked;
    /** Attaches to its anchor (targetIndex) on its next update: a restored attachment. */
    public boolean armed;
    private int startX;
    private int startY;
    /** The direction the facing animation was last set for. */
    private int facing;

    /**
     * An actor of a type and subtype, drawn from a sprite set with an image, at x, y, with 80 hp
     * (Level gives its actors their own). Enemies stand among the y-sorted actors of layer 1 and,
     * unless pushable (subtype 3) or charging (4), patrol up and down.
     */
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
        rememberPosition(x, y);
        hp = maxHp = 80;
        if (type == 0) {
            facingAnimBase = subtype == 1 ? 24 : subtype == 2 ? 48 : 0;
        } else if (type == 2) {
            sprite.layer = 1;
            velocity = subtype == 3 || subtype == 4 ? 0 : 1;
        }
    }

    public void setPosition(int x, int y) {
        sprite.x = x;
        sprite.y = y;
    }

    /** Starts a walk along xs/ys (pathLength points) from its first point x, y. */
    public void startWalk(int x, int y) {
        pathIndex = 0;
        setPosition(x, y);
        action = 1;
    }

    /** Remembers x, y as the place reset() brings the actor back to. */
    public void rememberPosition(int x, int y) {
        startX = x;
        startY = y;
    }

    /** Takes the current (restored) position as the one reset() goes back to. */
    public void syncPosition() {
        rememberPosition(sprite.x, sprite.y);
    }

    /** Sets the action code; any but walking (1) ends a walk. */
    public void setAction(byte action) {
        this.action = action;
        if (action != 1) {
            pathLength = pathIndex;
        }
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
    public int frameCenter(boolean horizontal) {
        int id = frameId();
        if (id < 0) {
            return horizontal ? sprite.x : sprite.y;
        }
        if (horizontal) {
            return sprite.x - (Menu.frameOriginX[spriteSet][id] & 0xff) + (Menu.frameWidth[spriteSet][id] >> 1);
        }
        return sprite.y - (Menu.frameOriginY[spriteSet][id] & 0xff) + (Menu.frameHeight[spriteSet][id] >> 1);
    }

    private int frameId() {
        short[][] anims = Menu.animFrames[spriteSet];
        if (anims == null || sprite.animation >= anims.length || anims[sprite.animation].length == 0) {
            return -1;
        }
        short[] frames = anims[sprite.animation];
        return frames[sprite.frame < frames.length ? sprite.frame : 0];
    }

    /** True when x, y lies in the current frame box. */
    private boolean contains(int x, int y) {
        int id = frameId();
        if (id < 0) {
            return false;
        }
        int left = sprite.x - (Menu.frameOriginX[spriteSet][id] & 0xff);
        int top = sprite.y - (Menu.frameOriginY[spriteSet][id] & 0xff);
        return x >= left && x < left + Menu.frameWidth[spriteSet][id] && y >= top && y < top + Menu.frameHeight[spriteSet][id];
    }

    /**
     * Orders a walk to x, y along the route Level.findPath finds round blocked cells and other
     * actors (the middles of its cells, then x, y); false, and no walk, when it does not get there.
     */
    public boolean canMoveTo(int x, int y) {
        int[] path = Level.findPath(sprite.x, sprite.y, x, y, (byte) 1, false);
        if (path[0] != x || path[1] != y) {
            return false;
        }
        // the points after the end point; a walk within the start cell goes straight to x, y
        int first = path.length > 2 ? 2 : 0;
        int n = (path.length - first) / 2;
        if (xs == null || xs.length < n) {
            xs = new short[n];
            ys = new short[n];
        }
        for (int i = 0; i < n; i++) {
            xs[i] = (short) path[first + 2 * i];
            ys[i] = (short) path[first + 2 * i + 1];
        }
        pathLength = n;
        pathIndex = 0;
        action = 1;
        return true;
    }

    /** Locked onto an anchor: an attack order needs no walk. */
    public boolean isBlocked() {
        return locked;
    }

    /** Walking a path, or patrolling. */
    public boolean isMoving() {
        return walking() || velocity != 0;
    }

    private boolean walking() {
        return xs != null && pathIndex < pathLength;
    }

    /** Walking, or busy with an action. */
    public boolean isBusy() {
        return action != 0 || walking();
    }

    /** Still in play: alive, not exploding, not done. */
    public boolean isReady() {
        return hp > 0 && !ready && !exploding && !finished;
    }

    /** Shown and under the cursor (player): a target for the active member. */
    public boolean isSelectable() {
        return !hidden && sprite.visible && contains(GameCanvas.player.sprite.x, GameCanvas.player.sprite.y);
    }

    /** Shown and under the cursor (player): the aim of phases 1 and 3. */
    public boolean isAimedAt() {
        return visible && !hidden && contains(GameCanvas.player.sprite.x, GameCanvas.player.sprite.y);
    }

    /**
     * Whether this actor, still in play, takes an action (2 a blow, 3 a shot, ...) from the
     * active member, within range2, a squared distance. One that takes a blow becomes the
     * blowTargetIndex the blow strikes.
     */
    public boolean accepts(int range2, short action) {
        Actor a = at(GameCanvas.memberIndex);
        if (a == null || !isReady()) {
            return false;
        }
        int dx = sprite.x - a.sprite.x;
        int dy = sprite.y - a.sprite.y;
        if (dx * dx + dy * dy > range2) {
            return false;
        }
        if (action == 2) {
            blowTargetIndex = id;
        }
        return true;
    }

    /**
     * Takes a hit from by: hp drops by damage and a member's panel slot is redrawn.
     * At 0 hp the actor dies: a charge actor blasts; in the grid (phase 2) an actor ends in state
     * 5 (actor 0 just ends); elsewhere it is done (ready) and the killer scores, and in phase 1
     * the kill counts in GameCanvas.deaths.
     */
    private void hit(Actor by, int damage) {
        if (!isReady()) {
            return;
        }
        hp -= damage;
        lastHp = hp;
        lastMaxHp = maxHp;
        hurtTimer = 8;
        if (type == 0 && id < GameCanvas.dirtySlots.length) {
            GameCanvas.dirtySlots[id] = true;
        }
        if (hp > 0) {
            return;
        }
        if (type == 2 && subtype == 4) {
            explode();
        } else if (GameCanvas.phase == 2) {
            finished = true;
            if (this != Level.actors[0]) {
                state = 5;
                delay = 8;
                GameCanvas.addScore((short) (type == 5 ? 4 : 0), (short) 10);
            }
        } else {
            ready = true;
            effect(3, sprite.x, sprite.y);
            by.score += 10;
            if (GameCanvas.phase == 1) {
                GameCanvas.deaths++;
                GameCanvas.addScore((short) 0, (short) 10);
            }
        }
    }

    /** A charge actor's blast: it hits every actor in play within 24 pixels, then burns out. */
    private void explode() {
        hp = 0;
        exploding = true;
        deathTime = System.currentTimeMillis();
        charge = 12;
        effect(8, sprite.x, sprite.y);
        for (int i = 0; i < Level.actors.length; i++) {
            Actor a = Level.actors[i];
            if (a != null && a != this && near(a, 24)) {
                a.hit(this, DAMAGE);
            }
        }
    }

    private boolean near(Actor a, int range) {
        return distance2(a) < range * range;
    }

    private int distance2(Actor a) {
        int dx = a.sprite.x - sprite.x;
        int dy = a.sprite.y - sprite.y;
        return dx * dx + dy * dy;
    }

    /** The nearest party member in play within range, or null. */
    private Actor nearestMember(int range) {
        Actor best = null;
        for (int i = 0; i < GameCanvas.partySize; i++) {
            Actor a = at(i);
            if (a != null && a.type == 0 && a.isReady() && near(a, range) && (best == null || distance2(a) < distance2(best))) {
                best = a;
            }
        }
        return best;
    }

    /**
     * One frame of phases 0, 3 and 4 (phase 2: the grid; phase 1 runs updateAlternate). Timers
     * run down; the active member carries out its requests (in phase 3, with no script running,
     * it also takes the aim keys); an attached member hangs where the cursor is; a walk steps on;
     * enemies patrol and strike, charge actors run at the party.
     */
    public void update() {
        sprite.update();
        if (cooldown > 0) {
            cooldown--;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (GameCanvas.phase == 2) {
            updateGrid();
            return;
        }
        if (action == 2 && cooldown == 0) {
            setAction((byte) 0);
            facing = -1;
        }
        if (this == at(GameCanvas.memberIndex)) {
            updateMember();
            if (GameCanvas.phase == 3 && GameCanvas.scriptIndex < 0) {
                aim();
            }
        }
        if (armed) {
            armed = false;
            attach();
        }
        if (action == 12) {
            setPosition(GameCanvas.player.sprite.x, GameCanvas.player.sprite.y);
        }
        if (walking()) {
            walk();
        }
        if (type == 2 && isReady()) {
            updateEnemy();
        }
        if (type == 14 && subtype == 0 && sprite.animation == 3 && sprite.isDone()) {
            ready = true;
        }
        if (direction != facing) {
            facing = direction;
            sprite.setAnimation(facingAnimBase + direction, 0);
        }
    }

    /** The active member's requests and the party timers. */
    private void updateMember() {
        boolean[] request = GameCanvas.actionRequests;
        Actor target = at(GameCanvas.player.targetIndex);
        if ((request[1] || request[2]) && target != null) {
            effect(0, target.sprite.x, target.sprite.y);
            target.hit(this, DAMAGE);
        }
        if (request[3] && at(blowTargetIndex) != null) {
            effect(3, at(blowTargetIndex).sprite.x, at(blowTargetIndex).sprite.y);
            at(blowTargetIndex).hit(this, DAMAGE);
            setAction((byte) 2);
            cooldown = 8;
        }
        if (request[5] && at(healTargetIndex) != null && charges > 0) {
            Actor a = at(healTargetIndex);
            a.hp = a.lastHp = a.maxHp;
            if (a.id < GameCanvas.dirtySlots.length) {
                GameCanvas.dirtySlots[a.id] = true;
            }
            effect(2, a.sprite.x, a.sprite.y);
            charges--;
            healTargetIndex = -1;
        }
        if (request[6] && target != null && cooldown == 0) {
            effect(3, target.sprite.x, target.sprite.y);
            target.hit(this, DAMAGE);
            cooldown = 8;
        }
        request[1] = request[2] = request[3] = request[5] = request[6] = false;
        if (GameCanvas.pendingPosition[0] == GameCanvas.memberIndex) {
            GameCanvas.pendingPosition[0] = -1;
            if (action == 0 && spellTimer != -10) {
                // the spell falls on lastX, lastY and strikes what stands there
                effect(7, lastX, lastY);
                for (int i = 0; i < Level.actors.length; i++) {
                    Actor a = Level.actors[i];
                    if (a != null && a != this && a.contains(lastX, lastY)) {
                        a.hit(this, DAMAGE);
                    }
                }
            }
        }
        if (pushCooldown > 0 && target != null && target.type == 2 && target.subtype == 3) {
            // the pushed actor moves one pixel a frame away from the member, along the longer axis
            byte dir = directionTo(target.sprite.x - sprite.x, target.sprite.y - sprite.y, true);
            int x = target.sprite.x + GameCanvas.directionOffsets[dir][0];
            int y = target.sprite.y + GameCanvas.directionOffsets[dir][1];
            if (Level.canReach((short) target.sprite.x, (short) target.sprite.y, (short) x, (short) y)) {
                target.setPosition(x, y);
            }
        }
        if (pushCooldown >= 0) {
            pushCooldown--;
        }
        if (spellTimer > -10) {
            spellTimer--;
        }
        if (hitCooldown > 0) {
            hitCooldown--;
        }
    }

    /**
     * Phase 3, the shooter's turn: the arrows steer the aim (GameCanvas.movePlayer), the marker
     * (hintActor) turns toward it, and confirm fires at the actor under the aim on the next frame.
     */
    private void aim() {
        int keys = GameCanvas.keyState;
        int dx = (keys & 0x2010) != 0 ? AIM_STEP : (keys & 0x808) != 0 ? -AIM_STEP : 0;
        int dy = (keys & 0x8004) != 0 ? AIM_STEP : (keys & 0x202) != 0 ? -AIM_STEP : 0;
        if (dx != 0 || dy != 0) {
            GameCanvas.movePlayer(dx, dy);
        }
        GameCanvas.updateCursor();
        if ((GameCanvas.keysPressed & 0x1001) != 0 && cooldown == 0 && countdown > 0) {
            GameCanvas.actionRequests[1] = true;
            GameCanvas.playTrack(9, false);
            cooldown = 4;
            countdown--;
            GameCanvas.flags[11] = true;
        } else if (countdown == 0 && cooldown == 0 && GameCanvas.roundEndTimer == 0) {
            // the shots are spent with targets left: the shooter is out and the level is lost
            ready = true;
        }
    }

    /** Steps 2 pixels toward the next point of the walk; at the last one it stands (and attaches if locked). */
    private void walk() {
        int dx = xs[pathIndex] - sprite.x;
        int dy = ys[pathIndex] - sprite.y;
        if (dx != 0 || dy != 0) {
            direction = directionTo(dx, dy, false);
        }
        sprite.x += dx > 2 ? 2 : dx < -2 ? -2 : dx;
        sprite.y += dy > 2 ? 2 : dy < -2 ? -2 : dy;
        if (sprite.x == xs[pathIndex] && sprite.y == ys[pathIndex] && ++pathIndex == pathLength) {
            if (action == 1) {
                setAction((byte) 0);
            }
            if (locked) {
                attach();
            }
        }
    }

    /** Attaches to the anchor Level.actors[targetIndex]: the arm stands up, the cursor at its end. */
    private void attach() {
        locked = false;
        Actor anchor = at(targetIndex);
        if (anchor == null) {
            return;
        }
        linkedIndex = targetIndex;
        anchor.angle = 90;
        anchor.lengths[0] = 44;
        setAction((byte) 12);
        GameCanvas.player.setPosition(anchor.sprite.x, anchor.sprite.y - 44);
        setPosition(anchor.sprite.x, anchor.sprite.y - 44);
    }

    /**
     * An enemy: a pushable one (subtype 3) only stands; a charge actor (4) runs at the nearest
     * member within 64 pixels and is done beside it (runFrame then makes it explode); the others
     * walk up and down within 32 pixels of their start and hit a member they touch.
     */
    private void updateEnemy() {
        if (subtype == 3) {
            return;
        }
        if (subtype == 4) {
            Actor m = nearestMember(64);
            if (m != null) {
                sprite.x += m.sprite.x > sprite.x ? 1 : m.sprite.x < sprite.x ? -1 : 0;
                sprite.y += m.sprite.y > sprite.y ? 1 : m.sprite.y < sprite.y ? -1 : 0;
                if (near(m, 12)) {
                    ready = true;
                }
            }
            return;
        }
        if (velocity != 0) {
            int y = sprite.y + velocity;
            if (y - startY > 32 || startY - y > 32 || !Level.canReach((short) sprite.x, (short) sprite.y, (short) sprite.x, (short) y)) {
                velocity = -velocity;
            } else {
                sprite.y = y;
            }
        }
        Actor m = nearestMember(12);
        if (m != null && cooldown == 0) {
            m.hit(this, TOUCH);
            cooldown = 20;
        }
    }

    /**
     * A frame of the 3x3 grid. Actor 0, hidden below it, fires at the cursor's cell when asked
     * (actionRequests[1]). A revived actor (state 4) rises from the bottom of its cell (state 0),
     * stays up 30 frames (1), then an enemy strikes actor 0 and it sinks (3) until it is gone:
     * finished in state 2. Shot down, it ends in state 5 (hit).
     */
    private void updateGrid() {
        if (this == Level.actors[0]) {
            if (GameCanvas.actionRequests[1]) {
                cooldown = 4;
                int cell = GameCanvas.targetX + 3 * GameCanvas.targetY;
                for (int i = 1; i < Level.actors.length; i++) {
                    Actor a = Level.actors[i];
                    if (a != null && a.visible && a.slot == cell && a.state != 4 && a.isReady()) {
                        a.hit(this, DAMAGE);
                        break;
                    }
                }
            }
            return;
        }
        switch (state) {
            case 4:
                state = 0;
                break;
            case 0:
                sprite.y -= 2;
                if (sprite.y <= startY - RISE) {
                    sprite.y = startY - RISE;
                    state = 1;
                    cooldown = 30;
                }
                break;
            case 1:
                if (cooldown == 0) {
                    if (type == 2 && Level.actors[0] != null) {
                        Level.actors[0].hit(this, TOUCH);
                    }
                    state = 3;
                }
                break;
            case 3:
                sprite.y += 2;
                if (sprite.y >= startY) {
                    sprite.y = startY;
                    state = 2;
                    finished = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A frame of phase 1. Actor 0 fires at the actor under the cursor (player.targetIndex) when
     * asked, and its firing state 3 lasts the cursor's delay. An enemy waits beyond its edge
     * (state 0) until fewer than three walk, then crosses the level (state 1) and waits beyond
     * the other edge a random while.
     */
    public void updateAlternate() {
        sprite.update();
        if (this == Level.actors[0]) {
            Actor target = at(GameCanvas.player.targetIndex);
            if (GameCanvas.actionRequests[1] && target != null) {
                effect(0, target.sprite.x, target.sprite.y);
                target.hit(this, DAMAGE);
            }
            if (state == 3 && --GameCanvas.player.delay <= 0) {
                state = 0;
                GameCanvas.player.sprite.setAnimation(11, 0);
            }
            return;
        }
        if (type != 2) {
            return;
        }
        if (state == 0) {
            if (delay > 0) {
                delay--;
            } else if (GameCanvas.upCount < 3) {
                state = 1;
                velocity = sprite.x < 0 ? 2 : -2;
                sprite.flipped = velocity < 0;
            }
        }
        if (state == 1) {
            GameCanvas.upCount++;
            sprite.x += velocity;
            if (sprite.x < -15 || sprite.x > 191 + Level.maxScrollX) {
                state = 0;
                delay = Math.abs(GameCanvas.random.nextInt() % 60);
            }
        }
    }

    /** A charge actor blowing up: done with hp left it blasts now; the blast burns out over its charge. */
    public void updateExploding() {
        sprite.update();
        if (hp > 0) {
            explode();
        }
        if (--charge <= 0) {
            charge = 0;
            exploding = false;
            ready = true;
        }
    }

    /** Draws the actor, reloading its image if another actor's release dropped it. */
    public void draw(Graphics g) {
        if (!visible || hidden) {
            return;
        }
        if (image >= 0 && image < GameCanvas.images.length && GameCanvas.images[image] == null) {
            GameCanvas.loadImage(image);
        }
        sprite.draw(g, 0);
        if (GameCanvas.phase == 3 && this == at(GameCanvas.memberIndex)) {
            // the shooter's marker, turned toward the aim
            GameCanvas.hintActor.draw(g);
        }
    }

    /**
     * Phase 0's second pass (paintScene): the actors are drawn again after the front tiles and the
     * effects, so they show over the tops of walls; those in animations 83 to 88 are left out and
     * stay behind them.
     */
    public void drawActor(Graphics g) {
        draw(g);
    }

    /** Phase 3: puts the cursor (player) on the member's aim, aimX, aimY on the screen. */
    public void drawAim() {
        GameCanvas.player.setPosition(GameCanvas.player.aimX + GameCanvas.scrollX, GameCanvas.player.aimY + GameCanvas.scrollY);
    }

    /** Taken off the field: no longer drawn or chosen. */
    public void onRemoved() {
        visible = false;
    }

    /**
     * Back to its remembered place, standing and in play. hp stays: a restored game sets it
     * before the reset, and so does an exploding charge actor.
     */
    public void reset() {
        setPosition(startX, startY);
        setAction((byte) 0);
        ready = false;
        finished = false;
        locked = false;
        cooldown = 0;
        hurtTimer = 0;
    }

    /** Frees what the actor holds: its walk, and with dropImage its image. */
    public void release(boolean dropImage) {
        xs = null;
        ys = null;
        pathLength = 0;
        if (dropImage && image >= 0 && image < GameCanvas.images.length) {
            GameCanvas.images[image] = null;
        }
    }
}
