/*
 * Canvas base class that can show its content turned 90 or 270 degrees. While rotated, paint has
 * the subclass draw through onPaintLayer into an off-screen image whose width and height are the
 * screen's swapped, then draws that image through a Sprite transform. Key codes pass through
 * mapKey and pointer positions through rotatePoint before reaching the onKey and onPointer hooks,
 * and getWidth and getHeight report the turned size. The buffer and the painter are static, shared
 * by every instance, and clearBuffer drops the buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RotatableCanvas extends Canvas
{
  /**
   * Bound to the Graphics of the current paint, and unbound once paint finishes.
   */
  private static TranslatedGraphics sharedPainter = null;
  private static Image buffer = null;
  protected boolean rotated = false;
  /**
   * When true, digit keys are remapped along with the arrows while rotated.
   */
  protected boolean numpadMapping = true;
  /**
   * Reads RecordSettings.rotateDirection (the rotate direction) at construction. paint recomputes
   * it, so a changed setting takes effect on the next rotated paint.
   */
  private int transform = computeTransform();
  /**
   * Screen size recorded when the buffer was made. Once set above zero, these values are also what
   * getWidth and getHeight return while not rotated.
   */
  private int fixedHeight = 0;
  private int fixedWidth = 0;
  /**
   * refresh ORs in bits 0x1e.
   */
  public int dirtyFlags = 0;

  /**
   * Direction 0 gives ROT90, and any other value gives ROT270. The result is stored and also
   * returned, so the field initializer can use the call.
   */
  private int computeTransform()
  {
    transform = (RecordSettings.rotateDirection == 0) ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
    return transform;
  }

  /**
   * Returns keyCode unchanged unless rotated. While rotated, arrows are remapped first by game
   * action, then by the raw negative codes -1 to -4, then the digits by numpadMapping.
   */
  private int mapKey(final int keyCode)
  {
    if (rotated)
    {
      // This value matches no game action, so digit and symbol keys skip the direction switch. It
      // also stays in place when getGameAction throws, since that exception is swallowed.
      int gameAction = -999999;

      try
      {
        // 数字键不取游戏动作
        if (!AppUtils.isDigitOrSymbol(keyCode))
        {
          gameAction = getGameAction(keyCode);
        }
      }
      catch (Exception e)
      {

      }

      // The two branches are inverse of each other. For example, ROT90 sends KEY_NUM2 to KEY_NUM4,
      // and ROT270 sends KEY_NUM4 back to KEY_NUM2. KEY_NUM5 and KEY_NUM0 are unchanged in both.
      if (transform == Sprite.TRANS_ROT90)
      {
        if (keyCode == 0 || keyCode == 0)
        {
          return keyCode;
        }

        // 方向键换成旋转后的内部键值
        switch (gameAction)
        {
          case Canvas.UP: return 1112;
          case Canvas.LEFT: return 1116;
          case Canvas.RIGHT: return 1111;
          case Canvas.DOWN: return 1115;
        }

        // 负键码的方向键
        switch (keyCode)
        {
          case -4: return -1;
          case -3: return -2;
          case -2: return -4;
          case -1: return -3;
        }

        if (numpadMapping)
        {
          switch (keyCode)
          {
            case Canvas.KEY_NUM1: return Canvas.KEY_NUM7;
            case Canvas.KEY_NUM2: return Canvas.KEY_NUM4;
            case Canvas.KEY_NUM3: return Canvas.KEY_NUM1;
            case Canvas.KEY_NUM4: return Canvas.KEY_NUM8;
            case Canvas.KEY_NUM6: return Canvas.KEY_NUM2;
            case Canvas.KEY_NUM7: return Canvas.KEY_NUM9;
            case Canvas.KEY_NUM8: return Canvas.KEY_NUM6;
            case Canvas.KEY_NUM9: return Canvas.KEY_NUM3;
          }
        }
      }
      else
      {
        if (keyCode == 0)
        {
          return 0;
        }
        if (keyCode == 0)
        {
          return 0;
        }

        // 方向键换成旋转后的内部键值
        switch (gameAction)
        {
          case Canvas.UP: return 1115;
          case Canvas.LEFT: return 1111;
          case Canvas.RIGHT: return 1116;
          case Canvas.DOWN: return 1112;
        }

        // 负键码的方向键
        switch (keyCode)
        {
          case -4: return -2;
          case -3: return -1;
          case -2: return -3;
          case -1: return -4;
        }

        if (numpadMapping)
        {
          switch (keyCode)
          {
            case Canvas.KEY_NUM1: return Canvas.KEY_NUM3;
            case Canvas.KEY_NUM2: return Canvas.KEY_NUM6;
            case Canvas.KEY_NUM3: return Canvas.KEY_NUM9;
            case Canvas.KEY_NUM4: return Canvas.KEY_NUM2;
            case Canvas.KEY_NUM6: return Canvas.KEY_NUM8;
            case Canvas.KEY_NUM7: return Canvas.KEY_NUM1;
            case Canvas.KEY_NUM8: return Canvas.KEY_NUM4;
            case Canvas.KEY_NUM9: return Canvas.KEY_NUM7;
          }
        }
      }
    }

    return keyCode;
  }

  /**
   * Any exception from mapping or from the subclass handler is swallowed, so it never reaches the
   * platform's event call.
   */
  protected void keyPressed(int keyCode)
  {
    try
    {
      onKeyPressed(mapKey(keyCode));
    }
    catch (Exception e)
    {

    }
  }

  protected void keyReleased(int keyCode)
  {
    try { onKeyReleased(mapKey(keyCode)); }
    catch (Exception e) { }
  }

  protected void keyRepeated(int keyCode)
  {
    try { onKeyRepeated(mapKey(keyCode)); }
    catch (Exception e) { }
  }

  protected void onKeyPressed(int keyCode) { }

  protected void onKeyReleased(int keyCode) { }

  protected void onKeyRepeated(int keyCode) { }

  /**
   * While rotated, this reports the buffer's width, which is the screen height; before a buffer
   * exists it reports the screen height directly.
   */
  public int getWidth()
  {
    if (rotated)
    {
      if (buffer == null) return super.getHeight();
      return buffer.getWidth();
    }
    if (fixedWidth > 0) return fixedWidth;
    return super.getWidth();
  }

  public int getHeight()
  {
    if (rotated)
    {
      if (buffer == null) return super.getWidth();
      return buffer.getHeight();
    }
    if (fixedHeight > 0) return fixedHeight;
    return super.getHeight();
  }

  /**
   * The next rotated paint builds a new buffer at the current screen size.
   */
  public static void clearBuffer()
  {
    buffer = null;
  }

  private static void paintWithShared(Graphics g)
  {
    if (sharedPainter == null)
      sharedPainter = new TranslatedGraphics(g);
    else
      sharedPainter.setGraphics(g);
  }

  protected void paint(Graphics g)
  {
    /* rotated */
    if (rotated)
    {
      computeTransform();

      // A change in screen size since the buffer was made forces a new buffer.
      if (buffer != null && (fixedHeight != super.getHeight()
        || fixedWidth != super.getWidth()))
        buffer = null;

      if (buffer == null)
      {
        try
        {
          fixedHeight = super.getHeight();
          fixedWidth = super.getWidth();
          int bufferHeight, bufferWidth;
          // The sizes are swapped. Example: a 240x320 screen gives a buffer 320 wide and 240 high.
          bufferHeight = fixedWidth;
          bufferWidth = fixedHeight;
          if (bufferHeight < 0)
            bufferHeight = g.getClipHeight();
          if (bufferWidth < 0)
            bufferWidth = g.getClipWidth();
          // If this fails, buffer stays null. The getGraphics call below then throws, and the
          // Throwable handler turns rotation off.
          buffer = Image.createImage(bufferWidth, bufferHeight);
        }

        catch (Exception e) { }
      }

      try
      {
        // 先画到缓冲图，再旋转输出
        Graphics bufG = buffer.getGraphics();
        paintWithShared(bufG);
        int bufferWidth = buffer.getWidth();
        int bufferHeight = buffer.getHeight();

        bufG.setClip(0, 0, bufferWidth, bufferHeight);
        try
        {
          onPaintLayer(sharedPainter);
        }

        catch (Exception e) { }

        // The clip is set in screen terms: bufferHeight wide and bufferWidth high.
        g.setClip(0, 0, bufferHeight, bufferWidth);

        // A new Sprite is made on each paint. It draws the buffer turned by transform, with its
        // reference pixel at the screen origin.
        Sprite sprite = new Sprite(buffer);
        sprite.setTransform(transform);
        sprite.defineReferencePixel(0, 0);
        sprite.setPosition(0, 0);
        sprite.paint(g);
      }

      catch (Throwable e)
      {
        // 旋转绘制失败则退回不旋转
        rotated = false;
        // With rotation off, later paints and key events take the unrotated path, and the buffer
        // is dropped.
        numpadMapping = true;
        buffer = null;
      }

    }

    else
    {
      paintWithShared(g);

      try
      {
        onPaintLayer(sharedPainter);
      }

      catch (Exception e) { }
    }

    if (sharedPainter != null)
    {
      // Unbinding means the shared painter does not keep this paint's Graphics afterwards.
      sharedPainter.setGraphics(null);
    }
  }

  /* 子类重写以绘制内容 */
  protected void onPaintLayer(TranslatedGraphics g)
  {
    // The default only requests another repaint, so subclasses override this to draw.
    repaint();
  }

  public final void repaintRegion(int x, int y, int width, int height)
  {
    if (rotated)
    {
      // Maps a logical rectangle to physical coordinates, the inverse of rotatePoint. getWidth
      // and getHeight give the logical size, the buffer's when there is one. For example, turned
      // by 90 degrees with height 320, y 10 and height 20, the physical x is 290; turned by 270
      // the physical x is y and the physical y is counted from the width. Width and height are
      // swapped.
      if (transform == Sprite.TRANS_ROT90)
      {
        repaint(getHeight() - y - height, x, height, width);
      }
      else
      {
        repaint(y, getWidth() - x - width, height, width);
      }
    }
    else
    {
      repaint(x, y, width, height);
    }
  }

  public final void refresh()
  {
    // Marks bits 0x1e dirty, then repaints the whole canvas.
    dirtyFlags |= 0x1e;
    this.repaint();
  }

  /**
   * Turns a screen position into the rotated picture's position, returning a new array each call.
   * Example: ROT90 on a screen 240 wide turns (100, 50) into (50, 140); ROT270 on a screen 320
   * high turns (100, 50) into (270, 100).
   */
  private int[] rotatePoint(int x, int y)
  {
    int[] ret = new int[2];
    if (rotated)
    {
      if (transform == Sprite.TRANS_ROT90)
      {
        ret[0] = y;
        ret[1] = super.getWidth() - x;
      }
      else
      {
        ret[0] = super.getHeight() - y;
        ret[1] = x;
      }
    }
    else
    {
      ret[0] = x;
      ret[1] = y;
    }
    return ret;
  }

  /**
   * The onPointer hooks receive positions in the rotated picture's coordinates.
   */
  protected void pointerPressed(int x, int y)
  {
    int[] xy = rotatePoint(x, y);
    onPointerPressed(xy[0], xy[1]);
  }

  protected void pointerReleased(int x, int y)
  {
    int[] xy = rotatePoint(x, y);
    onPointerReleased(xy[0], xy[1]);
  }

  protected void pointerDragged(int x, int y)
  {
    int[] xy = rotatePoint(x, y);
    onPointerDragged(xy[0], xy[1]);
  }

  protected void onPointerPressed(int x, int y) { }

  protected void onPointerReleased(int x, int y) { }

  protected void onPointerDragged(int x, int y) { }
}
