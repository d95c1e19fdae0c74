/*
 * Builds a cascading menu and draws it as side-by-side columns, one column for each level from the
 * top level down to the selected node. addNode links each node into a first-child/next-sibling
 * tree under a hidden root and also appends it to items, whose index is the selection number.
 * paint draws the columns and writes each visible row's rectangle into its node. handleTap
 * hit-tests against those rectangles, so it needs a prior paint. handleCommand moves the selection
 * or runs a leaf's command, and open must come before close because close restores the soft-key
 * commands that open saved.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TreeMenu {
    /**
     * Flat list of every node in insertion order; selectedIndex indexes it, and indexOf maps nodes
     * back to indices.
     */
    private Vector items = null;
    private AppHost host = null;
    private PageCanvas page = null;
    private Command2 savedLeft = null;
    private Command2 savedRight = null;
    /** 1: popup menu; negative values route commands through AppHost.dispatchCommand */
    private byte mode = 0;

    int selectedIndex = 0;
    /**
     * Set to 1 by open and to 0 by close.
     */
    byte active = 0;

    private TreeNode root = null;
    /**
     * Anchor point of the top-level column; paint overwrites it unless mode is 1.
     */
    int originX = -1,
            originY = -1;
    /**
     * Running draw position that each drawLevel call passes on to the column drawn after it.
     */
    private int drawX = -1,
            drawY = -1;

    public TreeMenu(int nItems, AppHost canvas) {
        // The nItems argument is not used here; the capacity is always 40 and the mode is 0.
        this(40, (byte) 0, canvas);
    }

    public TreeMenu(int nItems, byte mode, AppHost canvas) {
        this.host = canvas;
        this.root = new TreeNode();
        this.root.label = "root";
        this.items = new Vector(nItems);
        this.mode = mode;
    }

    /**
     * A null parent means the top level. The node is appended after the last existing sibling by
     * walking the sibling chain, so siblings keep insertion order, and duplicate labels are
     * allowed.
     */
    public final TreeNode addNode(String label, byte command, TreeNode parent) {
        TreeNode node = new TreeNode();
        node.label = label;
        node.commandId = command;
        if (parent == null) {
            parent = this.root;
        }
        node.parent = parent;
        if (parent.firstChild != null) {
            TreeNode child = parent.firstChild;
            while (child.next != null) {
                child = child.next;
            }
            child.next = node;
        } else {
            parent.firstChild = node;
        }
        this.items.addElement(node);
        return node;
    }

    /**
     * Layout coordinates are written into the nodes during painting, and handleTap relies on
     * them afterwards.
     */
    public final void paint(TranslatedGraphics g) {
        // Outside popup mode the menu is anchored to the bottom-left corner, 4 pixels above the
        // soft-key bar (the popups are clipped there). In popup mode the caller sets the origin.
        if (mode != 1) {
            originX = 2;
            originY = AppHost.bodyTop - 4;
        }

        // Marking every node as unplaced (-1) lets hitTest treat rows from columns that are not
        // drawn this frame as invisible.
        if (items != null && items.size() != 0) {
            int len = items.size();
            for (int i = 0; i < len; i++) {
                TreeNode n = (TreeNode) items.elementAt(i);
                n.x = (short) -1;
                n.y = (short) -1;
                n.width = (short) -1;
                n.height = (short) -1;
            }
        }
        drawX = originX;
        drawY = originY;

        TreeNode node = null;
        Stack stack = new Stack();
        int idx = selectedIndex;
        // An out-of-range selection falls back to item 0, so the menu needs at least one node
        // before painting.
        if (idx < 0 || idx >= items.size()) {
            idx = 0;
        }
        node = (TreeNode) items.elementAt(idx);
        // The stack receives the selected node and then each ancestor below root, so popping draws
        // the top-level column first; a node at depth 3 yields three columns.
        do {
            stack.push(node);
            node = node.parent;
        } while (node != null && node != root);

        while (stack.size() != 0) {
            node = (TreeNode) stack.pop();
            drawLevel(node, g);
        }
    }

    /**
     * drawLevel overwrites this with the font width of a fixed sample string on every column it
     * draws.
     */
    public static int minItemWidth = 60; // minimum column width

    // Draws the column holding the node and its siblings, then moves the draw position right of it.
    private void drawLevel(TreeNode node, TranslatedGraphics g) {
        int x = drawX, y = drawY;

        TreeNode child = node.parent.firstChild;
        int columnWidth = 0;
        int selectedRow = 99999;
        Vector siblings = new Vector(8);
        Font font = g.graphics.getFont();
        int rowHeight = font.getHeight();
        // Finds the widest sibling label and the row position of the node on this path among its
        // siblings.
        while (child != null) {
            int w = font.stringWidth(child.label);
            if (columnWidth < w) {
                columnWidth = w;
            }
            if (child == node) {
                selectedRow = siblings.size();
            }
            siblings.addElement(child);
            child = child.next;
        }
        minItemWidth = font.stringWidth("缀缀缀 ");
        if (columnWidth < minItemWidth) {
            columnWidth = minItemWidth;
        }
        columnWidth += 10;
        rowHeight += 4;
        int totalHeight = 0;
        boolean overflow = false;
        int count = siblings.size();
        totalHeight = count * rowHeight;
        // If all rows do not fit above the soft-key bar, only fitRows - 1 rows are shown. One extra
        // row of height is kept for the two scroll arrows, which take half a row each.
        if (totalHeight > AppHost.bodyTop) {
            overflow = true;
        }
        int columnHeight = totalHeight;
        // For example, with bodyTop 200 and rowHeight 20, fitRows is 10, so 12 siblings (240
        // pixels) overflow and show 9 rows in a column of height 200.
        int fitRows = AppHost.bodyTop / rowHeight;
        if (overflow) {
            count = fitRows - 1;
        }
        if (overflow) {
            columnHeight = (count + 1) * rowHeight;
        }

        if (overflow) {
            // Stored on the parent so that hitTest knows this column has scroll-arrow bands.
            node.parent.overflow = 1;
        }

        // The top-level column grows upward from the origin. Deeper columns overlap the previous
        // one by a quarter of its width, or by half on devices without a pointer, and are pushed up
        // to stay above the bottom margin.
        if (node.parent == root) {
            // The column's bottom edge sits at the origin.
            y -= columnHeight;
        } else {
            // For example, with columnWidth 80 the column shifts left by 20, or by 40 when
            // AppHost.isLargeScreen is false.
            x -= columnWidth >> 2;
            if (!AppHost.isLargeScreen()) {
                x -= columnWidth >> 2;
            }
            if (y + columnHeight > AppHost.bodyTop - 4) {
                y = AppHost.bodyTop - 4 - columnHeight;
            }
        }

        // The clamp to the right edge comes first, so a column wider than the screen ends up at x
        // 0 through the next check.
        if (x + columnWidth > AppHost.screenWidth) { // keep screen;
            x = AppHost.screenWidth - columnWidth;
        }

        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        // ===== 绘制
        int[] ringColors = new int[2];
        ringColors[0] = 0x555555;
        ringColors[1] = 0xaaaaaa;
        // Draws two outline rings at offsets 1 and 2 around the column, each color ORed with
        // colors[5].
        for (int i = 0; i < ringColors.length; i++) {
            g.setColor(ringColors[i] | host.colors[5]);
            int ring = i + 1;
            g.graphics.drawRect(
                    x - ring,
                    y - ring,
                    columnWidth + (ring << 1),
                    columnHeight + (ring << 1));
        }

        g.setColor(host.colors[2]);
        g.graphics.fillRect(x, y, columnWidth, columnHeight);

        g.setColor(host.colors[5]);
        g.graphics.drawRect(x, y, columnWidth, columnHeight);

        // Two shades made from the background colors[2] draw a two-pixel bevel: color1 along the
        // top and left edges and the inner bottom and right lines, and color2 along the outer
        // bottom and right lines.
        int color1 = AppUtils.clearBits(host.colors[2], 0x171717);
        int color2 = AppUtils.clearBits(host.colors[2], 0x303030);
        int x1 = x + columnWidth;
        int y1 = y + columnHeight;

        g.setColor(color1);
        g.graphics.drawLine(x + 1, y + 1, x1 - 1, y + 1);
        g.graphics.drawLine(x + 1, y + 1, x + 1, y1 - 1);
        g.graphics.drawLine(x + 2, y + 2, x1 - 2, y + 2);
        g.graphics.drawLine(x + 2, y + 2, x + 2, y1 - 2);

        g.setColor(color2);
        g.graphics.drawLine(x + 1, y1 - 1, x1 - 1, y1 - 1);
        g.graphics.drawLine(x1 - 1, y + 1, x1 - 1, y1 - 1);
        g.setColor(color1);
        g.graphics.drawLine(x + 2, y1 - 2, x1 - 2, y1 - 2);
        g.graphics.drawLine(x1 - 2, y + 2, x1 - 2, y1 - 2);

        // If the selected row is scrolled out of view, the next column starts at this column's
        // top.
        int selectedY = y;
        int textColor = host.colors[45];

        g.setColor(textColor);
        int firstRow = 0;

        if (overflow) {
            // 画向上箭头
            int arrowX = x + (columnWidth >> 1);
            int arrowY = y + (rowHeight >> 2);
            g.setColor(textColor);
            g.graphics.fillTriangle(
                    arrowX,
                    arrowY - 2,
                    arrowX - 4,
                    arrowY + 3,
                    arrowX + 4,
                    arrowY + 3);
            // Moves the rows down by half a row to leave space for the up arrow.
            y += (rowHeight >> 1);

            // Scrolls only far enough that the selected sibling is the last visible row. For
            // example, with count 5 and selectedRow 7, rows 3 to 7 are shown.
            int hiddenRows = selectedRow - (count - 1);
            if (hiddenRows > 0) {
                firstRow = hiddenRows;
            }
        }

        // Each drawn row stores its rectangle in the node, which hitTest and handleTap use later.
        for (int i = firstRow; i < count + firstRow; i++) {
            TreeNode n = (TreeNode) siblings.elementAt(i);
            n.x = (short) x;
            n.y = (short) y;
            n.width = (short) (columnWidth);
            n.height = (short) rowHeight;

            if (i == selectedRow) {
                selectedY = y;
                g.saveState();
                g.drawGradientRect(host.colors[4],
                        host.colors[3],
                        x + 2,
                        y + 2,
                        columnWidth - 4,
                        rowHeight - 3,
                        0, false);
                g.restoreState();
            }

            if (i == selectedRow)
                g.setColor(host.colors[46]);
            else
                g.setColor(textColor);
            // The label starts 2 pixels in from the column's left edge; the alignment arguments 1
            // and 2 go to drawAlignedText as given.
            g.drawAlignedText(n.label, x + 2, y,
                    columnWidth - 2, rowHeight, 1, 2, false);

            // Rows that have children get a right-pointing triangle, drawn in the background color
            // on the highlighted row.
            if (n.firstChild != null) { // 画向右箭头
                int arrowX = x + columnWidth - 4;
                int arrowY = y + (rowHeight >> 1);
                g.saveState();
                if (i == selectedRow)
                    g.setColor(host.colors[2]);
                else
                    g.setColor(textColor);
                g.graphics.fillTriangle(
                        arrowX + 3,
                        arrowY,
                        arrowX - 2,
                        arrowY + 5,
                        arrowX - 2,
                        arrowY - 5);
                g.restoreState();
            }
            y += rowHeight;
        }

        if (overflow) {
            g.setColor(textColor);
            // 画向下箭头
            int arrowX = x + (columnWidth >> 1);
            // y is now just below the last visible row, so this arrow sits in the bottom half-row
            // that was reserved.
            int arrowY = y + (rowHeight >> 2);
            g.setColor(textColor);
            g.graphics.fillTriangle(
                    arrowX,
                    arrowY + 2,
                    arrowX - 4,
                    arrowY - 2,
                    arrowX + 4,
                    arrowY - 2);
        }

        // The child column lines up with the selected row and begins at this column's right edge,
        // before its own overlap shift.
        drawY = selectedY;

        drawX = x + columnWidth;
    }

    public final void handleTap(int x, int y) {
        Object node = null;
        // path holds the selected node first and then its ancestors, so the deepest column is
        // tested first.
        Vector path = new Vector();
        int idx = selectedIndex;
        if (idx < 0 || idx >= items.size()) {
            idx = 0;
        }
        node = (TreeNode) items.elementAt(idx);
        do {
            path.addElement(node);
            node = ((TreeNode) node).parent;
        } while (node != null && node != root);

        idx = -1;
        // Drops levels from the deepest column upward until one column contains the tap.
        while (path.size() != 0) {
            idx = -1;
            node = (TreeNode) path.elementAt(0);
            idx = hitTest((TreeNode) node, x, y);
            if (idx > -1) {
                break;
            }// if found index
            // if not found,so delete it!
            path.removeElementAt(0);
        }
        if (idx == -1) {
            // A tap outside every drawn column closes the menu.
            close();
            return;
        }

        // area above the first visible item: scroll up
        if (idx == 998) {
            handleCommand(1);
            return;
        }

        // area below the last visible item: scroll down
        if (idx == 999) {
            handleCommand(6);
            return;
        }

        selectedIndex = idx;
        // Selecting and then firing opens a submenu or runs the leaf's command.
        handleCommand(8);
    }

    // Returns the item index under the point, 998/999 for the scroll areas, or -1.
    private final int hitTest(TreeNode node, int x, int y) {
        int i = -1;
        TreeNode child = node.parent.firstChild;
        // The x test is made only when the first sibling has a position; a first sibling that is
        // scrolled out of view skips it.
        if (child.x >= 0) {
            int cx = child.x, cw = child.width;
            if (x < cx || x > cx + cw)
                return -1;
        }
        boolean overflow = node.parent.overflow == 1;
        int add = 0;
        boolean finishUp = false;
        // Half the height of host.font sets the size of the arrow bands above and below the
        // visible rows.
        int half = host.font.getHeight() >> 1;
        while (child != null && !finishUp) {
            if (overflow && add == 0 && child.width > 0) {
                add = 1;
                // For example, with the first visible row at y 110 and half 8, taps at y 102 to
                // 109 return 998.
                if (overflow && y >= child.y - half &&
                        y < child.y) {
                    return 998;
                }
            }
            if (child.width > 0) { // visible item
                if (AppUtils.isInsideRect(x, y,
                        child.x, child.y, child.width, child.height)) {
                    i = items.indexOf(child);
                    return i;
                }

                // The last visible row is the one whose next sibling is missing or not placed; the
                // half-row band below it returns 999.
                if (overflow && !finishUp && (child.next == null || child.next.width < 0)) {
                    finishUp = true;
                    if (overflow) {
                        int bot = child.y + child.height;
                        if (y >= bot && y < bot + half) {
                            return 999;
                        }
                    }
                }
            }
            child = child.next;
        }
        return i;
    }

    // Game actions: 1 up, 2 left, 5 right, 6 down, 8 fire; 49 is the '1' key.
    public final void handleCommand(int command) {
        // The move cases clear this flag because the move helpers mark their own dirty bits; every
        // path still ends with a repaint.
        boolean dirty = true;

        switch (command) {
            case -6:
            case 8:
                if (selectedIndex > items.size() - 1 ||
                        selectedIndex < 0)
                    break;

                TreeNode node = (TreeNode) items.elementAt(selectedIndex);
                byte cmd = node.commandId;
                TreeNode child = node.firstChild;
                if (child != null) {
                    // Firing on a node with children moves the selection into its first child
                    // instead of running anything.
                    moveHorizontal(1);
                    break;
                }

                // The menu closes before the action is sent, so page commands are restored first.
                // A command id of -128 runs nothing. A negative mode is passed to dispatchCommand as
                // the target.
                close();
                if (cmd != -128) {
                    if (mode >= 0) {
                        host.doAction(cmd);
                    } else {
                        host.dispatchCommand(mode, cmd, null);
                    }
                }
                break;
            case 5:
                moveHorizontal(1);
                dirty = false;
                break;
            case 1:
                moveVertical(-1);
                dirty = false;
                break;
            case 6:
                moveVertical(1);
                dirty = false;
                break;
            case 2:
                moveHorizontal(-1);
                break;
            case -7:
                close();
                break;
            case 49:
                // The '1' key closes the menu only in popup mode.
                if (mode == 1) {
                    close();
                }
                break;
            default:
                break;
        }

        if (dirty) {
            host.dirtyFlags |= 0x1e;
        }

        host.repaint();
    }

    private void moveHorizontal(int dir) {
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }

        TreeNode ref = (TreeNode) items.elementAt(selectedIndex);
        if (dir == 1) {
            // Moving right enters the first child; a leaf keeps the current selection.
            if (ref.firstChild != null) {
                selectedIndex = items.indexOf(ref.firstChild);
            }
            host.dirtyFlags |= 16;
            return;
        }
        if (dir == -1) {
            // Moving left goes to the parent, but never to root, so a top-level item stays
            // selected.
            if (ref.parent != null &&
                    ref.parent != root) {
                selectedIndex = items.indexOf(ref.parent);
            }
        }
    }

    private void moveVertical(int dir) {
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }

        TreeNode node = (TreeNode) items.elementAt(selectedIndex);
        int idx = -1;

        if (dir == 1) {
            if (node.next != null) {
                idx = items.indexOf(node.next);
            } else {
                // Moving down from the last sibling wraps to the first.
                idx = items.indexOf(node.parent.firstChild);
            }
        } else if (dir == -1) {
            TreeNode child = node.parent.firstChild;
            if (node == child) {
                // wrap from the first item to the last one
                while (true) {
                    if (node.next == null) {
                        idx = items.indexOf(node);
                        selectedIndex = idx;
                        host.dirtyFlags |= 16;
                        return;
                    }
                    node = node.next;
                }
            } else {
                child = node.parent.firstChild;
                // Finds the previous sibling by walking from the first one; with siblings A, B, C
                // and B selected, A is chosen.
                while (true) {
                    if (child.next == node) {
                        idx = items.indexOf(child);
                        break;
                    }
                    child = child.next;
                }
            }
        }
        selectedIndex = idx;
        host.dirtyFlags |= 16;
    }

    public final void close() {
        selectedIndex = 0;
        active = 0;

        // Needs a preceding open, because the commands saved there are restored through page,
        // which is then cleared.
        this.page.setCommands(savedLeft, savedRight);
        this.page = null;
    }

    public final void open(PageCanvas pg) {
        active = 1;
        this.page = pg;
        savedLeft = pg.getLeftCommand();
        savedRight = pg.getRightCommand();
        // Keeps the left soft key and replaces the right one with host.selectLabel until close.
        pg.setCommands(savedLeft,
                host.selectLabel);
    }

}
