import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class AppHost extends RotatableCanvas implements CommandListener, ItemCommandListener {
    public static int bodyTop = 0;
    public static int contentWidth = 0;
    public static String initialText = "";
    public static int pageHeight = 0;
    private static boolean exitRequested = false;
    private static int clearCounter = 0;
    private static long lastKeyTime = 0;
    private static long lastPressTime = 0;
    public static int screenWidth = 0;
    public static int tabBarHeight = 0;
    public static int clipHeight = 0;
    public static int screenHeight = 0;
    private static Vector friendNames = new Vector(6);
    public Font smallFont;
    public Image[] icons;
    Command2 cancelCommandHolder;
    Command2 bookmarkLabel;
    Command2 cmdCancel;
    Command clearCommand, clearCommand2;
    Command openCommand;
    Command2 leftKey;
    private Command backCommand2;
    private byte[] buffer2;
    public int[] colors;
    public byte choiceIndex;
    public byte barPosition;
    public short cursorIndex;
    private boolean busy2;
    public byte busy;
    public Display display = null;
    private Vector tabs = new Vector(4);
    private byte mode;
    private int scrollPos;
    private byte historyMode = -1;
    private Hashtable attributes;
    private PageCanvas homeTab = null;
    private Command editCommand = null;
    private Stack backStack;
    private int pendingIndex;
    private int currentIndex = -1;

    public final void onPaintLayer(TranslatedGraphics gfx) {
        long startTime = System.currentTimeMillis();
        PageCanvas pageCanvas = null;
        boolean t = false;
        try {
            // Layout is redone when the canvas height changes, or when busy2 disagrees with the
            // tab count (set with a single tab, clear with several).
            if (getHeight() != screenHeight || (busy2 && tabs.size() == 1) || (!busy2 && tabs.size() > 1)) {
                layoutScreen();
            }
            pageCanvas = currentTab();
            pageCanvas.paintSlide(gfx);
            // The page body is repainted only when the page is not animating and the dirty flags
            // allow it, or whenever the page reports a pending change.
            if ((!pageCanvas.isAnimating() &&
                    (!AppUtils.hasBits(dirtyFlags, 16) || AppUtils.hasBits(dirtyFlags, 30)) &&
                    (AppUtils.hasBits(dirtyFlags, 2) || dirtyFlags == 0)) ||
                    pageCanvas.hasPendingChange()) {
                gfx.saveClip();
                gfx.graphics.setClip(0, pageHeight, screenWidth, clipHeight);
                boolean animatedpaint = pageCanvas.paintAnimated(gfx);
                pageCanvas.paintItem(gfx);
                if (animatedpaint) {
                    pageCanvas.paint(gfx);
                    drawSeparator(gfx, 0, pageHeight);
                }
                gfx.restoreClip();
                // time spent painting the page body
                cursorIndex = (short) (System.currentTimeMillis() - startTime);
                t = true;
            }

            paintTextField(gfx, t);
            if (dirtyFlags == 0 || AppUtils.hasBits(dirtyFlags, 8) || AppUtils.hasBits(dirtyFlags, 2)) {
                TranslatedGraphics g = gfx;
                AppHost midlet = this;
                if (barPosition != 2) {
                    // The clip reaches 3 px above bodyTop, so paintFooter can also draw into those
                    // rows.
                    g.graphics.setClip(0, bodyTop - 3, screenWidth, (screenHeight - bodyTop) + 3);
                    Image lastItem = midlet.icons[1];
                    Image newsItem = null;
                    int imageHeight = 0;

                    if (lastItem != null) {
                        imageHeight = lastItem.getHeight();
                    }
                    // The footer background is cached in icons[1]. It is rebuilt whenever its
                    // height no longer equals screenHeight - bodyTop, for example after the canvas
                    // height changes.
                    if (imageHeight == screenHeight - bodyTop) {
                        g.graphics.drawImage(lastItem, 0, bodyTop, Graphics.TOP | Graphics.LEFT);
                    } else {
                        newsItem = Image.createImage(screenWidth, screenHeight - bodyTop);
                        TranslatedGraphics newsg = new TranslatedGraphics(newsItem.getGraphics());
                        int colorCount = (screenHeight - bodyTop) >> 1;
                        // The upper band gets the odd row: 25 rows split into 13 on top and 12
                        // below.
                        int colorCount2 = (screenHeight - bodyTop) - colorCount;
                        newsg.drawGradientRect(midlet.colors[39], midlet.colors[38], 0, 0, screenWidth, colorCount2, 0, false);
                        newsg.drawGradientRect(midlet.colors[1], midlet.colors[0], 0, colorCount2, screenWidth, colorCount, 0, false);
                        g.graphics.drawImage(newsItem, 0, bodyTop, Graphics.TOP | Graphics.LEFT);
                        midlet.icons[1] = null;
                        midlet.icons[1] = newsItem;
                    }
                }
                pageCanvas.paintFooter(gfx);
            }

            if ((dirtyFlags == 0 || AppUtils.hasBits(dirtyFlags, 2) || AppUtils.hasBits(dirtyFlags, 4)) && barPosition == 0) {
                TranslatedGraphics g = gfx;
                AppHost midlet = this;

                if (barPosition == 0) {
                    g.graphics.setClip(0, 0, screenWidth, pageHeight + 1);
                    Image i0 = midlet.icons[0];
                    Image i1 = null;
                    int imageHeight = 0;

                    if (i0 != null) {
                        imageHeight = i0.getHeight();
                    }
                    // The null check matters when tabBarHeight is 0, since a missing image also
                    // leaves imageHeight at 0.
                    if (imageHeight == tabBarHeight && i0 != null) {
                        g.graphics.drawImage(i0, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        i1 = Image.createImage(screenWidth, tabBarHeight);
                        TranslatedGraphics nfp = new TranslatedGraphics(i1.getGraphics());
                        // This is the footer split with the color pairs in reverse order. Here the
                        // lower band gets the odd row: 25 rows give 12 on top and 13 below.
                        int f = tabBarHeight >> 1;
                        int f2 = tabBarHeight - f;
                        nfp.drawGradientRect(midlet.colors[1], midlet.colors[0], 0, 0, screenWidth, f, 0, false);
                        nfp.drawGradientRect(midlet.colors[38], midlet.colors[39], 0, f, screenWidth, f2, 0, false);
                        g.graphics.drawImage(i1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        midlet.icons[0] = null;
                        midlet.icons[0] = i1;
                    }
                }
                pageCanvas.paintStatusBar(gfx);
            }

            if (RecordSettings.showStatusBar) {
                TranslatedGraphics g = gfx;
                AppHost midlet = this;
                int tc2, ti;
                if (barPosition == 2 && (tc2 = midlet.tabs.size()) > 1) {
                    // tab counter badge such as "[2/3]"
                    ti = midlet.currentIndex + 1;
                    String tpi = new StringBuffer().append("[").append(ti).append("/").append(tc2).append("]").toString();
                    // The background sits two badge widths plus 4 px left of contentWidth. A text
                    // width of 30 px gives bgW 34 and bgX contentWidth - 72.
                    int tpiw = midlet.smallFont.stringWidth(tpi), bgW = 4 + tpiw, bgH = (midlet.smallFont.getHeight() - 1), bgX = (0 + contentWidth) - (bgW << 1) - 4, bgY = pageHeight, tX = bgX + 2, tY = 0, fontC = 0xFFFFFF;
                    Image bgImage = midlet.icons[5];
                    // Only the width is checked. The cached badge is rebuilt when the text width
                    // changes, not when the font height does.
                    if (bgImage == null || bgImage.getWidth() != bgW) {
                        Image im = Image.createImage(bgW, bgH);
                        Graphics nfp = im.getGraphics();
                        nfp.setColor(0);
                        nfp.fillRoundRect(0, 0, bgW, bgH, 4, 4);
                        bgImage = AppUtils.setAlpha(128, im);
                        midlet.icons[5] = bgImage;
                    }
                    gfx.saveClip();
                    if (isOptionFourClear()) {
                        g.graphics.setClip(bgX, bgY, bgW, bgH);
                        g.graphics.drawImage(bgImage, bgX, bgY, Graphics.TOP | Graphics.LEFT);
                    }
                    g.graphics.setFont(midlet.smallFont);
                    g.graphics.setColor(fontC);
                    g.graphics.drawString(tpi, tX, tY, Graphics.TOP | Graphics.LEFT);
                    gfx.restoreClip();
                } else if ((ti = clearCounter - tabBarHeight) > 0) {
                    gfx.saveState();
                    gfx.saveClip();
                    gfx.graphics.setClip(0, tabBarHeight, screenWidth, ti + 1);
                    // The strip covers the rows from tabBarHeight down to clearCounter. It is
                    // drawn only when clearCounter exceeds tabBarHeight.
                    int tabInfoY = tabBarHeight, tabInfoH = clearCounter - tabBarHeight;
                    // The gradient is built only while icons[3] is null. After a change of strip
                    // height or screen width, the old image is reused.
                    if (midlet.icons[3] == null) {
                        // Generate new gradient
                        int c0 = midlet.colors[27];
                        int c1 = midlet.colors[28];
                        int c2 = midlet.colors[29];
                        int c3 = midlet.colors[30];
                        int w0 = screenWidth;
                        int h0 = tabInfoH - 1;
                        Image i0 = Image.createImage(w0, h0);
                        int l0 = h0 >> 1;
                        int l1 = h0 - l0;
                        TranslatedGraphics nfp = new TranslatedGraphics(i0.getGraphics());
                        nfp.drawGradientRect(c0, c1, 0, 0, w0, l0, 0, false);
                        nfp.drawGradientRect(c2, c3, 0, l0, w0, l1, 0, false);
                        midlet.icons[3] = i0;
                    }
                    int tc3 = midlet.tabs.size();
                    tc2 = 0;
                    if (midlet.homeTab != null && midlet.historyMode == 0) {
                        tc2 = 1;
                    }
                    // With 240 px and 7 tabs, ti is 34 and rem is 2. Adding rem to the selected
                    // tab makes the strip end exactly at 240. selectTabAt repeats this split for
                    // hit testing, so the two must change together.
                    ti = screenWidth / tc3;
                    int rem = screenWidth % tc3;
                    int ti0 = 0;
                    int color = midlet.colors[31];
                    int color2 = midlet.colors[32];
                    int color3 = midlet.colors[33];
                    int color2a = midlet.colors[34];
                    int color4 = midlet.colors[35];
                    int color5a = midlet.colors[36];
                    int color5 = midlet.colors[17];
                    int color6 = midlet.colors[37];
                    gfx.setColor(color);
                    gfx.setFont(midlet.smallFont);
                    gfx.graphics.fillRect(0, tabInfoY, screenWidth, tabInfoH);

                    for (int i = 0; i < tc3; i++) {
                        boolean isCurrentTab = midlet.currentIndex == i;
                        // the selected tab takes the remaining pixels
                        int tabW = ti;
                        if (isCurrentTab) {
                            tabW += rem;
                        }
                        // When homeTab is set and historyMode is 0, the last tab shows
                        // WebClient.taskLabels[2] instead of its number.
                        String ti1 = tc2 != 0 && i == tc3 - 1 ? WebClient.taskLabels[2] : String.valueOf(i + 1);
                        int tabX = ti0 + 2;
                        int tabBorderY = tabInfoY + 1;
                        int tabBorderW = tabW - 2;
                        int tabBorderH = (tabInfoH - 4) - 1;
                        if (isCurrentTab) {
                            gfx.saveClip();
                            g.graphics.setClip(tabX, tabBorderY, tabBorderW, tabBorderH + 4);
                            if (midlet.icons[3] != null) {
                                g.graphics.drawImage(midlet.icons[3], tabX, tabBorderY, Graphics.TOP | Graphics.LEFT);
                            }
                            gfx.restoreClip();
                            gfx.setColor(color2a);
                            g.graphics.drawLine(tabX, tabBorderY, tabX, tabBorderY + tabBorderH);
                            g.graphics.drawLine(tabX, tabBorderY, tabX + tabBorderW, tabBorderY);
                            g.graphics.drawLine(tabX + tabBorderW, tabBorderY, tabX + tabBorderW, tabBorderY + tabBorderH);
                            // only the lower side of a tab
                            int tabBottom = (tabBorderY + tabBorderH) + 1;
                            g.graphics.drawLine(ti0, tabBottom + 3, ti0 + tabW, tabBottom + 3);
                        } else {
                            // the tab left of the selected one reaches under its border
                            int neighborExtra = (i + 1 == midlet.currentIndex) ? 2 : 0;
                            gfx.setColor(color2);
                            g.graphics.fillRect(tabX, tabBorderY, tabBorderW, tabBorderH + 1);

                            gfx.setColor(color3);
                            g.graphics.drawLine(tabX, tabBorderY, tabX, tabBorderY + tabBorderH);
                            g.graphics.drawLine(tabX, tabBorderY, tabX + tabBorderW, tabBorderY);
                            g.graphics.drawLine(tabX + tabBorderW, tabBorderY, tabX + tabBorderW, tabBorderY + tabBorderH);
                            int tabBottom = (tabBorderY + tabBorderH) + 1;

                            // Lower side (4-fold)
                            gfx.setColor(color2a);
                            g.graphics.drawLine(ti0, tabBottom, ti0 + tabW + neighborExtra, tabBottom);
                            gfx.setColor(midlet.colors[27]);
                            g.graphics.drawLine(ti0, tabBottom + 1, ti0 + tabW + neighborExtra, tabBottom + 1);
                            gfx.setColor(color6);
                            g.graphics.drawLine(ti0, tabBottom + 2, ti0 + tabW + neighborExtra, tabBottom + 2);
                            gfx.setColor(color2a);
                            g.graphics.drawLine(ti0, tabBottom + 3, ti0 + tabW + neighborExtra, tabBottom + 3);
                        }
                        // rounded corners
                        gfx.setColor(color);
                        g.graphics.fillRect(tabX, tabBorderY, 1, 1);
                        g.graphics.fillRect(tabX + tabBorderW, tabBorderY, 1, 1);
                        g.graphics.fillRect(tabX + 1, tabBorderY + 1, 1, 1);
                        g.graphics.fillRect((tabX + tabBorderW) - 1, tabBorderY + 1, 1, 1);
                        int textColor = color5a;
                        if (isCurrentTab) {
                            textColor = color4;
                        }
                        // Input mode overrides the selected-tab color.
                        if (((PageCanvas) midlet.tabs.elementAt(i)).isInputMode()) {
                            textColor = color5;
                        }
                        gfx.setColor(textColor);
                        gfx.drawAlignedText(ti1, tabX, tabBorderY, tabBorderW, tabBorderH + 2, 2, 2, false);
                        ti0 += tabW;
                    }
                    gfx.restoreClip();
                    gfx.restoreState();
                }
            }

            // The sub-popup is painted before the popup, so the popup ends up on top.
            if (dirtyFlags == 0 || AppUtils.hasBits(dirtyFlags, 2) || AppUtils.hasBits(dirtyFlags, 4) || AppUtils.hasBits(dirtyFlags, 16)) {
                pageCanvas.paintSubPopup(gfx);
            }
            if (dirtyFlags == 0 || AppUtils.hasBits(dirtyFlags, 2) || AppUtils.hasBits(dirtyFlags, 4) || AppUtils.hasBits(dirtyFlags, 16)) {
                pageCanvas.paintPopup(gfx);
            }
            // The popup box is painted last, over everything else, regardless of the dirty flags.
            if (pageCanvas.modeFlag == 1) {
                pageCanvas.paintPopupBox(gfx);
            }
            // This is reached only when painting finished without throwing. After a failure, the
            // same flags drive the next paint.
            dirtyFlags = 0;
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        } catch (Throwable tt) {
        } finally {
            // replay the key that arrived while painting
            if (pageCanvas != null && busy != 0) {
                try {
                    int en;
                    // Replay waits until at least 30 ms have passed since this paint began. A
                    // paint that took 12 ms sleeps 18 ms first.
                    if ((en = (int) (System.currentTimeMillis() - startTime)) < 30) {
                        Thread.sleep(30 - en);
                    }
                    // busy 2 comes from onKeyRepeated, which stores the raw key code, so that key
                    // is translated here. busy 1 comes from onKeyPressed, which already stored the
                    // translated action, so it is dispatched as is with state 0.
                    if (isEditable()) {
                        if (isLoading()) {
                            handleKeyAction(pendingIndex, 2);
                        }
                    } else {
                        if (isLoading()) {
                            try {
                                dispatchCommand(translateKey(pendingIndex, false), 1);
                            } catch (Exception e7) {
                            }
                        } else {
                            dispatchCommand(pendingIndex, 0);
                        }
                    }
                } catch (Exception exception) {
                }
            }
        }
    }

    // Returns the separator's height, or 0 when only a plain line is drawn.
    private int drawSeparator(TranslatedGraphics gfx, int i, int i2) {
        Image imgLine;
        if (isOptionFourClear()) {
            if (icons[2] == null) {
                Graphics g;
                Image img;
                (g = (img = Image.createImage(screenWidth, 4)).getGraphics()).setColor(0);
                g.drawLine(0, 0, screenWidth, 0);
                g.setColor(1842204);
                g.drawLine(0, 1, screenWidth, 1);
                g.setColor(5197647);
                g.drawLine(0, 2, screenWidth, 2);
                g.setColor(11908533);
                g.drawLine(0, 3, screenWidth, 3);
                imgLine = AppUtils.setAlphaStep(255, img, -48);
                icons[2] = imgLine;
            }


            gfx.graphics.drawImage(icons[2], i, i2, Graphics.TOP | Graphics.LEFT);
            // The cached image is 4 rows high. It is built once at the current screenWidth and
            // reused afterward.
            return 4;
        }

        // The previous color is restored, so the caller's drawing color is kept.
        int tmp = gfx.graphics.getColor();
        gfx.setColor(0);
        gfx.graphics.drawLine(i, i2, i + screenWidth, i2);
        gfx.setColor(tmp);
        return 0;
    }

    public final void onPointerPressed(int aX, int aY) {
        try {
            PageCanvas pageCanvas = currentTab();
            pageCanvas.onPointerPressed(aX, aY);
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        }
    }

    public final void onPointerReleased(int aX, int aY) {
        try {
            PageCanvas pageCanvas = currentTab();
            pageCanvas.onPointerReleased(aX, aY);
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        }
    }

    public final void onPointerDragged(int aX, int aY) {
        try {
            long tempLastPressTime;
            // drag events closer than 80 ms are dropped
            if ((tempLastPressTime = System.currentTimeMillis()) - lastPressTime <= 80) {
                return;
            } else if (!handlePointer(aX, aY, 1)) {
                lastPressTime = tempLastPressTime;
                PageCanvas pageCanvas = currentTab();
                pageCanvas.onPointerDragged(aX, aY);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        }
    }

    public final void selectTabAt(int i) {
        // With a single tab no strip is drawn, so there is nothing to hit.
        if (tabs.size() <= 1) {
            return;
        }
        int tn = tabs.size();
        // This must split the width exactly as the tab strip in onPaintLayer does: equal shares,
        // with the remainder added to the selected tab. With 240 px and 7 tabs, each tab is 34 px
        // and the selected one is 36.
        int tw = screenWidth / tn, extra = screenWidth % tn;
        int prev = 0, sel = -1;
        for (int j = 0; j < tn; j++) {
            int cw = tw;
            prev += cw;
            if (currentIndex == j) {
                prev += extra;
            }
            // An x exactly on a boundary selects the left tab. An x past the last edge leaves sel
            // at -1, and the selection stays unchanged.
            if (i <= prev) {
                sel = j;
                break;
            }
        }
        if (sel >= 0 && sel < tn) {
            currentIndex = sel;
            markDirty();
        }
    }

    private boolean isLoading() {
        // busy 2 is the repeat state set by onKeyRepeated.
        if (busy == 2) {
            return true;
        }
        return false;
    }

    /**
     * The key and its state are set together under the object's lock. scrollPos counts every such
     * update.
     */
    private synchronized void setPendingState(int keyCode, int state) {
        pendingIndex = keyCode;
        busy = (byte) state;
        scrollPos++;
    }

    public final void onKeyReleased(int keyCode) {
        // With busy at 0, the finally block of onPaintLayer replays nothing.
        setPendingState(keyCode, 0);
        if (isEditable()) {
            handleKeyAction(keyCode, 0);
        } else {
            markDirty();
        }
    }

    public final void onKeyRepeated(int keyCode) {
        try {
            if (busy != 2) {
                // markDirty is requested only on the first repeat, when busy turns to 2. Later
                // repeats just overwrite the pending key, and the next paint replays the latest
                // one.
                setPendingState(keyCode, 2);
                markDirty();
            } else {
                setPendingState(keyCode, 2);
            }
        } catch (Exception e) {
        }
    }

    public final void onKeyPressed(int keyCode) {
        try {
            if (isEditable()) {
                setPendingState(keyCode, 1);
                handleKeyAction(keyCode, 1);
                return;
            }

            // In editable mode this path is skipped, so lastKeyTime and the '#' prefix are left
            // untouched.
            long delta = System.currentTimeMillis() - lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            int action = translateKey(keyCode, false);
            // '#' is a prefix: the next key within two seconds uses the alternate mapping
            if (keyCode == '#') {
                if (!exitRequested) {
                    exitRequested = true;
                    return;
                }
            }
            // delta counts from the previous press of any key, and the '#' that armed the prefix
            // also updated lastKeyTime. A second '#' after more than 2000 ms does not re-arm. It
            // falls through with the normal mapping and clears the flag.
            if (exitRequested && delta <= 2000) {
                action = translateKey(keyCode, true);
            }
            exitRequested = false;
            // While busy is not 0, the action is only stored. The finally block of onPaintLayer
            // replays it after the next paint.
            if (busy != 0) {
                setPendingState(action, 1);
            } else {
                dispatchCommand(action, 0);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        }
    }

    private void dispatchCommand(int keyCode, int state) {
        currentTab().dispatchKey(keyCode, state);
    }

    public final void commandAction(Command command, Item item) {
        // Commands on items other than text fields are ignored.
        if (item instanceof TextField) {
            TextField f = (TextField) item;
            if (command == clearCommand2) {
                f.setString("");
            } else if (command == openCommand || command == editCommand) {
                // The displayable shown now is pushed onto backStack before goToPage(0) replaces
                // it.
                backStack.push(display.getCurrent());
                goToPage(0);
            } else if (command == clearCommand) {
                saveSearch(f.getString(), null);
            }
        }
    }

}
