/*
 * Draws a loading screen on a GameCanvas and lets the user cancel the page load. A thread started
 * at the end of the constructor calls markDirty every 300 ms (1000 ms in mode 2) until state
 * reaches 99. After one more pause it returns the display to the main screen, and on every exit it
 * sets client.loadingFinished, drops images and clears WebClient.instance.progressScreen. setState
 * and setPercent set the state and percent that paintOverlay draws. Mode 2 draws a percent bar;
 * the other modes draw two images, a status line and a five-dot spinner.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ProgressScreen extends GameCanvas implements Runnable, CommandListener {
    private WebClient client = null;
    private Display display = null;
    private int width = 0;
    private int height = 0;
    /**
     * Forces the background and images to be redrawn; set by showNotify and sizeChanged, and
     * cleared after a full redraw outside mode 2.
     */
    private boolean repaintNeeded = true;
    // false on Sony Ericsson phones: the whole screen is redrawn each frame and the images are kept
    private boolean notSonyEricsson = false;
    /**
     * Selects the status text in paintOverlay; 99 ends the run loop.
     */
    private int state = 0;
    private int buttonX = 0;
    private int buttonY = 0;
    private int frame = 0;
    /**
     * -1 once cancelLoad runs, which replaces the status with string 185.
     */
    byte cancelFlag = 0;
    private Command cancelCommand = new Command(StringTable.getString(112), Command.CANCEL, 0);
    boolean cancelEnabled = false;
    byte mode = 0;
    private boolean homePageShown = false;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int lineHeight = 0;
    private Image topImage = null;
    private Image bottomImage = null;
    private Image[] frames = null;
    /**
     * textY, spinnerY and barHeight come from the last full redraw and are reused by the partial
     * redraws between them.
     */
    private int textY = 0;
    private int spinnerY = 0;
    private int barHeight = 0;
    private int percent = 0;
    private boolean firstPaint = true;

    public ProgressScreen(WebClient client) {
        this(client, 0);
    }

    /**
     * The second argument becomes mode, and only mode 0 calls FontUtil.beginStartup. The thread is
     * started last, after every field it reads has been set.
     */
    public ProgressScreen(WebClient client, int mode) {
        if (mode == 0)
            FontUtil.beginStartup();
        this.client = client;
        display = client.display;
        this.mode = ((byte) mode);
        homePageShown = false;
        try {
            if (!GameState.useCommandMenu())
                setFullScreenMode(true);
        } catch (Throwable e) {
        }
        // Rows are the font height plus 2.
        lineHeight = (font.getHeight() + 2);
        // Fonts 9 px or smaller take the line height of the large font plus 1, so text rows and the
        // bar keep usable spacing.
        if (font.getHeight() <= 9)
            lineHeight = (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1);
        FontUtil.initLoadingScreen();

        // Checked once here, so cancelEnabled set later does not add the command.
        if ((GameState.useCommandMenu()) && (checkCanCancel())) {
            addCommand(cancelCommand);
            setCommandListener(this);
        }

        String platform = FontUtil.getProperty("microedition.platform");

        if (platform != null)
            platform = platform.toLowerCase();
        else
            platform = "";
        // A missing property counts as empty, so notSonyEricsson becomes true.
        notSonyEricsson = (platform.indexOf("sonyericsson") == -1);
        new Thread(this).start();
    }

    protected final void showNotify() {
        // homePageShown keeps later shows from opening the page again.
        if ((mode == 1) && (!homePageShown)) {
            GameState.getInstance().openUrl("portal.example", 0, 0, GameState.getInstance().getOpenMode(), 6);

            homePageShown = true;
        }
        repaintNeeded = true;
    }

    public final void sizeChanged(int w, int h) {
        repaintNeeded = true;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cancelCommand == cmd)
            cancelLoad();
    }

    public final void onGameKeyPressed(int keyCode) {
        if ((((keyCode == -7) || (keyCode == -22) || (keyCode == 22) || (keyCode == 67) || (keyCode == 68) || (keyCode == 106) || (keyCode == -203) || (keyCode == 112) || (keyCode == 268492802))) && (checkCanCancel()))
            cancelLoad();
    }

    protected final void pointerPressed(int x, int y) {
        // buttonX and buttonY stay 0 until a full redraw draws the cancel label, so before that
        // any press with positive x and y cancels.
        if ((x > buttonX) && (y > buttonY) && (checkCanCancel()))
            cancelLoad();
    }

    // cancels the running page load
    private void cancelLoad() {
        // The flag is set and repainted before the task is touched, so the cancel text shows
        // first.
        cancelFlag = -1;
        serviceRepaints();
        PageView page = WebClient.mainScreen != null ? WebClient.mainScreen.getCurrentPage() : null;
        RequestWorker loadTask;
        // Without an active load task only the flag and status change.
        if ((page != null) && ((loadTask = page.loadTask) != null) && (loadTask.isActive())) {
            loadTask.setCancelled(true);
            page.setLoadState(0);
            if (mode == 1)
                setState(99);
            // finish(false) runs only in mode 0 with state from 0 to 50: state 20 finishes, state
            // 51 does not. If it throws, state becomes 99.
            int finish = (state < 51) && (state >= 0) && (mode == 0) ? 1 : 0;
            if (finish != 0)
                try {
                    loadTask.finish(false);
                } catch (Throwable e) {
                    setState(99);
                }
        }
    }

    public final void paintOverlay(GraphicsWrapper gw) {
        width = getWidth();
        height = getHeight();
        try {
            if (mode == 2) {
                if ((this.width != getWidth()) || (this.height != getHeight()) || (repaintNeeded) || (!notSonyEricsson)) {
                    if (topImage == null)
                        topImage = this.height >= 200 ? FontUtil.loadImage("30") : FontUtil.loadImage("29");
                    gw.setColor(16777216);
                    gw.fillRect(0, 0, this.width, this.height);

                    // Centres the image plus four text rows: height 320, image 100 and lineHeight
                    // 20 give 70. Adding the image height then makes it the image's bottom edge.
                    spinnerY = (this.height - (topImage.getHeight() + (this.lineHeight << 2)) >> 1);
                    gw.drawImage(topImage, this.width - topImage.getWidth() >> 1, spinnerY, 20);

                    spinnerY += topImage.getHeight();
                    // When notSonyEricsson is true, the image is dropped after drawing to save memory
                    // and reloaded on the next full redraw.
                    if (notSonyEricsson)
                        topImage = null;
                }
                int barWidth = this.width - 40;
                char[][] lines = FontUtil.wrapText(StringTable.getString(190), barWidth, font, -1);

                // Centres the wrapped lines plus three more rows in the space below the image,
                // raised by 10; y moves down one row before each line.
                int y = spinnerY + (this.height - spinnerY - this.lineHeight * (lines.length + 3) >> 1) - 10;
                gw.setFont(font);
                gw.setColor(319053965);

                for (int k = 0; k < lines.length; k++) {
                    y += lineHeight;
                    gw.drawChars(lines[k], 0, lines[k].length, this.width - font.charsWidth(lines[k], 0, lines[k].length) >> 1, y);
                }
                gw.setColor(403146631);

                int barTop = y + (this.lineHeight + (this.lineHeight >> 1));
                // The bar sits 1.5 rows below the text, pulled up to height - lineHeight - 2 if it
                // would go off screen.
                int barY = barTop < this.height - this.lineHeight ? barTop : this.height - this.lineHeight - 2;
                gw.drawRect(20, barY, barWidth, this.lineHeight - 2);

                // Between 60 and 98 the shown percent creeps up by one on each paint and stops at
                // 99. Only setPercent can set 100.
                percent = ((this.percent != 100) && (this.percent >= 60) ? Math.min(this.percent + 1, 99) : this.percent);
                gw.setColor(503412235);
                // With width 240 (barWidth 200) and percent 50, the fill is 97 px.
                gw.fillRect(22, barY + 2, barWidth * percent / 100 - 3, lineHeight - 5);

                gw.setColor(403146631);
                String label = percent + "%";
                int labelWidth = font.stringWidth(label);
                // The label is right-aligned, ending 23 px from the right edge.
                gw.drawAlignedString(label, this.width - labelWidth - 23, barY, labelWidth, this.lineHeight, 2, 2);

                return;
            }

            // Runs once, on the first mode-0 paint on a platform whose name contains "s8003".
            if ((mode == 0) && (firstPaint) && (GameState.platform.indexOf("s8003") != -1)) {
                FontUtil.refreshScreen();
                FontUtil.setScreenRefreshed(true);
                firstPaint = false;
                GameState.getInstance().refreshLayout();
            }

            if ((this.width != getWidth()) || (this.height != getHeight()) || (repaintNeeded) || (!notSonyEricsson)) {
                gw.setColor(16777216);
                gw.fillRect(0, 0, width, height);

                // The top image is drawn only when the screen is at least 220 px tall.
                boolean showTop = this.height >= 220;

                if (topImage == null)
                    topImage = FontUtil.loadImage("30");
                if (bottomImage == null)
                    bottomImage = FontUtil.loadImage("29");

                int topHeight = showTop ? topImage.getHeight() : 0;
                int bottomHeight = bottomImage.getHeight();

                // k is first the content height, and m a sixth of the space left over. k is then
                // reused as the top offset: 1.5m, plus m when m exceeds 10, otherwise plus 2.
                // Height 320, images 80 and 60, lineHeight 20 give k 170, m 21 and top 52. The
                // bottom image then sits at 142, textY is 223 and spinnerY is 264.
                int k = topHeight + bottomHeight + lineHeight + 10;

                int m = (this.height - k - this.lineHeight) / 6;

                k = m * 3 / 2 + (m > 10 ? m : 2);
                if (showTop)
                    gw.drawImage(topImage, this.width - topImage.getWidth() >> 1, k, 20);

                k += (topHeight + (m >> 1));
                gw.drawImage(bottomImage, this.width - bottomImage.getWidth() >> 1, k, 20);

                k += (bottomHeight + m);
                textY = k;
                barHeight = (lineHeight + m);
                spinnerY = (textY + barHeight);
                barHeight += 10;
                // The label goes at the bottom right, and its position is saved for
                // pointerPressed.
                if (checkCanCancel()) {
                    buttonX = (this.width - font.stringWidth(StringTable.getString(112)) - 2);
                    buttonY = (this.height - this.lineHeight - 2);
                    gw.setFont(font);
                    gw.setColor(319053965);
                    gw.drawString(StringTable.getString(112), this.buttonX, this.buttonY, 20);
                }
                if (notSonyEricsson)
                    topImage = (bottomImage = null);

                repaintNeeded = false;
            }

            // Each paint clears only the status-and-spinner strip, leaving the images.
            gw.setColor(16777216);
            gw.fillRect(0, textY, width, barHeight);

            int current = state;

            byte cancel = cancelFlag;

            // Only mode 0 has a prefix, and a cancel overrides any state text.
            String status = ((mode != 0) ? "" : cancelEnabled ? StringTable.getString(178) : StringTable.getString(188));
            if (cancel == -1)
                status = StringTable.getString(185);
            else
                switch (current) {
                    case 1:
                        status = status + StringTable.getString(179);
                        break;
                    case 2:
                        // An upload shows the status its loader reports ("Sending [i/n] sent/total").
                        status = status + (getTitle() != null ? getTitle() : StringTable.getString(180));
                        break;
                    case 3:
                        status = status + StringTable.getString(181);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        // States 20 to 23 show step numbers 1 to 4.
                        status = status + StringTable.getString(186) + "[" + StringTable.getString(191) + (current - 19) + StringTable.getString(192) + "]";

                        break;
                    case 50:
                        status = status + StringTable.getString(182);
                        break;
                    case 51:
                        status = status + StringTable.getString(183);
                        break;
                    case 99:
                        status = status + (mode != 1 ? StringTable.getString(184) : StringTable.getString(189));
                }

            gw.setFont(font);
            gw.setColor(319053965);
            gw.drawString(status, this.width - font.stringWidth(status) >> 1, this.textY, 20);
            if (frames == null) {
                frames = new Image[2];
                frames[0] = FontUtil.loadImage("31");
                frames[1] = FontUtil.loadImage("32");
            }
            // Five dots 15 px apart; the dot at frame uses the second image, and frame cycles from
            // 0 to 4, one step per paint.
            int dotsX = this.width - 70 >> 1;
            for (int m = 0; m < 5; m++)
                if (m == frame)
                    gw.drawImage(frames[1], dotsX + m * 15, spinnerY, 20);
                else
                    gw.drawImage(frames[0], dotsX + m * 15, spinnerY, 20);
            frame = (++frame % 5);
        } catch (Throwable e) {
        }
    }

    /**
     * Synchronized, so the write and the markDirty call happen together for callers on other
     * threads.
     */
    public final synchronized void setState(int newState) {
        state = newState;
        markDirty();
    }

    public final void run() {
        long period = mode == 2 ? 1000L : 300L;
        try {
            while (true) {
                Thread.sleep(period);

                // After a final markDirty and a pause (raised to 1000 ms in mode 1), the main
                // screen replaces this one only if this one is still current.
                if (state == 99) {
                    markDirty();
                    if ((mode == 1))
                        period = 1000L;
                    Thread.sleep(period);
                    if (equals(display.getCurrent()))
                        display.setCurrent(WebClient.mainScreen);
                    return;
                }

                markDirty();
            }
        } catch (Throwable e) {
            // On an error, switches at once when a main screen exists; otherwise waits 10 s and
            // sets it anyway.
            try {
                if (WebClient.mainScreen != null) {
                    display.setCurrent(WebClient.mainScreen);
                    return;
                }
                Thread.sleep(10000L);
                display.setCurrent(WebClient.mainScreen);
            } catch (Exception ignored) {
            }
        } finally {
            client.loadingFinished = true;
            releaseResources();
            WebClient.instance.progressScreen = null;
        }
    }

    /**
     * Adds while the sum stays under 60; after that, a value replaces percent only if it is not
     * lower. From 30, adding 20 gives 50; then 20 leaves 50 and 80 gives 80.
     */
    public final void setPercent(int newPercent) {
        if (percent + newPercent < 60)
            percent += newPercent;
        else if (percent <= newPercent)
            percent = newPercent;
        repaint();
        serviceRepaints();
    }

    private boolean checkCanCancel() {
        // Mode 1 can always be cancelled; other modes only when cancelEnabled is set.
        if ((cancelEnabled) || (mode == 1))
            return true;
        return false;
    }

    private void releaseResources() {
        font = null;
        cancelCommand = null;
        frames = null;
        topImage = null;
        bottomImage = null;
    }
}
