/*
 * Shows a scrollable list of actions with the key name assigned to each, and lets the user pick a
 * row by arrow keys or touch and press a key to assign it. Pressing '#' first turns the next key
 * into a "#+key" combination. The constructor builds the rows and loads saved names through
 * RecordSettings.loadLastUrl. keyPressed edits names in items, swapping with any row that already
 * held the name. The save command writes the names back as "|name|name…", rebuilds keyCodes from
 * them through keyNameToCode and hands the table to parent.keyMap. items and keyCodes both have 31
 * rows and are matched by index, so their order must stay in step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 按键设置界面：列出各功能及其按键，选中一行后按下按键即可重新分配。
 * 先按 # 再按其他键，分配为 "#+键" 组合键。
 */
public final class KeyMenuCanvas extends Canvas implements CommandListener
{
  private Display display;
  /**
   * Receives the finished key table and the confirmation message. It is set only by the
   * two-argument constructor.
   */
  private AppHost parent;

  /**
   * Each row is { key name, label }. An empty key name means no key is assigned, and paint shows
   * WebClient.resetTexts[1] in its place.
   */
  private String[][] items;
  //   { 按键值, 命令名称 }

  private int selected = 0;
  /**
   * Rows match items by index. Column 0 is the code handed to parent.keyMap, and column 1
   * is the fixed identifier for the action.
   */
  int[][] keyCodes;
  /**
   * Pixel offset of the top of the visible list. paint subtracts it from each row's y, and
   * pointerPressed adds it back.
   */
  private int scrollOffset = 0;

  /**
   * Row pitch in pixels: the default font height plus one.
   */
  private int itemHeight = Font.getDefaultFont().getHeight() + 1;

  /**
   * Set after a lone '#' press. prefixTime records when, and keyPressed drops the prefix once more
   * than 50000 ms have passed.
   */
  private boolean prefixPending = false;
  private long prefixTime;

  /**
   * Upper bound on how many rows loadSettings fills, so a longer saved string cannot index past
   * the tables.
   */
  private int itemCount = 0;

  /**
   * This form builds only keyCodes, so loadSettings fills column 0 of keyCodes and items stays
   * null. paint then returns after the background, and no commands are added.
   */
  public KeyMenuCanvas()
  {
    initKeyCodes();
    itemCount = keyCodes.length;
    loadSettings();
  }

  /**
   * Gradient highlight, built on the first paint of the selected row. Both OK commands clear it,
   * so the next paint builds it again at the current screen width.
   */
  private Image cursorImage = null;

  /**
   * Adds three commands. OK with priority 1 saves, HELP restores the default names, and OK with
   * priority 2 goes back. commandAction tells them apart by type and priority.
   */
  public KeyMenuCanvas(Display display,AppHost parent)
  {
    this.display = display;
    this.parent = parent;

    setFullScreenMode(false);

    this.addCommand(new
    Command(WebClient.buttonLabels[2],Command.OK,1));
    this.addCommand(new
    Command(WebClient.resetTexts[0],Command.HELP,1));
    this.addCommand(new
    Command(WebClient.buttonLabels[7],Command.OK,2));

    setCommandListener(this);

    // items must exist before itemCount is taken and before loadSettings writes saved names into
    // its rows. keyCodes stays null here, so loadSettings skips it, and the save command rebuilds
    // it.
    initItems();
    itemCount = items.length;

    loadSettings();
  }

  /**
   * Default rows. The first 23 name a key: digits, '*' and the "#+" combinations. The last 8 have
   * an empty name, meaning unassigned. The HELP command also calls this to reset the screen.
   */
  private void initItems()
  {
    // 按键值, 名称
    items = new String[][] {
      {"0","\u8fd4\u56de\u4e3b\u9875"},
      {"1","\u53f3\u952e\u83dc\u5355"},
      {"2","\u5411\u4e0a\u79fb\u52a8"},
      {"3","\u591a\u7a97\u53e3\u5207\u6362"},
      {"4","\u4e0a\u7ffb\u9875/\u5de6\u79fb\u52a8"},
      {"5","\u786e\u8ba4"},
      {"6","\u4e0b\u7ffb\u9875/\u53f3\u79fb\u52a8"},
      {"7","\u540e\u9000"},
      {"8","\u5411\u4e0b\u79fb\u52a8"},
      {"9","\u524d\u8fdb"},
      {"*","\u5237\u65b0"},
      {"#+0","\u81ea\u8f93"},
      {"#+1","\u7a97\u53e3-\u65b0\u5efa\u540e\u53f0"},
      {"#+2","\u4e66\u7b7e"},
      {"#+3","\u7a97\u53e3-\u4e0a\u4e00\u4e2a"},
      {"#+4","\u52a0\u5165\u4e66\u7b7e"},
      {"#+5","\u641c\u7d22"},
      {"#+6","\u7a97\u53e3-\u5173\u95ed\u5f53\u524d"},
      {"#+7","\u6587\u4ef6\u6d4f\u89c8"},
      {"#+8","\u590d\u5236"},
      {"#+9","\u9875\u9996/\u9875\u5c3e"},
      {"#+*","\u65e0\u56fe/\u6807\u51c6"},
      {"#+#","\u5207\u6362\u5168\u5c4f"},
      {"","\u57fa\u672c\u8bbe\u7f6e"},
      {"","\u5f39\u51fa\u83dc\u5355"},
      {"","\u9875\u9762\u5c5e\u6027"},
      {"","\u6e05\u9664\u7f13\u5b58"},
      {"","\u4e0b\u8f7d\u7ba1\u7406"},
      {"","\u591c\u95f4\u6a21\u5f0f\u5207\u6362"},
      {"","\u6a2a\u5c4f\u5207\u6362"},
      {"","\u4fdd\u5b58\u56fe\u7247"}
  };
  }

  /**
   * Column 1 holds the fixed identifier and is never changed. Column 0 starts equal to it and is
   * overwritten on save or load. Digit rows hold character codes ('0' is 48), the same values
   * keyNameToCode returns.
   */
  private void initKeyCodes()
  {
    keyCodes = new int[][] {

      // 按键值, 标识（与 items 逐行对应）
      {'0','0'}, // 0
      {'1','1'}, // 1
      {'2','2'}, // 2
      {'3','3'}, // 3
      {'4','4'}, // 4
      {'5','5'}, // 5
      {'6','6'}, // 6
      {'7','7'}, // 7
      {'8','8'}, // 8
      {'9','9'}, // 9
      {'*','*'}, // *

      // 特殊键值
      {-1001,-1001}, // 自输
      {-1002,-1002}, // 新窗口
      {-1003,-1003}, // 书签
      {-1004,-1004}, // 前一个窗口
      {-1005,-1005}, // 加入书签
      {-1006,-1006}, // 搜索
      {-1007,-1007}, // 关闭当前窗口
      {-1008,-1008}, // 文件浏览
      {-1009,-1009}, // 复制
      {-1010,-1010}, // 页首/页尾
      {-1011,-1011}, // 无图/标准
      {-1012,-1012}, // 切换全屏
      {-1013,-1013}, // 基本设置
      {-1014,-1014}, // 弹出菜单
      {-1015,-1015}, // 页面属性
      {-1016,-1016}, // 清除缓存
      {-1017,-1017}, // 下载管理
      {-1018,-1018}, // 夜间模式切换
      {-1019,-1019}, // 横屏切换
      {-1020,-1020}, // 保存图片
    };
  }

  /**
   * Fills the whole screen with a gradient, then draws each row as "name : label", with the
   * selected row on a highlight and in white text.
   */
  protected final void paint(Graphics g)
  {
    TranslatedGraphics gg = new TranslatedGraphics(g);

    gg.drawGradientRect(
      0xffffff,
      0xbfff,
      0,0,
      AppHost.screenWidth,AppHost.screenHeight,
      0,
      false
      );

    if (items == null)
    {
      return;
    }

    for (int i = 0;i < items.length;i++)
    {
      int y;
      // Skips rows whose top lies below the visible bottom; rows above the view are still drawn at
      // negative y. Example: itemHeight 15, scrollOffset 0, height 300. Row 20 has y 300 and 299 <
      // 300, so it is drawn; row 21 has y 315 and is skipped.
      if (((y = (i * itemHeight)) - 1) < (scrollOffset + getHeight()))
      {
        int left = 0;
        if (i == selected)
        {
          // 绘制选中
          int x,top,w,h;
          x = 2 + left;
          top = (y - 1) - scrollOffset;
          w = AppHost.screenWidth - 6;
          h = itemHeight + 1;

          // The image is cached with the width and height of its first paint.
          if (cursorImage == null)
          {
            cursorImage = TranslatedGraphics.createGradientImage(
              new int[] { 0x9ACD,0x87CEFF,0x87CEFF,0x9ACD},
              w,h
              );

          }

          g.drawImage(cursorImage,x,top,Graphics.TOP | Graphics.LEFT);

          // 绘制边框
          gg.drawBevel(
            x,top,
            w,h,
            new int[] { 0x4F4F4F,0xCFCFCF},
            new int[] { 0x4F4F4F,0x9C9C9C},
            false
            );
        }

        if (i == selected)
        {
          g.setColor(0xffffff);
        }

        else
        {
          g.setColor(0);
        }

        String prefix = items[i][0];
        if (prefix == null || prefix.length() <= 0)
        {
          // Only the displayed text changes; the empty name stays in items.
          prefix=WebClient.resetTexts[1];
        }

        g.drawString(
          AppUtils.concat3(prefix, " : ", items[i][1]),
          6 + left,
          y - scrollOffset,
          Graphics.TOP | Graphics.LEFT
          );
      }
    }
  }

  // 触摸 点选菜单
  protected final void pointerPressed(int x,int y)
  {
    int oldSelected = selected;
    // Adds the rows scrolled past to the row under the tap. Example: itemHeight 15, scrollOffset
    // 45, tap at y 20 gives 1 + 3 = 4.
    selected = (y / itemHeight) + scrollOffset / itemHeight;
    if (selected > items.length - 1)
    {
      // 点在列表之外，保持原选中项
      selected = oldSelected;
      return;
    }
    // A negative y yields a negative index, which wraps to the last row.
    if (selected < 0)
    {
      selected = items.length - 1;
    }

    scrollToSelection();
    repaint();
  }

  protected final void keyPressed(int keyCode)
  {
    // Snapshot taken before prefixPending is reset below, so the key that follows '#' still knows
    // a prefix was pending.
    boolean oldPrefixPending = prefixPending;

    // An expired prefix is cleared in the snapshot too, so the key is recorded without "#+".
    if ( (System.currentTimeMillis()-prefixTime)>50000L)
    {
      oldPrefixPending=prefixPending=false;
    }

    // A first '#' only starts the prefix and is consumed. A '#' while a prefix is pending falls
    // through and is recorded as "#+#".
    if (!prefixPending && keyCode == ('#'))
    {
      prefixPending = true;
      prefixTime = System.currentTimeMillis();
      return;
    }
    else
    {
      prefixPending = false;
    }

    // Positive codes are compared to the game action constants directly, and negative codes go
    // through getGameAction. The codes of the digits, '#' (35) and '*' (42) never equal those
    // constants, so they reach the assignment branch.
    int gameKeyCode = keyCode > 0 ? keyCode : getGameAction(keyCode);
    if (gameKeyCode == Canvas.DOWN || gameKeyCode == Canvas.RIGHT)
    {
      selected++;
      if (selected > items.length - 1)
      {
        selected = 0;
      }

      scrollToSelection();
      repaint();
    }
    else if (gameKeyCode == Canvas.UP || gameKeyCode == Canvas.LEFT)
    {
      selected--;
      if (selected < 0)
      {
        selected = items.length - 1;
      }

      scrollToSelection();

      repaint();
    }
    else
    {
      // Only positive codes get assigned. A negative code that is not a direction is ignored.
      if (keyCode > 0)
      {
        // A name defaults to the decimal key code, and digits are rewritten to their character.
        // Example: code 50 after '#' becomes "#+2", while a key with code 113 becomes "113".
        String name = "" + keyCode;
        if (keyCode == '0') name = "0";
        if (keyCode == '1') name = "1";
        if (keyCode == '2') name = "2";
        if (keyCode == '3') name = "3";
        if (keyCode == '4') name = "4";
        if (keyCode == '5') name = "5";
        if (keyCode == '6') name = "6";
        if (keyCode == '7') name = "7";
        if (keyCode == '8') name = "8";
        if (keyCode == '9') name = "9";
        String text = ((oldPrefixPending) ?
          // 先按了 # 的组合键
          "#+" :
          "") + name;
        if (keyCode == '#') text = ((oldPrefixPending) ? "#+" : "") + "#";
        if (keyCode == '*') text = ((oldPrefixPending) ? "#+" : "") + "*";
        int found;
        // If another row already uses the name, it takes the selected row's old name, so each name
        // stays on one row. Example: row 0 holds "0" and row 5 is selected holding "5"; pressing
        // '0' leaves row 0 with "5" and row 5 with "0".
        found = indexOfKey(text);
        // 接替已存在的按键
        if (found >= 0) items[found][0] = items[selected][0];
        items[selected][0] = text;
        repaint();
      }
    }
  }

  /**
   * Linear scan that returns the last row whose name equals keyName, or -1 if none does.
   */
  private int indexOfKey(String keyName)
  {
    int foundIndex = -1;
    for (int i = 0;i < items.length;i++)
    {
      if (keyName.equals(items[i][0]))
      {
        foundIndex = i;
      }
    }

    return foundIndex;
  }

  /**
   * Puts the selected row at the top of the view when it lies above the view or its bottom falls
   * below it. Example: itemHeight 15, height 300, selected row 20: 315 > 300, so scrollOffset
   * becomes 300.
   */
  private void scrollToSelection()
  {
    if (selected * itemHeight < scrollOffset)
    {
      scrollOffset = (selected * itemHeight);
    }

    if ((selected * itemHeight + itemHeight) > getHeight() + scrollOffset)
    {
      scrollOffset = (selected * itemHeight);
    }

  }

  public final void commandAction(Command c,Displayable d)
  {
    if (c.getCommandType() == Command.OK)
    {
      // 重新加载
      cursorImage = null;

      if (c.getPriority() == 1)
      {
        {
          // Each name is prefixed with "|", including empty ones. So rows "0", "1", "" save as
          // "|0|1|", which is the layout loadSettings splits.
          StringBuffer sb = new StringBuffer();
          for (int i = 0;i < items.length;i++)
          {
            sb.append("|");
            sb.append(items[i][0]);
          }
          RecordSettings.saveLastUrl(sb.toString());

        }

        // Starting from fresh defaults keeps column 1 unchanged, while column 0 is rebuilt from
        // the names. Names that keyNameToCode does not know, including empty ones, become
        // -9999999.
        initKeyCodes();
        for (int i = 0;i < keyCodes.length;i++)
        {
          // 每行 按键值需要改
          keyCodes[i][0] = keyNameToCode(items[i][0]);
        }

        // parent gets this array itself, so later changes to keyCodes are visible through
        // parent.keyMap.
        parent.keyMap = keyCodes;
        parent.showMessage(WebClient.resetTexts[3],parent);
      }
      else
      {
        display.setCurrent(parent);
      }

    }

    else if (c.getCommandType() == Command.HELP)
    {
      // Restores the default names on screen only. Saved settings stay as they were until the next
      // save.
      initItems();
      repaint();
    }
  }

  /**
   * Walks the saved string one bar at a time. Each pass drops everything up to and including the
   * next "|" and takes the text before the following "|" as the row's name. Example: "|0|#+1|"
   * fills rows 0, 1 and 2 with "0", "#+1" and "". Rows past the end of the string keep their
   * defaults.
   */
  private void loadSettings()
  {
    String layout = null;

    if ((layout = RecordSettings.loadLastUrl()) == null || layout.length() == 0) return;

    // 有菜单项
    if (layout.indexOf("|") == -1) return;

    int row = 0;
    int bar = -1;

    while ( (bar = layout.indexOf("|")) != -1)
    {
      layout = layout.substring(bar + 1);
      int start = -1;

      String namePart = layout;
      if ( (start = layout.indexOf("|")) > -1)
      {
        namePart = layout.substring(0,start);
      }
      if (items != null) items[row][0] = namePart;
      if (keyCodes != null) keyCodes[row][0] = keyNameToCode(namePart);

      if (++row >= itemCount)
        break;
    }
  }

  /**
   * Digits and '*' map to their character codes ("5" gives 53). "#+0" through "#+#" map to -1001
   * through -1012, the identifiers of rows 11 to 22 in keyCodes. Any other text, including "" and
   * a lone "#", gives -9999999.
   */
  public static int keyNameToCode(String text)
  {
    // 按键名称 -> 按键值
    String[][] keyTable = new String[][] {
      { "0",(""+(((int)'0'))),
    },
    { "1",(""+(((int)'1'))),
    },
    { "2",""+(((int)'2')),
    },
    { "3",(""+(((int)'3'))),
    },
    { "4",(""+(((int)'4'))),
    },
    { "5",(""+(((int)'5'))),
    },
    { "6",(""+(((int)'6'))),
    },
    { "7",(""+(((int)'7'))),
    },
    { "8",(""+(((int)'8'))),
    },
    { "9",(""+(((int)'9'))),
    },
    { "*",(""+(((int)'*'))),
    },
    {"#+0","-1001"
    },
    {"#+1","-1002"
    },
    {"#+2","-1003"
    },
    {"#+3","-1004"
    },
    {"#+4","-1005"
    },
    {"#+5","-1006"
    },
    {"#+6","-1007"
    },
    {"#+7","-1008"
    },
    {"#+8","-1009"
    },
    {"#+9","-1010"
    },
    {"#+*","-1011"
    },
    {"#+#","-1012"
    },
};

    for (int i = 0;i < keyTable.length;i++)
    {
      if (keyTable[i][0].equals(text))
      {
        return Integer.parseInt(keyTable[i][1]);
      }
    }

    return -9999999;
  }
}
