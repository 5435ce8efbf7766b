/*
 * Drives a canvas-based game screen whose state lives entirely in static fields: a size-matching
 * puzzle, a falling-snow effect, a bonus stage of streaking lines, and music playback through the
 * Mobile Media API. In the puzzle, updateState steps currentWidth and currentHeight toward the
 * target rangeC and rangeD on key presses, and scrambleMessage hides more of the status text the
 * farther off they are. Once the target is reached, timed reveal states follow. Music must be
 * loaded by calling prepareTracks with stage 0, then 1, then 2. After that, playTrack routes
 * tracks 0 to 4 to the primary player in slot 0 and higher tracks to prefetched WAV players in
 * slots 1 and up.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
    implements Runnable {

    public static int scrollX;
    public static boolean flags[] = new boolean[28];

    /**
     * Starts at 1; prepareTracks sets it to the resource's entry count minus one, and it bounds
     * the track numbers and the player loops.
     */
    public static int mode = 1;
    /**
     * Upper bound on effect players already in the STARTED state; playTrack starts a new one only
     * while the count is at or below this.
     */
    public static byte num_p = 3;

    public static ByteArrayInputStream musicData[] = null;
    public static int pathIds[] = null;
    public static Player players[] = null;
    public static String mimeTypes[] = {
         "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };
    /**
     * Single-element counters that playTrack and preparePrimaryPlayer reset to 0 on each start and
     * compare against 12 and 300 to throttle restarts.
     */
    private static int playCooldown[] = new int[1];
    private static int idleTimer[] = new int[1];

    /**
     * Indexed by levelIndex in drawLines; a nonzero entry selects the second set of three line
     * colours.
     */
    public static final short bandMask[] = {
           0, 0, 434, 0, 434, 0, 434
    };
    public static final short bandShiftY[] = {
           0, 0, 0, 209, 0, 209, 209
    };
    public static final short bandShiftX[] = {
           0, 0, 0, 52, 0, 52, 52
    };

    public static int keyState = 0;

    public static int coins = 0;
    public static int bonus = 0;
    private static byte row = 0;
    private static byte col = 0;
    public static byte activeCount2;
    public static byte deaths = 0;

    /**
     * playTrack treats saveBuffer[0] == 1 as a mute switch and returns without playing anything.
     */
    public static final byte[] saveBuffer = new byte[1151];
    public static InputStream stream = null;
    public static int phase1 = 0;
    public static byte phase = 0;
	public static long startTime = 0L;

    public static Random r = new Random();
    public static int lastB = 0;
    public static short activeIndex = -1;
    public static byte levelIndex = 0;
    public static int counterM = 0;
    public static int buttonIndex = 0;
    public static int actionId;
    public static int scrollStep = 0;

    public static int animStep = 0;
    public static int pendingCount = 0;
    public static short lastAction = -1;

    public static Random random2;

    public static String message = "";
    public static int dataBaseOffset = 0;
    public static int activeCount = 0;
    public static int textOffset = 0;
    public static byte bonusState = 0;
    /**
     * Current puzzle size, clamped by updateState to 10..43 wide and 15..60 high; rangeC and
     * rangeD hold the target size it must reach.
     */
    private static int currentWidth = 41;
    private static int currentHeight = 24;
    private static int rangeC = 0;
    private static int rangeD = 0;
    /**
     * Timestamp for the 3000 ms waits between reveal states.
     */
    private static long lastTime = 0L;
    private static String statusText;

    /**
     * 0 while the player is adjusting the size, 1 for the first 3 s after a match, and 2 while the
     * follow-up text is shown.
     */
    private static byte revealState = 0;

    private static byte lastPhase2 = 0;
    /**
     * 128 snow particles kept in parallel arrays indexed by particle number.
     */
    private static short snowX[] = new short[128];
    private static short snowY[] = new short[128];
    // high nibble: fall speed, low nibble: 1 = point, otherwise small square
    private static byte snowFlags[] = new byte[128];
    private static boolean firstRun = true;
    /**
     * Bonus-stage lines indexed [band][column], three bands of 30 lines each, filled by
     * initBonusStage and nulled by releaseLines.
     */
    private static int lineX[][];
    private static int lineY[][];
    private static int lineHeight[][];

    /**
     * Toggles between 0 and 1 on each drawLines call, so the lines advance only on every second
     * frame.
     */
    private static short fontHeight = 0;
    /**
     * Set to a negative countdown by initBonusStage; drawLines picks the line density from it and
     * flashes the background once it is non-negative.
     */
    private static int pixelTick = 0;

    public static byte lineSpeed[];
    public static int lineColors[];
    public static int playingIndex = -1;
    public static byte nameBuffer[] = null;
    public static boolean dirty = false;

    /**
     * Runs one frame of the puzzle: either it advances the timed reveal, or it applies a size key,
     * or it detects that the target size has been reached.
     */
    private static void updateState(Graphics g)
    {
        if(revealState != 0)
        {
            // State 1 lasts 3 s, then the text at index 191 + lastPhase2 replaces the match text
            // and becomes the new scramble source.
            if(revealState == 1 && System.currentTimeMillis() - lastTime > 3000L)
            {
                lastTime = System.currentTimeMillis();
                revealState = 2;
                textOffset = 0;
                activeCount = 0;
				statusText = getText(191 + lastPhase2);
				wrapText(getText(191 + lastPhase2), 134);
            }
            else
            if(System.currentTimeMillis() - lastTime > 3000L)
            {
                activeIndex = -1;
                lastAction = 1;
                bonusState = 2;
                tickTimers(g);
                startTime = 0L;
                flags[11] = true;
				flags[10] = true;
				resetDirtySlots();
            }
        } else
        if(!handleOptionKey())
        {
            // Keys only act while either axis still differs from the target, and every step
            // re-scrambles the text to show how close the player is.
            if(Math.abs(rangeC - currentWidth) != 0 || Math.abs(rangeD - currentHeight) != 0)
            {
                if((keyState & 0x202) != 0)
                {
                    currentWidth++;
                    if(currentWidth > 43)
                        currentWidth = 43;
                    scrambleMessage();
                } else
                if((keyState & 0x8004) != 0)
                {
                    currentWidth--;
                    if(currentWidth < 10)
                        currentWidth = 10;
                    scrambleMessage();
                } else
                if((keyState & 0x2010) != 0)
                {
                    currentHeight++;
                    if(currentHeight > 60)
                        currentHeight = 60;
                    scrambleMessage();
                } else
                if((keyState & 0x808) != 0)
                {
                    currentHeight--;
                    if(currentHeight < 15)
                        currentHeight = 15;
                    scrambleMessage();
                }
            } else
			{
				// Both axes match, so play track 7, start the 3 s timer and show text 178 with an
				// empty scramble source.
				lastTime = System.currentTimeMillis();
				playTrack(7, false);
				revealState = 1;
				textOffset = 0;
				activeCount = 0;
				statusText = "";
				wrapText(getText(178), 134);
			}
        }
    }

    // Hides characters of the status text; the farther from the target size, the more are hidden
    private static void scrambleMessage()
    {
        // The reveal text sets statusText to "", and this check makes key presses leave that text
        // untouched.
        if(statusText == "")
            return;
        // Snaps to the target when both axes are within one step, e.g. target 20x30 with current
        // 21x29 becomes 20x30 and nothing is hidden.
        if(Math.abs(rangeC - currentWidth) < 2 && Math.abs(rangeD - currentHeight) < 2)
        {
            currentWidth = rangeC;
            currentHeight = rangeD;
        }
        byte chars[] = statusText.getBytes();
        int dx = Math.abs(rangeC - currentWidth);
        int dy = Math.abs(rangeD - currentHeight);
        // Hidden characters grow with the product of the two distances, or with the single
        // distance when one axis matches. For example, dx 3 and dy 4 hide 12 characters, while dx
        // 0 and dy 5 hide 5.
        int hiddenCount = (dx * dy);
        if(dx == 0)
            hiddenCount = dy;
        else
        if(dy == 0)
            hiddenCount = dx;
        // Spaces (32) are kept so the word shapes survive; every other character becomes '.' (46).
        if(hiddenCount > chars.length)
        {
            for(int idx = 0; idx < chars.length; idx++)
                if(chars[idx] != 32)
                    chars[idx] = 46;

        } else
        if(hiddenCount > 0)
        {
            int positions[] = null;
            // When more than half must be hidden, the positions to keep are drawn instead, which
            // is fewer. For example, 20 characters with 15 hidden draws 5 positions to keep.
            if(hiddenCount > chars.length / 2)
                positions = new int[chars.length - hiddenCount];
            else
                positions = new int[hiddenCount];
            for(int idx = 0; idx < positions.length; idx++)
            {
                // Rejection sampling for distinct positions. It always finishes because
                // positions.length never exceeds chars.length. random2 has no initialiser in its
                // declaration, so it must be assigned before this runs.
                do
                {
					boolean flag = false;
                    int pos = Math.abs(random2.nextInt()) % chars.length;
                    for(int prev = 0; prev < idx; prev++)
                    {
                        if(positions[prev] != pos)
                            continue;
                        flag = true;
                        break;
                    }

                    if(!flag)
                    {
                        positions[idx] = pos;
                        break;
                    }
                } while(true);
            }

            // Keep mode hides every non-space character whose index was not drawn; otherwise only
            // the drawn indices are hidden.
            if(hiddenCount > chars.length / 2)
            {
                for(int idx = 0; idx < chars.length; idx++)
                {
					boolean flag = false;
                    for(int prev = 0; prev < positions.length; prev++)
                    {
                        if(positions[prev] != idx)
                            continue;
                        flag = true;
                        break;
                    }

                    if(!flag && chars[idx] != 32)
                        chars[idx] = 46;
                }

            } else
            {
                for(int idx = 0; idx < hiddenCount; idx++)
                    if(chars[positions[idx]] != 32)
                        chars[positions[idx]] = 46;

            }
        }
        // Rewraps from the start at width 134 so that the drawing shows the new masked text.
        textOffset = 0;
        activeCount = 0;
        wrapText(new String(chars), 134);
    }

    /**
     * Reads up to 1000 bytes from the /gmg resource with a single read. If the content starts with
     * 't', CR, LF and the remainder is not "NULL" in any case, bit 0x80 of levelLayouts[2][5] is
     * cleared. An empty read leaves everything unchanged.
     */
    private static void loadGmgResource()
    {
        byte buffer[] = new byte[1000];
        int length = 0;
        try
        {
            InputStream inputstream;
            if((inputstream = "a".getClass().getResourceAsStream("/gmg")) != null)
                length = inputstream.read(buffer, 0, buffer.length);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Exception = ").append(exception).toString());
        }
        if(length == 0)
            return;
        message = new String(buffer, 0, 1);
        if(message.compareTo("t") != 0)
            return;
        if(buffer[1] == 13 && buffer[2] == 10)
        {
            message = new String(buffer, 3, length - 3);
            if(message.toUpperCase().compareTo("NULL") == 0)
                return;
            else
                levelLayouts[2][5] &= 0xffffff7f;
        }
    }

    /**
     * Respawns a particle at x 0..175 and y 0..186, with a speed of 0..2 in the high nibble and a
     * shape of 0 or 1 in the low nibble.
     */
    private static void resetSnowParticle(int index)
    {
        snowX[index] = (short)(Math.abs(r.nextInt()) % 176);
        snowY[index] = (short)(Math.abs(r.nextInt()) % 187);
        int speed = Math.abs(r.nextInt()) % 3;
        snowFlags[index] = (byte)(speed << 4);
        int shape = Math.abs(r.nextInt()) % 2;
        snowFlags[index] |= shape;
    }

    /**
     * When phase1 is 3, snow covers the full 220-pixel height; otherwise it is clipped to the
     * upper 187 rows.
     */
    private static void drawSnow(Graphics g)
    {
        int bottomMargin = 33;
        if(phase1 == 3)
        {
            g.setClip(0, 0, 176, 220);
            bottomMargin = 0;
        } else
        {
            g.setClip(0, 0, 176, 187);
        }
        // The particles are seeded once, on the first draw, rather than at class load.
        if(firstRun)
        {
            firstRun = false;
            for(int n = 0; n < 128; n++)
                resetSnowParticle(n);

        }
        g.setColor(255, 255, 255);
        for(int n = 0; n < 128; n++)
        {
            // Each frame a particle drifts left by its speed and falls one pixel, and it respawns
            // when it leaves the left edge or the bottom bound.
            snowX[n] -= (snowFlags[n] & 0xf0) >> 4;
            snowY[n]++;
            if(snowX[n] < 0 || snowY[n] > 220 - bottomMargin)
                resetSnowParticle(n);
            int roll;
            // With a one-in-four chance (roll 2), the speed becomes (old + 2) % 3, ORed into the
            // old bits. For example, an old speed of 0 becomes 2, and an old speed of 2 gives 0x20
            // | 0x10, which is 3.
            if((roll = Math.abs(r.nextInt()) % 4) == 2)
            {
                int speed = (((snowFlags[n] & 0xf0) >> 4) + roll) % 3;
                snowFlags[n] = (byte)(speed << 4 | snowFlags[n]);
            }
            short x = snowX[n];
            short y = snowY[n];
            // A shape of 1 draws a single pixel; shape 0 draws a 2x2 outline.
            if((snowFlags[n] & 0xf) == 1)
            {
                g.drawLine(x, y, x, y);
                continue;
            }
            g.drawRect(x, y, 1, 1);
        }

    }

    /**
     * Sets up the bonus stage: three bands of 30 slanted lines with random heights and per-band
     * fall speeds. The countdown is set to between -375 and -749, so the flash phase starts later.
     */
    private static void initBonusStage()
    {
        lineSpeed = new byte[3];
        lineSpeed[0] = 45;
        lineSpeed[1] = 36;
        lineSpeed[2] = 25;
		lineColors = new int[9];
        lineColors[0] = 10462126;
        lineColors[1] = 9871022;
        lineColors[2] = 9342602;
        lineColors[3] = 4277301;
        lineColors[4] = 5598366;
        lineColors[5] = 2838949;
        lineColors[6] = 3484986;
        lineColors[7] = 6442055;
        lineColors[8] = 6375266;
        pixelTick = -(375 + Math.abs(r.nextInt() % 375));
        lineX = new int[3][30];
        lineY = new int[3][30];
        lineHeight = new int[3][30];
        int column = 0;
        int band = 0;
        for(int n = 0; n < 90; n++)
        {
            // Band cycles 0..2 and column increments after each full cycle, so line n lands in [n
            // % 3][n / 3].
            if(band == 3)
            {
                band = 0;
                column++;
            }
            // Spreads 90 x positions from -44 up to about 217. For example, n = 45 gives -44 + 132
            // = 88.
            lineX[band][column] = -44 + (n * 264) / 90;
            lineY[band][column] = Math.abs(r.nextInt()) % 220;
            lineHeight[band][column] = 20 + Math.abs(r.nextInt()) % 25;
            band++;
        }

        fontHeight = 0;
    }

    /**
     * Drops each band's row first and then the arrays themselves; drawLines must not run again
     * until initBonusStage rebuilds them.
     */
    private static void releaseLines()
    {
        for(int band = 0; band < 3; band++)
        {
            if(lineX != null)
                lineX[band] = null;
            if(lineY != null)
                lineY[band] = null;
            if(lineHeight != null)
                lineHeight[band] = null;
        }

        lineX = lineY = lineHeight = null;
    }

    /**
     * Cycles through 5 frames: pixelTick % 5 values of 0 and 1 draw black, 2 and 3 draw the grid,
     * and 4 draws white.
     */
    private static void drawBackground(Graphics g)
    {
        g.setClip(0, 0, 176, 187);
        if(pixelTick % 5 < 2)
        {
            g.setColor(0);
            g.fillRect(0, 0, 176, 187);
            return;
        }
        if(pixelTick % 5 < 4)
        {
            drawGrid(g, 0, 0, 176, 187);
        } else
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 187);
        }
    }

    /**
     * Draws the streaking lines, either over the 187-row play area or across the full 220-row
     * screen.
     */
    private static void drawLines(Graphics g, boolean fullScreen)
    {
        // Only in phase1 2 with phase 0 or 3, and only once the countdown is non-negative, does
        // the background flash; track 20 starts on tick 0.
        if(phase1 == 2 && (phase == 0 || phase == 3) && pixelTick >= 0)
        {
            if(pixelTick == 0)
                playTrack(20, false);
			drawBackground(g);
        }
        if(fontHeight == 1)
            fontHeight = 0;
        else
            fontHeight++;
        int wrapHeight = fullScreen ? 220 : 187;
        // All lines point toward one far-off point below the screen, which makes them look slanted
        // and converging.
        int targetX = 158;
        int targetY = 440;
        if(fullScreen)
        {
            targetX = 352;
            targetY = 1760;
        }
        // fewer lines are skipped as the countdown approaches zero
        int stride = pixelTick <= -187 ? pixelTick <= -375 ? 1 : 2 : 3;
        // For example, pixelTick -500 draws every line, -200 draws every second line, and -100
        // draws every third.
        for(int band = 0; band < 3; band++)
        {
            // The full screen uses colours 6..8, a level with a nonzero bandMask uses 3..5, and
            // every other case uses 0..2.
            g.setColor(fullScreen ? lineColors[band + 6] : bandMask[levelIndex] != 0 ? lineColors[band + 3] : lineColors[band]);
            for(int line = 0; line < 30; line += stride)
            {
                // Clipping to a horizontal strip shows only a short piece of each long line, and
                // the strip wraps back to the top past wrapHeight.
                g.setClip(0, lineY[band][line], 176, lineHeight[band][line]);
                if(fontHeight == 0)
                    lineY[band][line] += lineSpeed[band];
                if(lineY[band][line] > wrapHeight)
                    lineY[band][line] -= wrapHeight;
                if(!fullScreen)
                    g.clipRect(0, 0, 176, 187);
                g.drawLine(lineX[band][line], lineY[band][line], targetX, targetY);
            }

        }

        g.setClip(0, 0, 176, 187);
    }

    /**
     * Loads the music in three stages that must run in order. Stage 0 reads /m as a short count
     * followed by that many int offsets, so offsets {0,100,250} give mode 2. Stage 1 slices
     * streams of 100 and 150 bytes between consecutive offsets. Stage 2 frees the raw data and
     * prefetches the WAV players.
     */
    private static void prepareTracks(int stage)
    {
        if(stage == 0)
        {
            nameBuffer = loadResource("/m");
            int n = 0;
            dataBaseOffset = n;
            short count;
            pathIds = new int[count = readShort(nameBuffer)];
            for(n = 0; n < count; n++)
                pathIds[n] = readInt(nameBuffer);

            mode = count - 1;
            playCooldown = null;
            idleTimer = null;
            playCooldown = new int[1];
            idleTimer = new int[1];
            musicData = new ByteArrayInputStream[mode];
        } else
        if(stage == 1)
        {
            for(int n = 0; n < mode; n++)
                try
                {
                    byte data[] = new byte[pathIds[n + 1] - pathIds[n]];
                    System.arraycopy(nameBuffer, pathIds[n] + dataBaseOffset, data, 0, data.length);
                    musicData[n] = new ByteArrayInputStream(data);
                }
                catch(Exception exception) { }

        } else
        if(stage == 2)
        {
            nameBuffer = null;
            pathIds = null;
			// Slot n plays stream n + 4, so slots 1..mode-5 are filled and slot 0 is left for the
			// primary player.
			players = new Player[mode - 4 + 1];
            for(int n = 1; n < mode - 4; n++)
                try
                {
                    musicData[n + 4].reset();
                    players[n] = Manager.createPlayer(musicData[n + 4], mimeTypes[1]);
                    players[n].realize();
                    players[n].prefetch();
                }
                catch(Exception exception1) { }

        }
    }

    /**
     * True when at least one effect player is in state 400 (Player.STARTED); any exception, such
     * as a null slot, counts as false.
     */
    private static boolean anyPlayerReady()
    {
        try
        {
            int ready = 0;
            for(int n = 1; n < mode - 4; n++)
                if(players[n].getState() == 400)
                    ready++;

            if(ready < 1)
                return false;
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Tracks 0..4 use the primary slot 0, and higher tracks use slot track - 4 with stream track.
     * For example, track 7 plays stream 7 in slot 3.
     */
    public static void playTrack(int track, boolean restart)
    {
        if(dirty)
            return;
        int slot;
		// An effect player is rebuilt from its rewound stream if it is missing, or if it is still
		// STARTED after idleTimer has passed 300.
		if((slot = track <= 4 ? 0 : track - 4) > 0 && (players[slot] == null || players[slot].getState() == 400 && idleTimer[0] > 300))
        {
            try
            {
				musicData[slot + 4].reset();
                players[slot] = null;
				players[slot] = Manager.createPlayer(musicData[slot + 4], mimeTypes[1]);
                players[slot].realize();
                players[slot].prefetch();
            }
            catch(Exception exception1) { }
        }
        // Returns when muted, when the track is out of range, or when this track is already
        // playing in its slot.
        if(saveBuffer[0] == 1 || track < 0 || track >= mode || players[slot] != null && playingIndex == track && players[slot].getState() == 400)
            return;
        if(restart)
            stopPrimaryPlayer();
        if(slot == 0)
            preparePrimaryPlayer(track);
        else
        if(!restart && anyPlayerReady() || playCooldown[0] <= 12)
            return;
        try
        {
            // The primary player is created but not realized; JSR-135 start realizes and
            // prefetches it implicitly.
            if(countReadyPlayers() <= num_p)
            {
				if (players[slot].getState() != 400)
				{
					players[slot].start();
					playingIndex = track;
					playCooldown[0] = 0;
					idleTimer[0] = 0;
				}
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Chooses WAV for tracks above 4 and MIDI otherwise. Within the cooldown it changes nothing,
     * and a different track closes the old player so that the same track keeps its existing
     * player.
     */
    private static void preparePrimaryPlayer(int track)
    {
        try
        {
            int mimeIndex = track > 4 ? 1 : 2;
            if(players[0] != null)
            {
                if(playCooldown[0] <= 12)
                    return;
                if(playingIndex != track)
                {
                    players[0].stop();
                    players[0].deallocate();
                    players[0].close();
                    players[0] = null;
                }
            }
            playingIndex = track;
            if(players[0] == null)
            {
                musicData[track].reset();
                players[0] = Manager.createPlayer(musicData[track], mimeTypes[mimeIndex]);
            }
            playCooldown[0] = 0;
        }
        catch(Exception exception) { }
    }

    /**
     * Stops every player and then closes slot 0, so the next preparePrimaryPlayer builds a fresh
     * one.
     */
    private static void stopPrimaryPlayer()
    {
        stopAllPlayers();
        if(players[0] != null)
            try
            {
                players[0].stop();
                players[0].close();
                players[0] = null;
            }
            catch(Exception exception)
            {
                return;
            }
    }

    /**
     * Counts the STARTED effect players in slots 1..mode-5, skipping empty slots.
     */
    private static int countReadyPlayers()
    {
		int ready = 0;
        for(int n = 1; n < mode - 4; n++)
            if(players[n] != null && players[n].getState() == 400)
                ready++;

        return ready;
    }

    /**
     * Stop failures are swallowed per player, so one null or broken slot does not keep the others
     * playing.
     */
    private static void stopAllPlayers()
    {
        int n;
        try
        {
            players[0].stop();
        }
        catch(Exception exception) { }
        for(n = 1; n < mode - 4; n++)
            if(players[n] != null)
                try
                {
                    players[n].stop();
                }
                catch(Exception exception1) { }
    }
}
