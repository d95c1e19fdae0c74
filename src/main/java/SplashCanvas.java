/*
 * Shows a loading screen with a cached gradient background, a centred logo, status text with a
 * one-pixel grey shadow, an animated striped progress bar and a cancel label at the bottom right.
 * The constructor makes the canvas current and starts a thread whose run loop repaints it every
 * 200 ms. Other code calls setState to change which status message appears, which also resets the
 * retry counters. Key presses and taps on the label set cancelFlag. The paint then shows a
 * cancelling message, and the run loop turns the flag into a cancel of the selected tab's fetcher.
 * When state reaches 99, the loop hands the display to WebClient.browserScreen and ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends RotatableCanvas implements Runnable {

    private WebClient client = null;
    private Display display = null;
    private int width = 0;
    private int height = 0;
    Image bufferImage = null;
    Image stripeImage = null;
    /**
     * Status code set by setState. The paint maps 1, 2, 3, 50, 51, 99 and 20 to 23 to messages,
     * and run ends the splash at 99.
     */
    private int state = 0;
    /**
     * run's timer advances retryCount and retryDelay: retryDelay is the number of 200 ms ticks
     * before retryCount next rises, and it doubles after each rise.
     */
    private int retryCount = 0;
    private int retryDelay = 32;
    private int dotPhase = 0;
    private int scrollOffset = 0;
    Font font = null;
    /**
     * Becomes -1 once the user asks to cancel; nothing in this class sets it back.
     */
    byte cancelFlag = 0;
    /**
     * WebClient.startApp sets loading and drawn. While loading is true and drawn is false, the
     * next paint runs the text speed test once.
     */
    boolean loading = false;
    boolean drawn = true;
    private boolean mainMode = false;

    public SplashCanvas(WebClient cli) {
        this(cli, false);
    }
    private boolean notified = false;

    /**
     * Outside main mode, device flags are detected first. Full-screen mode is requested only when
     * AppHost.isOptionSixteen() is false, and any failure there is ignored.
     */
    public SplashCanvas(WebClient cli, boolean isMain) {
        if (!isMain) {
            AppUtils.detectDeviceFlags();
        }

        client = cli;
        display = cli.display;
        mainMode = isMain;
        notified = false;
        try {
            setFullScreenMode(!AppHost.isOptionSixteen());
        } catch (Throwable e) {
        }
        display.setCurrent(this);
        // The size is read after the canvas has been made current.
        width = getWidth();
        height = getHeight();
        font = AppUtils.createMainFont();
        refresh();
        // The thread runs run(), which keeps repainting until state 99 or an exception.
        new Thread(this).start();
    }

    // 右软键位置
    private int softKeyX = 0, softKeyY = 0;

    /**
     * In main mode, the first time the canvas becomes visible it asks browserScreen to navigate.
     * notified keeps later showNotify calls from navigating again.
     */
    protected final void showNotify() {
        if (mainMode && !notified) {
            WebClient.browserScreen.navigateTo(null, "webpilot.example", null, 0, null, 6, -1);
            notified = true;
        }
    }

    /**
     * Dropping bufferImage makes the next paint build a background of the new size.
     */
    protected final void sizeChanged(int w, int h) {
        this.width = w;
        this.height = h;
        bufferImage = null;
    }

    /**
     * Any listed key sets cancelFlag. Every key, listed or not, triggers a repaint so the message
     * updates.
     */
    public final void onKeyPressed(int keyCode) {
        // 这些键码取消加载
        if (keyCode == -7
                || keyCode == -22
                || keyCode == 22
                || keyCode == 67
                || keyCode == 68
                || keyCode == 106 || keyCode == -203
                || keyCode == 112
                || keyCode == 57346) {
            cancelFlag = -1;
        }
        repaint();
    }

    /**
     * softKeyX and softKeyY hold the label position from the last paint. A tap right of and below
     * the label's top-left corner counts as cancel.
     */
    protected final void pointerPressed(int x, int y) {
        // 右软键
        if (x > softKeyX && y > softKeyY) {
            cancelFlag = (byte) -1;
        }
    }

    public final void onPaintLayer(TranslatedGraphics g) {
        width = getWidth();
        height = getHeight();

        // Runs at most once, because drawn is set below. It fills the screen with rows of
        // characters stepping by 2 from '你'. Example: 12x16 px glyphs on 240x320 give 20 rows of
        // 20 chars. A pass slower than 280 ms turns smooth scrolling off and sets textSize to 1.
        if (loading && !drawn && !mainMode) {
            g.setFont(font);
            int charWidth = font.stringWidth("\u5668");
            int charHeight = font.getHeight();
            int drawWidth = getWidth();
            int drawHeight = getHeight();
            int charCount = drawWidth / charWidth;
            int charRow = drawHeight / charHeight;
            char[] chars = new char[charCount];
            Thread.currentThread().yield();
            long startTime = System.currentTimeMillis();
            int drawY = 0;
            int value = '你';
            int char_limit = 65535;
            for (int i = 0; i < charRow; i++) {
                for (int j = 0; j < chars.length; j++) {
                    // The modulo wraps value, so codes past 65534 start again near zero.
                    value = (char) (value + 2);
                    value %= char_limit;
                    chars[j] = (char) (value);
                }
                g.drawText(String.valueOf(chars), 0, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += charHeight;
            }
            long endTime = System.currentTimeMillis();
            // diff is the wall-clock time in milliseconds taken to draw every row.
            long diff = endTime - startTime;
            long limit = 280L;
            // 绘制过慢时关闭图片
            if (diff > limit) {
                RecordSettings.smoothScroll = false;
                RecordSettings.textSize = 1;
                RecordSettings.saveOptions();
            }
            drawn = true;
        }

        int gradientTop = 0xE1E7FA;
        int gradientBottom = 0xC1C7DA;

        // If the buffer image cannot be created or drawn, the exception or error is dropped and
        // the paint goes on without a background.
        try {
            if (bufferImage == null) {
                bufferImage = Image.createImage(width, height);
                TranslatedGraphics bg = new TranslatedGraphics(bufferImage.getGraphics());
                // The top half fades from gradientTop to gradientBottom and the bottom half fades
                // back. With height 320, half is 160 and both bands are 160 px; an odd height
                // gives the extra row to the lower band.
                int half = height >> 1;
                bg.drawGradientRect(gradientTop, gradientBottom, 0, 0, width, half, 0, false);
                bg.drawGradientRect(gradientBottom, gradientTop, 0, half, width, height - half, 0, false);
            }
            g.graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception re) {
        } catch (Error re) {
        }

        // 启动图片
        Image logo = null;
        if (AppUtils.logoImage != null) {
            logo = AppUtils.logoImage;
        } else {
            logo = AppUtils.loadImage("i.png");
        }
        int drawY = 0;
        if (logo != null) {
            int logoWidth = logo.getWidth();
            int logoHeight = logo.getHeight();
            // The logo's bottom edge sits at a quarter of the height. Example: height 320 and a 60
            // px logo give 160 - 80 - 60 = 20. A logo taller than a quarter of the height is
            // clamped to the top.
            drawY = (height >> 1) - (height >> 2) - logoHeight;
            if (drawY < 0) {
                drawY = 0;
            }
            // Shift binds looser than minus, so this is (width - logoWidth) / 2, which centres the
            // logo. The same form centres the text and the bar below.
            int drawX = width - logoWidth >> 1;
            g.graphics.drawImage(logo, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            // drawY tracks the next free row, here 2 px below the logo, and each block below
            // advances it.
            drawY += logoHeight + 2;
        }

        g.setFont(font);
        String connectStr = mainMode ? WebClient.splashTexts[8] : WebClient.splashTexts[9];
        int connectStrWidth = font.stringWidth(connectStr);
        int connectStrHeight = font.getHeight();
        int drawX = width - connectStrWidth >> 1;
        // Each line is drawn twice, grey one pixel lower and then dark on top, to give a shadow.
        g.setColor(0x9C9C9C);
        g.graphics.drawString(connectStr, drawX, drawY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x1C1C1C);
        g.graphics.drawString(connectStr, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        drawY += connectStrHeight + 2;

        if (!mainMode) {
            String waitCM = WebClient.splashTexts[10];
            int waitCMWidth = font.stringWidth(waitCM);
            int waitCMHeight = font.getHeight();
            drawX = width - waitCMWidth >> 1;
            g.setColor(0x9C9C9C);
            g.graphics.drawString(waitCM, drawX, drawY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x1C1C1C);
            g.graphics.drawString(waitCM, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            drawY += waitCMHeight + 2;
        }

        int background = 0xFFFFFF;
        int foreground = 0;
        // The bar is three quarters of the width. Example: width 240 gives 120 + 60 = 180 and barX
        // = (240 - 180) >> 1 = 30. Its height follows the font but is at least 13.
        int barWidth = (width >> 1) + (width >> 2);
        int barHeight = connectStrHeight;
        if (barHeight < 13) {
            barHeight = 13;
        }
        int barX = width - barWidth >> 1;
        int barY = drawY;
        g.graphics.setColor(background);
        g.graphics.fillRect(barX, barY, barWidth, barHeight);
        g.graphics.setColor(foreground);
        g.graphics.drawRect(barX, barY, barWidth, barHeight);
        drawY += 2 + barHeight;

        String theMessage = null;

        // state and cancelFlag are read once into locals, so this paint picks its message from one
        // snapshot even if setState or a key press changes the fields meanwhile.
        int state = this.state;
        byte cancelFlag = this.cancelFlag;

        final String status = (mainMode ? "" : WebClient.splashTexts[0]);

        String s = null;
        // A cancel request wins over any state. States 20 to 23 add a bracketed number counted
        // from 1, so state 21 shows [2]. Unknown states show only the prefix, which is empty in
        // main mode.
        if (cancelFlag == -1) {
            s = WebClient.splashTexts[7];
        } else {
            switch (state) {
                case 1:
                    s = status + WebClient.splashTexts[1];
                    break;
                case 2:
                    s = status + WebClient.splashTexts[2];
                    break;
                case 3:
                    s = status + WebClient.splashTexts[3];
                    break;
                case 99:
                    s = status + (mainMode ? WebClient.splashTexts[11] : WebClient.splashTexts[6]);
                    break;
                case 50:
                    s = status + WebClient.splashTexts[4];
                    break;
                case 51:
                    s = status + WebClient.splashTexts[5];
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    s = status + WebClient.splashTexts[8] + "[" + (state - 19) + "]";
                    break;
                default:
                    s = status;
                    break;
            }
        }
        theMessage = s;
        g.setFont(font);
        // The width is measured before the dots are added, so the centring ignores them and the
        // text does not shift as they change.
        int textWidth = this.font.stringWidth(theMessage);
        int textHeight = this.font.getHeight();
        drawX = width - textWidth >> 1;
        // dotPhase advances on every paint and cycles 0, 1, 2, so one to three dots are appended.
        this.dotPhase++;
        this.dotPhase %= 3;
        String appendDot = ".";
        for (int i = 0; i < 1 + this.dotPhase; i++) {
            theMessage = theMessage + appendDot;
        }

        // ---- Draw status text below the progress bar.
        if (loading || mainMode) {
            g.setColor(0x9C9C9C);
            g.graphics.drawString(theMessage, drawX, drawY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x1C1C1C);
            g.graphics.drawString(theMessage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        // ---- Draw stripes within progress bar.
        g.setClip(barX + 2, barY, barWidth - 4, barHeight);
        if (stripeImage == null) {
            int top = 0x2649AD;
            int bottom = 0x0C2679;
            int bottom1 = (0x000C2679);
            int top1 = (0x002649AD);
            // Built once from the first bar size. Example: a 180 px bar gives a 45 - 4 = 41 px
            // stripe, barHeight - 3 tall, with mirrored gradient halves.
            int stripeWidth = (barWidth >> 2) - 4;
            int stripeHeight = barHeight - 3;
            stripeImage = Image.createImage(stripeWidth, stripeHeight);
            int half = stripeHeight >> 1;
            TranslatedGraphics stripeGraphics = new TranslatedGraphics(stripeImage.getGraphics());
            stripeGraphics.drawGradientRect(top, bottom, 0, 0, stripeWidth, half, 0, false);
            stripeGraphics.drawGradientRect(bottom1, top1, 0, half, stripeWidth, stripeHeight - half, 0, false);
        }

        int offset = 4;
        // Each paint moves the stripe 4 px plus state / 25, so state 50 adds 2 and state 99 adds 3
        // for a faster sweep.
        scrollOffset += offset;
        scrollOffset += this.state / 25 > 0 ? this.state / 25 : 0;
        // Subtracting the stripe width starts the stripe fully left of the bar, so it slides in.
        int startingPoint = scrollOffset - stripeImage.getWidth();
        g.graphics.drawImage(stripeImage, barX + 2 + startingPoint, barY + 2, Graphics.TOP | Graphics.LEFT);
        // The modulo wraps the offset once the stripe has crossed the bar. Example: a 180 px bar
        // and a 41 px stripe wrap at 176 + 41 = 217.
        scrollOffset %= barWidth - 4 + stripeImage.getWidth();
        g.setClip(0, 0, width, height);

        // The label is placed 8 px from the right and bottom edges in the current font, and
        // pointerPressed reads softKeyX and softKeyY. The rounded box pads the label by 4 px on
        // each side.
        softKeyX = width - g.graphics.getFont().stringWidth(WebClient.buttonLabels[6]) - 8;
        softKeyY = height - g.graphics.getFont().getHeight() - 8;
        g.graphics.setColor(0xC1C7DA);
        g.graphics.fillRoundRect(softKeyX - 4, softKeyY - 4,
                g.graphics.getFont().stringWidth(WebClient.buttonLabels[6]) + 8,
                g.graphics.getFont().getHeight() + 8, 4, 4);
        g.graphics.setColor(0x1C1C1C);
        g.graphics.drawString(WebClient.buttonLabels[6], softKeyX, softKeyY, Graphics.TOP | Graphics.LEFT);

    }

    /*
             Sets the current internal state of this splash screen. 

             Parameters:
             state index.
     */
    public final synchronized void setState(int newValue) {
        // Each state change restarts the retry timing. serviceRepaints makes the new message show
        // before the caller's next setup step.
        state = newValue;
        retryCount = 0;
        retryDelay = 32;
        refresh();
        serviceRepaints();
    }

    public final void run() {
        // The loop ticks every 200 ms. Any exception, including an interrupted sleep, leaves
        // through the outer catch.
        long sleepingTime = 200L;
        int sleptTimes = 0;
        while (true) {
            try {
                Thread.sleep(sleepingTime);
                // sleptTimes++ compares its old value, so the first rise comes on tick 34 (33 >
                // 32). Then retryDelay doubles to 64 and the count restarts; after 5 rises the
                // counting stops.
                if (retryCount < 5) {
                    if (sleptTimes++ > retryDelay) {
                        retryCount++;
                        retryDelay <<= 1;
                        sleptTimes = 0;
                    }
                }

                // At state 99 the splash paints once more and waits 200 ms, or 1 s in main mode.
                // It then shows browserScreen and frees bufferImage before the thread ends.
                if (this.state == 99) {
                    refresh();
                    if (mainMode) {
                        sleepingTime = 1000L;
                    }
                    Thread.sleep(sleepingTime);
                    display.setCurrent(WebClient.browserScreen);
                    bufferImage = null;
                    break;
                }
                refresh();
                serviceRepaints();
                try {
                    // While cancelFlag stays -1, this asks the selected tab's fetcher to cancel on
                    // every tick. A null link along the way skips the call, and errors here are
                    // ignored so the loop continues.
                    if (cancelFlag == -1) {
                        if (WebClient.browserScreen != null) {
                            PageCanvas page = WebClient.browserScreen.getSelectedTab();
                            if (page != null) {
                                PageFetcher animator = page.fetcher;
                                if (animator != null) {
                                    animator.cancel(true, true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

            } catch (Exception e) {
                // On failure the browser screen is shown, after a 10 s wait if it does not exist
                // yet. showMainOnResume then makes WebClient.startApp show the current screen
                // instead of the splash after a pause.
                try {
                    if (WebClient.browserScreen != null) {
                        display.setCurrent(WebClient.browserScreen);
                    } else {
                        Thread.sleep(10000L);
                        display.setCurrent(WebClient.browserScreen);
                    }
                } catch (Exception ex) {
                }
                client.showMainOnResume = true;
                return;
            }
        }
    }
}
