import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * 浏览器主画面控制器。<br>
 * 
 * 处理命令事件、按键事件以及地址输入和候选提示。<br>
 */
public final class AppHost extends RotatableCanvas implements
        CommandListener, ItemCommandListener {
    private Vector           tabs           = new Vector(4);
    public PageCanvas        activeView = null;
    public boolean active          = false;
    private byte             historyMode     = -1;
    private int              currentIndex    = -1;
    public Font              titleFont;
    public Font              smallFont;
    private byte             mode;
    private boolean          shown;
    public TreeMenu          menu;
    private Hashtable              attrs;
    /** 收藏夹 */
    public static Vector bookmarks       = new Vector(8);
    /** 输入过的地址 */
    private static Vector historyUrls   = new Vector(6);
    /** 地址输入框的初始文字 */
    public static String  initialText     = "";
    public Image[]        icons;
    private Object           cursorItem;
    Command2 cmdBack;
    Command2 backCommand2, cmdSave;
    private Command          command;
    private int              position;
    public byte              busy;
    private int              scrollOffsetY;
    private byte             editFlags;
    /** 输入状态：0 普通；1 多次按键字符待确认；2 选中候选项 */
    private byte             inputState;
    /** 光标位置（字符下标） */
    private int              startPos;
    private int              textOffset;
    private Thread           worker;
    /** 正在编辑的地址 */
    private StringBuffer     inputText;
    /** 编辑时的弹出菜单 */
    private TreeMenu         defaultMenu;
    /** 编辑时的右软键命令，按下时作退格 */
    Command2 clearCommand;
    /** 候选项目列表，每一项是一个对象数组：<br>
     * [0] 文字列表，[1] { 匹配起始下标, 匹配终止下标, 类型 } */
    private Vector           candidates;
    /** 选中的候选项下标（-1 表示当前项目为输入框） */
    private short            candidateIndex;
    /** 显示的第一个候选项下标 */
    private short            firstVisible;
    /** 匹配的候选项个数 */
    private byte             candidateCount;
    /** 可以同时显示的候选项个数 */
    private byte             visibleCount;
    /** 为 1 时需要重新匹配候选项 */
    private byte             unmatchCounts;
    private byte             editMode;
    /** 输入框位置：x、y、宽、高 */
    private short[]          editBounds;
    /** 上一次按下的键 */
    private int              currentMode;
    /** [0] 多次按键输入时在字符表中的位置 */
    private short[]          tapState;
    /** 多次按键确认计时，-1 表示停止 */
    private byte             keyTimer;
    /** 上一次按键的处理结果：1 命令；2 导航；3 文字输入；-1 未处理 */
    private byte             lastKeyResult;
    public static int screenWidth  = 0;
    public static int pageHeight = 0;
    public static short deviceFeatures = 0;

    private static final int KEY_SOFT1 = -6;
    private static final int KEY_SOFT2 = -7;
    private static final int KEY_CLEAR = -8;

    /**
     * 把地址加入主机列表；第四个字符为 '.' 的地址同时加入域名列表。<br>
     * 
     * @param host 地址
     * @param hosts 主机列表
     * @param domains 域名列表
     */
    private static void addHost(String host, Vector hosts, Vector domains) {
        // Input that is empty, 2 characters or shorter, or over 2048 characters is ignored.
        if (AppUtils.isEmpty(host) || host.length() <= 2 || host.length() > 2048) {
            return;
        }

        // 去掉 "http://"
        if (host.startsWith("http://")) {
            host = host.substring(7, host.length());
        }

        if (!hosts.contains(host)) {
            hosts.addElement(host);
        }

        if (host.length() > 5 && host.charAt(3) == '.') {
            if (!domains.contains(host)) {
                domains.addElement(host);
            }
        }
    }

    /**
     * 对 String 数组进行归并排序
     * 
     * @param src 备份
     * @param dest 待排序
     * @param beginAt 起始下标
     * @param endAt 终止下标
     * @param sign 源数组与目标数组之间的下标偏移
     * @param offset 比较时跳过的字符数
     */
    private static void sortHostNames(
            String[] src, String[] dest,
            int beginAt, int endAt,
            int sign, int offset) {

        final int length;
        // Runs shorter than 7 are insertion-sorted in place in dest. Any larger run is at least 7
        // long, so med - 1 and med below are always valid.
        if ((length = endAt - beginAt) < 7) {
            for (int i = beginAt; i < endAt; i++) {
                for (int j = i; j > beginAt
                        && compareFrom(dest[j - 1], dest[j], offset) > 0; j--) {
                    final String swp = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = swp;
                }
            }
            return;
        }

        int prevStep = beginAt;
        int currentStep = endAt;
        final int newBeginAt = beginAt + sign;
        final int newEndAt = endAt + sign;
        final int med = (newBeginAt + newEndAt) >> 1;
        sortHostNames(dest, src, newBeginAt, med, -sign, offset);
        sortHostNames(dest, src, med, newEndAt, -sign, offset);

        // If the last element of the left half is not greater than the first of the right, the
        // halves are already in order and are copied across without merging.
        if (compareFrom(src[med - 1], src[med], offset) <= 0) {
            System.arraycopy(src, newBeginAt, dest, prevStep, length);
            return;
        }

        int p = newBeginAt;
        int q = med;
        int r = prevStep;

        while (r < currentStep) {
            // Takes from the left half when the right half is used up, or when the left element is
            // not greater. Ties therefore keep the left element first, which makes the sort
            // stable.
            if (q >= newEndAt
                    || (p < med && compareFrom(src[p], src[q], offset) <= 0)) {
                dest[r] = src[p++];
            } else {
                dest[r] = src[q++];
            }
            r++;
        }
    }

    /**
     * 从指定下标起比较两个字符串
     * 
     * @param s
     *            字符串
     * @param t
     *            字符串
     * @param beginAt
     *            起始下标
     */
    private static int compareFrom(String s, String t, int beginAt) {
        final int sLength = s.length();
        final int tLength = t.length();
        final int length = Math.min(sLength, tLength);

        for (int i = beginAt; i < length; i++) {
            final char cs = s.charAt(i);
            final char ct = t.charAt(i);
            if (cs != ct) {
                return cs - ct;
            }
        }

        return sLength - tLength;
    }

    /**
     * 根据指定的下标从匹配的候选项里查找对应候选项<br>
     * 
     * @param offset 需要查找的下标
     * @return 找到的候选项，结果为下列形式：<br>
     *         <code>[</code>0<code>]</code>String 候选值<br>
     *         <code>[</code>1<code>]</code> int[] { 候选类型 }<br>
     *         查找失败则返回null<br>
     */
    private Object[] findCandidate(int offset) {
        for (int k = 0; candidates != null && k < candidates.size(); k++) {
            final short[] si = (short[]) ((Object[]) candidates.elementAt(k))[1];
            final String[] ss = (String[]) ((Object[]) candidates.elementAt(k))[0];
            int size = 0;

            if (si[0] != -1 && si[1] > si[0]) {
                size = si[1] - si[0];
            }

            if (size > 0) {
                if (offset <= size - 1) {
                    return new Object[] { ss[si[0] + offset], new int[] { si[2] } };
                }
                offset -= size;
            }
        }

        return null;
    }

    /**
     * 按输入框里的文字重新匹配各类候选项<br>
     * 类型：1 "www."、"wap."；2 通用域名后缀；3 输入过的主机名；<br>
     * 4 输入过的域名（跳过前四个字符匹配）；5 输入过的地址。<br>
     */
    private void refreshCandidates() {
        if (unmatchCounts == 1) {
            unmatchCounts = 0;
            final String text;
            final int textLength = (text = inputText.toString()).length();

            for (int k = 0; k < candidates.size(); k++) {
                final Object[] tuple = (Object[]) candidates.elementAt(k);

                // Each group's short[] holds { first, end, type }, where [first, end) is the
                // half-open range of matching entries and -1, -1 means no match. Types 1, 3 and 4
                // are prefix-matched against their sorted arrays.
                switch (((short[]) tuple[1])[2]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    final String[] domainNames = (String[]) tuple[0];
                    final short[] s4 = (short[]) tuple[1];
                    int firstSelectedIndex = -1;
                    int lastSelectedIndex = -1;
                    final short type = s4[2];

                    if (type != 2 && type != 5) {
                        // Type 4 entries are domains whose character at index 3 is '.', so
                        // matching skips those first four characters. A domain is only offered
                        // while the input is shorter than four characters and does not already
                        // match the domain from its start.
                        final int offset = type == 4 ? 4 : 0;

                        for (int i = 0; i < domainNames.length; i++) {
                            if (firstSelectedIndex == -1
                                    && domainNames[i].length() - offset >= textLength
                                    && textLength != 0
                                    && domainNames[i].startsWith(text, offset)
                                    && (type != 4 || textLength < offset
                                            && !domainNames[i].startsWith(text))) {
                                firstSelectedIndex = i;
                            }

                            /** 已排序，遇到第一个不再匹配的项目即为终止位置 */
                            if (firstSelectedIndex != -1
                                    && (domainNames[i].length() - offset < textLength
                                            || textLength > 0 && domainNames[i].charAt(offset + textLength - 1) != text.charAt(textLength - 1)
                                            || textLength > 1 && domainNames[i].charAt(offset + textLength - 2) != text.charAt(textLength - 2)
                                            || textLength > 0 && domainNames[i].charAt(offset + (textLength >> 1)) != text.charAt(textLength >> 1))) {
                                lastSelectedIndex = i;
                                break;
                            }
                        }

                        if (firstSelectedIndex != -1
                                && lastSelectedIndex == -1) {
                            lastSelectedIndex = domainNames.length;
                        }

                        s4[0] = (short) firstSelectedIndex;
                        s4[1] = (short) lastSelectedIndex;
                        break;
                    }

                    // Suffixes (type 2) are all offered once the input ends with '.', and typed
                    // addresses (type 5) are all offered only while the input is empty.
                    if (type == 2 && AppUtils.hasText(text) && text.charAt(textLength - 1) == '.'
                            || type == 5 && textLength == 0) {
                        s4[0] = (short) 0;
                        s4[1] = (short) domainNames.length;
                        break;
                    }

                    s4[0] = -1;
                    s4[1] = -1;
                    break;
                }
                default:
                    break;
                }
            }

            final byte prevCount = this.candidateCount;
            int count = 0;
            for (int k = 0; candidates != null && k < candidates.size(); k++) {
                final short[] si = (short[]) ((Object[]) candidates.elementAt(k))[1];
                if (si[0] != -1 && si[1] > si[0]) {
                    count += (si[1] - si[0]);
                }
            }
            candidateCount = (byte) count;

            /** 如果有匹配，自动选中第一个条目 */
            if (candidateCount > 0) {
                inputState = 2;
                this.candidateIndex = 0;
            }
            /** 如果没有匹配，选中输入框 */
            if (candidateCount == 0) {
                this.candidateIndex = -1;
            }
            // When the list shrinks, the extra flags also repaint the area where the longer list
            // used to be drawn.
            if (candidateCount < prevCount) {
                repaintFlag |= 30; /* 2 | 4 | 8 | 16 */
            }

        } // if unmatchCounts == 1

    } // refreshCandidates

    /**
     * 开始地址编辑<br>
     * 进入编辑模式时的初始化动作。<br>
     */
    private void beginEditing() {
        if (isEditable()) {
            return;
        }

        final AppHost pane = this;

        if (pane.defaultMenu == null) {
            pane.defaultMenu = new TreeMenu(4, (byte) -126, pane);
            pane.defaultMenu.addNode(WebClient.labels[0],
                    (byte) 1, null);
            pane.defaultMenu.addNode(WebClient.labels[1],
                    (byte) 3, null);
            pane.defaultMenu.addNode(WebClient.labels[2],
                    (byte) 4, null);
            pane.defaultMenu.addNode(WebClient.labels[3],
                    (byte) 5, null);
            pane.defaultMenu.addNode(WebClient.labels[4],
                    (byte) 2, null);
        }
        if (pane.clearCommand == null) {
            pane.clearCommand
                             = new Command2(WebClient.labels[5],
                            (short) -1);
        }
        pane.currentTab().setPopup(pane.defaultMenu);
        pane.currentTab().setCommands(pane.cmdBack, pane.clearCommand);
        
        final AppHost host = this;
        if (host.candidates != null) {
            host.candidates.removeAllElements();
            host.candidates = null;
        }

        host.candidates = new Vector(5);

        String[] s = new String[] { "www.", "wap." };
    
        host.candidates.addElement(new Object[] { s, new short[] { -1, -1, 1 } });
        s = new String[] { "com", "cn", "com.cn", "net" };
        host.candidates.addElement(new Object[] { s, new short[] { -1, -1, 2 } });

        final Vector hosts = new Vector();
        final Vector domains = new Vector();

        /** 扫描输入过的地址 */
        for (int k = 0; historyUrls != null && k < historyUrls.size(); k++) {
            addHost((String) historyUrls.elementAt(k), hosts, domains);
        }
        /** 扫描收藏夹中的地址 */
        for (int k = 0; bookmarks != null && k < bookmarks.size(); k++) {
            addHost(((TreeNode) bookmarks.elementAt(k)).url, hosts, domains);
        }

        s = new String[hosts.size()];
        hosts.copyInto(s);
        host.candidates.addElement(new Object[] { s, new short[] { -1, -1, 3 } });

        s = new String[domains.size()];
        domains.copyInto(s);
        host.candidates.addElement(new Object[] { s, new short[] { -1, -1, 4 } });

        s = new String[historyUrls.size()];
        historyUrls.copyInto(s);
        host.candidates.addElement(new Object[] { s, new short[] { -1, -1, 5 } });

        final AppHost zenith = host;
        // Groups sit at indexes 0 to 4 in type order 1 to 5, so indexes 2 and 3 are the host and
        // domain arrays. They are sorted in place, with the copies used as merge scratch space.
        String[] hos = (String[]) ((Object[]) zenith.candidates.elementAt(2))[0];
        String[] dos = (String[]) ((Object[]) zenith.candidates.elementAt(3))[0];
        String[] hos1 = new String[hos.length];
        String[] dos1 = new String[dos.length];

        System.arraycopy(hos, 0, hos1, 0, hos1.length);
        System.arraycopy(dos, 0, dos1, 0, dos1.length);
        sortHostNames(hos1, hos, 0, hos1.length, 0, 0);
        // Domains are sorted from character 4 on, matching the offset that refreshCandidates uses
        // for type 4.
        sortHostNames(dos1, dos, 0, dos1.length, 0, 4);

        editFlags |= 1;

        // The cursor starts at the end of the initial text.
        startPos = initialText == null ? 0 : initialText.length();
        inputText = new StringBuffer(initialText);
        
        final Font focusedFont;
        Font font = (focusedFont = currentTab().getFocusedItem().font) != null ? focusedFont : titleFont;
        
        numpadMapping = false;

        // For example, with screenWidth 240 and a 16-pixel font, the box is at x 4, y pageHeight +
        // 6, with width 232 and height 22.
        editBounds[0] = (short) 4;
        editBounds[1] = (short) (pageHeight + 4 + 2);
        editBounds[2] = (short) (screenWidth - 8);
        editBounds[3] = (short) (2 + font.getHeight() + 4);

        // The timer thread is created once. Later edits wake it through this object's monitor,
        // which is the same one runUpdateLoop waits on.
        if (worker == null) {
            worker = new RefreshThread(this);
            worker.start();
        } else {
            synchronized (this) {
                this.notify();
            }
        }

        editMode = 2;
        repaintFlag |= 30; 

        requestRepaint();
    }

    /**
     * 结束输入<br>
     */
    private void endEditing() {
        // Resets every editing field, including candidateIndex to -1 (the input box) and
        // visibleCount to -1, and restores the page's normal popup menu and commands.
        inputText.setLength(0);
        inputText = null;
        defaultMenu = null;
        clearCommand = null;
        currentTab().setPopup(menu);
        currentTab().setCommands(cmdBack, null);
        editFlags = 0;
        inputState = 0;
        startPos = 0;
        textOffset = 0;

        candidates.removeAllElements();
        candidates = null;
        candidateIndex = -1;
        firstVisible = -1;
        candidateCount = 0;
        visibleCount = -1;
        unmatchCounts = 0;

        icons[6] = null;
        editMode = 0;
        busy = 0;
        currentMode = 0;
        tapState[0] = 0;
        keyTimer = 0;
        numpadMapping = true;
    }

    /**
     * 处理编辑时的按键<br>
     * 软键和弹出菜单交给命令处理；方向键选择候选项或移动光标；<br>
     * 数字键按多次按键方式输入字符，可打印字符直接输入；清除键退格。<br>
     * 
     * @param curr 按下的键
     * @param prev 按键事件类型（1 按下，2 重复）
     */
    private void handleKeyAction(int curr, int prev) {
        // Must be computed before currentMode is overwritten. A different key from last time
        // starts a new multi-tap cycle.
        boolean isToggle = currentMode != curr;
        // Any key restarts the multi-tap confirmation countdown run by runUpdateLoop.
        keyTimer = 0;
        currentMode = curr;

        // While editing, the right soft key shows the clear command, so it acts as backspace.
        if ((curr = translateKeyCode(curr, false, false, false, false)) == KEY_SOFT2
                && currentTab().getRightSoftKey() == clearCommand) {
            curr = KEY_CLEAR;
        }

        switch (prev) {
        case 1:
        case 2: {
            /** 软键或弹出菜单打开时作为命令处理 */
            if (curr == KEY_SOFT1
                    || curr == KEY_SOFT2
                    || currentTab().getPopup().active == 1) {
                dispatchCommand(curr, 0);
                lastKeyResult = 1;
                return;
            }

            switch (curr) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
            case 10:
            case 13:
            case 42:
                switch (curr) {
                case 1:
                    // With no matches, moving up or down only requests a new match. Moving up from
                    // the input box (-1) wraps to the last candidate, and moving up from candidate
                    // 0 returns to the input box.
                    if (candidateIndex == -1 && candidateCount == 0) {
                        unmatchCounts = 1;
                        break;
                    }
                    candidateIndex--;
                    if (candidateIndex == -2) {
                        candidateIndex = (byte) (candidateCount - 1);
                    }
                    break;

                case 2:
                case 5:
                    if (inputState == 2) {
                        Object[] result; 
                        if ((result = findCandidate(candidateIndex)) != null
                                && result[0] != null) {
                            // Accepting a suffix (type 2) appends it to the text, while any other
                            // type replaces the whole text. Only key 5 also moves the cursor to
                            // the end.
                            if (((int[]) result[1])[0] != 2) {
                                inputText.setLength(0);
                            }
                            inputText.append((String) result[0]);
                        }

                        if (curr == 5) {
                            startPos = inputText.length();
                        }

                        unmatchCounts = 1;
                        refreshCandidates();
                        candidateIndex = -1;
                        firstVisible = 0;

                        requestRepaint();
                    } else if (curr == 2) {
                        startPos--;
                        if (startPos < 0) {
                            startPos = 0;
                        }
                    } else {
                        startPos++;
                        if (startPos > inputText.length()) {
                            startPos = inputText.length();
                        }
                    }
                    inputState = 0;
                    break;

                case 6:
                    if (candidateIndex == -1 && candidateCount == 0) {
                        unmatchCounts = 1;
                        break;
                    }
                    candidateIndex++;
                    // Moving down past the last candidate returns to the input box.
                    if (candidateIndex == candidateCount) {
                        candidateIndex = -1;
                    }
                    break;

                case 8:
                case 10:
                case 13:
                    performEditAction(1);
                    inputState = 0;
                    break;
                case 42:
                    performEditAction(4);
                    break;
                default:
                    break;
                }

                /** 让选中的候选项保持在可见范围内 */
                if (visibleCount != -1 && candidateIndex != -1) {
                    // For example, with visibleCount 4 and candidateIndex 5, firstVisible becomes
                    // 2 so that 2 to 5 are shown.
                    if (candidateIndex - firstVisible > visibleCount - 1) {
                        firstVisible = (short) (candidateIndex - (visibleCount - 1));
                    }
                    if (candidateIndex < firstVisible) {
                        firstVisible = candidateIndex;
                    }
                    inputState = 2;
                } else if (candidateIndex == -1) {
                    inputState = 0;
                    firstVisible = -1;
                }

                lastKeyResult = 2;
                requestRepaint();
                return;
            default:
                break;
            }

            final short[] u21 = this.tapState;

            boolean handled;
            boolean prior = false;
            if (curr == KEY_CLEAR || curr == 127) {
                backspace();
                handled = true;
            } else if (curr >= '0' && curr <= '9' + 1
                    || (prior = curr >= 32 && curr <= 126)) {
                /** 可打印字符或带硬键盘时数字键直接输入 */
                final boolean def = prior
                        || curr >= '0' && curr <= '9' + 1
                        && AppUtils.hasBits(deviceFeatures, 32);

                if (prev != 1 && !def) {
                    // A held key replaces the pending character with the last entry of that key's
                    // table.
                    if (prev == 2 && inputState == 1) {
                        final char m = keypadChars[curr - '0'][keypadChars[curr - '0'].length - 1];
                        final char r = inputText.charAt(startPos - 1);
                        inputText.setCharAt(startPos - 1, m);
                        if (r != m) {
                            requestRepaint();
                        }
                        inputState = 1;
                    }
                } else {
                    if (isToggle) {
                        u21[0] = 0;
                    }

                    // Each press on the same key steps through its table and wraps around. For
                    // example, with three characters the index runs 0, 1, 2, then back to 0.
                    final char ch = def ? (char) curr
                            : keypadChars[curr - '0'][u21[0]++ % keypadChars[curr - '0'].length];

                    // Keeps the press count from growing without limit on long runs of the same
                    // key.
                    u21[0] &= 127;

                    // A repeated press on the same key while a character is pending replaces the
                    // character before the cursor. Otherwise a new character is inserted and the
                    // cursor advances.
                    if (inputState == 1 && !isToggle && !def) {
                        inputText.setCharAt(startPos - 1, ch);
                    } else {
                        inputText.insert(startPos, ch);
                        startPos++;
                    }

                    inputState = (byte) (def ? 0 : 1);
                }

                unmatchCounts = 1;
                handled = true;
            } else {
                handled = false;
            }

            if (handled) {
                lastKeyResult = 3;
                requestRepaint();
                return;
            }

            lastKeyResult = -1;
            break;
        }
        default:
            break;
        }

    } // handleKeyAction

    /**
     * 编辑时的计时线程主循环<br>
     * 多次按键停顿后确认输入的字符并重新匹配候选项；不在编辑时等待唤醒。<br>
     */
    static void runUpdateLoop(AppHost host) {
        final AppHost host0 = host;

        int lastOffset = host.scrollOffsetY;

        // keyTimer counts 50 ms ticks, and reaching 8 ticks (about 400 ms) confirms the pending
        // multi-tap character. Ticks are not counted on a pass where scrollOffsetY changed or
        // while busy is nonzero, and -1 stops the count.
        while (true) {
            try {
                if (lastOffset != host0.scrollOffsetY) {
                    lastOffset = host0.scrollOffsetY;
                } else {
                    if (host0.keyTimer == 8) {
                        host0.keyTimer = -1;
                        host0.tapState[0] = 0;
                        if (host0.inputState == 1) {
                            host0.inputState = 0;
                        }
                        host0.refreshCandidates();
                        // No repaint is requested here after a key handled as a command.
                        if (host0.lastKeyResult != 1) {
                            host0.requestRepaint();
                        }
                    } else if (host0.keyTimer != -1 && host0.busy == 0) {
                        host0.keyTimer++;
                    }
                }

                // The thread polls only while editing. Otherwise it blocks until beginEditing
                // notifies it.
                if (host0.isEditable()) {
                    Thread.sleep(50L);
                } else {
                    synchronized (host0) {
                        host0.wait();
                    }
                }
            } catch (Throwable silent) {
            }
        }
    }

}
