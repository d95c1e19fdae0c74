import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by every class: UTF-8 and big-endian byte records, strings, bit masks,
 * URLs and form values, key codes, fonts, images and icons, and what is known about the device.
 * init(WebClient) runs once at startup, before the browser screen is built.
 */
public final class AppUtils {
    /**
     * Names of the RMS stores: [0] the typed settings records, [1] bookmarks and the session, [2]
     * the download list and the page cache.
     */
    public static final String[] storeNames = {"wp_set", "wp_bmk", "wp_dat"};

    /**
     * The page font chosen by the font size setting, and the small font of bars and menus. Both
     * are set by initFonts.
     */
    public static Font mainFont = null;
    public static Font smallFont = null;

    /**
     * Colour tables indexed by the theme setting (RecordSettings.theme): 0 classic, 1
     * simple, 2 to 4 the coloured themes, 5 night mode. Each holds the 49 colours AppHost.colors
     * is read at.
     */
    public static final int[][] colorThemes = {
        {0x2F64AE, 0x6B98D6, 0xF5F7FB, 0x2F64AE, 0x6B98D6, 0x3B4B66, 0xFFFFFF, 0xFFFFFF,
         0x1B4F9C, 0x2F64AE, 0x6E9BDA, 0xFFFFFF, 0x2F64AE, 0xE3E8F0, 0xFFFFFF, 0x7B9BCB,
         0x6B98D6, 0x3F73BA, 0xFFFFFF, 0x2F64AE, 0x1D4A8C, 0xE6ECF6, 0x1D4A8C, 0x6B98D6,
         0x3F73BA, 0x9AAAC6, 0x2F64AE, 0x4F7FC2, 0x3466AF, 0x24539A, 0x1A4585, 0xFFFFFF,
         0xFFFFFF, 0xDCE6F5, 0x8EA9D3, 0xFFFFFF, 0x2F64AE, 0x1D4A8C, 0x1D4A8C, 0x3F73BA,
         0x7F7F7F, 0xBFBFBF, 0xF2F2F2, 0x000000, 0xFFFFFF, 0x1A1A1A, 0xFFFFFF, 0x000000,
         0x0B3FAE},
        {0x6E6E6E, 0xA0A0A0, 0xF8F8F8, 0x6E6E6E, 0xA0A0A0, 0x505050, 0xFFFFFF, 0xFFFFFF,
         0x5C5C5C, 0x6E6E6E, 0xA4A4A4, 0xFFFFFF, 0x6E6E6E, 0xEAEAEA, 0xFFFFFF, 0xA3A3A3,
         0xA0A0A0, 0x7C7C7C, 0xFFFFFF, 0x6E6E6E, 0x555555, 0xEEEEEE, 0x555555, 0xA0A0A0,
         0x7C7C7C, 0xB0B0B0, 0x6E6E6E, 0x888888, 0x727272, 0x5F5F5F, 0x505050, 0xFFFFFF,
         0xFFFFFF, 0xE9E9E9, 0xB0B0B0, 0xFFFFFF, 0x6E6E6E, 0x555555, 0x555555, 0x7C7C7C,
         0x7F7F7F, 0xBFBFBF, 0xF2F2F2, 0x000000, 0xFFFFFF, 0x1A1A1A, 0xFFFFFF, 0x000000,
         0x0B3FAE},
        {0x2FAE43, 0x6BD67C, 0xF5FBF6, 0x2FAE43, 0x6BD67C, 0x3B6642, 0xFFFFFF, 0xFFFFFF,
         0x1B9C30, 0x2FAE43, 0x6EDA7F, 0xFFFFFF, 0x2FAE43, 0xE3F0E5, 0xFFFFFF, 0x7BCB88,
         0x6BD67C, 0x3FBA53, 0xFFFFFF, 0x2FAE43, 0x1D8C2F, 0xE6F6E9, 0x1D8C2F, 0x6BD67C,
         0x3FBA53, 0x9AC6A1, 0x2FAE43, 0x4FC261, 0x34AF48, 0x249A37, 0x1A852B, 0xFFFFFF,
         0xFFFFFF, 0xDCF5E0, 0x8ED399, 0xFFFFFF, 0x2FAE43, 0x1D8C2F, 0x1D8C2F, 0x3FBA53,
         0x7F7F7F, 0xBFBFBF, 0xF2F2F2, 0x000000, 0xFFFFFF, 0x1A1A1A, 0xFFFFFF, 0x000000,
         0x0B7A25},
        {0xAE642F, 0xD6986B, 0xFBF8F5, 0xAE642F, 0xD6986B, 0x664D3B, 0xFFFFFF, 0xFFFFFF,
         0x9C511B, 0xAE642F, 0xDA9B6E, 0xFFFFFF, 0xAE642F, 0xF0E8E3, 0xFFFFFF, 0xCB9D7B,
         0xD6986B, 0xBA733F, 0xFFFFFF, 0xAE642F, 0x8C4C1D, 0xF6EDE6, 0x8C4C1D, 0xD6986B,
         0xBA733F, 0xC6AC9A, 0xAE642F, 0xC27F4F, 0xAF6834, 0x9A5624, 0x85471A, 0xFFFFFF,
         0xFFFFFF, 0xF5E7DC, 0xD3AB8E, 0xFFFFFF, 0xAE642F, 0x8C4C1D, 0x8C4C1D, 0xBA733F,
         0x7F7F7F, 0xBFBFBF, 0xF2F2F2, 0x000000, 0xFFFFFF, 0x1A1A1A, 0xFFFFFF, 0x000000,
         0xAE4F0B},
        {0x852FAE, 0xB46BD6, 0xF9F5FB, 0x852FAE, 0xB46BD6, 0x583B66, 0xFFFFFF, 0xFFFFFF,
         0x731B9C, 0x852FAE, 0xB76EDA, 0xFFFFFF, 0x852FAE, 0xECE3F0, 0xFFFFFF, 0xB17BCB,
         0xB46BD6, 0x933FBA, 0xFFFFFF, 0x852FAE, 0x681D8C, 0xF1E6F6, 0x681D8C, 0xB46BD6,
         0x933FBA, 0xB89AC6, 0x852FAE, 0x9D4FC2, 0x8834AF, 0x74249A, 0x631A85, 0xFFFFFF,
         0xFFFFFF, 0xEDDCF5, 0xBD8ED3, 0xFFFFFF, 0x852FAE, 0x681D8C, 0x681D8C, 0x933FBA,
         0x7F7F7F, 0xBFBFBF, 0xF2F2F2, 0x000000, 0xFFFFFF, 0x1A1A1A, 0xFFFFFF, 0x000000,
         0x7A0BAE},
        {0x141414, 0x1D2B40, 0x131821, 0x5B7EAF, 0x3E597E, 0x8D98AC, 0x90A7D2, 0xA0B2D8,
         0x678BC1, 0x1A2B42, 0x3B567C, 0x141414, 0x5B7EAF, 0x1E242C, 0x141414, 0x445774,
         0x3E597E, 0x56759E, 0x141414, 0x5B7EAF, 0x7192C1, 0x181F2B, 0x3C4D67, 0x101A26,
         0x1A2535, 0x444E60, 0x5B7EAF, 0x506B92, 0x5A7BAB, 0x6889BA, 0x7696C5, 0x141414,
         0x141414, 0x192333, 0x3C4D67, 0x90A7D2, 0x90A7D2, 0x7192C1, 0x25344A, 0x161F2E,
         0x787878, 0x464646, 0x1F1F1F, 0xDBDBDB, 0x141414, 0xC7C7C7, 0x141414, 0xDBDBDB,
         0x5A7FCC}
    };

    /**
     * The logo (splash, start page, "ext:ucweblogo"), and the small icons cut from the strip
     * "ic.png": the address field, the search field, a folded and an unfolded block, and the two
     * marks of a block's header.
     */
    public static Image logoImage = null;
    public static Image addressIcon = null;
    public static Image searchIcon = null;
    public static Image foldedIcon = null;
    public static Image unfoldedIcon = null;
    public static Image foldedMark = null;
    public static Image unfoldedMark = null;

    /**
     * 0 other phones, 1 Nokia, 2 Motorola, 3 Sony Ericsson; set by detectDeviceFlags.
     */
    public static int platformType = 0;

    /**
     * PageFetcher shows its network-error notice only while this is 0.
     */
    public static byte dialogState = 0;

    /**
     * Number and text of the SMS that CacheReleaser sends (the "ext:num" and "txt" fields of the
     * SMS form).
     */
    public static String smsNumber = null;
    public static String smsText = null;

    /**
     * The clock of the status bar and when it was last formatted.
     */
    public static long clockTime = 0L;
    public static String clockText = "";

    /**
     * Words a "next page" link text holds, best first; findNextKeywordIndex returns the position.
     */
    private static final String[] nextPageWords = {
        "\u4e0b\u4e00\u9875", "\u4e0b\u9875", "\u4e0b\u4e00\u7ae0", "\u4e0b\u4e00\u8282",
        "next page", "next", ">>"
    };

    /**
     * Loads the stored settings and the account, then the fonts and the icons. The RMS store
     * names in storeNames are static, so they are set before the loaders run.
     */
    public static void init(WebClient client) {
        RecordSettings.loadOptions();
        RecordSettings.loadPrefs();
        AppHost.serialNumber = RecordSettings.loadAccount();
        // Fonts come after the settings, because createMainFont reads RecordSettings.textSize.
        initFonts();
        logoImage = loadImage("i.png");
        Image strip = loadImage("ic.png");
        if (strip != null) {
            // Six square frames side by side, each as high as the strip.
            int size = strip.getHeight();
            Image[] frames = new Image[6];
            for (int i = 0; i < frames.length; i++) {
                try {
                    // Each frame is cut on its own, so a strip narrower than six frames leaves the
                    // later icons null without losing the earlier ones.
                    frames[i] = Image.createImage(strip, i * size, 0, size, size, 0);
                } catch (Exception e) {
                }
            }
            addressIcon = frames[0];
            searchIcon = frames[1];
            foldedIcon = frames[2];
            unfoldedIcon = frames[3];
            foldedMark = frames[4];
            unfoldedMark = frames[5];
        }
    }

    // ---- Bytes and text ----

    /**
     * Returns null for null.
     */
    public static byte[] toUtf8Bytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            // This falls back to the platform's default encoding when UTF-8 is not supported.
            return s.getBytes();
        }
    }

    /**
     * Returns null for null.
     */
    public static String decodeUtf8(byte[] data) {
        if (data == null) {
            return null;
        }
        // Each char takes at least one byte, so data.length chars is always room enough.
        char[] chars = new char[data.length];
        int count = decodeUtf(data, 0, data.length, chars, 0);
        return new String(chars, 0, count);
    }

    /**
     * Decodes len UTF-8 bytes from src[off] into dest[destOff] and returns the number of chars.
     * A dest that is too small throws ArrayIndexOutOfBoundsException; callers then retry with a
     * larger buffer. Modified UTF-8 (writeUTF) decodes the same way.
     */
    public static int decodeUtf(byte[] src, int off, int len, char[] dest, int destOff) {
        int end = off + len;
        int count = destOff;
        while (off < end) {
            int b = src[off++] & 0xFF;
            if (b < 0x80) {
                dest[count++] = (char) b;
            } else if ((b & 0xE0) == 0xC0 && off < end) {
                // Continuation bytes are not checked; only their low 6 bits are used. A lead byte
                // with too few bytes left falls through to the last branch.
                dest[count++] = (char) (((b & 0x1F) << 6) | (src[off++] & 0x3F));
            } else if ((b & 0xF0) == 0xE0 && off + 1 < end) {
                // Example: E4 B8 8B give (0x4 << 12) | (0x38 << 6) | 0x0B = 0x4E0B.
                dest[count++] = (char) (((b & 0x0F) << 12) | ((src[off] & 0x3F) << 6)
                        | (src[off + 1] & 0x3F));
                off += 2;
            } else if ((b & 0xF8) == 0xF0 && off + 2 < end) {
                // Outside the 16-bit range: shown as a replacement char.
                dest[count++] = '?';
                off += 3;
            } else {
                // A stray continuation byte or a cut-off sequence becomes the char of the same
                // value, as Latin-1 reads it.
                dest[count++] = (char) b;
            }
        }
        // The count leaves out destOff, so it is the number of chars written.
        return count - destOff;
    }

    /**
     * Reads a writeUTF string (u16 length, then the bytes) at off. Returns {String, Integer bytes
     * consumed, the 2 length bytes included}.
     */
    public static Object[] readUtfString(byte[] buf, int off) {
        int length = readShort(buf, off);
        // The u16 length counts bytes. Each char takes at least one byte, so length chars suffice.
        char[] chars = new char[length];
        int count = decodeUtf(buf, off + 2, length, chars, 0);
        return new Object[] {new String(chars, 0, count), new Integer(length + 2)};
    }

    /**
     * Big-endian unsigned 16-bit value at off, as DataOutputStream.writeShort writes it.
     */
    public static int readShort(byte[] buf, int off) {
        // The result is unsigned, 0 to 65535.
        return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
    }

    /**
     * Big-endian 32-bit value at off, as DataOutputStream.writeInt writes it.
     */
    public static int readInt(byte[] buf, int off) {
        // The result is signed; a first byte of 0x80 or more gives a negative value.
        return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16)
                | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
    }

    public static void writeInt(byte[] buf, int off, int value) {
        buf[off] = (byte) (value >> 24);
        buf[off + 1] = (byte) (value >> 16);
        buf[off + 2] = (byte) (value >> 8);
        buf[off + 3] = (byte) value;
    }

    /**
     * Reads a u16 length and that many bytes, the form writeByteArray writes.
     */
    public static byte[] readByteArray(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * Writes a u16 length and the bytes; null is written as length 0. readShort plus the bytes
     * read it back from a byte array, readByteArray from a stream.
     */
    public static void writeByteArray(DataOutputStream out, byte[] data) throws IOException {
        if (data == null) {
            out.writeShort(0);
            return;
        }
        // data must be at most 65535 bytes, because writeShort keeps only the low 16 bits of the
        // length.
        out.writeShort(data.length);
        out.write(data);
    }

    /**
     * Reads length bytes, or up to the end of the stream when length is -1. A limit other than -1
     * stops reading there.
     */
    public static byte[] readStream(InputStream in, int length, int limit) throws IOException {
        if (length >= 0) {
            if (limit >= 0 && length > limit) {
                length = limit;
            }
            byte[] data = new byte[length];
            int done = 0;
            while (done < length) {
                int n = in.read(data, done, length - done);
                // With a known length the method never returns short: an end of stream before
                // length bytes is an IOException.
                if (n < 0) {
                    throw new IOException();
                }
                done += n;
            }
            return data;
        }
        // With an unknown length the buffer doubles from 1024 and the result is cut to the bytes
        // read. For 3000 bytes it grows to 2048, then 4096, and a 3000-byte array is returned.
        byte[] data = new byte[1024];
        int done = 0;
        while (limit < 0 || done < limit) {
            if (done == data.length) {
                byte[] grown = new byte[data.length << 1];
                System.arraycopy(data, 0, grown, 0, done);
                data = grown;
            }
            int want = data.length - done;
            // want is capped so the read never goes past limit. The loop ends once limit bytes are
            // in, even if the stream holds more.
            if (limit >= 0 && want > limit - done) {
                want = limit - done;
            }
            int n = in.read(data, done, want);
            // Here the end of the stream is the normal end, not an error.
            if (n < 0) {
                break;
            }
            done += n;
        }
        byte[] result = new byte[done];
        System.arraycopy(data, 0, result, 0, done);
        return result;
    }

    /**
     * Fills dest from src[off].
     */
    public static void copyBytes(byte[] src, int off, byte[] dest) {
        System.arraycopy(src, off, dest, 0, dest.length);
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Two nulls are equal; a null and an array are not.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static void fillInts(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public static void fillShorts(short[] array, short value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public static void fillBytes(byte[] array, byte value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * Sets every slot back to 0, as a new array starts.
     */
    public static void resetShorts(short[] array) {
        if (array != null) {
            fillShorts(array, (short) 0);
        }
    }

    /**
     * The concat helpers skip null parts.
     */
    public static String concat2(String a, String b) {
        return concat4(a, b, null, null);
    }

    public static String concat3(String a, String b, String c) {
        return concat4(a, b, c, null);
    }

    public static String concat4(String a, String b, String c, String d) {
        StringBuffer sb = new StringBuffer();
        if (a != null) {
            sb.append(a);
        }
        if (b != null) {
            sb.append(b);
        }
        if (c != null) {
            sb.append(c);
        }
        if (d != null) {
            sb.append(d);
        }
        // All four parts null gives "".
        return sb.toString();
    }

    /**
     * Splits at every separator; empty parts are kept, so "a||b" gives "a", "", "b".
     */
    public static String[] split(String s, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        // separator must not be empty, or indexOf finds it at start every time and the loop never
        // ends. A trailing separator gives a trailing "": "a|" gives "a" and "".
        while ((pos = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, pos));
            start = pos + separator.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Cuts data into pieces of at most size bytes; empty data gives one empty piece.
     */
    public static byte[][] splitChunks(byte[] data, int size) {
        // This is ceiling division: 2500 bytes at size 1024 give 3 pieces of 1024, 1024 and 452.
        // size must be positive; 0 throws ArithmeticException.
        int count = (data.length + size - 1) / size;
        if (count == 0) {
            count = 1;
        }
        byte[][] chunks = new byte[count][];
        for (int i = 0; i < count; i++) {
            int start = i * size;
            int length = Math.min(size, data.length - start);
            chunks[i] = new byte[length];
            System.arraycopy(data, start, chunks[i], 0, length);
        }
        return chunks;
    }

    /**
     * Replaces every occurrence of from.
     */
    public static String replace(String s, String from, String to) {
        // An empty from would match at every position, so s comes back unchanged.
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Text that does not fit width is cut and ends with suffix (none when suffix is null).
     */
    public static String truncateText(String text, int width, Font font, String suffix) {
        if (text == null || font.stringWidth(text) <= width) {
            return text;
        }
        if (suffix == null) {
            suffix = "";
        }
        // The suffix's width is taken off first. When the suffix alone is wider than width,
        // getWrapIndex gives 0 and only the suffix is returned.
        int end = getWrapIndex(text, width - font.stringWidth(suffix), font);
        return concat2(text.substring(0, end), suffix);
    }

    /**
     * Number of leading chars of text that fit width; text.length() when all fit.
     */
    public static int getWrapIndex(String text, int width, Font font) {
        return getBreakIndex(text, width, font, false);
    }

    /**
     * Like getWrapIndex; with atNewline a line break also ends the line, and is counted in it.
     */
    public static int getBreakIndex(String text, int width, Font font, boolean atNewline) {
        int used = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // The '\n' is counted in the line, so the next line starts after it.
            if (atNewline && c == '\n') {
                return i + 1;
            }
            used += font.charWidth(c);
            // The char that overflows is not counted, so a first char wider than width gives 0.
            if (used > width) {
                return i;
            }
        }
        return length;
    }

    /**
     * Bytes as "512B", "12.5K" or "3.2M".
     */
    public static String formatSize(int bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String unit = "K";
        // The result is truncated, not rounded: 1536 gives 15, "1.5K"; 1100 gives 10, "1.0K".
        int scaled = bytes * 10 / 1024;
        if (bytes >= 1024 * 1024) {
            unit = "M";
            // Here the bytes are divided by 1024 first, because bytes * 10 overflows int above
            // about 214 million; the K value computed above is then discarded. 3,355,443 bytes
            // give 3276 * 10 / 1024 = 31, "3.1M".
            scaled = bytes / 1024 * 10 / 1024;
        }
        return new StringBuffer().append(scaled / 10).append('.').append(scaled % 10).append(unit)
                .toString();
    }

    /**
     * Formats a time in the phone's time zone: style -1 gives "yyyy-mm-dd hh:mm", 0 "hh:mm", 1
     * "yyyy-mm-dd"; seconds other than 0 adds ":ss" to the time.
     */
    public static String formatTime(int style, int seconds, long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer sb = new StringBuffer();
        if (style != 0) {
            sb.append(c.get(Calendar.YEAR)).append('-');
            // Calendar counts months from 0.
            appendTwo(sb, c.get(Calendar.MONTH) + 1);
            sb.append('-');
            appendTwo(sb, c.get(Calendar.DAY_OF_MONTH));
            if (style == 1) {
                return sb.toString();
            }
            sb.append(' ');
        }
        appendTwo(sb, c.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwo(sb, c.get(Calendar.MINUTE));
        if (seconds != 0) {
            sb.append(':');
            appendTwo(sb, c.get(Calendar.SECOND));
        }
        return sb.toString();
    }

    /**
     * The current time as formatTime formats it.
     */
    public static String getCurrentTime(int style, int seconds) {
        return formatTime(style, seconds, System.currentTimeMillis());
    }

    private static void appendTwo(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        sb.append(n);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return s != null && s.length() != 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Reads a leading decimal number, or a hex one after "0x"; what follows it ("px", ";") is
     * ignored. Anything unreadable gives 0.
     */
    public static int parseHexOrInt(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        int radix = 10;
        int start = 0;
        boolean negative = false;
        if (s.startsWith("-")) {
            negative = true;
            start = 1;
        }
        if (s.startsWith("0x", start) || s.startsWith("0X", start)) {
            radix = 16;
            start += 2;
        }
        int end = start;
        // Digits are read only in the chosen radix: "12px" gives 12, "0x1F" gives 31, "-0x10"
        // gives -16, and "px" gives 0.
        while (end < s.length() && Character.digit(s.charAt(end), radix) != -1) {
            end++;
        }
        if (end == start) {
            return 0;
        }
        try {
            // A run of digits past the int range makes parseInt throw, and the result is 0.
            int value = Integer.parseInt(s.substring(start, end), radix);
            return negative ? -value : value;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Escapes text for an XML attribute in double quotes (WmlDeckLoader.escapeXml: &amp;, &lt;,
     * &gt; and &quot;). Null gives "".
     */
    public static String escapeHtml(String s, boolean inAttribute) {
        return nullToEmpty(WmlDeckLoader.escapeXml(s));
    }

    /**
     * HTTP headers arrive as one char per byte; UTF-8 text in them is decoded again. Text that is
     * not valid UTF-8 is returned as it came.
     */
    public static String fromLatin1Utf(String s) {
        if (s == null) {
            return null;
        }
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = s.charAt(i);
            // A char above 0xFF cannot come from a single byte, so the text is taken as already
            // decoded and returned unchanged.
            if (c > 0xFF) {
                return s;
            }
            bytes[i] = (byte) c;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * ASCII letters and digits, the chars of a variable name and of an unescaped URL word.
     */
    public static boolean isUrlChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9';
    }

    /**
     * True for short link texts holding a "next page" word.
     */
    public static boolean isNextPageLabel(String s) {
        // The 12-char limit keeps longer texts that merely contain a word from counting as a
        // label.
        return s != null && s.trim().length() <= 12 && findNextKeywordIndex(s) != -1;
    }

    /**
     * Position in the word list of the first word s holds (lower is a better match), -1 for none.
     */
    public static int findNextKeywordIndex(String s) {
        if (s == null) {
            return -1;
        }
        // Lower-casing lets "Next" and "NEXT PAGE" match. "next page" comes before "next" in the
        // list, so the longer match gets the better rank.
        String lower = s.toLowerCase();
        for (int i = 0; i < nextPageWords.length; i++) {
            if (lower.indexOf(nextPageWords[i]) != -1) {
                return i;
            }
        }
        return -1;
    }

    // ---- Bits ----

    /**
     * True when every bit of mask is set.
     */
    public static boolean hasBits(int value, int mask) {
        // A mask of 0 always gives true.
        return (value & mask) == mask;
    }

    public static int setBits(int value, int mask) {
        return value | mask;
    }

    public static int clearBits(int value, int mask) {
        return value & ~mask;
    }

    // ---- URLs ----

    /**
     * Resolves url against base. A url with a scheme ("http:", "ext:", "tel:" ...) is returned as
     * it is; an empty url gives base.
     */
    public static String resolveUrl(String base, String url) {
        if (url == null) {
            return base;
        }
        url = url.trim();
        // The scheme test comes before the empty test, and with no base the url is returned even
        // when it is empty.
        if (base == null || base.length() == 0 || hasScheme(url)) {
            return url;
        }
        if (url.length() == 0) {
            return base;
        }
        int hash = base.indexOf('#');
        if (hash != -1) {
            base = base.substring(0, hash);
        }
        if (url.charAt(0) == '#') {
            return base + url;
        }
        int query = base.indexOf('?');
        String basePath = query == -1 ? base : base.substring(0, query);
        if (url.charAt(0) == '?') {
            return basePath + url;
        }
        int schemeEnd = base.indexOf("://");
        String scheme = schemeEnd == -1 ? "http:" : base.substring(0, schemeEnd + 1);
        int hostStart = schemeEnd == -1 ? 0 : schemeEnd + 3;
        if (url.startsWith("//")) {
            return scheme + url;
        }
        int pathStart = basePath.indexOf('/', hostStart);
        String root = pathStart == -1 ? basePath : basePath.substring(0, pathStart);
        String path;
        if (url.charAt(0) == '/') {
            path = url;
        } else {
            String dir = pathStart == -1 ? "/"
                    : basePath.substring(pathStart, basePath.lastIndexOf('/') + 1);
            path = dir + url;
        }
        return root + removeDots(path);
    }

    private static boolean hasScheme(String url) {
        // A scheme is one or more letters, digits, '+', '-' or '.' before the first ':'. "tel:123"
        // has one; "a/b:c" and ":x" do not.
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ':') {
                return i > 0;
            }
            if (!isUrlChar(c) && c != '+' && c != '-' && c != '.') {
                return false;
            }
        }
        return false;
    }

    /**
     * Drops "." and "name/.." segments of a path; the query is left alone.
     */
    private static String removeDots(String path) {
        String query = "";
        int q = path.indexOf('?');
        if (q != -1) {
            query = path.substring(q);
            path = path.substring(0, q);
        }
        // Paths with no "/." skip the rebuild. A segment such as ".x" takes the slow path but is
        // kept as it is.
        if (path.indexOf("/.") == -1) {
            return path + query;
        }
        String[] segments = split(path, "/");
        Vector kept = new Vector();
        // Index 0 is the empty part before the leading '/', so it is skipped.
        for (int i = 1; i < segments.length; i++) {
            String segment = segments[i];
            if (segment.equals(".")) {
                // A trailing "." or ".." leaves the path ending in '/': "/a/b/." gives "/a/b/",
                // and "/a/b/.." gives "/a/".
                if (i == segments.length - 1) {
                    kept.addElement("");
                }
            } else if (segment.equals("..")) {
                // A ".." at the top is dropped: "/../a" gives "/a".
                if (kept.size() > 0) {
                    kept.removeElementAt(kept.size() - 1);
                }
                if (i == segments.length - 1) {
                    kept.addElement("");
                }
            } else {
                kept.addElement(segment);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < kept.size(); i++) {
            sb.append('/').append((String) kept.elementAt(i));
        }
        // A path whose segments are all removed gives "/".
        if (sb.length() == 0) {
            sb.append('/');
        }
        return sb.append(query).toString();
    }

    /**
     * True for an address of a WAP site: a host starting with "wap." or holding ".wap.", or a
     * ".wml" page.
     */
    public static boolean isWapUrl(String url) {
        if (url == null) {
            return false;
        }
        String s = url.toLowerCase();
        int start = s.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = start;
        while (end < s.length() && "/:?#".indexOf(s.charAt(end)) == -1) {
            end++;
        }
        String host = s.substring(start, end);
        if (host.startsWith("wap.") || host.indexOf(".wap.") != -1) {
            return true;
        }
        int q = s.indexOf('?', end);
        String path = q == -1 ? s.substring(end) : s.substring(end, q);
        return path.endsWith(".wml");
    }

    /**
     * Form encoding: UTF-8, letters and digits and "-_.*" kept, a space as '+'.
     */
    public static String urlEncode(String s) {
        return encodeUrl(s, false, true);
    }

    /**
     * Percent-encodes the UTF-8 bytes of s. keepReserved leaves the chars that give a URL its
     * shape (":/?#&=;%+@,!$'()*~") as they are, so a whole path can be passed; spaceAsPlus
     * writes a space as '+' instead of "%20".
     */
    public static String encodeUrl(String s, boolean keepReserved, boolean spaceAsPlus) {
        if (s == null) {
            return "";
        }
        byte[] bytes = toUtf8Bytes(s);
        StringBuffer sb = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            char c = (char) b;
            // Each UTF-8 byte is written on its own, so "é" gives "%C3%A9".
            if (b < 0x80 && (isUrlChar(c) || "-_.*".indexOf(c) != -1)) {
                sb.append(c);
            } else if (b < 0x80 && keepReserved && ":/?#&=;%+@,!$'()~".indexOf(c) != -1) {
                // '~' is kept only with keepReserved; form encoding writes it as "%7E".
                sb.append(c);
            } else if (c == ' ' && spaceAsPlus) {
                sb.append('+');
            } else {
                // Without spaceAsPlus, a space arrives here and becomes "%20".
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                        .append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return sb.toString();
    }

    /**
     * The value of name in the query of url, as it stands there; null when it is absent.
     */
    public static String getQueryParam(String name, String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf('?');
        if (start == -1) {
            return null;
        }
        int hash = url.indexOf('#', start);
        // The fragment is cut off, so "?a=1#x" gives "1" for a.
        String query = hash == -1 ? url.substring(start + 1) : url.substring(start + 1, hash);
        String[] pairs = split(query, "&");
        for (int i = 0; i < pairs.length; i++) {
            // The "=" is part of the match, so "a" does not match "ab=1", and a name with no '='
            // after it is not found. The first pair wins, and its value is not decoded.
            if (pairs[i].startsWith(name + "=")) {
                return pairs[i].substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * {host with its port if given, path and query starting with '/'}; the fragment is dropped.
     */
    public static String[] splitUrlHostPath(String url) {
        UrlParts parts = new UrlParts(url);
        return new String[] {parts.host, parts.path};
    }

    /**
     * {media type in lower case, charset or null}; a missing header gives "".
     */
    public static String[] parseContentType(String header) {
        String[] result = new String[] {"", null};
        if (header == null) {
            return result;
        }
        String[] parts = split(header, ";");
        // Example: "Text/HTML; Charset=\"utf-8\"" gives {"text/html", "utf-8"}. The charset keeps
        // its case, and a later charset parameter replaces an earlier one.
        result[0] = parts[0].trim().toLowerCase();
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.toLowerCase().startsWith("charset=")) {
                String charset = part.substring(8).trim();
                if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1) {
                    charset = charset.substring(1, charset.length() - 1);
                }
                result[1] = charset;
            }
        }
        return result;
    }

    /**
     * "k1=v1&k2=v2", form-encoded; pairs with a null key or value are left out.
     */
    public static String buildQuery(String[] keys, String[] values) {
        StringBuffer sb = new StringBuffer();
        if (keys == null || values == null) {
            return "";
        }
        // Arrays of unequal length are paired up to the shorter one.
        for (int i = 0; i < keys.length && i < values.length; i++) {
            // An empty or null key drops the pair; an empty value is kept as "k=".
            if (keys[i] == null || keys[i].length() == 0 || values[i] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncode(keys[i])).append('=').append(urlEncode(values[i]));
        }
        return sb.toString();
    }

    /**
     * A download entry {url, referer, cookie, file name, source} as the download manager takes
     * it; the file name is the last part of the url's path.
     */
    public static String[] buildDownloadEntry(String url, String referer) {
        String name = null;
        if (url != null) {
            String path = splitUrlHostPath(url)[1];
            int q = path.indexOf('?');
            if (q != -1) {
                path = path.substring(0, q);
            }
            name = path.substring(path.lastIndexOf('/') + 1);
            if (name.length() == 0) {
                name = null;
            }
        }
        return new String[] {url, referer, null, name, null};
    }

    /**
     * True for the reply stream codes of a WML deck sent on by the server (20003, and 20004 and
     * 20005 for the compressed forms), whose links may use the deck's variables.
     */
    public static boolean isDeckCode(int code) {
        return code >= 20003 && code <= 20005;
    }

    // ---- Form values and WML variables ----

    /**
     * The focused control of page, or null when the focus is not on a form control.
     */
    private static Choice focusedChoice(Page page) {
        try {
            // Type 12 is a form control, and itemRefs gives the focused op's slot in
            // page.controls.
            if (page.focusIndex == -1 || page.itemTypes[page.focusIndex] != 12) {
                return null;
            }
            return (Choice) page.controls.elementAt(page.itemRefs[page.focusIndex]);
        } catch (Exception e) {
            // A focus index or ref out of range, or a slot that is not a Choice, throws and ends
            // here as null.
            return null;
        }
    }

    /**
     * The value a control submits, null when it submits none (an unchecked box, a button, a file
     * field unless withFiles). A multiple select gives its values joined with ';', as WML
     * variables hold them.
     */
    private static String fieldValue(Choice c, boolean withFiles) {
        switch (c.kind) {
            case 0:
            case 1:
            case 7:
            case 18:
            case -121:
                if (c.text != null) {
                    return c.text;
                }
                // Typed text wins over the initial value. With neither, the field submits "".
                return c.initialValue == null ? "" : decodeUtf8(c.initialValue);
            case 6:
                return withFiles ? nullToEmpty(c.text) : null;
            case 2:
            case 3:
                if (!c.checked) {
                    return null;
                }
                // An empty value text submits "on", the HTML default for a checkbox.
                return isEmpty(c.text) ? "on" : c.text;
            case 14: {
                if (c.options == null || c.selected == null) {
                    return null;
                }
                StringBuffer sb = new StringBuffer();
                boolean multiple = c.flags[0] == 1;
                for (int i = 0; i < c.options.size(); i++) {
                    // A single select keeps the index of its chosen option in selected[0]. A
                    // multiple select keeps a 1 at the index of each chosen option.
                    boolean on = multiple ? i < c.selected.length && c.selected[i] == 1
                            : c.selected[0] == i;
                    if (on) {
                        if (sb.length() > 0) {
                            sb.append(';');
                        }
                        sb.append(decodeUtf8((byte[]) ((Object[]) c.options.elementAt(i))[1]));
                    }
                }
                // A multiple select with nothing chosen gives "", so its variable exists but is
                // empty. A single select with no match gives null and sends nothing.
                return multiple || sb.length() > 0 ? sb.toString() : null;
            }
            default:
                return null;
        }
    }

    /**
     * Adds the name/value pairs of the controls of one form (group = the control index of its
     * form or action entry; -1 for every control of the page) and of the clicked button. With
     * scope 1 a value holding '$' gets the page's variables put in, and the setvars of the entry,
     * which WML runs before the request; with scope 0 it is kept.
     */
    private static void collectParams(Vector keys, Vector values, Page page, int group, int scope,
            boolean withFiles, Choice clicked) {
        if (page == null || page.controls == null) {
            return;
        }
        Hashtable variables = null;
        for (int i = 0; i < page.controls.size(); i++) {
            Object o = page.controls.elementAt(i);
            if (!(o instanceof Choice)) {
                continue;
            }
            Choice c = (Choice) o;
            if (c.type != 12 || (group != -1 && c.index != group)) {
                continue;
            }
            String name = decodeUtf8(c.name);
            // A WML anchor or do is named "wml:anchor" / "wml:do" only to be told apart: no field.
            if (isEmpty(name) || name.startsWith("wml:")) {
                continue;
            }
            String value;
            // Only the clicked button sends a value. fieldValue gives null for every button kind,
            // so the other buttons of the form send nothing.
            if (c == clicked && (c.kind == 4 || c.kind == 8 || c.kind == 9 || c.kind == 28)) {
                // An image input sends "name.x" and "name.y" as a click at 0,0.
                if (c.kind == 8) {
                    keys.addElement(name + ".x");
                    values.addElement("0");
                    keys.addElement(name + ".y");
                    values.addElement("0");
                    continue;
                }
                value = c.text != null ? c.text : decodeUtf8(c.initialValue);
            } else {
                value = fieldValue(c, withFiles);
            }
            if (value == null) {
                continue;
            }
            if (scope == 1 && value.indexOf('$') != -1) {
                // The variables map is built at most once per call, on the first value holding
                // '$'.
                if (variables == null) {
                    variables = buildValueMap(page, null, 1, group);
                }
                value = substituteVars(value, variables, false);
            }
            if (c.kind == 14 && c.flags[0] == 1) {
                // A multiple select sends one pair per chosen option.
                String[] parts = split(value, ";");
                for (int j = 0; j < parts.length; j++) {
                    // Empty parts are skipped, so a multiple select with nothing chosen sends no
                    // pair.
                    if (parts[j].length() > 0) {
                        keys.addElement(name);
                        values.addElement(parts[j]);
                    }
                }
                continue;
            }
            keys.addElement(name);
            values.addElement(value);
        }
    }

    private static void toArrays(String[][] out, Vector keys, Vector values) {
        out[0] = new String[keys.size()];
        out[1] = new String[values.size()];
        keys.copyInto(out[0]);
        values.copyInto(out[1]);
    }

    /**
     * The pairs of the form of the focused control as the gateway sends them on: its controls but
     * file fields, and the clicked button; '$' variables are left for substituteParams. Empty
     * arrays when the focus is not on a form control.
     */
    public static void fillClickParams(String[][] out, Page page) {
        Vector keys = new Vector();
        Vector values = new Vector();
        Choice clicked = focusedChoice(page);
        if (clicked != null) {
            collectParams(keys, values, page, clicked.index, 0, false, clicked);
        }
        toArrays(out, keys, values);
    }

    /**
     * The state of every control of a page the server rendered: the control's id (out[0], a
     * number the server gave it) and its current value (out[1]); an unchecked box sends "".
     */
    public static void fillFormParams(String[][] out, Page page) {
        Vector keys = new Vector();
        Vector values = new Vector();
        if (page != null && page.controls != null) {
            for (int i = 0; i < page.controls.size(); i++) {
                Object o = page.controls.elementAt(i);
                if (!(o instanceof Choice)) {
                    continue;
                }
                Choice c = (Choice) o;
                // Only controls the server gave an id take part, and their pairs are keyed by that
                // id, not by name.
                if (c.type != 12 || c.fieldId == null || c.fieldId.length == 0) {
                    continue;
                }
                byte t = c.kind;
                // Buttons, image inputs and kinds 5 and -120 carry no state and are left out.
                if (t == 4 || t == 5 || t == 8 || t == 28 || t == -120) {
                    continue;
                }
                String value = fieldValue(c, true);
                keys.addElement(decodeUtf8(c.fieldId));
                values.addElement(value == null ? "" : value);
            }
        }
        toArrays(out, keys, values);
    }

    /**
     * The pairs a form sent straight to its site as multipart/form-data: its controls, file
     * fields (the file's path) included, and the clicked button.
     */
    public static void fillSubmitParams(String[][] out, Page page) {
        Vector keys = new Vector();
        Vector values = new Vector();
        Choice clicked = focusedChoice(page);
        if (clicked != null) {
            collectParams(keys, values, page, clicked.index, 1, true, clicked);
        }
        toArrays(out, keys, values);
    }

    /**
     * The pairs a form sends straight to its site, url-encoded: its controls but file fields,
     * and the clicked button.
     */
    public static void fillAllParams(String[][] out, Page page) {
        Vector keys = new Vector();
        Vector values = new Vector();
        Choice clicked = focusedChoice(page);
        if (clicked != null) {
            collectParams(keys, values, page, clicked.index, 1, false, clicked);
        }
        toArrays(out, keys, values);
    }

    /**
     * The name/value pairs of every control of page: the values its '$' variables are taken from.
     */
    public static void fillParams(String[][] out, Page page, int scope) {
        fillParams(out, page, -1, scope);
    }

    /**
     * The pairs of the controls of one form or action entry (group = its control index; a WML
     * task's postfields), as collectParams gives them.
     */
    public static void fillParams(String[][] out, Page page, int group, int scope) {
        Vector keys = new Vector();
        Vector values = new Vector();
        collectParams(keys, values, page, group, scope, false, null);
        toArrays(out, keys, values);
    }

    /**
     * The variables of page: those it was opened with (Page.variables), the current values of its
     * named controls, then the setvars of the action entry at index (none when index is
     * negative). key, the action entry's name, is not needed for them.
     */
    public static Hashtable buildValueMap(Page page, byte[] key, int scope, int index) {
        Hashtable map = new Hashtable();
        if (page == null) {
            return map;
        }
        // Later sources overwrite earlier ones: the page's variables, then the control values,
        // then the setvars.
        if (page.variables != null) {
            Enumeration e = page.variables.keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                map.put(k, page.variables.get(k));
            }
        }
        if (page.controls == null) {
            return map;
        }
        for (int i = 0; i < page.controls.size(); i++) {
            Object o = page.controls.elementAt(i);
            if (!(o instanceof Choice)) {
                continue;
            }
            Choice c = (Choice) o;
            // Hidden fields are postfields, not variables.
            if (c.type != 12 || c.kind == 7) {
                continue;
            }
            String name = decodeUtf8(c.name);
            String value = fieldValue(c, false);
            if (notEmpty(name) && value != null) {
                map.put(name, value);
            }
        }
        if (index >= 0 && index < page.controls.size()) {
            Object o = page.controls.elementAt(index);
            if (o instanceof Choice && ((Choice) o).variables != null) {
                Hashtable set = ((Choice) o).variables;
                Enumeration e = set.keys();
                while (e.hasMoreElements()) {
                    Object k = e.nextElement();
                    String value = (String) set.get(k);
                    // Setvars are resolved against the map built so far, which includes setvars
                    // put earlier in this loop. Hashtable gives its keys in no set order, so a
                    // setvar naming another setvar may see either its old or its new value.
                    if (scope == 1 && value != null && value.indexOf('$') != -1) {
                        value = substituteVars(value, map, false);
                    }
                    map.put(k, value == null ? "" : value);
                }
            }
        }
        return map;
    }

    /**
     * Name to value of every named control of page, the internal pages' forms read by name.
     */
    public static Hashtable buildParamMap(Page page) {
        Hashtable map = new Hashtable();
        Vector keys = new Vector();
        Vector values = new Vector();
        // Scope 0 keeps '$' in the values as they stand, and file fields are included.
        collectParams(keys, values, page, -1, 0, true, null);
        for (int i = 0; i < keys.size(); i++) {
            String name = (String) keys.elementAt(i);
            String value = (String) values.elementAt(i);
            String old = (String) map.get(name);
            // The values of a multiple select are joined again.
            map.put(name, old == null ? value : old + ";" + value);
        }
        return map;
    }

    /**
     * Puts values into the URL s for its variables: "$name", "$(name)" and "$(name:conversion)";
     * "$$" is a '$'. An unknown variable becomes "". As WML has it for a URL, a value is escaped
     * unless the conversion is "noesc" or "unesc" (taken as noesc).
     */
    public static String substituteVars(String s, Hashtable vars) {
        return substituteVars(s, vars, true);
    }

    /**
     * The same with escape as the default: false for a value (a postfield or setvar), which is
     * escaped when the form is sent.
     */
    private static String substituteVars(String s, Hashtable vars, boolean escape) {
        if (s == null || s.indexOf('$') == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        int length = s.length();
        while (i < length) {
            char c = s.charAt(i++);
            if (c != '$') {
                sb.append(c);
                continue;
            }
            // "$$" is tested before any name is read, so "$$a" gives "$a", not the value of a.
            if (i < length && s.charAt(i) == '$') {
                sb.append('$');
                i++;
                continue;
            }
            int start = i;
            String name;
            if (i < length && s.charAt(i) == '(') {
                int close = s.indexOf(')', i);
                // An unclosed "$(" keeps its '$'. Scanning resumes at the '(', so the rest is
                // copied as text.
                if (close == -1) {
                    sb.append('$');
                    continue;
                }
                name = s.substring(i + 1, close);
                i = close + 1;
            } else {
                // A bare name runs over letters, digits and '_' only: "$id.html" reads the
                // variable "id" and keeps ".html".
                while (i < length && (isUrlChar(s.charAt(i)) || s.charAt(i) == '_')) {
                    i++;
                }
                name = s.substring(start, i);
            }
            // The conversion decides escaping by its first letter only. "e..." (escape) escapes,
            // and any other letter ("noesc", "unesc") gives the raw value. With no conversion the
            // caller's default holds. Example: with a = "x y", "$a" in a URL gives "x%20y" and
            // "$(a:noesc)" gives "x y".
            int colon = name.indexOf(':');
            boolean escaped = escape;
            if (colon != -1) {
                escaped = name.substring(colon + 1).trim().toLowerCase().startsWith("e");
                name = name.substring(0, colon);
            }
            // Names are trimmed, so "$( a )" looks up "a".
            Object value = vars == null ? null : vars.get(name.trim());
            if (value != null) {
                sb.append(escaped ? encodeUrl(value.toString(), false, false) : value.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Puts the values of source (name to value) into the variables of the values of target.
     */
    public static void substituteParams(String[][] target, String[][] source) {
        if (target[1] == null) {
            return;
        }
        Hashtable vars = new Hashtable();
        if (source[0] != null && source[1] != null) {
            for (int i = 0; i < source[0].length && i < source[1].length; i++) {
                if (source[0][i] != null && source[1][i] != null) {
                    // A later duplicate name overrides an earlier one.
                    vars.put(source[0][i], source[1][i]);
                }
            }
        }
        for (int i = 0; i < target[1].length; i++) {
            if (target[1][i] != null && target[1][i].indexOf('$') != -1) {
                target[1][i] = substituteVars(target[1][i], vars, false);
            }
        }
    }

    /**
     * Sets WML variables on page (a refresh task's setvars): they are kept in Page.variables, and the
     * controls of the same name take the value. With scope 1 the values' own variables are put in
     * first.
     */
    public static void applyValues(Hashtable vars, Page page, int scope) {
        if (vars == null || page == null) {
            return;
        }
        if (page.variables == null) {
            page.variables = new Hashtable();
        }
        // current is built once, before any of vars is applied. A value's variables therefore see
        // the page as it was, not the other values set in this call.
        Hashtable current = scope == 1 ? buildValueMap(page, null, 1, -1) : null;
        Enumeration e = vars.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String value = (String) vars.get(name);
            if (current != null && value != null && value.indexOf('$') != -1) {
                value = substituteVars(value, current, false);
            }
            // A null value sets the variable to "".
            value = nullToEmpty(value);
            page.variables.put(name, value);
            if (page.controls == null) {
                continue;
            }
            for (int i = 0; i < page.controls.size(); i++) {
                Object o = page.controls.elementAt(i);
                if (!(o instanceof Choice)) {
                    continue;
                }
                Choice c = (Choice) o;
                if (c.type != 12 || !name.equals(decodeUtf8(c.name))) {
                    continue;
                }
                // Only the text kinds take the value; other kinds keep theirs.
                if (c.kind == 0 || c.kind == 1 || c.kind == 18) {
                    c.text = value;
                } else if (c.kind == 2 || c.kind == 3) {
                    // A box or radio is checked only when the value equals its own value text
                    // exactly.
                    c.checked = value.equals(c.text);
                } else if (c.kind == 14 && c.options != null && c.selected != null) {
                    boolean multiple = c.flags[0] == 1;
                    // Values are matched with ';' on both sides, so "a" selects nothing in "ab;c",
                    // because ";ab;c;" holds no ";a;". A single select ends on the last option
                    // listed.
                    String listed = ";" + value + ";";
                    for (int j = 0; j < c.options.size(); j++) {
                        String v = decodeUtf8((byte[]) ((Object[]) c.options.elementAt(j))[1]);
                        boolean on = listed.indexOf(";" + v + ";") != -1;
                        if (multiple && j < c.selected.length) {
                            c.selected[j] = (byte) (on ? 1 : 0);
                        } else if (!multiple && on) {
                            c.selected[0] = (byte) j;
                        }
                    }
                }
            }
        }
    }

    /**
     * The name in "$name", "$(name)" or "$(name:conversion)".
     */
    public static String extractVarName(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.startsWith("$")) {
            s = s.substring(1);
        }
        if (s.startsWith("(")) {
            int close = s.indexOf(')');
            s = close == -1 ? s.substring(1) : s.substring(1, close);
        }
        int colon = s.indexOf(':');
        if (colon != -1) {
            s = s.substring(0, colon);
        }
        // Example: " $(x:noesc) " gives "x", and "$y" gives "y".
        return s.trim();
    }

    /**
     * Runs a control's action before its form is sent again: a Runnable is run.
     */
    public static void runAction(Object action) {
        // Anything that is not a Runnable, null included, is ignored.
        if (action instanceof Runnable) {
            ((Runnable) action).run();
        }
    }

    // ---- Page ops ----

    /**
     * Ops carrying an image: a linked image (4, 6), an image (6) or an image input (12, 8).
     */
    public static boolean isImageItem(int type, int subtype) {
        return type == 6 || type == 4 && subtype == 6 || type == 12 && subtype == 8;
    }

    /**
     * Linked text (4, 0): text whose record starts with the 4-byte tag of its link.
     */
    public static boolean isTextItem(int type, int subtype) {
        return type == 4 && subtype == 0;
    }

    /**
     * Plain text, with no link.
     */
    public static boolean isTextType(int type) {
        return type == 0;
    }

    /**
     * Any text op, plain or linked.
     */
    public static boolean hasText(int type, int subtype) {
        return isTextType(type) || isTextItem(type, subtype);
    }

    /**
     * Ops the focus can rest on: links, images (6: PageCanvas.readValue and the image context
     * menu take a focused one, save image 61), form controls, the headers of foldable blocks (44)
     * and the bookmark, file and download rows.
     */
    public static boolean isFocusable(int type, int subtype) {
        return type == 4 || type == 6 || type == 12 || type == 44 || type == -120 || type == -121 || type == -122;
    }

    /**
     * Where op index lies against the view of clipHeight at the page's scroll offset: -1 above
     * it, 0 in it, 1 below it, 2 when the op has no size. Wrapped text keeps the corners of its
     * first and last line negated (a 0 stays 0); its last line is taken as lineHeight high.
     */
    public static int getVisibility(Page page, int index, int lineHeight, int clipHeight) {
        int top = page.itemY[index];
        int width = page.itemWidth[index];
        int height = page.itemHeight[index];
        int bottom;
        // Wrapped text keeps the top of its last line in itemHeight, so the bottom comes from the
        // height alone. Example: itemY -100, itemHeight -140 and lineHeight 16 give top 100 and
        // bottom 156. With drawOffset 120 and clipHeight 200 that op is in view and gives 0.
        if (top < 0 || width < 0 || height < 0) {
            top = Math.abs(top);
            bottom = Math.abs(height) + lineHeight;
        } else {
            if (width == 0 || height == 0) {
                return 2;
            }
            bottom = top + height;
        }
        int viewTop = page.drawOffset;
        // Any overlap counts as in view. The result is 1 only when the op starts at or below the
        // view's bottom edge, and -1 only when it ends at or above its top edge.
        if (top >= viewTop + clipHeight) {
            return 1;
        }
        if (bottom <= viewTop) {
            return -1;
        }
        return 0;
    }

    public static boolean isInsideRect(int x, int y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /**
     * True while a pointer has moved at most 20 pixels each way, the distance after which a press
     * counts as a drag.
     */
    public static boolean isNear(int x, int y, int x0, int y0) {
        // The test is inclusive, so a move of exactly 20 pixels is still a press.
        return Math.abs(x - x0) <= 20 && Math.abs(y - y0) <= 20;
    }

    /**
     * 999 for the pages the browser builds and keeps (names starting with "ext:", the start and
     * navigation pages): they keep their images, are not reset and stay out of the history. 0 for
     * the others.
     */
    public static int getPriority(Page page) {
        if (page.pageType == 2 || page.name != null && page.name.startsWith("ext:")) {
            return 999;
        }
        return 0;
    }

    // ---- Keys ----

    public static boolean isDigitOrSymbol(int keyCode) {
        return keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#';
    }

    /**
     * The key's name as the key settings store it: "5", "*", or "#+5" after a '#'.
     */
    public static String keyCodeToText(int keyCode, boolean hashPrefix) {
        // Example: keyCode '5' with hashPrefix gives "#+5".
        return (hashPrefix ? "#+" : "") + (char) keyCode;
    }

    /**
     * Turns the action of a key settings row into the code PageCanvas handles: with directions,
     * the rows of keys 2, 4, 6, 8 and 5 become UP, LEFT, RIGHT, DOWN and FIRE; other rows keep
     * their code.
     */
    public static int mapKeyCode(int code, boolean directions) {
        if (directions) {
            switch (code) {
                case '2':
                    return Canvas.UP;
                case '4':
                    return Canvas.LEFT;
                case '6':
                    return Canvas.RIGHT;
                case '8':
                    return Canvas.DOWN;
                case '5':
                    return Canvas.FIRE;
            }
        }
        return code;
    }

    /**
     * Soft keys and the clear key by the name the phone gives them: -6 left, -7 right, -8 clear;
     * with all, also the select key (FIRE). -99999 for any other name.
     */
    public static int keyNameToCode(String name, boolean all) {
        String s = name.toUpperCase();
        if (s.indexOf("SOFT") != -1) {
            // Left is tested first, so a name holding both '1' and "RIGHT" maps to -6. name must
            // not be null.
            if (s.indexOf('1') != -1 || s.indexOf("LEFT") != -1) {
                return -6;
            }
            if (s.indexOf('2') != -1 || s.indexOf("RIGHT") != -1) {
                return -7;
            }
        }
        if (s.equals("CLEAR") || s.equals("BACKSPACE") || s.equals("DELETE")) {
            return -8;
        }
        if (all && (s.equals("SELECT") || s.equals("FIRE") || s.equals("OK"))) {
            return Canvas.FIRE;
        }
        return -99999;
    }

    /**
     * Soft key codes of the phone makers: -6 left, -7 right. The positive codes some phones use
     * are only taken with all, since while typing they are characters. -99999 for other keys.
     */
    public static int mapSoftKey(int keyCode, boolean all) {
        switch (keyCode) {
            case -6:
            case -21:
            case -202:
                return -6;
            case -7:
            case -22:
            case -203:
                return -7;
        }
        if (all) {
            switch (keyCode) {
                case 21:
                case 57345:
                    return -6;
                case 22:
                case 106:
                case 57346:
                    return -7;
            }
        }
        return -99999;
    }

    // ---- Fonts and images ----

    /**
     * (Re)creates mainFont and smallFont from the settings.
     */
    public static void initFonts() {
        mainFont = createMainFont();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * The page font of the font size setting (RecordSettings.textSize: 0 small, 1 middle, 2
     * big).
     */
    public static Font createMainFont() {
        int size = Font.SIZE_SMALL;
        if (RecordSettings.textSize == 1) {
            size = Font.SIZE_MEDIUM;
        } else if (RecordSettings.textSize == 2) {
            size = Font.SIZE_LARGE;
        }
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    /**
     * A bundled image, or null when it is missing.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The bytes of a bundled resource, read through owner's class; null when it is missing.
     */
    public static byte[] readResource(String name, Object owner) {
        InputStream in = null;
        try {
            in = owner.getClass().getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            return readStream(in, -1, -1);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The image turned by a Sprite transform (0 none, 5 a quarter turn, 3 a half turn, 6 three
     * quarters).
     */
    public static Image transformImage(Image image, int transform) {
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
    }

    /**
     * A copy of image with every pixel at alpha (0 clear to 255 opaque).
     */
    public static Image setAlpha(int alpha, Image image) {
        return setAlphaStep(alpha, image, 0);
    }

    /**
     * A copy of image whose first row has alpha and each following row step more (a negative step
     * fades it out), kept within 0 to 255.
     */
    public static Image setAlphaStep(int alpha, Image image, int step) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            // Example: with alpha 255 and step -32, row 7 gets 31; row 8 would get -1 and is held
            // at 0.
            int a = alpha + y * step;
            if (a < 0) {
                a = 0;
            } else if (a > 255) {
                a = 255;
            }
            for (int x = y * w, end = x + w; x < end; x++) {
                // The pixel's own alpha is replaced, so pixels that were transparent take alpha a
                // too.
                rgb[x] = (a << 24) | (rgb[x] & 0xFFFFFF);
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public static void showAlert(Display display, String text, Displayable next, int timeout) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        alert.setTimeout(timeout);
        if (next != null) {
            display.setCurrent(alert, next);
        } else {
            // With no next screen, the display returns to the current screen when the alert ends.
            display.setCurrent(alert);
        }
    }

    // ---- The device ----

    /**
     * Sorts the phone by maker (platformType) from microedition.platform, and sets
     * AppHost.deviceFeatures bit 32 on phones with a full keyboard, where digits are typed as they
     * are.
     */
    public static void detectDeviceFlags() {
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            // A missing property counts as other phones.
            platform = "";
        }
        String p = platform.toLowerCase();
        if (p.indexOf("nokia") != -1) {
            platformType = 1;
        } else if (p.startsWith("mot") || p.indexOf("motorola") != -1) {
            // Nokia is tested first. "mot" counts only at the start, "motorola" anywhere.
            platformType = 2;
        } else if (p.indexOf("sonyericsson") != -1) {
            platformType = 3;
        } else {
            platformType = 0;
        }
        if (p.indexOf("blackberry") != -1) {
            AppHost.deviceFeatures |= 32;
        }
    }

    /**
     * 1 to 4 by the heap size, which decides how many pages a window keeps (level plus one).
     */
    public static int detectMemoryLevel() {
        long total = Runtime.getRuntime().totalMemory();
        // These thresholds apply to the heap size at this moment: up to 1 MB gives 1, up to 2 MB
        // gives 2, up to 4 MB gives 3, so 3 MB gives 3.
        if (total <= 1024L * 1024L) {
            return 1;
        }
        if (total <= 2048L * 1024L) {
            return 2;
        }
        if (total <= 4096L * 1024L) {
            return 3;
        }
        return 4;
    }

    /**
     * Width of the scroll bar in pixels, from the scroll bar setting (RecordSettings.scrollBarSize:
     * 4, 8, 12 or 15); the page is laid out that much narrower than the screen.
     */
    public static byte getScrollBarWidth() {
        byte[] widths = {4, 8, 12, 15};
        int i = RecordSettings.scrollBarSize;
        // A setting out of range falls back to 4.
        if (i < 0 || i >= widths.length) {
            i = 0;
        }
        return widths[i];
    }

    /**
     * Height of a line of page text, told to the server so it can lay the page out.
     */
    public static int getLineHeight() {
        // Before initFonts runs, the height comes from a font made from the setting.
        Font font = mainFont != null ? mainFont : createMainFont();
        return font.getHeight();
    }

    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            // Throwable is caught because a missing class can surface as an Error, such as
            // NoClassDefFoundError.
            return false;
        }
    }

    /**
     * Asks the VM to collect garbage and lets other threads run.
     */
    public static void runGc() {
        System.gc();
        Thread.yield();
    }
}
