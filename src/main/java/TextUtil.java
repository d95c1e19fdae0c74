import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The style-sheet parser of PageJob. parseCss reads a style element into styleTable, which holds
 * one Hashtable of property to value per selector (".class", "#id" or a tag name); parseStyle reads
 * a style attribute. The static look-ups read a class's colours, font size, borders and alignment
 * from such a table.
 */
public final class TextUtil {
    /** Selector to Hashtable of property name to value; PageJob hands in Page.attributes. */
    public Hashtable styleTable = null;

    /**
     * colorNames and colorValues are paired by index, so both must keep the same length and order.
     * "gray" and "grey" give the same value.
     */
    private static final String[] colorNames = {"black", "silver", "gray", "grey", "white", "maroon", "red",
        "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange"};
    private static final int[] colorValues = {0x000000, 0xc0c0c0, 0x808080, 0x808080, 0xffffff, 0x800000,
        0xff0000, 0x800080, 0xff00ff, 0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080,
        0x00ffff, 0xffa500};

    /**
     * Reads rules "selectors { declarations }" into styleTable. Each selector is keyed by its last
     * part without pseudo-class, so "div.note a:hover" counts as "a" and "p.note" as ".note". Later
     * rules add to and override earlier ones. Comments are skipped.
     */
    public void parseCss(String css) throws IOException {
        if (styleTable == null) {
            styleTable = new Hashtable();
        }
        StringBuffer text = new StringBuffer(css.length());
        for (int i = 0; i < css.length(); i++) {
            if (css.startsWith("/*", i)) {
                int end = css.indexOf("*/", i + 2);
                i = end == -1 ? css.length() : end + 1;
            } else {
                text.append(css.charAt(i));
            }
        }
        css = text.toString();
        int pos = 0;
        int open;
        while ((open = css.indexOf('{', pos)) != -1) {
            // A rule without a closing brace takes the rest of the text as its declarations.
            int close = css.indexOf('}', open);
            if (close == -1) {
                close = css.length();
            }
            Hashtable declarations = parseStyle(css.substring(open + 1, close));
            // The selectors are the text between the previous '}' and this '{'.
            String selectors = css.substring(pos, open);
            int start = 0;
            // The <= also takes the part after the last comma, so "h1, h2" gives "h1" and "h2". An
            // empty part gives an empty key, which is skipped.
            while (start <= selectors.length()) {
                int comma = selectors.indexOf(',', start);
                if (comma == -1) {
                    comma = selectors.length();
                }
                String key = selectorKey(selectors.substring(start, comma));
                if (key.length() > 0) {
                    Hashtable rule = (Hashtable) styleTable.get(key);
                    if (rule == null) {
                        rule = new Hashtable();
                        styleTable.put(key, rule);
                    }
                    // Entries are copied into the existing table for the key, so a later rule
                    // overrides only the properties it names.
                    for (Enumeration e = declarations.keys(); e.hasMoreElements();) {
                        Object name = e.nextElement();
                        rule.put(name, declarations.get(name));
                    }
                }
                start = comma + 1;
            }
            pos = close + 1;
        }
    }

    private static String selectorKey(String selector) {
        selector = selector.trim();
        int i = selector.length();
        while (--i >= 0) {
            char c = selector.charAt(i);
            // The scan stops at the last space or combinator, so only the last simple selector is
            // kept.
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '>' || c == '+') {
                break;
            }
        }
        selector = selector.substring(i + 1);
        int colon = selector.indexOf(':');
        if (colon != -1) {
            selector = selector.substring(0, colon);
        }
        // The last class wins: "a.x.y" gives ".y". An id counts only when there is no class:
        // "div#main" gives "#main".
        int dot = selector.lastIndexOf('.');
        if (dot != -1) {
            return selector.substring(dot);
        }
        int hash = selector.indexOf('#');
        if (hash != -1) {
            return selector.substring(hash);
        }
        // Tag names are lower-cased; class and id keys keep their case.
        return selector.toLowerCase();
    }

    /**
     * Reads declarations "name: value; ..." into a table of lower-case name to trimmed value; one
     * without a colon is skipped.
     */
    public Hashtable parseStyle(String style) throws IOException {
        Hashtable table = new Hashtable();
        int start = 0;
        while (start < style.length()) {
            int end = style.indexOf(';', start);
            if (end == -1) {
                end = style.length();
            }
            String declaration = style.substring(start, end);
            int colon = declaration.indexOf(':');
            if (colon != -1) {
                String name = declaration.substring(0, colon).trim().toLowerCase();
                String value = declaration.substring(colon + 1).trim();
                // Everything from '!' on is cut off, so "red !important" becomes "red".
                int important = value.indexOf('!');
                if (important != -1) {
                    value = value.substring(0, important).trim();
                }
                // A declaration with an empty name or value is dropped. A later duplicate name
                // replaces the earlier one.
                if (name.length() > 0 && value.length() > 0) {
                    table.put(name, value);
                }
            }
            start = end + 1;
        }
        return table;
    }

    private static Hashtable classRule(String cls, Hashtable table) {
        if (cls == null || table == null) {
            return null;
        }
        // cls is looked up as one class name, so "a b" finds no rule.
        return (Hashtable) table.get("." + cls.trim());
    }

    /**
     * A style of the class cls: what 1 is the text colour, 2 the background colour, 5 the font size
     * (as for toFontSize); -1 when the class does not set it.
     */
    public static int lookupStyle(String cls, Hashtable table, int what) {
        Hashtable rule = classRule(cls, table);
        if (rule == null) {
            return -1;
        }
        if (what == 1) {
            return parseColorObject(rule.get("color"));
        } else if (what == 2) {
            return background(rule);
        } else if (what == 5) {
            return toFontSize(rule.get("font-size"));
        }
        return -1;
    }

    private static int background(Hashtable rule) {
        int color = parseColorObject(rule.get("background-color"));
        // background-color wins. Of the shorthand only the first word counts, so "#fff url(x)"
        // gives 0xffffff.
        return color != -1 ? color : parseColorObject(rule.get("background"));
    }

    /**
     * A box style of the class cls: what 3 gives the top and bottom borders as int[2][3] {thickness,
     * line style (1 solid, 0 dotted), colour}, thickness 0 where none is set; what 4 gives text-align
     * in lower case. null when the class or value is missing.
     */
    public static Object lookupBoxValues(String cls, Hashtable table, int what) {
        Hashtable rule = classRule(cls, table);
        if (rule == null) {
            return null;
        }
        if (what == 3) {
            Object all = rule.get("border");
            Object top = rule.get("border-top");
            Object bottom = rule.get("border-bottom");
            // border-top and border-bottom override border for their side.
            return new int[][] {parseBorder(top != null ? top : all), parseBorder(bottom != null ? bottom : all)};
        } else if (what == 4) {
            Object align = rule.get("text-align");
            return align == null ? null : ((String) align).toLowerCase();
        }
        return null;
    }

    // "1px solid #ccc": the width defaults to 1 when only a style or colour is given, "none" gives 0
    private static int[] parseBorder(Object value) {
        int[] border = new int[3];
        if (value == null) {
            return border;
        }
        String s = ((String) value).toLowerCase().trim();
        if (s.length() == 0 || s.startsWith("none") || s.startsWith("hidden")) {
            return border;
        }
        border[0] = 1;
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf(' ', start);
            if (end == -1) {
                end = s.length();
            }
            String word = s.substring(start, end);
            if (word.length() > 0) {
                char c = word.charAt(0);
                if (c >= '0' && c <= '9') {
                    // parseNumber gives tenths: "2px" gives 20, so the thickness is 2. "0.5px"
                    // gives 5, so the thickness is 0.
                    border[0] = parseNumber(word) / 10;
                } else if ("solid".equals(word)) {
                    // Every style other than "solid" stays 0. The colour stays 0 when none is
                    // given.
                    border[1] = 1;
                } else if (parseColorObject(word) != -1) {
                    border[2] = parseColorObject(word);
                }
            }
            start = end + 1;
        }
        return border;
    }

    /**
     * The background colour of the rule for selector, e.g. "#id"; 0 when there is none.
     */
    public static int lookupBackground(String selector, Hashtable table) {
        if (selector == null || table == null) {
            return 0;
        }
        Hashtable rule = (Hashtable) table.get(selector);
        if (rule == null) {
            return 0;
        }
        int color = background(rule);
        // No rule and a black background both give 0.
        return color == -1 ? 0 : color;
    }

    /**
     * A CSS colour value as 0xRRGGBB: "#rgb", "#rrggbb", "rgb(r, g, b)" or a basic colour name;
     * the first word of a longer value counts. -1 for null or anything else.
     */
    public static int parseColorObject(Object value) {
        if (value == null) {
            return -1;
        }
        String s = ((String) value).trim().toLowerCase();
        try {
            if (s.startsWith("rgb(")) {
                int close = s.indexOf(')');
                // The rgb check comes before the first-word cut, so the spaces in "rgb(1, 2, 3)"
                // are allowed.
                String args = s.substring(4, close == -1 ? s.length() : close);
                int color = 0;
                int start = 0;
                for (int i = 0; i < 3; i++) {
                    int comma = args.indexOf(',', start);
                    if (comma == -1) {
                        comma = args.length();
                    }
                    int c = Integer.parseInt(args.substring(start, comma).trim());
                    // Each component is clamped to 0-255: "rgb(300, 0, -5)" gives 0xff0000. A
                    // value parseInt rejects, such as "50%", gives -1.
                    color = (color << 8) | (c < 0 ? 0 : c > 255 ? 255 : c);
                    start = comma + 1;
                }
                return color;
            }
            int space = s.indexOf(' ');
            if (space != -1) {
                s = s.substring(0, space);
            }
            if (s.startsWith("#")) {
                if (s.length() == 4) {
                    int color = 0;
                    for (int i = 1; i < 4; i++) {
                        int c = Character.digit(s.charAt(i), 16);
                        if (c < 0) {
                            return -1;
                        }
                        // Each digit is doubled: "#f80" gives 0xff8800.
                        color = (color << 8) | (c << 4) | c;
                    }
                    return color;
                }
                if (s.length() == 7) {
                    return Integer.parseInt(s.substring(1), 16);
                }
                return -1;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        for (int i = 0; i < colorNames.length; i++) {
            if (colorNames[i].equals(s)) {
                return colorValues[i];
            }
        }
        return -1;
    }

    /**
     * A CSS font-size as an lcdui Font size for TypesetEngine.pushSize: 8 small, 0 medium, 16 large;
     * -1 for null or a value it cannot read. Lengths are counted in pixels (16px = 1em = 100% =
     * 12pt): under 13 is small, over 16 large.
     */
    public static int toFontSize(Object value) {
        if (value == null) {
            return -1;
        }
        String s = ((String) value).trim().toLowerCase();
        // This catches "small", "x-small" and "xx-small"; "smaller" needs its own test because it
        // does not end in "small".
        if (s.endsWith("small") || "smaller".equals(s)) {
            return Font.SIZE_SMALL;
        } else if ("medium".equals(s)) {
            return Font.SIZE_MEDIUM;
        } else if (s.endsWith("large") || "larger".equals(s)) {
            return Font.SIZE_LARGE;
        }
        // A leading '.' is accepted, so ".8em" is read as 0.8em.
        if (s.length() == 0 || ((s.charAt(0) < '0' || s.charAt(0) > '9') && s.charAt(0) != '.')) {
            return -1;
        }
        // tenths of the unit
        int size = parseNumber(s);
        // Examples: "12px" is 120, small. "1em" is 10*16 = 160, medium. "1.2em" is 192, large.
        // "100%" is 1000*16/100 = 160. "12pt" is 120*4/3 = 160. ".8em" is 128, small. Any other
        // unit counts as pixels.
        if (s.endsWith("em")) {
            size = size * 16;
        } else if (s.endsWith("%")) {
            size = size * 16 / 100;
        } else if (s.endsWith("pt")) {
            size = size * 4 / 3;
        }
        if (size < 130) {
            return Font.SIZE_SMALL;
        }
        return size > 160 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
    }

    // the leading decimal number of s in tenths, e.g. "1.25em" gives 12
    private static int parseNumber(String s) {
        int tenths = 0;
        int i = 0;
        for (; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
            tenths = tenths * 10 + (s.charAt(i) - '0');
        }
        tenths *= 10;
        // Only one decimal digit is read, so "1.25" gives 12. Text with no leading digits gives 0.
        if (i + 1 < s.length() && s.charAt(i) == '.' && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9') {
            tenths += s.charAt(i + 1) - '0';
        }
        return tenths;
    }
}
