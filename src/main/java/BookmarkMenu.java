/*
 * Shows and edits a tree of saved bookmarks and catalogs. Each node is a TreeNode with an id,
 * parentId, flags, label and url, and all nodes sit in one flat Vector where parentId links a node
 * to its catalog and -1 means the root. Views are built as pages through TypesetEngine:
 * sendRequest lists the open catalog, while sendBookmarkAction and the move branch of onMode build
 * form pages. onCommand reads those forms back by page name and field name, changes the Vector and
 * calls save, which rewrites the whole store through saveEntries; loadEntries reads the same
 * binary layout back. Mode 4 draws into its own bound page and menu, other modes use the owning
 * tab's focused page and popup, and static helpers import queued "name|parent|url" lines and
 * export the store in that text form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 书签菜单视图。
 * <p>
 * 管理本地保存的书签与目录，目录可以嵌套，
 * 每个节点拥有名称与URL以及标志位。
 * 书签数据通过{@code RecordSettings.loadBookmarks()}从持久化层加载，
 * 并通过{@link #saveEntries(Vector, int)}写入。
 * </p>
 * <p>
 * 支持的操作包括：添加书签、创建目录、修改、删除、排序、移动到其他目录、导入/导出。
 * </p>
 */
public final class BookmarkMenu extends ViewState {
    /**
     * Confirms the form pages built by sendBookmarkAction and the move page; onCommand picks what
     * to do from the current page's name.
     */
    private Command2 extCommand = null;
    /**
     * Shown with extCommand on form pages; in mode 1 it closes the bookmark view, otherwise it
     * returns to the open catalog's listing.
     */
    private Command2 cancelCommand = null;
    /**
     * Created only in mode 2, where it takes the place of the menu command and opens the focused
     * entry.
     */
    private Command2 selectCommand = null;
    /**
     * Set only in mode 4, from the host's start command, and shown there in place of closeCommand.
     */
    private Command2 homeCommand = null;
    /**
     * Set by save and read by finishEdit, so the host reloads favorites only if something was
     * written while this menu was open.
     */
    private boolean dirty = false;
    
    /**
     * Holds every node of every catalog; the order of nodes sharing a parentId is their display
     * order, which moving up and down changes.
     */
    private Vector entries = new Vector();
    
    /**
     * Last id handed out; a new node takes nextId+1, so the first node in an empty store gets id
     * 1. It is saved and loaded together with the entries.
     */
    private short nextId = 0;
    /**
     * Mode 2 also skips reloading in resetSelection, uses a different heading, and changes what
     * opening a bookmark does.
     */
    private int mode = 0;
    /**
     * Shared by all instances; queueName fills it and importPending consumes it and resets it to
     * null.
     */
    private static Vector pendingNames = null;
    
    /**
     * 以模式1构造书签菜单。
     *
     * @param host       所属宿主
     * @param owner      拥有该菜单的PageCanvas
     * @param itemCount  未使用
     */
    public BookmarkMenu(AppHost host, PageCanvas owner, int itemCount) {
        // Passes no name list and mode 1, so submitting or cancelling an edit closes the menu.
        this(host, owner, null, 1);
    }
    /**
     * 以指定模式构造书签菜单。
     * <p>
     * 模式说明：
     * <ul>
     *   <li>1 - 提交或取消编辑后关闭菜单</li>
     *   <li>2 - 选择模式，不构建弹出菜单</li>
     *   <li>4 - 嵌入页面模式</li>
     * </ul>
     * </p>
     *
     * @param host     所属宿主
     * @param owner    拥有该菜单的PageCanvas
     * @param names    未使用
     * @param mode     菜单模式
     */
    public BookmarkMenu(AppHost host, PageCanvas owner, Vector names, int mode) {
        super(host, owner);
        this.mode = mode;
        // All four commands are built in every mode; only the pair handed to dispatchCommand below
        // is shown.
        menuCommand = new Command2(WebClient.bookmarkStrings[1], (short) -1);
        closeCommand = new Command2(WebClient.bookmarkStrings[2], (short) -1);
        extCommand = new Command2(WebClient.bookmarkStrings[21], (short) -1);
        cancelCommand = new Command2(WebClient.bookmarkStrings[2], (short) -1);
        // Mode 4 and the ordinary modes build the popup menu, while mode 2 builds none and shows
        // select instead of menu.
        if (mode == 4) {
        	homeCommand = host.cmdStart;
        	buildMenu();
            dispatchCommand(menuCommand, homeCommand);
        } else if (mode != 2) {
            buildMenu();       
            dispatchCommand(menuCommand, closeCommand);
        } else {
        	selectCommand = new Command2(WebClient.bookmarkStrings[24], (short) -1);
            dispatchCommand(selectCommand, closeCommand);
        }
    }
    
    /**
     * True only for mode 4; the helpers below use it to choose between this view's own page and
     * menu and those of the owning tab.
     */
    private final boolean isEmbedded() {
    	if (mode == 4) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * In mode 4 the commands go on this view itself; otherwise they go on the tab, and nothing is
     * set when there is no tab.
     */
    private final void dispatchCommand(Command2 first, Command2 second) {
    	if (isEmbedded()) {
    		setCommands(first, second);
    	} else if (tab != null) {
            tab.setCommands(first, second);
    	}
    }
    
    private final TreeMenu getMenu() {
    	if (isEmbedded()) {
    		return menu;
    	}
    	return tab.popup;
    }
    
    private final PageCanvas getPage() {
    	if (isEmbedded()) {
    		return host.currentTab();
    	}
    	return tab;
    }
    
    /**
     * Gives the page whose focus and form fields are read: the bound page in mode 4, the tab's
     * focused item otherwise.
     */
    private final Page getContext() {
    	if (isEmbedded()) {
    		return boundPage;
    	}
    	return getPage().getFocusedItem();
    }
    
    /**
     * Gives the page a view is built into: mode 4 rebuilds its bound page in place, other modes
     * get a fresh Page that releaseContext then hands to the tab.
     */
    private final Page newContext() {
    	if (isEmbedded()) {
    		return boundPage;
    	}
    	return new Page();
    }
    
    private final void releaseContext(Page page) {
    	if (!isEmbedded()) {
    		tab.addPage(page);
    	}
    }
    
    /**
     * Before a view is rebuilt in mode 4, stores the hash of the focused entry's node in
     * scrollOffset so writeEntries can focus it again, or 0 when nothing is focused, then resets
     * the bound page.
     */
    private final void syncSelection() {
    	if (isEmbedded() && boundPage != null) {
    		Choice choice;
        	TreeNode node;
        	if ((choice = currentItem()) != null) {
        		if ((node = findEntry(choice.index)) != null) {
        			scrollOffset = node.hashCode();
                }
        	} else {
            	scrollOffset = 0;
        	}
        	boundPage.reset(true);
    	}
    }
    
    private final void markChanged() {
    	if (!isEmbedded()) {
            host.active = true;
    	}
    }

    /**
     * 从根目录打开书签树。
     *
     * @param page 渲染目标页面
     */
    public final void openRoot(Page page) {
        // Starts at the root and, except in mode 2, reloads entries from the store before the
        // listing is built.
        resetSelection();
        sendRequest(page, "/", (short) -1);
    }
    
    /**
     * 回到根目录；非模式2时从存储重新加载条目。
     */
    public final void resetSelection() {
        selectedIndex = -1;
        if (mode != 2) {
            loadState();
        }
    }
    
    /**
     * 将当前目录下的书签/目录条目写入排版引擎进行渲染。
     * <p>
     * 不在根目录时，先写入一个返回上级目录的" .. "条目。
     * 同时更新页面的焦点位置。
     * </p>
     *
     * @param page    渲染目标页面
     * @param engine  排版引擎
     */
    public final void writeEntries(Page page, TypesetEngine engine) {
        page.layoutMode |= 8;
        page.addFlags(7);
        int count = entries.size();
        if (selectedIndex != -1) {
            TreeNode upEntry;
            upEntry = new TreeNode();
            upEntry.label = " .. ";
            // The up row carries the parent of the open catalog as its id, so choosing it opens
            // that catalog; flags 0x03 include the catalog bit 0x01 that other code tests on real
            // catalogs.
            upEntry.id = findEntry(selectedIndex).parentId;
            upEntry.parentId = selectedIndex;
            upEntry.flags = (byte) 0x03;
            engine.addBookmarkRow(upEntry);
            // With no remembered entry id, or no remembered hash, focus starts at page.maxIndex as
            // it stands after the up row is added.
            if (focusIndex == -1) {
                page.prevFocus = page.focusIndex = page.maxIndex;
            } else if (scrollOffset == 0) {
                page.prevFocus = page.focusIndex = page.maxIndex;
            }
        }
        boolean focused = false;
        for (int i = 0; i < count; i++) {
        	TreeNode node;
        	node = (TreeNode) entries.elementAt(i);
        	int hash = node.hashCode();
            // Every node is checked for focus, but only children of the open catalog, whose
            // parentId equals selectedIndex, become rows.
            if (node.parentId == selectedIndex) {
            	engine.addBookmarkRow(node);
            }
            // Focus goes to the remembered item ID first, then to the entry whose hash matches
            // scrollOffset, as set by syncSelection; once found, later entries keep it.
            if (focusIndex != -1 && focusIndex == node.id) {
                page.prevFocus = page.focusIndex = page.maxIndex;
                focused = true;
            } else if (scrollOffset == hash) {
                page.prevFocus = page.focusIndex = page.maxIndex;
                focused = true;
            } else if (!focused && selectedIndex != -1) {
                page.prevFocus = page.focusIndex = 1;
            } else if (!focused) {
                page.prevFocus = page.focusIndex = 0;
            }
        }
        engine.endBlock();
    }
    
    private void sendRequest(Page page, String name, short catId) {
    	syncSelection();
        // title and selectedIndex are set before the page is built because the heading and
        // writeEntries read them.
        this.title = name;
        this.selectedIndex = catId;
        String[] txt = WebClient.bookmarkStrings;
        try {
            TypesetEngine engine;
            page.setName("ext:bmk");
            page.pageType = 4;
            engine = TypesetEngine.create(page);
            engine.initPage(512, 2);
            engine.newLine();
            String heading = null;
            // Mode 2 puts a different heading string in front of the path.
            if (mode != 2) {
            	heading = txt[0] + " " + title;
            } else {
            	heading = WebClient.bookmarkStrings[13] + " " + title;
            }
            byte[] headData = AppUtils.toUtf8Bytes(heading);
            engine.setTitle(headData);
            writeEntries(page, engine);
            engine.updateScroll();
        } catch (Exception e) {
        }
    }
    
    private TreeNode findEntry(int id) {
        return findEntryIn(entries, id);
    }
    
    /**
     * 在指定条目列表中按ID查找节点。
     *
     * @param list 要搜索的条目列表
     * @param id   目标条目ID
     * @return 匹配的节点；未找到返回null
     */
    private static TreeNode findEntryIn(Vector list, int id) {
        // Linear scan that stops at the first match, so with duplicate ids only the earliest node
        // in list order is found.
        TreeNode result = null;
        int count = list.size();
        for (int i = 0; i < count; i++) {
        	TreeNode node;
            node = (TreeNode) list.elementAt(i);
            if (node.id == id) {
            	result = node;
            	break;
            }
        }
        return result;
    }
    
    /**
     * Builds the select named cl for the add-bookmark form: a preselected option -1 for the root,
     * then every catalog in the whole store, not only the open one, each valued by its id.
     * onCommand parses the chosen value into the new bookmark's parentId.
     */
    private void writeCatalogs(TypesetEngine engine) {
        Vector options = new Vector();
        options.addElement(TypesetEngine.makeOption(WebClient.bookmarkStrings[27], String.valueOf("-1"), true));
        int count = entries.size();
        for (int i = 0; i < count; i++) {
        	TreeNode node;
        	node = (TreeNode) entries.elementAt(i);
        	if ((node.flags & 0x01) == 0x01) {
        		options.addElement(TypesetEngine.makeOption(node.label, String.valueOf(node.id), false));
        	}
        }
        byte[] altText = AppUtils.toUtf8Bytes("cl");
        engine.addSelect(altText, altText, false, false, -1, -1, (byte) 0, options, AppHost.viewWidth);
    }

    /**
     * Builds an edit form into page. The action picks the title, the page name suffix that
     * onCommand reads back, and the fields: n for the name, v for the URL in actions 0 and 2, the
     * catalog select in action 0, and a hidden i holding targetId in actions 2 and 3. Example:
     * action 3 gives page ext:bmk-mod-catalog with fields n and i.
     */
    private void sendBookmarkAction(Page page, int action, byte[] nameData, byte[] urlData, int targetId) {
    	boolean skipOnSelect = false;
    	syncSelection();
        String[] txt = WebClient.bookmarkStrings;
        try {
            TypesetEngine engine;
            byte[] text;
            String view = null;
            String prefix = "ext:bmk";
            engine = TypesetEngine.create(page);
            engine.initPage(512, 2);
            engine.newLine();
            switch (action) {
                // 与0相同，另外附加w字段
	            case 4:
	            	// Falls through into case 0 with action reset, so only the hidden w field
	            	// added below tells the two apart; onCommand turns w into flag 0x10.
	            	skipOnSelect = true;
	            	action = 0;
	            case 0:
	                engine.setTitle(AppUtils.toUtf8Bytes(txt[17]));
	                engine.appendText(AppUtils.toUtf8Bytes(txt[19]));
	                view = "-add-bookmark";
	                break;
	            case 1:
	                engine.setTitle(AppUtils.toUtf8Bytes(txt[18]));
	                engine.appendText(AppUtils.toUtf8Bytes(txt[6]));
	                view = "-add-catalog";
	                break;
	            case 2:
	                engine.setTitle(AppUtils.toUtf8Bytes(txt[22]));
	                engine.appendText(AppUtils.toUtf8Bytes(txt[19]));
	                view = "-mod-bookmark";
	                break;
	            case 3:
	                engine.setTitle(AppUtils.toUtf8Bytes(txt[23]));
	                engine.appendText(AppUtils.toUtf8Bytes(txt[6]));
	                view = "-mod-catalog";
	                break;
	            default:
	            	break;
            }
            // For an action outside 0 to 4, view stays null and the name becomes ext:bmknull,
            // which matches no branch in onCommand.
            page.setName(prefix + view);
            page.pageType = 4;
            page.addFlags(7);
            engine.endBlock();
            text = AppUtils.toUtf8Bytes("n");
            // nameData and urlData are null when the form is opened from the add menu items.
            engine.addTextInput(text, nameData, text, 1, -1, 1024, 0, -1, -1, false, false, false);
            if (action == 0 || action == 2) {
	            engine.appendText(AppUtils.toUtf8Bytes(txt[20]));
	            engine.endBlock();
	            text = AppUtils.toUtf8Bytes("v");
	            engine.addTextInput(text, urlData, text, 1, -1, 1024, 0, -1, -1, false, false, false);
	            if (action == 0) {
		            engine.endBlock();
		            engine.appendText(txt[6].getBytes("UTF-8"));
		            engine.endBlock();
		            writeCatalogs(engine);
	            }
            }
	        // targetId is the entry id that the modify branches of onCommand look up through field
	        // i.
	        if (action == 2 || action == 3) {
		        text = AppUtils.toUtf8Bytes("i");
		        engine.addHiddenField(text, AppUtils.toUtf8Bytes(String.valueOf(targetId)), -1, text);
	        }
	        if (skipOnSelect) {
		        text = AppUtils.toUtf8Bytes("w");
		        engine.addHiddenField(text, AppUtils.toUtf8Bytes(""+1), -1, text);
	        }
	        engine.updateScroll();
        } catch (Exception e) {
        }
    }

    /**
     * 打开根目录视图。
     */
    public final void goRoot() {
        openCatalog((short) -1);
    }
    
    /**
     * Rebuilds the open catalog; because the id does not change, openCatalog keeps focus on the
     * same entry.
     */
    private void reloadCurrent() {
        openCatalog(selectedIndex);
    }
    
    /**
     * 打开或切换到指定目录。
     * <p>
     * 根据目录层级构建完整路径字符串，更新标题显示。
     * 重新打开当前目录时保留焦点位置。
     * </p>
     *
     * @param catalogId 要打开的目录ID，-1表示根目录
     */
    private void openCatalog(short catalogId) {
        // Remembers the focused entry's id only when the same non-root catalog is reopened;
        // switching catalogs or going to the root clears it, so writeEntries falls back to the
        // hash or the default focus.
        if (selectedIndex == catalogId && catalogId != -1) {
            Choice choice = currentItem();
            if (choice != null) {
                focusIndex = (short) choice.index;
            } else {
            	focusIndex = -1;
            }
        } else {
            focusIndex = -1;
        }
        this.selectedIndex = catalogId;
        
        // Walks parent links up to the root pushing labels, then pops them to build the path from
        // the top down. Example: catalog 7 "News" under catalog 3 "Web" under the root pushes
        // News, then Web, and yields /Web/News/.
        short catId = selectedIndex;
        String path = "/";
        Stack stack = new Stack();
        TreeNode node;
        while (catId != -1) {
            node = findEntry(catId);
            stack.push(node.label);
            catId = node.parentId;
        }
        while (stack.size() != 0) {
            String name = (String) stack.pop();
            path = path + name + "/";
        }
        title = path;

        // sendRequest sets title and selectedIndex again, to the same values.
        Page page = newContext();
        sendRequest(page, title, selectedIndex);
        releaseContext(page);
        // The listing's command pair is put back because form pages replace it with extCommand and
        // cancelCommand.
        if (isEmbedded()) {
        	dispatchCommand(menuCommand, homeCommand);
        } else if (mode != 2) {
            dispatchCommand(menuCommand, closeCommand);
        } else {
        	dispatchCommand(selectCommand, closeCommand); 
        }
        getPage().repaint();
    }
    
    /**
     * 显示添加/修改书签或目录的编辑页面。
     *
     * @param action   操作类型（0=添加书签, 1=添加目录, 2=修改书签, 3=修改目录, 4=添加书签并附加w字段）
     * @param nameData  名称文本
     * @param urlData   URL文本
     */
    public final void submitEdit(int action, String nameData, String urlData) {
        // Both texts must be given for either to be used; if one is null, both fields are passed
        // as null. A conversion error also leaves them null.
        byte[] nameBytes = null;
        byte[] urlBytes = null;
        try {
            if (nameData != null && urlData != null) {
                nameBytes = AppUtils.toUtf8Bytes(nameData);
                urlBytes = AppUtils.toUtf8Bytes(urlData);
            }
        } catch (Exception e) {
        }
        Page page = newContext();
        // -1 means no target id; the action codes in the Javadoc match the switch in
        // sendBookmarkAction.
        sendBookmarkAction(page, action, nameBytes, urlBytes, -1);
        releaseContext(page);
        dispatchCommand(extCommand, cancelCommand);
        getPage().fireCommand(6);
    }
    
    /**
     * Reports whether ancestorId lies on the parent chain above nodeId, moving one parent per step
     * until a node whose parentId is -1. Example: node 3 with parent 5, whose parent is -1, gives
     * true for ancestorId 5 and false for ancestorId 3, since nodeId itself is not counted.
     */
    private final boolean isDescendant(int ancestorId, int nodeId) {
        int id = nodeId;
        boolean found = false;
        TreeNode node;
        while ((node = findEntry(id)).parentId != -1) {
            id = node.parentId;
            if (node.parentId == ancestorId) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Maps the focused position through itemRefs to its Choice control, whose index holds the
     * entry id that callers pass to findEntry. Returns null when focusIndex is negative.
     */
    private final Choice currentItem() {
        Page page = getContext();
        short pos = page.focusIndex;
        if (pos < 0) {
        	return null;
        }
        int idx = page.itemRefs[pos];
        return (Choice) page.controls.elementAt(idx);
    }
    
    private final int currentIndex() {
        Page page = getContext();
        return page.focusIndex;
    }
    
    /**
     * 绘制单个书签条目到画布。
     * <p>
     * 使用类型对应的图标（目录图标/书签图标）绘制在左侧，
     * 书签名称绘制在右侧，过长时截断并加"..".选中条目使用bgcolor背景高亮。
     * </p>
     *
     * @param canvas  目标图形上下文
     * @param page    包含条目的页面
     * @param pos     条目在pageRefs中的位置
     * @param bgcolor 选中时背景绘制的颜色
     */
    public static final void paintItem(TranslatedGraphics canvas, Page page, int pos, int bgcolor) {
    	int index = page.itemRefs[pos];
        Choice choice = (Choice) page.controls.elementAt(index);
        boolean selected = false;
        if (pos == page.focusIndex) {
        	selected = true;
        }

        int spacing = ViewState.iconWidth;
        int iconSize = ViewState.iconHeight;
        
        int left = page.itemX[pos];
        int top = page.itemY[pos];
        int rowHeight = page.itemHeight[pos];
        // Centres the icon vertically; subtraction binds before the shift, so a 30-pixel row with
        // a 16-pixel icon puts it 7 pixels below top.
        int imgY = top + (rowHeight - iconSize >> 1);
        
        Image icon = null;
        if (selected) {
            canvas.saveState();
            canvas.setColor(bgcolor);
            // The highlight starts after the icon column plus 2 pixels, leaving the icon
            // uncovered.
            canvas.fillRect(left + spacing + 2, top, page.itemWidth[pos] - spacing - 2, rowHeight);
            canvas.restoreState();
        }
        // kind 1 rows get iconImage or logoImage depending on bit 0x02 of the row's first flag
        // byte, and kind 0 rows get backImage. Anchor 20 is TOP|LEFT in MIDP Graphics.
        if (choice.kind == 1) {
            if (AppUtils.hasBits(choice.flags[0], 0x02)) {
            	icon = ViewState.iconImage;
            	if (icon != null) {
                    canvas.drawImage(icon, left, imgY, 20);
            	}
            } else {
            	icon = ViewState.logoImage;
            	if (icon != null) {
                    canvas.drawImage(icon, left, imgY, 20);
            	}
            }
        } else if (choice.kind == 0) {
        	icon = ViewState.backImage;
        	if (icon != null) {
                canvas.drawImage(icon, left, imgY, 20);
        	}
        }
        if (selected) {
            // White text on the highlighted row.
            canvas.setColor(16777215);
        } else {
        	canvas.setColor(1869550);
        }
        String label = choice.text;
        // getWrapIndex gives how many characters fit in the width beside the icon; when fewer than
        // all fit, the label is cut there and ".." is appended.
        int wrapIndex = AppUtils.getWrapIndex(label, page.itemWidth[pos] - spacing - 2, canvas.graphics.getFont());
        if (wrapIndex != choice.text.length()) {
        	String sub = choice.text.substring(0, wrapIndex);
        	label = AppUtils.concat2(sub, "..");
        }
        canvas.drawAlignedText(label, left + spacing + 2, top, page.itemWidth[pos] - spacing - 2, rowHeight, 1, 2, true);
    }
    
    /**
     * 处理弹出菜单或底部命令按钮触发的命令。
     * <p>
     * 包括：打开菜单、返回上级目录或退出、提交编辑页面、取消编辑、
     * 选择条目，其余命令交给页面处理。
     * 模式1时提交或取消后关闭菜单，否则重新显示当前目录。
     * </p>
     *
     * @param command 被触发的Command2命令实例
     */
    public final void onCommand(Command2 command) {
        // Opening and closing the popup is handled first and returns at once; the edit branches
        // below end in the shared mode check.
        if (command == menuCommand) {
            getMenu().open(getPage());
            getPage().repaint();
            return;
        }
        if (command == closeCommand) {
            // Close first dismisses an open popup; otherwise it climbs one catalog, and only at
            // the root does it leave the bookmark view.
            if (getMenu() != null && getMenu().active == 1) {
                getMenu().close();
                getPage().repaint();
                return;
            }
            if (selectedIndex != -1) {
            	openCatalog(findEntry(selectedIndex).parentId);
            } else {
            	finishEdit();
                host.refresh();                
            }
        } else if (command == extCommand) {
            // Reads the submitted fields by name from the current page and picks the branch by the
            // page name that sendBookmarkAction or the move page set.
            Page page = getContext();
            Hashtable params = AppUtils.buildParamMap(page);
            String name = null;
            String url = null;
            TreeNode node = new TreeNode();
            if (page.name.equals("ext:bmk-add-bookmark")) {
            	name = (String) params.get("n");
            	url = (String) params.get("v");
            	Object nav = params.get("w");
            	int catId = -1;
            	// A missing or unparsable cl value leaves the new bookmark at the root (-1).
            	try {
                    catId = Integer.parseInt((String) params.get("cl"));
            	} catch (Exception e) {}
            	// An empty name or URL shows a message and returns, leaving the form open.
            	if (name == null || name.length() == 0 || url == null || url.length() == 0) {
            		host.showMessageText(WebClient.bookmarkStrings[29]);
            		return;
            	}
            	node.label = AppUtils.nullToEmpty(name);
            	node.url = AppUtils.nullToEmpty(url);
                // Bookmarks get flags 4 and catalogs 5, the catalog bit 0x01 being the difference
                // other code tests; 0x10 is added when the hidden w field was sent.
                node.flags = 4;
                if (nav != null) {
                	node.flags |= 0x10;
                }
                nextId++;
                node.id = nextId;
                node.parentId = (short) catId;
                addEntry(node);
            } else if (page.name.equals("ext:bmk-add-catalog")) {
            	name = (String) params.get("n");
            	if (name == null || name.length() == 0) {
            		host.showMessageText(WebClient.bookmarkStrings[29]);
            		return;
            	}
            	node.label = AppUtils.nullToEmpty(name);
            	node.url = "";
                node.flags = 5;
                nextId++;
                node.id = nextId;
                // A new catalog is always created inside the open catalog; it is not chosen from a
                // list.
                node.parentId = selectedIndex;
                addEntry(node);
            } else if (page.name.equals("ext:bmk-mod-bookmark")) {
            	name = (String) params.get("n");
            	url = (String) params.get("v");
            	if (name == null || name.length() == 0 || url == null || url.length() == 0) {
            		host.showMessageText(WebClient.bookmarkStrings[29]);
            		return;
            	}
            	// The hidden i field carries the id of the entry being edited; the node is changed
            	// in place and then written.
            	node = findEntry(Integer.parseInt((String) params.get("i")));
            	node.label = name;
            	node.url = url;
            	save();
            } else if (page.name.equals("ext:bmk-mod-catalog")) {
            	name = (String) params.get("n");
            	if (name == null || name.length() == 0) {
            		host.showMessageText(WebClient.bookmarkStrings[29]);
            		return;
            	}
            	node = findEntry(Integer.parseInt((String) params.get("i")));
            	node.label = name;
            	save();
            } else if (page.name.equals("ext:bmk-list-catalog")) {
            	// id names the entry being moved and catalog the chosen radio value, -1 for the
            	// root; the view then opens the target catalog.
            	String id = (String) params.get("id");
            	Object invoke = params.get("catalog");
            	if (invoke != null) {
            		String catalog = (String) invoke;
            		int itemId = AppUtils.parseHexOrInt(id);
            		int catId = AppUtils.parseHexOrInt(catalog);
            		node = findEntry(itemId);
            		node.parentId = (short) catId;
                    save();
                    openCatalog((short) catId);
            	} else {
            		// No catalog picked means the move is treated as a cancel, which already
            		// does what the common tail below does.
            		onCommand(cancelCommand);
            		return;
            	}
            }
            // After a successful submit, mode 1 leaves the bookmark view and other modes redraw
            // the open catalog's listing.
            if (mode == 1) {
            	finishEdit();
                host.refresh();
            } else {
                reloadCurrent();
            }
        } else if (command == cancelCommand) {
            if (mode != 1) {
                reloadCurrent();
            }
            else {
            	finishEdit();
                host.refresh();
            }
        } else if (command == selectCommand) {
        	navigateSelected(false);
        } else if (command != null) {
        	// Any other non-null command goes to the page.
        	getPage().commandDispatch(command);	
        }
    }
    
    /**
     * Flags the host as changed outside mode 4, and asks it to reload favorites only if something
     * was saved.
     */
    private final void finishEdit() {
    	markChanged();
        if (dirty) {
            host.reloadFavorites();
        }
    }

    /**
     * 处理弹出菜单项对应的动作码。
     * <p>
     * 包括：打开条目、清空、修改、删除、上移、下移、移动到其他目录、
     * 添加书签/目录等。
     * </p>
     *
     * @param menuCode 菜单项的动作码
     */
    public final void onMode(byte menuCode) {
        switch (menuCode) {
            case 1:
                // Opening an entry goes through the key path for key 8, which reaches
                // navigateSelected.
                handleKey(8);
                break;
            case 4:
                // The clear runs only when request returns false. It drops every unlocked entry in
                // any catalog, walking backwards so that removals do not shift entries not yet
                // visited, then returns to the root.
                if (!getPage().request((byte) -120, menuCode, null)) {
                	int size = entries.size();
                	for (int i = size - 1; i >= 0; i--) {
                		TreeNode node;
                		node = (TreeNode) entries.elementAt(i);
                		if (!isLocked(node)) {
                			entries.removeElementAt(i);
                		}
                	}
                    save();
                    openCatalog((short) -1);
                }
                break;
            case 5:
            	// finishEdit runs first so that pending change state reaches the host before the
            	// new page opens.
            	finishEdit();
                host.openUrl("u:bsc");
                break;
            case 6:
                if (currentIndex() >= 0) {
                	// fetch true makes navigateSelected open a bookmark in a new tab instead of
                	// the current one.
                	navigateSelected(true);
                    break;
                }
                break;
           	case 11:
                if (currentIndex() >= 0) {
                    try {
                    	Choice choice = currentItem();
                    	int type = choice.kind;
                        // The focused row's kind maps to the edit action: kind 0 gives 2 (modify
                        // bookmark) and kind 1 gives 3 (modify catalog).
                        int action = type + 2;
                        byte[] name = AppUtils.toUtf8Bytes(choice.text);
                        byte[] url = choice.fieldId;
                        TreeNode item = null;
                        Page page = newContext();
                        // Locked entries and entries with flag bit 2 cannot be edited; the same
                        // test guards removeEntry and the move page.
                        if ((item = findEntry(choice.index)) != null && !isLocked(item) && !AppUtils.hasBits(item.flags, 2)) {
                            sendBookmarkAction(page, action, name, url, choice.index);
                            releaseContext(page);
                            dispatchCommand(extCommand, cancelCommand);
                            getPage().fireCommand(6);
                        }
                    } catch (Exception e) {
                    }
            	}
                break;
            case 12:
                if (currentIndex() >= 0) {
                    if (!getPage().request((byte) -120, menuCode, null)) {
                    	final int selectionIndex = currentItem().index;
                    	// The id is read before removal, and removeEntry also deletes a catalog's
                    	// whole subtree.
                    	removeEntry(selectionIndex);
                    	save();
                        reloadCurrent();
                    }
                }
                break;
            case 13:
                if (currentIndex() >= 0) {
                	TreeNode node;
                	node = findEntry(currentItem().index);
                    if (node != null && !isLocked(node)) {
                        // Swaps the node with the nearest earlier unlocked sibling in entries;
                        // since writeEntries lists children in Vector order, this moves it up one
                        // place among movable rows. Example: siblings A, B (locked), C with C
                        // chosen swaps C and A, giving C, B, A.
                        int index = entries.indexOf(node);
                        for (int i = index - 1; i >= 0; i--) {
                        	TreeNode other;
                        	other = (TreeNode) entries.elementAt(i);
                            if (other.parentId == node.parentId && other != node && !isLocked(other)) {
                                entries.setElementAt(other, index);
                                entries.setElementAt(node, i);
                                save();
                                break;
                            }
                        }
                    }
                    // The listing is reloaded even when no swap happened, and focus stays on the
                    // same entry.
                    reloadCurrent();
                    break;
                }
                break;
            case 14:
                if (currentIndex() >= 0) {
                	TreeNode node;
                	node = findEntry(currentItem().index);
                    if (node != null && !isLocked(node)) {
                        int index = entries.indexOf(node);
                        // Swaps with the nearest later sibling that is not locked, as moving up
                        // does, so locked entries keep their position.
                        for (int i = index + 1; i < entries.size(); i++) {
                        	TreeNode other;
                    	    other = (TreeNode) entries.elementAt(i);
                            if (other.parentId == node.parentId && other != node && !isLocked(other)) {
                                entries.setElementAt(other, index);
                                entries.setElementAt(node, i);
                                save();
                                break;
                            }
                        }
                    }
                    reloadCurrent();
                }
                break;
            case 15:
            	if (currentIndex() >= 0) {
                    try {
                    	Choice choice = currentItem();
                        int nodeId = choice.index;
                    	TreeNode node = findEntry(choice.index);
                        // Builds a radio list named catalog: the root first and preselected, then
                        // each catalog other than the node itself. When the node is a catalog, its
                        // descendants are left out so it cannot be moved into its own subtree. A
                        // hidden id field carries the node's id for the ext:bmk-list-catalog
                        // branch of onCommand.
                        if (node != null && !isLocked(node) && !AppUtils.hasBits(node.flags, 2)) {
                            Page page = newContext();
                            TypesetEngine engine;
                            byte[] text;
                            int size = entries.size();
                            String view = "-list-catalog";
                        	syncSelection();
                            String[] txt = WebClient.bookmarkStrings;
                            try {
                                engine = TypesetEngine.create(page);
                                engine.initPage(512, 6);
                                engine.newLine();
                                engine.setTitle(AppUtils.toUtf8Bytes(txt[26]));
                                page.setName("ext:bmk" + view);
                                page.pageType = 4;
                                page.addFlags(7);
                                text = AppUtils.toUtf8Bytes("catalog");
                                engine.addCheckbox(text, AppUtils.toUtf8Bytes(String.valueOf("-1")), -1, true, 3, text, false, false);
                        	    // Rows refer to the image name ext:catalog-img, which is
                        	    // registered with logoImage after the list is built.
                        	    engine.addImageOp(AppUtils.toUtf8Bytes("ext:catalog-img"), ViewState.iconWidth, ViewState.iconHeight, false, -1, null);
                                engine.appendTextWithTag(AppUtils.toUtf8Bytes(txt[27]), -1);
                                engine.endBlock();
                                TreeNode target = findEntry(nodeId);
                                for (int i = 0; i < size; i++) {
                                	TreeNode other;
                            	    other = (TreeNode) entries.elementAt(i);
                            	    if (other.id != nodeId && (other.flags & 0x01) == 0x01) {
                                    	if (!((target.flags & 0x01) == 0x01) || !isDescendant(nodeId, other.id)) {
                                            int id = other.id;
                                            engine.addCheckbox(text, AppUtils.toUtf8Bytes(String.valueOf(id)), -1, false, 3, text, false, false);
                                    	    engine.addImageOp(AppUtils.toUtf8Bytes("ext:catalog-img"), ViewState.iconWidth, ViewState.iconHeight, false, -1, null);
                                            engine.appendTextWithTag(AppUtils.toUtf8Bytes(other.label), -1);
                                            engine.endBlock();
                                    	}
                            	    }
                                }
                                text = AppUtils.toUtf8Bytes("id");
                                engine.addHiddenField(text, AppUtils.toUtf8Bytes(String.valueOf(nodeId)), -1, text);
                                engine.addImage("ext:catalog-img", ViewState.logoImage);
                                engine.updateScroll();
                            } catch (Exception e) {
                            }
                            releaseContext(page);
                            dispatchCommand(extCommand, cancelCommand);
                            getPage().fireCommand(6);
                        }
                    } catch (Exception e) {
                    }
                }
            	break;
            case 21:
            	// The add actions open empty forms: 0 for a bookmark, 1 for a catalog.
            	submitEdit(0, null, null);
            	break;
            case 22:
            	submitEdit(1, null, null);
            	break;
            case 31:
            	host.doAction((byte) 11);
            	break;
            case 32:
            	host.doAction((byte) 12);
            	break;
            default:
            	break;
        } 
    }
    
    /**
     * 添加一个新的书签或目录条目并保存。
     *
     * @param node 待添加的节点
     */
    private void addEntry(TreeNode node) {
        entries.addElement(node);
    	save();
    }
    
    /**
     * Deletes the children first by recursing on each child's id, then the node itself, so a
     * locked or bit-2 node also keeps its own subtree. Children are copied to an array first
     * because the recursion removes elements from entries.
     */
    private final void removeEntry(int id) {
        TreeNode node;
        if ((node = findEntry(id)) != null && !isLocked(node) && !AppUtils.hasBits(node.flags, 2)) {
            int parentId = id;
            int count = entries.size();
            Vector arr = new Vector();
            for (int i = 0; i < count; i++) {
                TreeNode cur = (TreeNode) entries.elementAt(i);
                if (cur.parentId == parentId) {
                    arr.addElement(cur);
                }
            }
            TreeNode[] children = new TreeNode[arr.size()];
            arr.copyInto(children);
            if (children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    removeEntry(children[i].id);
                }
            }
            entries.removeElement(node);
        }
    }

    /**
     * Bit 8 marks a locked entry; null counts as unlocked, so callers can pass the result of a
     * failed lookup.
     */
    private static final boolean isLocked(TreeNode node) {
        if (node == null) {
            return false;
        }
        boolean locked = AppUtils.hasBits(node.flags, 8);
        return locked;
    }
    
    /**
     * 处理按键。
     * <p>
     * 弹出菜单打开时交给菜单处理；左右软键触发对应命令；
     * 8打开选中条目；其余按键交给页面处理。
     * </p>
     *
     * @param keyCode 按键码
     */
    public final void handleKey(int keyCode) {
    	TreeMenu menu;
    	// While the popup is open it receives every key, and the page is only repainted.
    	if ((menu = getMenu()) != null && menu.active == 1) {
    		menu.handleCommand(keyCode);
            if (menu == null) {
            	return;
            }
            getPage().repaint();
            return;
        }
        switch (keyCode) {
            case -7:
            	onCommand(getPage().getRightSoftKey());
                break;
            case -6:
            	onCommand(getPage().getLeftSoftKey());
                break;
            case 8:
            	// Key 8 opens the focused entry; when the focus is not a bookmark row,
            	// navigateSelected returns false and the page gets the key.
            	if (!navigateSelected(false)) {
            		getPage().handleKey(keyCode);
            	}
            	break;
            
            default:
                // Key code 48, the character '0', reaches the page only in mode 4; other modes
                // drop it.
                if (keyCode == 48) {
                	if (isEmbedded()) {
                		getPage().handleKey(keyCode);
                	}
                } else {
                	getPage().handleKey(keyCode);
                }
                break;
        }
    }

    /**
     * Returns true when the key was used: nothing focused, or a bookmark row opened. Row subtype 1
     * opens the catalog with that id, the up row included, and subtype 0 opens the bookmark's URL.
     */
    private boolean navigateSelected(boolean fetch) {
    	Page page;
        short pos = (page = getContext()).focusIndex;
        if (pos < 0) {
        	return true;
        }
        if (page.itemTypes[pos] != -120) {
        	return false;
        }
        byte type = page.itemSubtypes[pos];
        Choice choice = (Choice) page.controls.elementAt(page.itemRefs[pos]);
        if (type == 1) {
        	openCatalog((short) choice.index);
        } else if (type == 0) {
        	markChanged();
        	TreeNode node = findEntry((short) choice.index);
            // Flag 0x10, set when the bookmark was added with the w field, becomes navigation mode
            // 1.
            int nav = AppUtils.hasBits(node.flags, 16) ? 1 : 0;
            // Mode 2 always navigates with mode 1, and only for a non-empty URL while
            // RecordSettings.cookiesEnabled is set.
            if (mode != 2) {
            	if (fetch) {
            		host.insertTab(true, node.url, (byte) nav, (byte) 1);
            	} else {
            		host.navigateTo(node.url, null, (byte) nav);
            	}
            } else {
            	if (node.url != null && node.url.length() > 0 && RecordSettings.cookiesEnabled) {
            		host.navigateTo(node.url, null, 1);
            	}
            }
            host.refresh();
        }
        return true;
    }

    /**
     * Every change goes through here, so the whole list is rewritten on each edit.
     */
    private void save() {
    	dirty = true;
        saveEntries(entries, nextId);
    }
    
    /**
     * 将书签条目列表序列化并持久化。
     *
     * @param entries 要保存的条目列表
     * @param nextId  最后分配的条目ID
     */
    public static void saveEntries(Vector entries, int nextId) {
        // Layout: int count, short nextId, then for each entry short id, short parentId, byte
        // flags, UTF label and UTF url, which loadEntries reads in the same order. A write error
        // is swallowed before saveBookmarks is reached, so nothing is stored.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        int count = entries.size();
        try {
            os.writeInt(count);
            // writeShort keeps only the low 16 bits of nextId.
            os.writeShort(nextId);
            for (int i = 0; i < count; i++) {
                TreeNode node = (TreeNode) entries.elementAt(i);
                os.writeShort(node.id);
                os.writeShort(node.parentId);
                os.writeByte(node.flags);
                os.writeUTF(node.label);
                os.writeUTF(node.url);
            }
            byte[] data = bos.toByteArray();
            RecordSettings.saveBookmarks(data);
        } catch (Exception e) {
        } finally {
            try {
                os.close();
                bos.close();
            } catch (Exception e2) {
            }
        }
    }
    
    /**
     * 从持久化存储恢复书签数据到内存。
     */
    public final void restore() {
        loadState();
    }
    
    private void loadState() {
        nextId = loadEntries(entries);
    }

    /**
     * Returns 0 and leaves entries untouched when the store has no data. The list is cleared only
     * after the header has been read, so a short header keeps the old entries; a failure later
     * keeps the nodes read so far and the header's nextId.
     */
    private static short loadEntries(Vector entries) {
        byte[] data = RecordSettings.loadBookmarks();
        if (data == null) {
        	return 0;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bis);
        short nextId = 0;
        try {
            int count = is.readInt();
            nextId = is.readShort();
            entries.removeAllElements();
            for (int i = 0; i < count; i++) {
                TreeNode node = new TreeNode();
                node.id = is.readShort();
                node.parentId = is.readShort();
                node.flags = is.readByte();
                node.label = is.readUTF();
                node.url = is.readUTF();
                entries.addElement(node);
            }
        } catch (Throwable e) {
        } finally {
            try {
                is.close();
                bis.close();
            } catch (Exception e) {
            }
        }
        return nextId;
    }

    private void buildMenu() {
        final String[] txt = WebClient.bookmarkStrings;
        // Menu codes here are the cases of onMode; nodes with code 0 are submenu headings, and
        // their children attach through the node they return.
        menu = new TreeMenu(10, (byte) -120, host);
        menu.addNode(txt[3], (byte) 1, null);
        menu.addNode(txt[31], (byte) 6, null);
        TreeNode scNode = menu.addNode(WebClient.menuTexts[1], (byte) 0, null);
        menu.addNode(WebClient.menuTexts[15], (byte) 31, scNode);
        menu.addNode(WebClient.menuTexts[14], (byte) 32, scNode);
        TreeNode addNode = menu.addNode(txt[4], (byte) 0, null);
        menu.addNode(txt[5], (byte) 21, addNode);
        menu.addNode(txt[6], (byte) 22, addNode);
        TreeNode editNode = menu.addNode(txt[7], (byte) 0, null);
        menu.addNode(txt[8], (byte) 11, editNode);
        menu.addNode(txt[13], (byte) 12, editNode);
        menu.addNode(txt[9], (byte) 13, editNode);
        menu.addNode(txt[10], (byte) 14, editNode);
        menu.addNode(txt[11], (byte) 15, editNode);
        menu.addNode(txt[14], (byte) 4, editNode);
        menu.addNode(txt[30], (byte) 5, null);  
    }
    
    /**
     * 将一行"名称|父目录|URL"格式的书签文本入队等待后续导入。
     *
     * @param line 书签文本行
     */
    public static void queueName(String line) {
        if (pendingNames == null) {
            pendingNames = new Vector();
        }
        // Lines are kept as given and parsed only when importPending runs.
        pendingNames.addElement(line);
    }
    
    private static short parseEntries(String[] pending, Hashtable table, Vector entries, short nextId, int mode) {
    	for (int i = 0; i < pending.length; i++) {
    		String line = pending[i];
    		if (mode == 1 && line == null) {
    			continue;
    		}
    		String field;
    		int sepIndex = line.indexOf("|");
    		String name = line.substring(0, sepIndex).trim();
    		line = line.substring(sepIndex + 1, line.length());
    		sepIndex = line.indexOf("|");
    		if (sepIndex == -1) {
    			field = null;
    		} else {
    			field = line.substring(0, sepIndex).trim();
    		}
    		line = line.substring(sepIndex + 1);
    		// 模式0只处理目录（URL为空），模式1处理剩余条目
            if (mode != 0 || line == null || line.length() <= 0) {
    			TreeNode node = new TreeNode();
                nextId++;
                node.id = nextId;
                node.label = AppUtils.nullToEmpty(name);
                Object value;
                if (line != null && line.length() > 0) {
	                node.url = AppUtils.nullToEmpty(line);
	                node.flags = 4;
                } else {
                	node.url = "";
	                node.flags = 5;
                    // Catalog labels map to ids for parent lookups; a later catalog with the same
                    // label replaces the earlier one, and in the first pass only catalogs from
                    // earlier lines can be found.
                    table.put(node.label, new Integer(node.id));
                }
                // An empty or unknown parent name leaves parentId as a new TreeNode has it.
                if (field != null && field.length() != 0 && (value = table.get(field)) != null) {
                	node.parentId = ((Integer) value).shortValue();
                }
                entries.addElement(node);
                pending[i] = null;
    		}
    	}
    	return nextId;
    }
    
    /**
     * 始终返回0。
     *
     * @param parentId 未使用
     * @return 0
     */
    public static final short resolveParent(short parentId) {
    	final short normalized = 0;
    	return normalized;
    }

    /**
     * 导入排队中的书签文本。
     * <p>
     * 解析"名称|父目录|URL"格式的文本，先建目录再建书签，构建条目树并持久化。
     * </p>
     *
     * @return true 如果执行了导入操作；队列为空或导入出错时返回false
     */
    public static boolean importPending() {
        boolean success = false;
        try {
            if (pendingNames != null) {
            	success = true;
            	int index = 0;
            	short nextId = 0;
            	Hashtable table = new Hashtable();
        		Vector entries = new Vector();
                String[] pending;
                pending = new String[pendingNames.size()];
                // The queue is emptied and dropped before parsing, so a failing import loses it
                // and returns false.
                pendingNames.copyInto(pending);
                pendingNames.removeAllElements();
                pendingNames = null;
                // The first pass creates the catalogs so that every bookmark in the second pass
                // can find its parent by name; ids start at 1.
                nextId = parseEntries(pending, table, entries, (short) index, 0);
                nextId = parseEntries(pending, table, entries, nextId, 1);
                // The imported list replaces the whole store; it is not merged with existing
                // bookmarks.
                saveEntries(entries, nextId);
                entries.removeAllElements();
                table.clear();
            }
        } catch (Exception e) {
        	success = false;
        }
        return success;
    }
    
    /**
     * 将存储中的书签列表导出为文本行格式。
     * <p>
     * 首行为表头，每行格式为"名称|上级目录名称|URL`"，跳过锁定条目。
     * </p>
     *
     * @return 包含所有书签行（以`分隔）的文本字符串
     */
    public static final String exportBookmarks() {
    	// Reads from the store, not from any instance's in-memory list.
    	Vector entries = new Vector();
    	loadEntries(entries);
        StringBuffer buffer = new StringBuffer("网站名称|上级目录|URL");
        buffer.append('`');
        for (int i = 0; i < entries.size(); i++) {
        	TreeNode node;
            node = (TreeNode) entries.elementAt(i);
            if (!isLocked(node)) {
	            buffer.append(node.label);
	            buffer.append("|");
	            TreeNode parent;
	            // Root entries, whose parentId matches no node, get an empty parent field, which
	            // parseEntries treats as no parent; lines are joined by backquotes in the field
	            // order parseEntries expects.
	            parent = findEntryIn(entries, node.parentId);
	            if (parent != null) {
	            	buffer.append(parent.label);
	            }
	            buffer.append("|");
	            buffer.append(node.url);
	            buffer.append('`');
	        }
        }
        return buffer.toString();
    }
}
