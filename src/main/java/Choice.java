import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A form control of a page (an entry of Page.controls): text field, checkbox, radio, button,
 * hidden or file field, image input, select (type 12, the control in subtype); a form or action
 * entry (type 3, its parts in items); a bookmark or file row (type -120 / -121). It also carries
 * lcdui's list types, so Choice.IMPLICIT and Choice.MULTIPLE keep their lcdui meaning.
 */
public final class Choice {
    /**
     * These copy lcdui's values, so a ChoiceList can be made with Choice.IMPLICIT or
     * Choice.MULTIPLE as its list type and lcdui reads it correctly.
     */
    public static final int MULTIPLE = javax.microedition.lcdui.Choice.MULTIPLE;
    public static final int IMPLICIT = javax.microedition.lcdui.Choice.IMPLICIT;

    /** size of a checkbox or radio button */
    public static int defaultWidth = 12;
    public static int defaultHeight = 12;
    /** height added to the font height for a select box or a list row; 1 on small screens */
    public static int rowPadding = 4;
    public static Image checkedImage = null;
    public static Image uncheckedImage = null;
    public static Image radioOn = null;
    public static Image radioOff = null;

    /** 12 form control, 3 form or action entry, 41 placeholder, -120 bookmark row, -121 file row */
    public byte type = 0;
    /**
     * The control: 0 text, 1 password, 2 checkbox, 3 radio, 4/28 submit, 5 reset, 6 file, 7
     * hidden, 8 image, 14 select, 18 text area, -120 builtin box, -121 folder field; for a row 1
     * catalog or folder, 0 entry.
     */
    public byte kind = 0;
    /** the field name */
    public byte[] name = null;
    /** the text shown and edited */
    public String text = null;
    /** the initial value */
    public byte[] initialValue = null;
    /** the field id; a bookmark row's URL */
    public byte[] fieldId = null;
    /** the control index of the form entry; a bookmark row's id */
    public int index = 0;
    /**
     * [0] rows, or 1 for a multiple select, or a form entry's method, or a row's kind; [1] flag;
     * [2..3] maximum length; [4..7] TextBox constraints. A builtin box keeps its value here.
     */
    public byte[] flags = new byte[8];
    /** the current and the initial state of a checkbox or radio button */
    public boolean checked = false;
    public boolean initial = false;
    /** a change reloads the page with the form */
    public boolean submitOnSelect = false;
    /** a checkbox flag the gateway sends; nothing reads it */
    public boolean wrap = false;
    /** the action run before a submit-on-select reload */
    public Object action = null;
    /** a form entry's parts: target URL, enctype, charset (byte[] each) */
    public Vector items = null;
    /** WML variables set by the entry */
    public Hashtable variables = null;
    /** a select's options, each {String label, byte[] value, Boolean selected} */
    public Vector options = null;
    /** a select's current choice: the row in [0], or a 0/1 flag per option when multiple */
    public byte[] selected = null;
    /** the initial choice, as in selected */
    public byte[] initialSelection = null;

    /**
     * A form or action entry, or a placeholder.
     */
    public Choice(byte type) {
        // Only this constructor makes items and variables. A control built with (type, subtype)
        // keeps both null, so code reading them must know which kind it has.
        this(type, (byte) 0);
        this.items = new Vector();
        this.variables = new Hashtable();
    }

    /**
     * Leaves items, variables, options and the selection arrays null; only flags is always
     * allocated, at eight bytes.
     */
    public Choice(byte type, byte subtype) {
        this.type = type;
        this.kind = subtype;
    }

    static {
        // The art of the marks is not in the project: blank placeholders of the size laid out.
        checkedImage = Image.createImage(defaultWidth, defaultHeight);
        uncheckedImage = Image.createImage(defaultWidth, defaultHeight);
        radioOn = Image.createImage(defaultWidth, defaultHeight);
        radioOff = Image.createImage(defaultWidth, defaultHeight);
    }
}
