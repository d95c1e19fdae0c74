/**
 * A node of a TreeMenu and the record used for bookmarks, history and cache entries, prefetch
 * queue entries, gateway values, file listing rows and foldable page blocks (the type-44 ops in
 * Page.items). Each user fills only the fields it needs.
 */
public final class TreeNode {
    /** the text shown: menu item, bookmark name, history title, block label; the cache key */
    public String label = null;
    /** a second text: a cache entry's value, a gateway string value */
    public String text = null;
    /**
     * An address; a bookmark record keeps it as its third field, and a folder's is empty.
     */
    public String url = null;
    /** a cache entry's data (byte[]), a gateway byte value */
    public Object data = null;
    /**
     * A type byte: history page type, block kind (1 = header button), file row (0 file, 1 folder,
     * 3 the " .. " row), bookmark flags (bit 1 catalog, 2 special, 8 locked, 0x10 open in
     * navigation).
     */
    public byte flags = 0;
    /** a block's state: 0 folded, so its ops are hidden, 1 unfolded */
    public byte expanded = 0;
    /** bookmark id, gateway value type, the last op of a block */
    public short id = 0;
    /** the id of a bookmark's catalog; -1 the root */
    public short parentId = -1;
    /** prefetch depth */
    public int depth = 0;
    /** references a gateway value node may hold; PageLoader clears them */
    public Object left = null;
    public Object right = null;
    public Object extra = null;
    public Object marker = null;

    /** the action code a menu item sends */
    public byte commandId = 0;
    /**
     * The menu tree. A node's children are firstChild and then each child's next, and a null next
     * ends the chain. Walking next from a row therefore reaches the last row of its column.
     */
    public TreeNode parent = null;
    public TreeNode firstChild = null;
    public TreeNode next = null;
    /** where the menu last painted the item; -1 when it was not painted */
    public short x = 0;
    /**
     * Together with x, these are the painted bounds. BrowserTest expects a painted menu row to
     * keep y + height at or below AppHost.bodyTop.
     */
    public short y = 0;
    public short width = 0;
    public short height = 0;
    /** 1 when the menu column of this node's children does not fit the screen */
    public byte overflow = 0;
}
