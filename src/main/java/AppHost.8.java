import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;

public final class AppHost extends RotatableCanvas
  implements CommandListener, ItemCommandListener {
  private WebClient webClient = null;

  public Display display = null;

  private Vector tabs = new Vector(4);

  public PageCanvas activeView = null;

  public boolean active = false;

  private PageCanvas homeTab = null;

  private byte historyMode = -1;

  public int[][] keyMap;

  public Font titleFont;

  public Font smallFont;

  public byte layoutMode;

  private byte mode;

  public int[] colors;

  public static int backgroundColor = 16316671;

  private boolean busy2;

  public TreeMenu contextMenu;

  private Vector pageList;

  private Hashtable attributes;

  public byte choiceIndex;

  public static Vector bookmarks = new Vector(8);

  private static Vector friendNames = new Vector(6);

  private static Vector historyUrls = new Vector(6);

  public static String initialText = "";

  private static boolean exitRequested = false;

  private Stack backStack;

  public long timestamp;

  public Image[] icons;

  private ResponseSink pageInfo;

  public short cursorIndex;

  private Object cursorItem;

  Command2 backLabel;

  Command2 leftKey;

  Command2 cancelCommandHolder;

  Command2 bookmarkLabel;

  Command2 cmdSave;

  private Command backCommand2;

  private int scrollPos;

  private long lastUpdate;

  private boolean blocked;

  private char[] inputBuffer;

  private byte keyRepeat;

  private Image[] arrowImages;

  private static byte arrowIndex = 0;

  private byte flags;

  private byte cursorY;

  private int caretPos;

  private int itemCount;

  private StringBuffer inputText;

  private Vector candidates;

  private short candidateIndex;

  private short menuTop;

  private byte candidateCount;

  private byte activeMenuItem;

  private byte needsRedraw;

  private byte blinkCounter;

  private short[] bounds;

  public static int screenWidth = 0;

  public static int clipHeight = 0;

  public static int pageHeight = 0;

  private static int clearCounter = 0;

  public static short deviceFeatures = 0;

  public static int bookmarkCount = 0;

  /**
   * Fields are read in a fixed order that must match how the history record is written. Any
   * exception stops the load and keeps whatever was read so far. Count bytes are signed, so a
   * count above 127 leaves that list empty.
   */
  private final void loadData() {
    ByteArrayInputStream byteArrayInputStream = null;
    DataInputStream dataInputStream = null;
    try {
      byte[] saveData = RecordSettings.loadHistory();
      byteArrayInputStream = new ByteArrayInputStream(saveData);
      dataInputStream = new DataInputStream(byteArrayInputStream);
      bookmarks.removeAllElements();
      byte m;
      int i;
      for (m = dataInputStream.readByte(), i = 0; i < m; i++) {
        TreeNode treeNode;
        (treeNode = new TreeNode()).kind = dataInputStream.readByte();
        treeNode.name = dataInputStream.readUTF();
        treeNode.title = dataInputStream.readUTF();
        bookmarks.addElement(treeNode);
      }
      bookmarkCount = dataInputStream.readInt();
      friendNames.removeAllElements();
      for (m = dataInputStream.readByte(), i = 0; i < m; i++)
        friendNames.addElement(dataInputStream.readUTF());
      historyUrls.removeAllElements();
      for (m = dataInputStream.readByte(), i = 0; i < m; i++)
        historyUrls.addElement(dataInputStream.readUTF());
      choiceIndex = dataInputStream.readByte();
      FileBrowser.savedPath = dataInputStream.readUTF();
      Config.defaultUrl = dataInputStream.readUTF();
      PageFetcher.loadStats(dataInputStream);
      return;
    } catch (Exception exception) {
      return;
    } finally {
      try {
        if (dataInputStream != null)
          dataInputStream.close();
        if (byteArrayInputStream != null)
          byteArrayInputStream.close();
      } catch (Exception exception) {}
    }
  }

  private final boolean openUrl(String paramString) {
    boolean bool = true;
    try {
      // Returns false if the platform request throws.
      this.webClient.platformRequest(paramString);
    } catch (Exception exception) {
      bool = false;
    }
    return bool;
  }

  public final void showMessage(String paramString, Displayable paramDisplayable) {
    // With no target screen given, the alert returns to whatever is showing now. It stays up for
    // 2000 ms.
    if (paramDisplayable == null)
      paramDisplayable = this.display.getCurrent();
    Util.showAlert(this.display, paramString, paramDisplayable, 2000);
  }

  public final void showMessageText(String paramString) {
    showMessage(paramString, null);
  }

  public final void showHelpNotice() { showMessage(WebClient.miscLabels[48], null); }

  public final void showWarningNotice() { showMessage(WebClient.miscLabels[50], null); }

  public final void setTextState(ResponseSink paramTextState) {
    this.pageInfo = paramTextState;
    // pageInfo is stored before dispatching. Non-empty text triggers action 146 here; otherwise
    // the current tab gets action 32.
    if (paramTextState.text != null && paramTextState.text.length() != 0) {
      this.handleAction((byte)146);
    } else {
      this.currentTab().handleAction(32);
    }
  }

  public final boolean hasMemoryFor(int paramInt) { return ensureMemory(paramInt, 3); }

  /**
   * Requests below 65536 bytes are raised to 65536. After a failed attempt the method answers
   * false for 5000 ms without trying again, so repeated callers do not keep stalling on GC and
   * sleeps.
   */
  public final boolean ensureMemory(int paramInt1, int paramInt2) {
    if (65536 > paramInt1)
      paramInt1 = 65536;
    boolean bool = true;
    long l1 = System.currentTimeMillis();
    if (this.blocked) {
      long l2 = l1 - this.lastUpdate;
      if (l2 < 5000L)
        return false;
      this.blocked = false;
    }
    try {
      // Trimming also runs when there are no tabs, whatever the free memory. With tabs null,
      // sendToTabs swallows the exception and returns 0.
      if (((l1 = Runtime.getRuntime().freeMemory()) <= paramInt1 || this.tabs == null ||
          this.tabs.size() == 0)) {
        // frees tab content step by step until enough memory is available
        loop: for (int i = 0; i < 10;) {
          switch (i) {
          case 0:
            if (Util.hasBits(paramInt2, 1)) {
              sendToTabs((byte)2, -1, 3, 0);
              break;
            }
            break;
          case 1:
            if (Util.hasBits(paramInt2, 1)) {
              sendToTabs((byte)2, -1, 4, 0);
              break;
            }
            break;
          case 2:
            if (Util.hasBits(paramInt2, 1)) {
              sendToTabs((byte)2, -1, 8, 0);
              break;
            }
            break;
          case 3:
            if (Util.hasBits(paramInt2, 2)) {
              sendToTabs((byte)2, -1, 16, 0);
              break;
            }
            break;
          case 4:
            if (Util.hasBits(paramInt2, 2)) {
              sendToTabs((byte)3, -1, 1, 0);
              break;
            }
            break;
          case 5:
            if (Util.hasBits(paramInt2, 2)) {
              sendToTabs((byte)3, -1, 3, 0);
              break;
            }
            break;
          case 6:
            if (Util.hasBits(paramInt2, 2)) {
              sendToTabs((byte)3, -1, 6, 0);
              break;
            }
            break;
          case 7:
            if (Util.hasBits(paramInt2, 2))
              try {
                // Uses the current tab's item count minus 2; if that throws, the step is skipped.
                sendToTabs((byte)3, -1, currentTab().items.size() - 2, 0);
              } catch (Exception exception) {}
            break;
          case 9:
            clearImages();
            if (this.arrowImages != null) {
              for (int b = 0; b < this.arrowImages.length; b++)
                this.arrowImages[b] = null;
              this.arrowImages = null;
            }
            break;
          default:
            bool = false;
            this.blocked = true;
            this.lastUpdate = System.currentTimeMillis();
            break loop;
          }
          Util.runGc();
          Thread.sleep(50L);
          l1 = Runtime.getRuntime().freeMemory();
          if (!(l1 > paramInt1)) {
            i++;
            continue;
          }
          break;
        }
      }
    } catch (Throwable throwable) {}
    Util.runGc();
    return bool;
  }

  /**
   * The home tab is never trimmed. The result is the sum of what each tab reports removed. An
   * exception stops the loop and returns the partial sum.
   */
  private final int sendToTabs(byte paramByte, int paramInt1, int paramInt2, int paramInt3) {
    int m = 0;
    try {
      int i = this.tabs.size();
      for (int j = 0; j < i; j++) {
        PageCanvas pageCanvas = (PageCanvas)this.tabs.elementAt(j);
        if (pageCanvas != this.homeTab)
          m += pageCanvas.removeRange(paramByte, paramInt2, 0);
      }
    } catch (Throwable throwable) {}
    return m;
  }

  public final boolean ensureMemoryDefault() { return ensureMemory(0, 3); }

  /**
   * The counter cycles through 0..length-1, and positions up to it become dots. With length 3,
   * successive calls give ".. ", "...", ".  ". The same buffer is returned every time and is
   * overwritten by the next call.
   */
  public final char[] nextSpinnerText() {
    this.keyRepeat = (byte)(this.keyRepeat + 1);
    this.keyRepeat = (byte)(this.keyRepeat % this.inputBuffer.length);
    for (int b = 0; b < this.inputBuffer.length; b++) {
      if (b > this.keyRepeat) {
        this.inputBuffer[b] = ' ';
      } else {
        this.inputBuffer[b] = '.';
      }
    }
    return this.inputBuffer;
  }

  public final Image nextArrowImage() {
    // The frames are rebuilt lazily, since ensureMemory may drop them. arrowIndex is static, so
    // the first frame returned is index 1.
    if (this.arrowImages == null) {
      this.arrowImages = null;
      Image image = Util.loadImage("r1.png");
      this.arrowImages = new Image[] { Util.transformImage(image, 0), Util.transformImage(image, 5),
          Util.transformImage(image, 3), Util.transformImage(image, 6) };
    }
    arrowIndex = (byte)(arrowIndex + 1);
    arrowIndex = (byte)(arrowIndex % this.arrowImages.length);
    return this.arrowImages[arrowIndex];
  }

  public static final boolean isLowMemory(int paramInt) {
    // -1 selects the default threshold of 2048 bytes.
    if (paramInt == -1)
      paramInt = 2048;
    if (Runtime.getRuntime().freeMemory() <= paramInt)
      return true;
    return false;
  }

  public static boolean isOptionOne() { return Util.hasBits(deviceFeatures, 1); }

  public static boolean isOptionTwo() { return Util.hasBits(deviceFeatures, 2); }

  public static boolean isOptionFourClear() {
    if (!Util.hasBits(deviceFeatures, 4))
      return true;
    return false;
  }

  public static boolean isOptionEight() { return Util.hasBits(deviceFeatures, 8); }

  public static boolean isOptionSixteen() { return Util.hasBits(deviceFeatures, 16); }

  private static boolean isOptionSixtyFourClear() {
    if (!Util.hasBits(deviceFeatures, 64))
      return true;
    return false;
  }

  private int translateKey(int paramInt, boolean paramBoolean) { return translateKeyCode(paramInt, paramBoolean, true, true, true); }

  /**
   * Lookup order matters: fixed codes 1111-1116 first, then the user keyMap, key name, soft keys,
   * and last the game action. -99999 marks "no mapping yet".
   */
  private int translateKeyCode(int paramInt, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4) {
    int b1;
    switch (paramInt) {
    case 1111:
      b1 = 1;
      break;
    case 1112:
      b1 = 2;
      break;
    case 1115:
      b1 = 5;
      break;
    case 1116:
      b1 = 6;
      break;
    default:
      b1 = 0;
      break;
    }
    if (b1 != 0)
      return b1;
    if (Util.isDigitOrSymbol(paramInt) && paramBoolean4) {
      // user-defined key mapping takes precedence
      b1 = -99999;
      if (this.keyMap != null) {
        String str = Util.keyCodeToText(paramInt, paramBoolean1);
        int m = KeyMenuCanvas.keyNameToCode(str);
        for (int b = 0; b < this.keyMap.length && -9999999 != m; b++) {
          if (this.keyMap[b][0] == m) {
            b1 = this.keyMap[b][1];
            break;
          }
        }
      }
      if (b1 != -99999)
        return Util.mapKeyCode(b1, paramBoolean2);
    }
    String str = null;
    try {
      // getKeyName may throw for codes the device does not know; that case falls through to the
      // soft-key and game-action checks.
      str = getKeyName(paramInt);
    } catch (Exception exception) {}
    if (str != null && (b1 = Util.keyNameToCode(str, paramBoolean3)) != -99999)
      return b1;
    if ((b1 = Util.mapSoftKey(paramInt, paramBoolean3)) != -99999)
      return b1;
    b1 = getGameAction(paramInt);
    // Without paramBoolean3, a non-negative raw code, or one with no game action, is returned
    // untranslated.
    if (!paramBoolean3 && (paramInt >= 0 || b1 == 0))
      return paramInt;
    return b1;
  }

  private boolean isEditable() { return Util.hasBits(this.flags, 1); }

  private void requestRepaint() {
    if (isEditable())
      this.dirtyFlags |= 0x400;
    repaint();
  }

  public final boolean handlePointer(int paramInt1, int paramInt2, int paramInt3) {
    if (isEditable()) {
      // While editing, every pointer event is consumed; a type 2 event inside the field rectangle
      // {x, y, w, h} commits the text.
      if (paramInt3 == 2 && Util.isInsideRect(paramInt1, paramInt2, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
        handleCommand(4);
      return true;
    }
    return false;
  }

  private boolean paintTextField(TranslatedGraphics paramTranslatedGraphics, boolean paramBoolean) {
    // Draws only while editing or when bit 0x400 of dirtyFlags is set; requestRepaint sets that
    // bit during editing.
    if (!isEditable() && !Util.hasBits(this.dirtyFlags, 1024))
      return false;
    try {
      int m = paramTranslatedGraphics.offsetY;
      int i = paramTranslatedGraphics.offsetX;
      int b1;
      // The field is drawn in screen coordinates; the caller's offset is restored at the end.
      paramTranslatedGraphics.setOffset(b1 = 0, b1);
      Font font = currentTab().getFocusedItem().font;
      if (font == null)
        font = this.titleFont;
      b1 = 0;
      // slide-in animation offset
      if (this.blinkCounter != 0) {
        this.blinkCounter = (byte)(this.blinkCounter - 1);
        // Slide-in: each frame moves the field a quarter of the screen width closer. With width
        // 240 and counter 2 after the decrement, x shifts by -120.
        b1 = this.blinkCounter * -(screenWidth >> 2);
      }
      int j = this.bounds[0] + b1;
      int n = this.bounds[1];
      int i1 = this.bounds[2];
      int i2 = this.bounds[3];
      paramTranslatedGraphics.setFont(font);
      paramTranslatedGraphics.setStrokeStyle(0);
      paramTranslatedGraphics.setColor(backgroundColor);
      paramTranslatedGraphics.fillRect(j - 4, n - 4, i1 + 8, i2 + 8);
      int i3 = PageCanvas.paintTag(paramTranslatedGraphics, Util.prevIcon, j, n, i1, i2, this);
      int i4 = 0;
      int i5 = i1 - i3 + j - 6;
      if (this.caretPos > 0)
        i4 = font.stringWidth(this.inputText.toString().substring(0, this.caretPos));
      // keep the caret inside the visible part of the field
      if (this.itemCount + i4 > i5 - 16 || i4 > i5 - 16) {
        this.itemCount = i5 - 16 - i4;
      } else if (this.itemCount + i4 < 0) {
        this.itemCount = -i4;
      } else if (i4 < i5 - 16) {
        this.itemCount = 0;
      }
      int i6 = i3 + this.itemCount;
      int i7 = n + (i2 - font.getHeight() >> 1);
      int i8 = 0;
      paramTranslatedGraphics.saveClip();
      paramTranslatedGraphics.graphics.setClip(i3, n, i5, i2);
      int b2;
      for (b2 = 0; b2 < this.inputText.length(); b2++) {
        int i9 = font.charWidth(this.inputText.charAt(b2));
        // Characters scrolled off to the left only advance x; they are not drawn.
        if (i6 + i9 < i3) {
          i6 += i9;
        } else {
          paramTranslatedGraphics.setColor(colors[47]);
          if (b2 == this.caretPos - 1 && this.cursorY == 1) {
            paramTranslatedGraphics.setColor(255);
            paramTranslatedGraphics.fillRect(i6, i7, i9, font.getHeight());
            paramTranslatedGraphics.setColor(16777215);
          }
          paramTranslatedGraphics.graphics.drawChar(this.inputText.charAt(b2), i6, i7, 20);
          i6 += i9;
          if (b2 == this.caretPos - 1)
            i8 = i6;
        }
      }
      if (this.cursorY == 2) {
        Object[] arrayOfObject = findCandidate(this.candidateIndex);
        String str = (String)arrayOfObject[0];
        int[] arrayOfInt = (int[])arrayOfObject[1];
        // The completion is drawn after the typed text. Type 2 candidates show their whole string.
        // Other types drop the typed length, and type 4 drops 4 more characters.
        int i9 = this.inputText.length() + ((arrayOfInt[0] == 4) ? 4 : 0);
        if (arrayOfInt[0] != 2)
          str = str.substring(i9, str.length());
        paramTranslatedGraphics.setColor(65280);
        paramTranslatedGraphics.fillRect(i6, i7, font.stringWidth(str), font.getHeight());
        paramTranslatedGraphics.setColor(16777215);
        paramTranslatedGraphics.drawText(str, i6, i7, 20);
      }
      if (this.caretPos == 0)
        i8 = i3;
      // The caret line appears only when no candidate is selected and the character highlight is
      // off.
      if (this.candidateIndex == -1 && this.cursorY != 1) {
        paramTranslatedGraphics.setColor(colors[47]);
        paramTranslatedGraphics.graphics.drawLine(i8, n + 4, i8, n + i2 - 4);
      }
      paramTranslatedGraphics.restoreClip();
      b2 = 4;
      int i9 = drawSeparator(paramTranslatedGraphics, j - 4, n + i2 + b2);
      if (paramBoolean && this.blinkCounter == 0) {
        int i10 = screenWidth;
        int i11 = pageHeight + clipHeight - (n + i2 + b2 + i9);
        int i12 = n + i2 + b2 + i9;
        // dims the area below the field with a translucent strip
        if (isOptionFourClear()) {
          try {
            if (this.icons[6] == null) {
              Image image1 = Image.createImage(i10, 16);
              Graphics graphics1 = image1.getGraphics();
              graphics1.setColor(0);
              graphics1.fillRect(0, 0, i10, 16);
              this.icons[6] = Util.setAlpha(96, image1);
            }
            paramTranslatedGraphics.saveClip();
            paramTranslatedGraphics.setClip(0, i12, i10, i11);
            for (int i13 = i12; i13 <= i12 + i11; i13 += this.icons[6].getHeight())
              paramTranslatedGraphics.drawImage(this.icons[6], 0, i13, 20);
            paramTranslatedGraphics.restoreClip();
          } catch (Throwable throwable) {}
        }
      }
      int m1 = j;
      int m2;
      int i11 = m2 = n + i2;
      int i12 = i1 - 2;
      int i13 = font.getHeight() + 4;
      if (this.candidateCount > 0) {
        int i14 = 0;
        int i15;
        if (this.activeMenuItem == -1) {
          // -1 means "not measured yet". The number of rows that fit below the field is computed
          // once and cached. Row height is the font height plus 4.
          this.activeMenuItem = (byte)(i15 = (pageHeight + clipHeight - i11) / i13);
        } else {
          i15 = this.activeMenuItem;
        }
        int i10 = Math.min(this.candidateCount, i15) * i13;
        paramTranslatedGraphics.setClip(m1, i11, i12 + 1, i10 + 1);
        paramTranslatedGraphics.setColor(colors[2]);
        paramTranslatedGraphics.fillRect(m1, i11, i12, i10);
        for (int b5 = 0; this.candidates != null && b5 < this.candidates.size(); b5++) {
          // Each candidate entry is {String[] texts, short[] {start, end, type}}. An entry with
          // start -1 or end <= start contributes no rows.
          short[] arrayOfShort = (short[])((Object[])this.candidates.elementAt(b5))[1];
          String[] arrayOfString = (String[])((Object[])this.candidates.elementAt(b5))[0];
          int b3;
          if ((b3 = (arrayOfShort[0] != -1 && arrayOfShort[1] > arrayOfShort[0]) ? (arrayOfShort[1] - arrayOfShort[0]) : 0) <= 0)
            continue;
          if (i14 + b3 > this.menuTop) {
            for (int i16 = arrayOfShort[0]; i16 < arrayOfShort[1]; i16++) {
              // Rows above menuTop are counted but not drawn, so candidateIndex and menuTop share
              // one row numbering.
              if (i14 >= this.menuTop) {
                paramTranslatedGraphics.setColor(colors[45]);
                if (this.candidateIndex == i14) {
                  paramTranslatedGraphics.setColor(colors[3]);
                  paramTranslatedGraphics.fillRect(m1 + 1, m2 + 1, i12 - 1, i13 - 1);
                  paramTranslatedGraphics.setColor(colors[46]);
                }
                String str = (arrayOfShort[2] == 2) ? (this.inputText.toString() + arrayOfString[i16]) : arrayOfString[i16];
                paramTranslatedGraphics.drawText(str, m1 + 2, m2 + 2, 20);
                m2 += i13;
              }
              i14++;
            }
            continue;
          }
          i14 += b3;
        }
        // A scrollbar is drawn only when there are more candidates than visible rows.
        if (this.candidateCount > i15) {
          int barWidth = 6;
          PageCanvas.paintScrollbar(paramTranslatedGraphics, m1 + i12 - barWidth, i11 + 1, barWidth, i10 - 1, this.candidateCount, i15, this.menuTop, this);
        }
        paramTranslatedGraphics.setColor(colors[5]);
        paramTranslatedGraphics.drawRect(m1, i11, i12, i10);
      }
      paramTranslatedGraphics.setOffset(m, i);
      if (this.blinkCounter > 0) {
        requestRepaint();
      } else {
        this.blinkCounter = 0;
      }
    } catch (Throwable throwable) {}
    return true;
  }

  private void handleCommand(int paramInt) {
    switch (paramInt) {
    case 1:
      // Command 1 saves to history with kind 0 and command 3 with kind 1; command 2 ends editing
      // without saving.
      addToHistory(getInputText(), 0);
      endEditing();
      break;
    case 2:
      endEditing();
      break;
    case 3:
      addToHistory(getInputText(), 1);
      endEditing();
      break;
    case 4:
      commitText(this.inputText.toString());
      break;
    case 5:
      setInputText("");
      break;
    case 6:
      backspace();
      break;
    }
  }

  private String getInputText() {
    // When a suggestion is selected it is appended to inputText. Types other than 2 replace the
    // typed text first, so this call changes inputText.
    if (this.cursorY == 2) {
      Object[] arrayOfObject;
      if ((arrayOfObject = findCandidate(this.candidateIndex)) != null && arrayOfObject[0] != null) {
        if (((int[])arrayOfObject[1])[0] != 2)
          this.inputText.setLength(0);
        this.inputText.append((String)arrayOfObject[0]);
      }
    }
    return this.inputText.toString();
  }

  private void backspace() {
    // In modes 0 and 1 this deletes the character before the caret, with the caret floored at 0.
    // In mode 2 it only drops the selection. Either way the field returns to mode 0.
    if (this.cursorY == 1 || this.cursorY == 0) {
      if (this.caretPos - 1 >= 0)
        this.inputText.deleteCharAt(this.caretPos - 1);
      this.caretPos--;
      if (this.caretPos < 0)
        this.caretPos = 0;
      this.needsRedraw = 1;
    } else if (this.cursorY == 2) {
      this.candidateIndex = -1;
      this.menuTop = 0;
      this.needsRedraw = 0;
    }
    this.cursorY = 0;
  }

  private void setInputText(String paramString) {
    this.inputText.setLength(0);
    this.inputText.append(paramString);
    this.caretPos = this.inputText.length();
    this.needsRedraw = 1;
    refreshCandidates();
    // These resets come after refreshCandidates, so they hold regardless of what it set. The caret
    // ends up after the last character.
    this.cursorY = 0;
    this.candidateIndex = -1;
    this.menuTop = -1;
    requestRepaint();
  }
}
