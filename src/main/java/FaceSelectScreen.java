/*
 * Runs a timed, key-driven story intro and then hands control to screen 2. update() is called each
 * tick and owns the timers. In state 0 it counts GameCanvas.progress, loads the images at progress
 * 10 and enters state 1 once progress passes 17, so the states that read mapImage come only after
 * the load has run. handleInput() pages text through the shared DrawTools text box and changes
 * state when a last page has finished typing, while paint2() draws whatever the state and
 * DrawTools hold. Leaving takes two steps: an exit request only sets game.exitPending, and
 * exitIfPending() does the screen swap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro sequence shown before play. The state runs 0 (loading with a progress bar), 1 (map with
 * text), 2 (scrolling landscape with text), then 3 (portrait dialogue followed by a one-line
 * confirmation). update() advances the per-tick counters and handleInput() handles key presses, so both
 * branch on the same state values.
 */
public final class FaceSelectScreen implements Screen {

    /**
     * Distance the landscape scrolls up in state 2. drawBackground adds the same 200 to landY, so
     * at full scroll the ground line sits at the bottom of the map-sized window.
     */
    private static final int HILL_OFFSET = 200;

    private GameCanvas game;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Font height plus one pixel of spacing, used to size and centre the one-line confirmation
     * box.
     */
    private final int fontLineHeight;

    private byte state;
    /**
     * Set once the dialogue's last page is confirmed. From then on state 3 shows the confirmation
     * line instead of the portraits and the dialogue.
     */
    private boolean faceChosen;
    /**
     * Vertical landscape offset: 0 at the start and clamped at -HILL_OFFSET. drawBackground adds
     * it to a base y of 32.
     */
    private int scrollOffset;
    /**
     * Counts down once the scroll is clamped. From 500 it loses 51 per tick (500, 449, … -163),
     * then reaches -214 on the 14th tick and loses 1 per tick after that.
     */
    private int dropTimer;
    /**
     * Tick count shared by every animation: arrow blink, skip hint, clouds and figure frames. It
     * is reset only when state 2 begins.
     */
    private int frameCounter;
    /**
     * Read two ints per step: faceLayout[2k] is the portrait type passed to paintFaceAnimation and
     * faceLayout[2k+1] is its frame.
     */
    private int[] faceLayout;
    /**
     * Current pair in faceLayout. It is -1 until the first speaker change, then paint2 advances it
     * and clamps it at the last pair.
     */
    private int faceIndex;
    private int headX;
    private int headBaseY;
    /**
     * Speaker code from the previous paint, compared to detect a change. Its start value of -1
     * equals the code given to an unrecognised speaker.
     */
    private int lastFaceIndex;

    /**
     * Images stay null until update() loads them at progress 10. Each is fetched only while still
     * null.
     */
    private Image arrowImage;
    private Image mapImage;
    private Image sunImage;
    private Image msgFrameImage;
    private Image hillImage;
    private Image awardBgImage;
    private Image guanHeadImage;
    private Image mazhaoHeadImage;
    private Image huangHeadImage;
    private Image zhangHeadImage;
    private Image liuHeadImage;
    private Image cloud0Image;
    private Image cloud1Image;
    private Image huangzhong3Image;
    private Image huangzhong4Image;
    private Image cover5Image;
    private Image huangzhong2Image;

    /**
     * Stores only the canvas and sizes. No image is loaded here; that waits for update() in state
     * 0.
     */
    public FaceSelectScreen(GameCanvas gameCanvas) {
        // (portrait, frame) pairs, advanced each time the speaker changes
        faceLayout = new int[]{
                0, 0,
                1, 0,
                2, 1,
                3, 0,
                0, 1,
                3, 1,
                0, 1,
                4, 0,
                0, 1,
                4, 1,
                0, 2,
                5, 0
        };
        game = null;
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        fontLineHeight = GameCanvas.font.getHeight() + 1;
        state = 0;
        faceChosen = false;
        scrollOffset = 0;
        dropTimer = 500;
        frameCounter = 0;
        faceIndex = -1;
        headX = 0;
        headBaseY = 0;
        lastFaceIndex = -1;
        arrowImage = null;
        mapImage = null;
        sunImage = null;
        msgFrameImage = null;
        hillImage = null;
        awardBgImage = null;
        guanHeadImage = null;
        mazhaoHeadImage = null;
        huangHeadImage = null;
        zhangHeadImage = null;
        liuHeadImage = null;
        cloud0Image = null;
        cloud1Image = null;
        huangzhong3Image = null;
        huangzhong4Image = null;
        cover5Image = null;
        huangzhong2Image = null;
        game = gameCanvas;
        headBaseY = screenWidth;
        return;
    }

    public final void menuSelected(int option) {
        return;
    }

    /**
     * handleInput() sets exitPending when the skip key is pressed or the last confirmation page is passed. The
     * transition happens here after the next update so it stays out of key handling.
     */
    public final void exitIfPending() {
        // The old screen is released before the new one is created, and screenId is switched last.
        if (game.exitPending) {
            game.exitPending = false;
            game.releaseScreen(1);
            game.createScreen(2);
            game.screenId = 2;
        }
        return;
    }

    public final void show() {
        // Resets only the state; GameCanvas.progress, the images and the counters keep their
        // values. If progress is already above 17, the next update() goes straight to state 1
        // without loading again.
        state = 0;
        return;
    }

    /**
     * Per-tick step for the current state. It advances loading and animation
     * timers.
     */
    public final void update() {
        switch (state) {
            case 0:
                // Progress rises one per tick: the image load runs at 10 and the switch to state 1
                // at 18.
                GameCanvas.progress++;
                if (GameCanvas.progress > 17) {
                    // Text box inset 14 pixels inside the message frame that paint2 draws below
                    // the map. It is filled with the first intro text before state 1 is painted.
                    DrawTools.setBox(14, 32 + mapImage.getHeight() + 2 + 14, screenWidth - 28, screenHeight - 64 - mapImage.getHeight() - 2 - 28 + 3, 255, 0, 0);
                    DrawTools.setTextWrapped(LocaleText.getString("index0"), false);
                    game.soundIndex = 0;
                    game.soundArg = -1;
                    game.playSound();
                    state = 1;
                    return;
                }
                if (GameCanvas.progress == 10) {
                    try {
                        // Each image is loaded only if still null, so a repeated run fetches only
                        // the missing ones.
                        if (mapImage == null) {
                            mapImage = Image.createImage("/map.png");
                        }
                        if (sunImage == null) {
                            sunImage = Image.createImage("/sun.png");
                        }
                        if (hillImage == null) {
                            hillImage = Image.createImage("/hill.png");
                        }
                        if (awardBgImage == null) {
                            awardBgImage = Image.createImage("/awardbg.png");
                        }
                        if (msgFrameImage == null) {
                            msgFrameImage = Image.createImage("/msgframe.png");
                        }
                        if (guanHeadImage == null) {
                            guanHeadImage = Image.createImage("/guanhead.png");
                        }
                        if (mazhaoHeadImage == null) {
                            mazhaoHeadImage = Image.createImage("/mazhaohead.png");
                        }
                        if (huangHeadImage == null) {
                            huangHeadImage = Image.createImage("/huanghead.png");
                        }
                        if (zhangHeadImage == null) {
                            zhangHeadImage = Image.createImage("/zhanghead.png");
                        }
                        if (liuHeadImage == null) {
                            liuHeadImage = Image.createImage("/liuhead.png");
                        }
                        if (arrowImage == null) {
                            arrowImage = Image.createImage("/arrow.png");
                        }
                        if (cloud0Image == null) {
                            cloud0Image = Image.createImage("/cloud0.png");
                        }
                        if (cloud1Image == null) {
                            cloud1Image = Image.createImage("/cloud1.png");
                        }
                        if (huangzhong3Image == null) {
                            huangzhong3Image = Image.createImage("/huangzhong/3.png");
                        }
                        if (huangzhong4Image == null) {
                            huangzhong4Image = Image.createImage("/huangzhong/4.png");
                        }
                        if (cover5Image == null) {
                            cover5Image = Image.createImage("/cover5.png");
                        }
                        if (huangzhong2Image == null) {
                            huangzhong2Image = Image.createImage("/huangzhong/2.png");
                        }
                        return;
                    } catch (Exception exception) {
                        // A failed load is only printed. Images after the failing one stay null,
                        // and state 1 is still entered at progress 18.
                        System.out.println("loadFaceRes():" + exception);
                        return;
                    }
                }
                return;
            case 1:
                frameCounter++;
                return;
            case 2:
                frameCounter++;
                // The view holds for 30 ticks, then rises 5 pixels per tick. The first move comes
                // at frameCounter 31, and -200 is reached after 40 moves, at tick 70.
                if (frameCounter > 30) {
                    scrollOffset -= 5;
                }
                // Clamping here keeps the ground at the window's bottom; dropTimer only starts
                // counting once the clamp is hit.
                if (scrollOffset <= -HILL_OFFSET) {
                    scrollOffset = -HILL_OFFSET;
                    dropTimer--;
                    if (dropTimer >= -HILL_OFFSET) {
                        dropTimer -= 50;
                    }
                }
                return;
            case 3:
                frameCounter++;
                // Pins the view at full scroll, so paging through state 2 early still shows the
                // ground.
                scrollOffset = -HILL_OFFSET;
                return;
            default:
                return;
        }
    }

    /**
     * In state 3 this also works out which portrait to show, so the portrait sequence advances
     * while painting rather than in update().
     */
    public final void paint2(Graphics g) {
        switch (state) {
            case 0:
                GameCanvas.drawProgressBar(g);
                return;
            case 1:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 17 (TOP|HCENTER) centres the map horizontally, 32 pixels below the top.
                g.drawImage(mapImage, screenWidth >> 1, 32, 17);
                // The frame runs from 2 pixels under the map to 32 pixels above the bottom: its
                // top 32+mapH+2 plus its height screenHeight-mapH-66 ends at screenHeight-32.
                DrawTools.drawFrame(g, msgFrameImage, 0, 32 + mapImage.getHeight() + 2, screenWidth, screenHeight - mapImage.getHeight() - 64 - 2);
                DrawTools.drawText(g);
                // frameCounter%6 is 0 to 5, and integer /4 gives 0 for 0 to 3. So the arrow shows
                // for 4 ticks out of every 6 once the page has finished typing.
                if (DrawTools.isFinished() && frameCounter % 6 / 4 == 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Anchor 36 (BOTTOM|LEFT) puts the arrow 14 pixels from the right edge and 54
                    // from the bottom, inside the frame's corner.
                    g.drawImage(arrowImage, screenWidth - 14, screenHeight - 32 - 22, 36);
                }
                drawSkipHint(g);
                return;
            case 2:
                drawBackground(g);
                DrawTools.drawFrame(g, msgFrameImage, 0, 32 + mapImage.getHeight() + 2, screenWidth, screenHeight - mapImage.getHeight() - 64 - 2);
                DrawTools.drawText(g);
                if (DrawTools.isFinished() && frameCounter % 6 / 4 == 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(arrowImage, screenWidth - 14, screenHeight - 32 - 22, 36);
                }
                drawSkipHint(g);
                return;
            case 3:
                drawBackground(g);
                DrawTools.drawFrame(g, msgFrameImage, 0, 32 + mapImage.getHeight() + 2, screenWidth, screenHeight - mapImage.getHeight() - 64 - 2);
                if (faceChosen) {
                    // Because + binds tighter than >>, the whole sum is halved. For example, mapH
                    // 100, screenHeight 208 and line height 15 give (100+2+208-15)>>1 = 147.
                    DrawTools.drawTitle(g, screenWidth >> 1, mapImage.getHeight() + 2 + screenHeight - fontLineHeight >> 1, 17);
                } else {
                    DrawTools.drawText(g);
                    if (DrawTools.isFinished() && frameCounter % 6 / 4 == 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(arrowImage, screenWidth - 14, screenHeight - 32 - 22, 36);
                    }
                    // Each recognised speaker string maps to a code from 0 to 6 and an
                    // unrecognised one to -1. A null speaker keeps the previous code, so it never
                    // counts as a change.
                    String speaker = DrawTools.getSpeaker();
                    int faceType = -1;
                    if (speaker != null) {
                        if (speaker.equals("刘备")) {
                            faceType = 0;
                        } else if (speaker.equals("关羽")) {
                            faceType = 1;
                        } else if (speaker.equals("张飞")) {
                            faceType = 2;
                        } else if (speaker.equals("赵云")) {
                            faceType = 3;
                        } else if (speaker.equals("马超")) {
                            faceType = 4;
                        } else if (speaker.equals("黄忠")) {
                            faceType = 5;
                        } else if (speaker.equals("(众人)")) {
                            faceType = 6;
                        }
                    } else {
                        faceType = lastFaceIndex;
                    }
                    // The code is only used to detect changes. Every change advances faceIndex by
                    // one, so faceLayout is walked in the order of changes, not looked up by
                    // speaker. For example, codes 0, 0, 1, 0 give faceIndex 0, 0, 1, 2.
                    if (lastFaceIndex != faceType) {
                        lastFaceIndex = faceType;
                        faceIndex++;
                        // Clamped at faceLayout.length/2 - 1 = 11, so any further change keeps
                        // showing the last pair.
                        if (faceIndex >= faceLayout.length >> 1) {
                            faceIndex = (faceLayout.length >> 1) - 1;
                        }
                    }
                    // Only the first dialogue step shows awardBg. Half its width is drawn at the
                    // left edge, and a mirrored copy (transform 2) is anchored top-right at the
                    // screen edge. frameCounter % 2 picks which half of the image both copies
                    // show, alternating every tick.
                    if (faceIndex == 0) {
                        int bgHalfW = awardBgImage.getWidth() >> 1;
                        g.setClip(0, 0, bgHalfW, screenHeight);
                        g.drawImage(awardBgImage, 0 - frameCounter % 2 * bgHalfW, 32, 20);
                        g.setClip(bgHalfW, 0, bgHalfW, screenHeight);
                        g.drawRegion(awardBgImage, frameCounter % 2 * bgHalfW, 0, bgHalfW, awardBgImage.getHeight(), 2, screenWidth, 32, 24);
                    }
                    headX = 2;
                    // The portrait's bottom sits 45 pixels below the frame top but never lower
                    // than 14 pixels above the screen bottom. For example, mapH 100 gives 179,
                    // which is under the limit of 194 on a 208-high screen, so it is kept.
                    headBaseY = 32 + mapImage.getHeight() + 2 + 45;
                    if (headBaseY >= screenHeight - 14) {
                        headBaseY = screenHeight - 14;
                    }
                    paintFaceAnimation(g, faceLayout[faceIndex * 2], faceLayout[faceIndex * 2 + 1], headX, headBaseY);
                }
                drawSkipHint(g);
                return;
            default:
                return;
        }
    }

    /**
     * Key handling for the current state. The same set of four key codes confirms, and -6 sets
     * exitPending to leave the intro.
     */
    public final void handleInput() {
        switch (state) {
            case 1:
                // 53 and 56 are the MIDP key codes for the 5 and 8 number keys; with -5 and -2
                // they form the confirm set. A confirm either finishes a page that is still
                // typing, turns to the next page, or on a finished last page starts the next
                // state.
                if (game.lastKey == 53 || game.lastKey == -5 || game.lastKey == -2 || game.lastKey == 56) {
                    if (DrawTools.isLastPage() && DrawTools.isFinished()) {
                        DrawTools.setBox(14, 32 + mapImage.getHeight() + 2 + 14, screenWidth - 28, screenHeight - 64 - mapImage.getHeight() - 2 - 28 + 3, 255, 0, 0);
                        // Resetting frameCounter with the new text restarts state 2's 30-tick hold
                        // before the scroll.
                        DrawTools.setTextWrapped(LocaleText.getString("index1"), false);
                        frameCounter = 0;
                        state = 2;
                        return;
                    }
                    if (DrawTools.isFinished()) {
                        DrawTools.scrollPage(1);
                        return;
                    }
                    DrawTools.skipToEnd();
                    return;
                } else if (game.lastKey == -6) {
                    // Only flags the exit; exitIfPending() performs it.
                    game.exitPending = true;
                    return;
                } else {
                    return;
                }
            case 2:
                if (game.lastKey == 53 || game.lastKey == -5 || game.lastKey == -2 || game.lastKey == 56) {
                    if (DrawTools.isLastPage() && DrawTools.isFinished()) {
                        // The box starts at x 60 instead of 14, leaving the frame's left side for
                        // the portrait painted at headX 2. frameCounter is not reset, so the
                        // animations continue.
                        DrawTools.setBox(60, 32 + mapImage.getHeight() + 2 + 14, screenWidth - 60 - 14, screenHeight - 64 - mapImage.getHeight() - 2 - 28 + 3, 255, 0, 0);
                        DrawTools.setTextWrapped(LocaleText.getString("face_dialog"), false);
                        state = 3;
                        return;
                    }
                    if (DrawTools.isFinished()) {
                        DrawTools.scrollPage(1);
                        return;
                    }
                    DrawTools.skipToEnd();
                    return;
                } else if (game.lastKey == -6) {
                    game.exitPending = true;
                    return;
                } else {
                    return;
                }
            case 3:
                if (game.lastKey == 53 || game.lastKey == -5 || game.lastKey == -2 || game.lastKey == 56) {
                    if (faceChosen) {
                        // In confirmation mode a confirm turns pages and flags the exit on the
                        // last one, without checking isFinished().
                        if (DrawTools.isLastPage()) {
                            game.exitPending = true;
                            return;
                        } else {
                            DrawTools.scrollPage(1);
                            return;
                        }
                    } else if (DrawTools.isLastPage() && DrawTools.isFinished()) {
                        String confirmText = LocaleText.getString("face_dialog_0");
                        // face_dialog_0 is used when it fits within the screen width minus 6
                        // pixels; otherwise face_dialog_1 is used.
                        if (GameCanvas.font.stringWidth(confirmText) > screenWidth - 6) {
                            confirmText = LocaleText.getString("face_dialog_1");
                        }
                        faceChosen = true;
                        // The box is one line tall and inset 14 pixels from each side. Its y is
                        // (mapH+2+screenHeight+fontLineHeight)>>1, for example 325>>1 = 162 for
                        // mapH 100, screenHeight 208 and line height 15.
                        DrawTools.setBox(14, mapImage.getHeight() + 2 + screenHeight + fontLineHeight >> 1, screenWidth - 28, fontLineHeight, 255, 1, 0);
                        DrawTools.setTextWrapped(confirmText, false);
                        return;
                    } else if (DrawTools.isFinished()) {
                        DrawTools.scrollPage(1);
                        return;
                    } else {
                        DrawTools.skipToEnd();
                        return;
                    }
                } else if (game.lastKey == -6) {
                    game.exitPending = true;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    // draws one frame of a portrait strip with its bottom edge at y
    private void paintFaceAnimation(Graphics g, int faceType, int frame, int x, int y) {
        // Strips are split into equal frames: three for types 0 and 1, two for types 2 and 4. The
        // clip opens a one-frame window at x while the strip is shifted left by frame * frameW. A
        // type without a case, such as 5 in the last faceLayout pair, draws nothing.
        switch (faceType) {
            case 0: {
                // For example, a 150-pixel strip gives 50-pixel frames, and frame 2 draws the
                // strip at x - 100 so its third slice falls inside the clip.
                int frameW = liuHeadImage.getWidth() / 3;
                int frameH = liuHeadImage.getHeight();
                int top = y - frameH;
                g.setClip(x, top, frameW, frameH);
                g.drawImage(liuHeadImage, x - frame * frameW, top, 20);
                break;
            }
            case 1: {
                int frameW = guanHeadImage.getWidth() / 3;
                int frameH = guanHeadImage.getHeight();
                int top = y - frameH;
                g.setClip(x, top, frameW, frameH);
                g.drawImage(guanHeadImage, x - frame * frameW, top, 20);
                break;
            }
            case 2: {
                int frameW = zhangHeadImage.getWidth() / 2;
                int frameH = zhangHeadImage.getHeight();
                int top = y - frameH;
                g.setClip(x, top, frameW, frameH);
                g.drawImage(zhangHeadImage, x - frame * frameW, top, 20);
                break;
            }
            case 3: {
                // this strip has two frames of unequal width (49 and 59)
                int frameH = mazhaoHeadImage.getHeight();
                int top = y - frameH;
                if (frame == 0) {
                    g.setClip(x, top, 49, frameH);
                    g.drawImage(mazhaoHeadImage, x, top, 20);
                } else {
                    g.setClip(x, top, 59, frameH);
                    // Shifting by the first frame's 49 pixels brings the second frame to x, and
                    // the clip widens to 59 for it.
                    g.drawImage(mazhaoHeadImage, x - 49, top, 20);
                }
                break;
            }
            case 4: {
                int frameW = huangHeadImage.getWidth() / 2;
                int frameH = huangHeadImage.getHeight();
                int top = y - frameH;
                g.setClip(x, top, frameW, frameH);
                g.drawImage(huangHeadImage, x - frame * frameW, top, 20);
                break;
            }
        }
    }

    private void drawSkipHint(Graphics g) {
        // (frameCounter / 9) % 3 is 0 for ticks 0 to 8 of every 27, so the hint is visible a third
        // of the time.
        if ((frameCounter / 9) % 3 == 0) {
            String hintText = LocaleText.getString("skip");
            // Anchor 36 puts the hint's bottom-left corner 2 pixels in from the left and bottom
            // edges.
            DrawTools.drawOutlinedString(g, GameCanvas.font, hintText, 0, -1, 2, screenHeight - 2, 36);
        }
    }

    /**
     * Paints back to front: sky, clouds, hill, animated figures, ground tiles and sun. It then
     * blacks out everything above y 32 and below 32 + mapH, so the scene shows only through a
     * window the map's size.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x9CE8EF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x;
        int halfScreen = screenWidth >> 1;
        int hillBottom = 32 + mapImage.getHeight();
        // landY is the scene's top edge: 32 at the start, rising to 32 - 200 when scrollOffset
        // reaches -HILL_OFFSET.
        int landY = 32 + scrollOffset;
        // The empty loops wrap positions. For example, width 176, a 40-pixel cloud and
        // frameCounter 100 give 25 - 100 = -75, then 141. With anchor 24 (TOP|RIGHT), x is the
        // cloud's right edge, so the cloud re-enters from the right once fully off the left.
        for (x = 25 - frameCounter; x < 0; x += screenWidth + cloud0Image.getWidth()) {
        }
        g.drawImage(cloud0Image, x, landY + 45, 24);
        // Mirror case for clouds moving right. Anchor 20 makes x the left edge, and once it passes
        // screenWidth it drops back by screenWidth plus the width, re-entering from the left.
        for (x = screenWidth - 25 + frameCounter; x > screenWidth; x -= screenWidth + cloud1Image.getWidth()) {
        }
        g.drawImage(cloud1Image, x, landY + 96, 20);
        for (x = halfScreen - frameCounter; x < 0; x += screenWidth + cloud0Image.getWidth()) {
        }
        g.drawImage(cloud0Image, x, landY + 148, 24);
        for (x = halfScreen + frameCounter; x > screenWidth; x -= screenWidth + cloud1Image.getWidth()) {
        }
        g.drawImage(cloud1Image, x, landY + 205, 20);
        for (x = halfScreen - frameCounter; x < 0; x += screenWidth + cloud0Image.getWidth()) {
        }
        g.drawImage(cloud0Image, x, landY + 220, 24);
        // Anchor 40 (BOTTOM|RIGHT) pins the hill's bottom-right corner to the right edge, on the
        // same ground line the figures use.
        g.drawImage(hillImage, screenWidth, landY + 200 + mapImage.getHeight() - huangzhong2Image.getHeight() + 4, 40);
        // Ceiling of screenWidth over the tile width, so the tiles reach the right edge. For
        // example, 176 over 50-pixel tiles gives (176+49)/50 = 4.
        int pageCount = (screenWidth + huangzhong2Image.getWidth() - 1) / huangzhong2Image.getWidth();
        for (int i = 0; i < 3; i++) {
            // Three 53-by-56 cells 60 pixels apart. Each shows one of four 53-pixel frames of
            // cover5, and the +i keeps neighbouring cells one frame out of step.
            g.setClip(10 + i * 60, landY + 200 + mapImage.getHeight() - huangzhong2Image.getHeight() + 4 - 56, 53, 56);
            g.drawImage(cover5Image, 10 + i * 60 - (frameCounter + i) % 4 * 53, landY + 200 + mapImage.getHeight() - huangzhong2Image.getHeight() + 6, 36);
        }
        // Needed because the loop leaves the clip on the last cell.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(huangzhong3Image, 10, landY + 200 + mapImage.getHeight() - huangzhong2Image.getHeight() + 4, 36);
        g.drawImage(huangzhong4Image, halfScreen + 10, landY + 200 + mapImage.getHeight() - huangzhong2Image.getHeight() + 4, 36);
        for (int i = 0; i < pageCount; i++) {
            // The tiles' tops sit 3 pixels above the figures' bottom line, so the figures stand
            // slightly into the ground.
            g.drawImage(huangzhong2Image, i * huangzhong2Image.getWidth(), landY + 201 + mapImage.getHeight() - huangzhong2Image.getHeight(), 20);
        }
        if (scrollOffset <= -HILL_OFFSET && dropTimer > -HILL_OFFSET) {
            g.setColor(0x77FFFFFF);
        }
        g.drawImage(sunImage, screenWidth - 20, landY + 10, 24);
        g.setColor(0);
        // The bands are painted last so they hide whatever the scene drew outside the window,
        // including clouds that have scrolled off it.
        g.fillRect(0, 0, screenWidth, 32);
        g.fillRect(0, hillBottom, screenWidth, screenHeight - 32 - mapImage.getHeight());
    }
}
