import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Top-level canvas that owns the browser tabs and builds the built-in pages (start page, waiting
 * page, messages, page attributes, SMS form and settings) by writing layout operations into a
 * Page.
 */
public final class AppHost extends RotatableCanvas implements CommandListener, ItemCommandListener {
    private Vector tabs = new Vector(4);
    private PageCanvas homeTab = null;
    private byte historyMode = -1;

    private byte mode;
    private boolean busy2;
    public String currentUrl;
    private Hashtable attributes;

    /**
     * Shared across all instances. addLog appends to it and caps it at 20 entries, oldest first,
     * so the initial capacity of 8 only sets the first growth point.
     */
    public static Vector bookmarks = new Vector(8);
    public static String initialText = "";
    public static String currentUrl2 = "";
    private ResponseSink pageInfo;

    Command2 cmdBack,    cancelCommandHolder, bookmarkLabel;
    private Command backCommand2;

    private int scrollPos;
    private long lastUpdate;
    public static int contentWidth = 0;

    /**
     * Used as the form group name on the start page, so a submit from that page is identified by
     * this key.
     */
    public static String searchPageKey = "startpage_search";

    /**
     * Builds a page showing a single connect message. Any layout failure is dropped, so the page
     * keeps only what was written before the failure.
     */
    private static void writeWaitingPage(Page page) {
        page.addFlags(1);
        page.setName("ext:waiting");
        page.pageType = (byte) 4;

        String msg = WebClient.connectMessages[13];
        byte[] data = AppUtils.toUtf8Bytes(msg);

        try {
            TypesetEngine layout = TypesetEngine.create(page);
            layout.initPage(512, 0);
            layout.newLine();
            layout.appendText(data);
            layout.updateScroll();
        } catch (Exception ex) {
        }
    }

    private static void writeStartPage(Page page) {
        try {
            page.setName("ext:startpage");
            page.pageType = (byte) 2;

            TypesetEngine layout = TypesetEngine.create(page);
            layout.initPage(512, 3);

            layout.newLine();

            // The image op reserves space using the size of the same icon that is registered on
            // the next line. Both calls must use the same name so the reserved box and the image
            // match.
            int iconW = AppUtils.nextIcon.getWidth();
            int iconH = AppUtils.nextIcon.getHeight();
            layout.addImageOp("ext:ucweblogo".getBytes("UTF-8"), iconW, iconH, true, -1, null);
            layout.addImage("ext:ucweblogo", AppUtils.nextIcon);

            // The keyword field is bound to this group and submits with it. The "ext:uip" field
            // below passes -1, so it belongs to no group.
            int formId = layout.addOpGroup(AppUtils.toUtf8Bytes(searchPageKey), null, null, (byte) 1, (byte) 0);

            byte[] keywordName = AppUtils.toUtf8Bytes("keyword");
            layout.addFormField(keywordName, currentUrl2, keywordName, WebClient.miscLabels[3], 1, formId);

            byte[] uipName = AppUtils.toUtf8Bytes("ext:uip");
            layout.addFormField(uipName, initialText, uipName, WebClient.miscLabels[2], 1, -1);

            layout.beginBlock();
            layout.addAction(WebClient.miscLabels[4], 1);
            layout.closeLink();
            layout.beginBlock();

            layout.beginBlock();
            layout.addAction(WebClient.miscLabels[5], 1);
            layout.closeLink();
            layout.beginBlock();
            layout.updateScroll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subtype -110 builds the info page and refreshes the view itself. Every other subtype only
     * fills the page and leaves the refresh to the caller. Subtypes 0 and 2 share one background
     * label, 1 uses another, and any other value gets none.
     */
    public final void writeMessage(Page page, String[] messageLines, int subtype) {
        if (subtype == -110) {
            page.addFlags(7);
            page.setName("ext:OMA");
            page.pageType = (byte) 4;

            try {
                TypesetEngine layout = TypesetEngine.create(page, true, (byte) 1);
                layout.initPage(512, 0);

                layout.newLine();
                layout.setBackgroundData(AppUtils.toUtf8Bytes(WebClient.omaLabels[0]));
                layout.addLabeledText(WebClient.omaLabels[1], null);
                layout.beginBlock();

                // Without page info only the header rows are written.
                if (this.pageInfo != null) {
                    layout.addLabeledText(WebClient.omaLabels[2], this.pageInfo.title);
                    layout.addLabeledText(WebClient.omaLabels[3], this.pageInfo.contentType);
                    // Integer division truncates, so 1536 bytes shows as "1k" and anything under
                    // 1024 shows as "0k".
                    layout.addLabeledText(WebClient.omaLabels[4], new StringBuffer().append(this.pageInfo.size / 1024).append("k").toString());
                    layout.addLabeledText(WebClient.omaLabels[5], this.pageInfo.lastModified);
                    layout.addLabeledText(WebClient.omaLabels[6], this.pageInfo.encoding);
                    layout.addLabeledText(WebClient.omaLabels[7], this.pageInfo.server);
                    layout.addLabeledText(WebClient.omaLabels[8], null);
                    layout.addLabeledText(WebClient.omaLabels[9], null);
                }
                layout.updateScroll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            updateView();
            return;
        }
        try {
            page.addFlags(7);
            page.setName("ext:msg");
            page.pageType = (byte) 0;
            page.flagMask = (short) 1023;

            String[] labels = WebClient.miscLabels;
            TypesetEngine layout2 = TypesetEngine.create(page, true, (byte) 1);
            layout2.initPage(512, 0);
            layout2.newLine();

            switch (subtype) {
                case 0:
                case 2:
                    byte[] warningMsg = labels[29].getBytes("UTF-8");
                    layout2.setBackgroundData(warningMsg);
                    break;
                case 1:
                    byte[] infoMsg = labels[70].getBytes("UTF-8");
                    layout2.setBackgroundData(infoMsg);
                    break;
                default:
                    break;
            }

            // Each line is closed with beginBlock so lines never run together. A null array or
            // null element throws inside the try, and the lines after it are not written.
            for (int i = 0; i < messageLines.length; i++) {
                byte[] lineData = messageLines[i].getBytes("UTF-8");
                layout2.appendText(lineData);
                layout2.beginBlock();
            }
            layout2.updateScroll();
        } catch (Exception ex) {
        }
    }

    /**
     * Needs a selected tab with a focused item, since the item's fields are read without a null
     * check. Each row is a coloured caption, then the value or " " when it is missing. A copy
     * anchor ("ext:cp:" plus the value) is added only when the value exists.
     */
    private final void writeAttributes(Page page) {
        PageCanvas tab = getSelectedTab();
        Page link = tab.getFocusedItem();

        page.setName("ext:pg_attribute");
        page.pageType = (byte) 4;

        try {
            TypesetEngine layout = TypesetEngine.create(page, true, (byte) 1);
            layout.initPage(512, 0);

            layout.newLine();
            layout.setBackgroundData(AppUtils.toUtf8Bytes(WebClient.miscLabels[42]));

            int colorRef = 11908533;
            // Every pushLink here is matched by popColor before the next block, so the caption
            // colour does not leak into the value.
            layout.pushLink(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[56]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(link.extra == null ? AppUtils.toUtf8Bytes(" ") : link.extra);
            layout.beginBlock();

            layout.pushLink(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[53]));
            layout.popColor(true);
            layout.beginBlock();

            String name = link.name == null ? " " : link.name;
            layout.appendText(AppUtils.toUtf8Bytes(name));
            if (link.name != null) {
                layout.addTextWithAnchor(WebClient.menuTexts[35], new StringBuffer().append("ext:cp:").append(name).toString());
            }
            layout.beginBlock();

            // lastIndex of -1 skips both the address row and the label row. Only the count and the
            // memory rows follow.
            if (link.lastIndex != -1) {
                String data = tab.readString(link, link.lastIndex);

                layout.pushLink(colorRef, true);
                layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[54]));
                layout.popColor(true);
                layout.beginBlock();
                layout.appendText(data == null ? AppUtils.toUtf8Bytes(" ") : AppUtils.toUtf8Bytes(data));
                if (data != null) {
                    layout.addTextWithAnchor(WebClient.menuTexts[35], new StringBuffer().append("ext:cp:").append(data).toString());
                }
                layout.beginBlock();

                Object[] pair = tab.readLabel(link);
                // Only the first element of the returned pair is shown. A null pair is treated
                // like a missing label.
                Object labelVal = pair == null ? null : pair[0];
                boolean isNull = labelVal == null;
                String labelStr = isNull ? " " : (String) labelVal;

                layout.pushLink(colorRef, true);
                layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[55]));
                layout.popColor(true);
                layout.beginBlock();
                layout.appendText(AppUtils.toUtf8Bytes(labelStr));
                if (!isNull) {
                    layout.addTextWithAnchor(WebClient.menuTexts[35], new StringBuffer().append("ext:cp:").append(labelStr).toString());
                }
                layout.beginBlock();
            }

            layout.pushLink(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[57]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(AppUtils.toUtf8Bytes(String.valueOf(link.pending.size())));
            layout.beginBlock();

            layout.pushLink(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[58]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(AppUtils.toUtf8Bytes(String.valueOf(link.capacity)));
            layout.beginBlock();

            layout.pushLink(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[59]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(AppUtils.toUtf8Bytes(AppUtils.formatSize((int) Runtime.getRuntime().totalMemory())));
            layout.beginBlock();

            layout.pushLink(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[60]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(AppUtils.toUtf8Bytes(AppUtils.formatSize((int) Runtime.getRuntime().freeMemory())));
            layout.beginBlock();

            layout.updateScroll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the SMS form, adds it to the current tab and refreshes the view. The sender line is
     * written only when it is non-empty.
     */
    private final void sendSms(String sender, String prefilledNumber, String prefilledText) {
        try {
        PageCanvas tab = currentTab();
        Page page = new Page();
        page.setName("ext:sms");
        page.pageType = (byte) 4;

        String[] labels = WebClient.miscLabels;
        TypesetEngine layout = TypesetEngine.create(page);
        layout.initPage(512, 0);

        layout.newLine();
        layout.setBackgroundData(labels[28].getBytes("UTF-8"));

            // The number field, the text field and the send button all take this group id, so they
            // submit together as "ext:sms".
            int formId = layout.addOpGroup(AppUtils.toUtf8Bytes("ext:sms"), null, null, (byte) 1, (byte) 0);

        if (AppUtils.notEmpty(sender)) {
                layout.appendText(sender.getBytes("UTF-8"));
                layout.addLineBreak();
                layout.beginBlock();
        }

            layout.appendText(labels[23].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] numName = AppUtils.toUtf8Bytes("ext:num");
            byte[] numValue = AppUtils.toUtf8Bytes(prefilledNumber);
            layout.addInputField(numName, numValue, numName, (byte) 1, 0, 1024, 0, formId, -1, false, false, false);
            layout.appendText(labels[24].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] txtName = AppUtils.toUtf8Bytes("txt");
            byte[] txtValue = AppUtils.toUtf8Bytes(prefilledText);
            layout.addInputField(txtName, txtValue, txtName, (byte) 4, 0, 1024, 18, formId, -1, false, false, false);
            byte[] sendName = AppUtils.toUtf8Bytes("send");
            layout.addSubmitButton(sendName, AppUtils.toUtf8Bytes(labels[25]), formId, (byte) 4, sendName);
            layout.appendText("  ".getBytes("UTF-8"));
            tab.addPage(page);
            // The back command is set before updateView so the new page is drawn with its commands
            // in place.
            tab.setCommands(this.cmdBack, null);

            updateView();
        } catch (Exception ex) {
        }
    }

    /**
     * Each radio group offers its option index as the value string and preselects the option whose
     * index equals the stored setting. The same setting is also passed as the selected index, so
     * the stored values must stay within each option list.
     */
    private static void writeSettings(Page page) {
        try {
            page.pageType = (byte) 4;
        String[] labels = WebClient.settingLabels;
            TypesetEngine layout = TypesetEngine.create(page);
            layout.initPage(512, 0);
        int headerBg = 4620980;
        int headerFg = 16777215;

            layout.newLine();
            layout.setBackgroundData(labels[24].getBytes("UTF-8"));

        // Section header: the colour and link colour are pushed, then reset in reverse order. The
        // same pairing repeats for each header.
        layout.pushLink(headerBg, true);
        layout.setLinkColor(headerFg);
        layout.appendTextAt2(AppUtils.toUtf8Bytes(WebClient.menuTexts[18]), -1);
        layout.resetLinkColor();
        layout.popColor(true);
        layout.addLineBreak();

            String[] skinLabels = WebClient.themeLabels;
            layout.appendText(skinLabels[0].getBytes("UTF-8"));
            // The first theme label is the caption, so there is one option fewer than labels. For
            // example, 5 labels give options "0" to "3".
            Vector skinItems = new Vector(skinLabels.length - 1);
            for (int i = 0; i < skinLabels.length - 1; i++) {
                skinItems.addElement(TypesetEngine.makeChoice(skinLabels[i + 1], String.valueOf(i), RecordSettings.bookmarkMode == i));
        }
            byte[] skinName = "ext:skin".getBytes("UTF-8");
            layout.addRadioGroup(skinName, skinName, false, false, -1, -1, RecordSettings.bookmarkMode, skinItems, contentWidth);

            layout.appendText(labels[0].getBytes("UTF-8"));
            Vector historyItems = new Vector(3);
            for (int i2 = 0; i2 < 3; i2++) {
                historyItems.addElement(TypesetEngine.makeChoice(labels[i2 + 1], String.valueOf(i2), RecordSettings.historyMode == i2));
        }
            byte[] fontName = "ext:bs_font".getBytes("UTF-8");
            layout.addRadioGroup(fontName, fontName, false, false, -1, -1, RecordSettings.historyMode, historyItems, contentWidth);

            layout.appendText(labels[14].getBytes("UTF-8"));
            // Index 0 is a text label and 1 to 6 are fixed sizes, so the stored value ranges 0 to
            // 6.
            String[] sizeLabels = {labels[35], "8K", "15K", "25K", "50K", "100K", "200K"};
            Vector sizeItems = new Vector(7);
            for (int i3 = 0; i3 < 7; i3++) {
                sizeItems.addElement(TypesetEngine.makeChoice(sizeLabels[i3], String.valueOf(i3), RecordSettings.fontSize == i3));
        }
            byte[] sizeFieldName = "ext:bs_data_size".getBytes("UTF-8");
            layout.addRadioGroup(sizeFieldName, sizeFieldName, false, false, -1, -1, RecordSettings.fontSize, sizeItems, contentWidth);

            layout.appendText(labels[4].getBytes("UTF-8"));
            Vector imageItems = new Vector(5);
            for (int i4 = 0; i4 < 5; i4++) {
                imageItems.addElement(TypesetEngine.makeChoice(labels[i4 + 5], String.valueOf(i4), RecordSettings.maxHistory == i4));
        }
            byte[] imageFieldName = "ext:bs_image".getBytes("UTF-8");
            layout.addRadioGroup(imageFieldName, imageFieldName, false, false, -1, -1, RecordSettings.maxHistory, imageItems, contentWidth);

            layout.appendText(labels[40].getBytes("UTF-8"));
            Vector tscItems = new Vector(2);
            for (int i5 = 0; i5 < 2; i5++) {
                tscItems.addElement(TypesetEngine.makeChoice(labels[i5 + 41], String.valueOf(i5), RecordSettings.downloadMode == i5));
        }
            byte[] tscName = "ext:tsc".getBytes("UTF-8");
            layout.addRadioGroup(tscName, tscName, false, false, -1, -1, RecordSettings.downloadMode, tscItems, contentWidth);

            layout.appendText(labels[43].getBytes("UTF-8"));
            Vector colorItems = new Vector(4);
            String[] colorLabels = {"4", "8", "12", "15"};
            for (int i6 = 0; i6 < 4; i6++) {
                colorItems.addElement(TypesetEngine.makeChoice(
                    new StringBuffer().append(colorLabels[i6]).append(WebClient.miscLabels[31]).toString(),
                    String.valueOf(i6), 
                    RecordSettings.colorScheme == i6));
        }
            byte[] colorName = "ext:scroll".getBytes("UTF-8");
            layout.addRadioGroup(colorName, colorName, false, false, -1, -1, RecordSettings.colorScheme, colorItems, contentWidth);

            byte[] scriptName = "ext:bs_full_screen".getBytes("UTF-8");
            layout.addCheckbox(scriptName, scriptName, -1, RecordSettings.scriptsEnabled, (byte) 2, scriptName, false, false);

            layout.appendText(labels[23].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] styleName = "ext:us_fol".getBytes("UTF-8");
            layout.addCheckbox(styleName, styleName, -1, RecordSettings.toolbarStyle == 1, (byte) 2, styleName, false, false);
            layout.appendText(labels[34].getBytes("UTF-8"));
            layout.beginBlock();

            layout.pushLink(headerBg, true);
            layout.setLinkColor(headerFg);
            layout.appendTextAt2(AppUtils.toUtf8Bytes(WebClient.menuTexts[19]), -1);
            layout.resetLinkColor();
            layout.popColor(true);
            layout.addLineBreak();

            layout.appendText(labels[15].getBytes("UTF-8"));
            Vector zoomItems = new Vector(2);
            for (int i7 = 0; i7 < 2; i7++) {
                zoomItems.addElement(TypesetEngine.makeChoice(labels[i7 + 16], String.valueOf(i7), RecordSettings.zoomLevel == i7));
        }
            byte[] zoomName = "ext:bs_down_type".getBytes("UTF-8");
            layout.addRadioGroup(zoomName, zoomName, false, false, -1, -1, RecordSettings.zoomLevel, zoomItems, contentWidth);

            layout.appendText(labels[30].getBytes("UTF-8"));
            Vector uaItems = new Vector(5);
            // The loop follows the array length, so options "0" to "3" are offered whatever
            // capacity the Vector was given.
            String[] uaLabels = {labels[36], "PHONE UA", "OPENWAVE", "OPERA"};
            for (int i8 = 0; i8 < uaLabels.length; i8++) {
                uaItems.addElement(TypesetEngine.makeChoice(uaLabels[i8 + 0], String.valueOf(i8), RecordSettings.homePageType == i8));
        }
            byte[] uaName = "ext:bh_uat".getBytes("UTF-8");
            layout.addRadioGroup(uaName, uaName, false, false, -1, -1, RecordSettings.homePageType, uaItems, contentWidth);

            layout.appendText(labels[45].getBytes("UTF-8"));
            Vector proxyItems = new Vector(5);
            // The second option's text is labels[46] with "1" appended.
            String[] proxyLabels = {labels[44], new StringBuffer().append(labels[46]).append(1).toString()};
            for (int i9 = 0; i9 < 2; i9++) {
                proxyItems.addElement(TypesetEngine.makeChoice(proxyLabels[i9 + 0], String.valueOf(i9), RecordSettings.pageZoomMode == i9));
        }
            byte[] proxyName = "ext:pxy".getBytes("UTF-8");
            layout.addRadioGroup(proxyName, proxyName, false, false, -1, -1, RecordSettings.pageZoomMode, proxyItems, contentWidth);

            byte[] linkPreviewName = "ext:bh_shl".getBytes("UTF-8");
            layout.addCheckbox(linkPreviewName, linkPreviewName, -1, RecordSettings.tabLayout == 1, (byte) 2, linkPreviewName, false, false);
            layout.appendText(labels[38].getBytes("UTF-8"));
            layout.beginBlock();

            layout.pushLink(headerBg, true);
            layout.setLinkColor(headerFg);
            layout.appendTextAt2(AppUtils.toUtf8Bytes(WebClient.menuTexts[20]), -1);
            layout.resetLinkColor();
            layout.popColor(true);
            layout.addLineBreak();
            layout.beginBlock();

            layout.appendText(labels[18].getBytes("UTF-8"));
            Vector encodingItems = new Vector(3);
            for (int i10 = 0; i10 < 3; i10++) {
                encodingItems.addElement(TypesetEngine.makeChoice(labels[i10 + 19], String.valueOf(i10), RecordSettings.textEncoding == i10));
        }
            byte[] encodingName = "ext:bs_wap_pre".getBytes("UTF-8");
            layout.addRadioGroup(encodingName, encodingName, false, false, -1, -1, RecordSettings.textEncoding, encodingItems, contentWidth);

            layout.appendText(labels[29].getBytes("UTF-8"));
            Vector responseItems = new Vector(2);
            String[] responseLabels = {new StringBuffer().append("WEB").append(labels[32]).toString(), new StringBuffer().append("WAP").append(labels[32]).toString()};
            for (int i11 = 0; i11 < 2; i11++) {
                responseItems.addElement(TypesetEngine.makeChoice(responseLabels[i11 + 0], String.valueOf(i11), RecordSettings.sortOrder == i11));
        }
            byte[] responseName = "ext:bh_bt".getBytes("UTF-8");
            layout.addRadioGroup(responseName, responseName, false, false, -1, -1, RecordSettings.sortOrder, responseItems, contentWidth);

            layout.appendText(labels[39].getBytes("UTF-8"));
            Vector backlightItems = new Vector(FileStore2.backlightLevels.length);
            // an unset selection defaults to the last level
            if (RecordSettings.lastTabIndex < 0) {
                // This writes the default back into the stored setting, not only into the
                // selection shown.
                RecordSettings.lastTabIndex = (byte) (FileStore2.backlightLevels.length - 1);
            }
            // Levels equal to -1 are shown with labels[44]. Every other level is shown as its
            // number.
            for (int i12 = 0; i12 < FileStore2.backlightLevels.length; i12++) {
                String label12;
                if (FileStore2.backlightLevels[i12] == -1) {
                    label12 = labels[44];
                } else {
                label12 = new StringBuffer().append("").append(FileStore2.backlightLevels[i12]).toString();
            }
                backlightItems.addElement(TypesetEngine.makeChoice(label12, String.valueOf(i12), RecordSettings.lastTabIndex == i12));
        }
            byte[] backlightName = "ext:bs_backlight".getBytes("UTF-8");
            layout.addRadioGroup(backlightName, backlightName, false, false, -1, -1, RecordSettings.lastTabIndex, backlightItems, contentWidth);

            byte[] imagesName = "ext:bs_smooth_roll".getBytes("UTF-8");
            layout.addCheckbox(imagesName, imagesName, -1, RecordSettings.imagesEnabled, (byte) 2, imagesName, false, false);
            layout.appendText(labels[22].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] cookiesName = "ext:bh_dwap".getBytes("UTF-8");
            // The box is checked when cookies are disabled, so the stored flag and the checkbox
            // state are inverted.
            layout.addCheckbox(cookiesName, cookiesName, -1, !RecordSettings.cookiesEnabled, (byte) 2, cookiesName, false, false);
            layout.appendText(labels[31].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] autofillName = "ext:bh_2con".getBytes("UTF-8");
            layout.addCheckbox(autofillName, autofillName, -1, RecordSettings.autoFillEnabled, (byte) 2, autofillName, false, false);
            layout.appendText(labels[26].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] privateName = "ext:bh_ss".getBytes("UTF-8");
            layout.addCheckbox(privateName, privateName, -1, RecordSettings.privateBrowsing, (byte) 2, privateName, false, false);

            layout.appendText(labels[33].getBytes("UTF-8"));
            layout.beginBlock();

            layout.updateScroll();
            // The settings page allocates many temporary byte arrays and vectors.
            AppUtils.runGc();
        } catch (Exception settingsEx) {
        }
    }

    /**
     * Records only pages of type 0 or 1 whose priority is not 999. Other pages are ignored
     * silently.
     */
    public final void addLog(Page logPage) {
        if ((logPage.pageType == (byte) 0 || logPage.pageType == (byte) 1) && AppUtils.getPriority(logPage) != 999) {
            String title = null;
            try {
                // A title that fails to decode is treated like a missing one and gets the default
                // label below.
                title = AppUtils.decodeUtf8(logPage.extra);
            } catch (Exception ex) {
            }
            String url = logPage.name;
            TreeNode entry = new TreeNode();
            // Blank or whitespace-only titles also fall back to the default label.
            if (title != null && title.trim().length() != 0) {
                entry.title = title;
        } else {
                entry.title = WebClient.miscLabels[19];
            }
            entry.kind = logPage.pageType;
            entry.url = url;
            // keep at most 20 entries, dropping the oldest
            if (bookmarks.size() < 20) {
                bookmarks.addElement(entry);
        } else {
                // At the limit the oldest entry at index 0 is dropped before appending, so the
                // size stays at 20 with the newest entry last.
                bookmarks.removeElementAt(0);
                bookmarks.addElement(entry);
            }
        }
    }
}
