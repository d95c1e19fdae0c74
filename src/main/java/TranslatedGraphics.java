import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A helper class for the MIDP Graphics, it allow logical translation <code>setOffset(int,int)</code> and save/restore color, stroke style, font
 * and clip state.
 *
 */
public final class TranslatedGraphics
{
	/** Horizontal alignment values */
	private static final int LEFT = 1;
	/**
	 * CENTER and RIGHT share their values with the vertical CENTER and BOTTOM, and drawAlignedText
	 * compares both alignment arguments with them.
	 */
	private static final int CENTER = 2;
	private static final int RIGHT = 3;
	/** Vertical alignment value placing the text at the bottom */
	private static final int BOTTOM = 3;

	/** Gradient drawn with horizontal lines, the color changes from top to bottom */
	private static final int HORIZONTAL_GRADIENT = 0;
	/** Gradient drawn with vertical lines, the color changes from left to right */
	private static final int VERTICAL_GRADIENT = 1;

	/** The offset added to all draw commands */
	public int offsetY, offsetX;
	/** The graphics used to perform the draw operations */
	public Graphics graphics;

	/** Saved graphics color */
	private int savedColor = 0;
	/** Saved stroke style */
	private int savedStrokeStyle = 0;
	/** The x part of the saved clip rectangle */
	private int savedClipX = 0;
	/** The y part of the saved clip rectangle */
	private int savedClipY = 0;
	/** The width part of the saved clip rectangle */
	private int savedClipWidth = 0;
	/** The height part of the saved clip rectangle */
	private int savedClipHeight = 0;
	/** Saved font */
	private Font savedFont = Font.getDefaultFont();

	/**
	 * Creates a new translated graphics object with no offset.
	 *
	 * @param g the graphics used to perform the draw operations
	 */
	public TranslatedGraphics(Graphics g)
	{
		// Every drawing method that applies the offset adds offsetX and offsetY to the
		// coordinates; the width and height are never changed.
		this.offsetY = this.offsetX = 0;
		this.graphics = g;
	}

	/**
	 * Sets the graphics used to perform the draw operations, and resets translation
	 *
	 * @param g the graphics used to perform the draw operations
	 */
	public final void setGraphics(Graphics g)
	{
		this.graphics = g;

		this.offsetY = this.offsetX = 0;
	}

	/**
	 * Saves current color, stroke style, and font into private variables
	 * It does not save the clip rect.
	 */
	public final void saveState()
	{
		savedColor = graphics.getColor();
		// Only one saved slot exists, so nested saveState calls overwrite each other, and the clip
		// is saved separately.
		savedStrokeStyle = graphics.getStrokeStyle();

		savedFont = graphics.getFont();
	}

	/**
	 * Restores color, stroke style, and font from private variables
	 * It does not restore the clip rect.
	 */
	public final void restoreState()
	{
		graphics.setColor(savedColor);
		graphics.setStrokeStyle(savedStrokeStyle);

		graphics.setFont(savedFont);
	}

	/** Saves the current clip rect in private variables */
	public final void saveClip()
	{
		savedClipX      = graphics.getClipX();
		savedClipY      = graphics.getClipY();
		savedClipWidth  = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
	}

	/** Restores the current clip rect from private variables */
	public final void restoreClip()
	{
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}
	//////////////////////////////////////////////////////////////////////
	// DRAWING
	/**
	 * Sets offsets to add to all draw operations
	 *
	 * @param x the x offset
	 * @param y the y offset
	 */
	public final void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Sets the gc color used in draw and fill operations
	 *
	 * @param color the new color
	 */
	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	/**
	 * Sets the graphics stroke type used in draw operations.
	 *
	 * @param style The stroke style to be used: either SOLID or DOTTED
	 */
	public final void setStrokeStyle(int style)
	{
		graphics.setStrokeStyle(style);
	}

	/**
	 * Sets the font of the graphics.
	 *
	 * @param font the font to be used
	 */
	public final void setFont(Font font)
	{
		graphics.setFont(font);
	}

	/**
	 * Sets the clipping area of the graphics
	 *
	 * @param x the x part of the clipping rect
	 * @param y the y part of the clipping rect
	 * @param width the width part of the clipping rect
	 * @param height the height part of the clipping rect
	 */
	public final void setClip(int x, int y, int width, int height)
	{
		// Only the origin is translated; width and height pass through unchanged.
		graphics.setClip(x + offsetX, y + offsetY, width, height);
	}

	/**
	 * Draws a line between two points
	 *
	 * @param x1 the x coordinate of the first point
	 * @param y1 the y coordinate of the first point
	 * @param x2 the x coordinate of the second point
	 * @param y2 the y coordinate of the second point
	 */
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
	}

	/**
	 * Draws a solid rectangle without outline, using current gc color
	 *
	 * @param x the x coordinate of the upper-left corner
	 * @param y the y coordinate of the upper-left corner
	 * @param width the width of the rectangle, must be non-negative
	 * @param height the height of the rectangle, must be non-negative
	 */
	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x + offsetX, y + offsetY, width, height);
	}

	/**
	 * Draws a rectangle outline using current gc color and stroke style
	 *
	 * @param x the x coordinate of the upper-left corner
	 * @param y the y coordinate of the upper-left corner
	 * @param width the width of the rectangle, must be positive
	 * @param height the height of the rectangle, must be positive
	 */
	public final void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x + offsetX, y + offsetY, width, height);
	}

	/**
	 * Renders the specified string using the current font and color.
	 * The text has to be a single line of characters, without carriage returns. The x, y coordinates
	 * are the top-left corner of the text.
	 *
	 * @param text the text string to be rendered
	 * @param x the x coordinate of the top-left corner
	 * @param y the y coordinate of the top-left corner
	 * @param anchor not used, the text is always anchored at TOP | LEFT
	 */
	public final void drawText(String text, int x, int y, int anchor)
	{
		// The anchor argument is ignored, so x and y always give the top-left corner of the text.
		graphics.drawString(text, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Renders the specified string using the current font and color, inside a clipped box
	 *
	 * @param text the text to render
	 * @param x the x coordinate of the box
	 * @param y the y coordinate of the box
	 * @param width the width of the box
	 * @param height the height of the box
	 * @param alignment horizontal alignment: 2 center, 3 right, else left
	 * @param valign vertical alignment: 2 center, 3 bottom, else top
	 */
	public final void drawAlignedText(String text, int x, int y, int width, int height, int alignment, int valign)
	{
		drawAlignedText(text, x, y, width, height, alignment, valign, true);
	}

	/**
	 * Renders the specified string using the current font and color, inside a clipped box
	 *
	 * @param text the text to render
	 * @param x the x coordinate of the box
	 * @param y the y coordinate of the box
	 * @param width the width of the box
	 * @param height the height of the box
	 * @param alignment horizontal alignment: 2 center, 3 right, else left
	 * @param valign vertical alignment: 2 center, 3 bottom, else top
	 * @param useI18n whether the offset is applied to the clip and the text
	 */
	public final void drawAlignedText(String text, int x, int y, int width, int height, int alignment, int valign, boolean useI18n)
	{
		drawAlignedText(text, x, y, width, height, alignment, valign, useI18n, 0);
	}

	/**
	 * Renders the specified string using the current font and color
	 *
	 * @param text the text to render
	 * @param x the x coordinate of the box
	 * @param y the y coordinate of the box
	 * @param width the width of the box
	 * @param height the height of the box
	 * @param alignment horizontal alignment: 2 center, 3 right, else left
	 * @param valign vertical alignment: 2 center, 3 bottom, else top
	 * @param useI18n whether the offset is applied to the clip and the text
	 * @param mode 0 clips to the box and restores the previous clip afterwards; any other value
	 *        leaves the clip untouched.
	 */
	public final void drawAlignedText(String text, int x, int y, int width, int height, int alignment, int valign, boolean useI18n, int mode)
	{
		// The measurements use the font that is current on the graphics, so set the font before
		// calling.
		Font f = graphics.getFont();

		if(mode == 0)
		{
			saveClip();
			// clip to the box, with or without the offset
			if(useI18n)
			{
				// The clip starts 2 pixels above the box and is 2 pixels taller, so glyphs
				// reaching above y are not cut off.
				setClip(x,y-2,width,height + 2);
			}
			else
			{
				graphics.setClip(x,y-2,width,height + 2);
			}
		}

		int tWidth = f.stringWidth(text);
		int tHeight = f.getHeight();

		// Text as wide as the box or wider is forced to the left, so its start stays visible and
		// only the right end is clipped.
		if(tWidth >= width)
		{
			alignment = LEFT;
		}
		if(tHeight >= height)
		{
			valign = BOTTOM;
		}

		int tx = x,ty = y;
		int xOff = 0,yOff = 0;
		if(alignment == CENTER)
		{
			xOff = (width - tWidth)>>1;
		}
		if(alignment == RIGHT)
		{
			xOff = (width - tWidth);
		}
		// Negative offsets are clamped to 0, so text never starts left of x.
		tx += (xOff>0 ? xOff : 0);

		if((height - tHeight) < 0)
		{
			// Text taller than the box is moved up by half the overflow, and by at least 1 pixel.
			// For example height 10 with a 14 pixel font gives yOff -2, so ty = y - 1.
			yOff = -((tHeight-height)>>1 == 0 ? 1 : ((tHeight-height) >>1));
		}
		else
		{
			if(valign == CENTER)
			{
				int temp = (height - tHeight)>>1;
				// Centering never gives 0; height 20 with a 14 pixel font gives temp 3, so ty = y
				// + 4 after the extra pixel below.
				yOff = temp == 0 ? 1 : temp;
			}
			if(valign == BOTTOM)
			{
				yOff = (height - tHeight);
			}
		}//end else

		// Every placement is shifted down by one more pixel.
		ty += (yOff + 1);

		// draw with or without the offset
		if(useI18n)
		{
			drawText(text,tx,ty,Graphics.TOP|Graphics.LEFT);	
		}
		else
		{
			// Without useI18n neither the text nor the clip is translated by the offset.
			graphics.drawString(text, tx, ty,Graphics.TOP|Graphics.LEFT);
		}

		// restore the clip saved above
		if(mode == 0)
		{
			restoreClip();	
		}
	}//end public final void drawAlignedText(String text, int x, int y, int width, int height, int alignment, int valign, boolean useI18n, int mode)

	/**
	 * Draws the image ant its anchor to x,y
	 *
	 * @param image the image to draw
	 * @param x the x coordinate of the anchor point
	 * @param y the y coordinate of the anchor point
	 * @param anchor the anchor of the image
	 */
	public final void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x + offsetX, y + offsetY, anchor);
	}

	/**
	 * Blends two colors
	 *
	 * @param r1 color 1
	 * @param g1 color 1
	 * @param b1 color 1
	 * @param r2 color 2
	 * @param g2 color 2
	 * @param b2 color 2
	 * @param step the current step
	 * @param steps the number of steps
	 * @return the blended color as 0xRRGGBB
	 */
	private static int blendColor(int r1, int g1, int b1, int r2, int g2, int b2, int step, int steps)
	{
		int r = 0;
		r  = (r2 -  r1);
		int g = (g2 -  g1);
		int b = (b2 -  b1);
		// Steps past the midpoint are bumped by one, which rounds the color toward color 2. With
		// steps 10, step 5 is not bumped and gives the exact midpoint, for example 100 between 0
		// and 200.
		if(step%steps > steps >> 1)
		{
			step++;
		}
		// The channels are not masked, so step must stay within 0..steps or a channel can spill
		// into its neighbour.
		return (r1 + (r * step)/steps)<<16 |  (g1 + (g * step)/steps)<<8 | (b1 + (b * step)/steps);
	}

	/**
	 * Draws a gradient rect filled between color c1 and c2
	 *
	 * @param color1 the start color
	 * @param color2 the end color
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param width the width
	 * @param height the height
	 * @param gradientDirection HORIZONTAL_GRADIENT or VERTICAL_GRADIENT, any other value draws nothing
	 * @param offseted not used, the offset is never applied
	 */
	public final void drawGradientRect(int color1, int color2, int x, int y, int width, int height, int gradientDirection, boolean offseted)
	{
		saveState();

		// The names are crossed, but red2/green2/blue2 come from color1 and are passed as the
		// start color, so the first line is near color1.
		int red1 = (color2 >> 16) & 0xFF;
		int green1 = (color2 >> 8) & 0xFF;
		int blue1 = color2 & 0xFF ;
		int red2 = (color1 >> 16) & 0xFF;
		int green2 = (color1 >> 8) & 0xFF;
		int blue2 = color1 & 0xFF ;

		if (gradientDirection == HORIZONTAL_GRADIENT)
		{
			for (int i = 0; i < height; i++)
			{
				// Steps run from 1 to height out of height + 1, so neither end color is drawn
				// exactly. For height 4 the lines sit at 1/5, 2/5, 3/5 and 4/5 of the way, with
				// the last one bumped to 5/5.
				setColor(blendColor(red2,green2,blue2,red1,green1,blue1,i + 1, height + 1));
				// The lines ignore the offset and run inclusively to x + width, so they cover
				// width + 1 pixels.
				graphics.drawLine(x, y, (x  + width), y);
				y++;
			}
		}
		else if (gradientDirection == VERTICAL_GRADIENT)
		{
			for (int i = 0; i < width; i++)
			{
				setColor(blendColor(red2,green2,blue2,red1,green1,blue1,i + 1, width + 1));
				// As above, each column is height + 1 pixels tall and is drawn without the offset.
				graphics.drawLine(x, y, x, (y  + height));
				x++;
			}
		}

		restoreState();
	}//end public final void drawGradientRect(int color1, int color2, int x, int y, int width, int height, int gradientDirection, boolean offseted)

	/**
	 * Draws a bevelled border: each ring uses colors1 on the top and left side, colors2 on
	 * the bottom and right side and a blend of both on the two remaining corners.
	 *
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param width the width
	 * @param height the height
	 * @param colors1 top and left colors, one per ring
	 * @param colors2 bottom and right colors, one per ring
	 * @param offseted whether the offset is applied
	 */
	public final void drawBevel(int x, int y, int width, int height, int[] colors1, int[] colors2, boolean offseted)
	{
		// The ring count comes from colors1; colors2 must be at least as long.
		int rectsNum = colors1.length;

		// Only the color is restored at the end; the stroke style is left unchanged.
		int initColor = graphics.getColor();

		int xEnd = x + width - 1;
		int yEnd = y + height - 1;

		for(int r = 0; r < rectsNum; r++)
		{
			// Draw the top and left rect
			setColor(colors1[r]);
			if(offseted)
			{
				drawLine((x + r),(y + r),(xEnd - r),(y + r));
				drawLine((x + r),(y + r),(x + r),(yEnd - r));
			}
			else
			{
				graphics.drawLine((x + r),(y + r),(xEnd - r),(y + r));
				graphics.drawLine((x + r),(y + r),(x + r),(yEnd - r));
			}

			// Draw the bottom and right rect
			setColor(colors2[r]);
			if(offseted)
			{
				// Starting one pixel further in keeps this line from redrawing the corner already
				// drawn by the top and left pass.
				drawLine((x + 1 ) + r,(yEnd - r),(xEnd - r),(yEnd - r));
				drawLine((xEnd - r),(y + 1 ) + r,(xEnd - r),(yEnd - r));
			}
			else
			{
				graphics.drawLine((x + 1 ) + r,(yEnd - r),(xEnd - r),(yEnd - r));
				graphics.drawLine((xEnd - r),(y + 1 ) + r,(xEnd - r),(yEnd - r));
			}
			// Draw the last pixel of the reach
			int color1 = colors1[r];
			int color2 = colors2[r];

			// Step 5 of 10 gives the exact midpoint of the two ring colors for the two corners
			// where the light and dark sides meet.
			setColor(blendColor((color2 >> 16) & 0xFF , (color2 >> 8) & 0xFF,color2 & 0xFF,(color1 >> 16) & 0xFF , (color1 >> 8) & 0xFF,color1 & 0xFF,5,10));
			if(offseted)
			{
				// A zero-length line draws a single pixel at the top-right corner, and the next
				// one does the same at the bottom-left.
				drawLine((xEnd - r),(y + r),(xEnd - r),(y + r));
				drawLine((x + r),(yEnd - r),(x + r),(yEnd - r));
			}
			else
			{
				graphics.drawLine((xEnd - r),(y + r),(xEnd - r),(y + r));
				graphics.drawLine((x + r),(yEnd - r),(x + r),(yEnd - r));
			}
		}

		setColor(initColor);
	}//end public final void drawGradientBorder(int x, int y, int width, int height, int[] colors1, int[] colors2, boolean offseted)

	/**
	 * Creates an image with two gradients stacked one above the other.
	 * The top part results from drawing the top rectangle with a gradient between color[0]  and color[1]
	 *
	 * @param colors the four colors a,b  up rect, c,d bottom rect , {a, b , c ,d}
	 * @param w the width
	 * @param h the height
	 * @return A buffered image with two gradient from four colors
	 */
	public static final Image createGradientImage(int[] colors, int w, int h)
	{
		// Image.createImage(w, h) gives a mutable image, which is required to obtain its Graphics.
		Image tempImg = Image.createImage(w,h);
		TranslatedGraphics g = new TranslatedGraphics(tempImg.getGraphics());

		// An odd height gives the extra row to the bottom part, so h = 7 splits into 3 rows and 4
		// rows.
		int y = h>>1;
		int y2 = h-y;

		g.drawGradientRect(colors[0], colors[1], 0, 0, w, y, HORIZONTAL_GRADIENT , false);
		g.drawGradientRect(colors[2], colors[3], 0, y, w, y2, HORIZONTAL_GRADIENT, false);

		return tempImg;
	}//end public static final Image createGradientImage(int[] colors, int w, int h)
}//end public final class TranslatedGraphics
