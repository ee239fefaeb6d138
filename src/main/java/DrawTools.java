/*
 * Static text-box and HUD drawing helpers that share one set of box state. setBox stores the box
 * geometry and resets paging. setText or setTextWrapped then splits a string with wrapText into
 * pages of lines, and scrollPage, skipToEnd and the draw methods read and move pageIndex,
 * lineIndex and charIndex. drawText reveals the current page over repeated calls, while
 * drawTextCentered and drawBox draw whole pages. drawFrame, drawOutlinedString and drawNumber work
 * apart from the box. loadResources must run before the text methods, because they all use its
 * font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawTools {

	private static Image arrowImage = null;

	/**
	 * Wrapped text indexed as lines[page][line].
	 */
	private static String[][] lines = null;
	
	private static int wrapWidth = -1;
	private static int boxHeight = -1;
	
	private static int boxX = -1;
	private static int boxY = -1;

	private static int boxWidth = -1;
	private static int align=0;
	private static int color = -1;

	
	private static Font font = null;
	
	private static boolean paged = false;
	private static int pageIndex = 0;
	private static boolean lastPage = false;

	/**
	 * Top of the text block, offset by the box height in drawText and by one line in
	 * drawTextCentered. It starts at the box bottom and is decreased to scroll the text upward.
	 */
	private static int textY = 0;

	/**
	 * Typewriter position: lines before lineIndex are fully shown, and only the first charIndex
	 * characters of line lineIndex are shown.
	 */
	private static int lineIndex = 0;

	private static int charIndex = 0;
	
	/**
	 * Only its parity is read; it alternates drawText's reveal speed between 1 and 0.
	 */
	private static int blinkCounter = 0;
	private static boolean finished = false;


	static final int[] drawColor = new int[]{ 0xFF0000,0x00FF00,0x0000FF,
											0xFFFF00,0x00FFFF,0xFF00FF,
											0x888888,0xFF8844,0x4488FF,0x444444
										};

	public DrawTools() {
		System.out.println("DrawTools()");
	}

	public static void loadResources() {
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

			try {
				arrowImage = Image.createImage("/arrow1.png");
			} catch (Exception e) {
				System.out.println("initTools()" + e);
			}	

	}
	
	public static void setBox(int x, int y, int width, int height,int mode, int align_,int color_) {
		lastPage = false;
		pageIndex = 0;
		lastPage = false;
		finished = false;
		
		pageIndex = 0;
		lines = null;
		wrapWidth = -1;
		boxY = -1;
		boxX = -1;
		boxWidth = -1;
		boxHeight = -1;
		color = -1;
		paged = false;
		lineIndex = 0;
		charIndex = 0;

		boxX = x;
		boxY = y;
		boxWidth = width;
		boxHeight = height;
		align = align_;
		// The width is clamped so the box ends at the right screen edge. For example, x 200 and
		// width 100 on a 240-pixel screen give 40.
		wrapWidth = boxWidth = Math.min(boxWidth, GameCanvas.screenWidth - boxX);
		// Starting textY at the box bottom makes drawText's first line begin at boxY.
		textY = boxY + boxHeight;
		color = color_;
	}

	public static void setTextWrapped(String text, boolean imageText) {
		int h = boxHeight;
		
		if(imageText)
			h -= 24;//返回按钮图标高度

		// Lines per page are the usable height divided by the font height plus one pixel. For
		// example, a height of 100 minus 24 with a 15-pixel font gives 76 / 16 = 4 lines.
		lines = wrapText(text, h / (font.getHeight() + 1), wrapWidth, font);
		

		// Paging is turned on only for more than one page; a single page is marked as the last
		// page at once.
		if (lines.length > 1) {
			paged = true;
			pageIndex = 0;
		}
		else
			lastPage = true;
	}
	public static void setText(String text) {

		// A maxHeight of -1 puts no limit on lines, so only "\p" markers start new pages.
		lines = wrapText(text, -1, wrapWidth, font);
		

		if (lines.length > 1) {
			paged = true;
			pageIndex = 0;
		}
		else
			lastPage = true;
	}
	/**
	 * dir moves by pages and is clamped to the valid range. The typewriter restarts at the top of
	 * the page, so finished is true only when the page is a single empty line.
	 */
	public static void scrollPage(int dir) {
		if (paged) {
			pageIndex += dir;
			pageIndex = Math.max(0,pageIndex);
			pageIndex = Math.min(lines.length - 1,pageIndex);
			lastPage = pageIndex == lines.length - 1;

			lineIndex = 0;
			charIndex = 0;
			finished = lineIndex == lines[pageIndex].length-1 &&
            charIndex == lines[pageIndex][lineIndex].length();
		}
	}
	/**
	 * Jumps the typewriter to the end of the current page so the next drawText shows all of it. If
	 * it is already there, finished is left unchanged.
	 */
	public static void skipToEnd() {
		if ((lineIndex < lines[pageIndex].length-1) ||
		    (charIndex < lines[pageIndex][lineIndex].length())) {
		    lineIndex = lines[pageIndex].length-1;
		    charIndex = lines[pageIndex][lineIndex].length();
		
		    finished = true;   
	  	}  
	}
	public static boolean isLastPage() {
		return lastPage;
	}
	public static boolean isFinished() {
		return finished;
	}
	/**
	 * Returns the text before a full-width colon in the page's first line. It returns null when
	 * there is no such colon or the colon is the first character.
	 */
	public static String getSpeaker() {
		int colon;
		String speaker = null;

		if ((colon = lines[pageIndex][0].indexOf('：')) > 0)
			speaker = lines[pageIndex][0].substring(0, colon);

		return speaker;
	}
	/**
	 * Called once per frame. It draws the completed lines, then the first charIndex characters of
	 * the current line, then moves the reveal on.
	 */
	public static void drawText(Graphics g) {
		int left = boxX;
		int top = boxY;
		int bottom = boxY + boxHeight;

		int lineHeight = font.getHeight() + 1;
		int ty = textY - boxHeight;
		// The first call gives 1, the next 0, and so on, so one character appears every second
		// call.
		int speed = ++blinkCounter % 2;

		if (color == -1)
			g.setColor(0xffffff);
		else
			g.setColor(color);

		g.setFont(font);

		// Clip to the text box
		g.setClip(left, top, boxWidth, boxHeight);

		
		for (int i = 0; i < lineIndex; i++) {
			// Lines scrolled wholly above the box top are not drawn.
			if (ty > top - lineHeight)
				g.drawString(lines[pageIndex][i], left, ty, 20);
			ty += lineHeight;
		}
		
		g.drawSubstring(lines[pageIndex][lineIndex], 0, charIndex, left, ty, 20);
		
		// While a full line still fits below the current one, the reveal advances. Otherwise the
		// text scrolls up 2 pixels per call and the reveal waits until there is room.
		if (bottom - ty >= lineHeight) {

	        if (charIndex >= lines[pageIndex][lineIndex].length()) {
				if (lineIndex >= lines[pageIndex].length-1) {
					finished = true;
				}
				else {
					lineIndex++;
					charIndex = 0;
				}
			} else
			  charIndex += speed;
		} 
		else {
			textY-=2;
		}
	}

    /**
     * Draws the whole current page at once, starting one line above textY. It scrolls up one pixel
     * per call until the last line sits fully inside the box. align 1 centres the lines; any other
     * value left-aligns them.
     */
    public static void drawTextCentered(Graphics g,boolean gradient,Image iconImage) {
		int x = boxX;
        int centerX = boxX + (boxWidth >> 1);
		int top = boxY;
		int bottom = boxY + boxHeight;
        int y = top;
		int lineHeight = font.getHeight() + 1;
		int ty = textY - lineHeight;

		if (color == -1)
			g.setColor(0xffffff);
		else
			g.setColor(color);

		g.setFont(font);
		g.setClip(x, y, boxWidth, boxHeight);
		
		
		for (int i = 0; i < lines[pageIndex].length; i++) {
			if (ty > top-lineHeight && ty < top + boxHeight) {
				if(align==1)
					g.drawString(lines[pageIndex][i], centerX, ty, 17);
				else 
					g.drawString(lines[pageIndex][i], boxX, ty, 20);

			}
			ty += lineHeight;
		}

		// Scroll up until the last line reaches the bottom of the box
		if (textY+(lines[pageIndex].length-1)*lineHeight > bottom) {
			textY--;
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	// Draws a box from a 3x3 frame image: corners, edges and centre tiles
	public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h) {
		int lx;
		int ty;
		int tx, ty2;
		
		// Without a frame image, fill a plain blue box with a white border
		if (img == null)
		{
			g.setColor(0x0044FF);
			g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
			g.fillRect(x, y, w, h);
			g.setColor(0xffffff);
			g.drawRect(x, y, w, h);
		} else {
			lx = x;
			ty = y;

			tx = x;
			ty2 = y;

			// Tile size; the image is expected to be three tiles wide and three tiles high.
			int dx = img.getWidth() / 3;
			int dy = img.getHeight() / 3;

			// The box is smaller than two tiles in both directions. Each quarter of the box is
			// clipped and filled from the matching image corner, anchored to the box corner.
			if (w < (dx << 1) && h < (dy << 1)) {
				g.setClip(lx, ty, (w >> 1), (h >> 1));
				g.drawImage(img, lx, ty, 20);

				g.setClip(lx + (w >> 1), ty, (w >> 1), (h >> 1));
				g.drawImage(img, lx + w, ty, 24);

				g.setClip(lx, ty + (h >> 1), (w >> 1), (h >> 1));
				g.drawImage(img, lx, ty + h, 36);

				g.setClip(lx + (w >> 1), ty + (h >> 1), (w >> 1), (h >> 1));
				g.drawImage(img, lx + w, ty + h, 40);
				return;
			}

			// The box is narrow. Its left and right halves are drawn as columns: the first row
			// uses the image's top row and later rows use its middle row. art1 trims the last
			// middle row so it stops dy above the box bottom.
			if (w < (dx << 1)) {
				for (; ty2 < (y + h - dy); ty2 += dy) {
					int park1 = 1;// 0 for the top row, else the middle row of the image
					int art1 = ty2 + dy > (y + h - dy) ? ty2 + dy - (y + h - dy) : 0;// clipped part of the last row
					if (ty2 == y)
						park1 = 0;

					g.setClip(lx, ty2, (w >> 1), dy - art1);
					g.drawImage(img, lx, ty2 - park1 * dy, 20);

					g.setClip(lx + (w >> 1), ty2, (w >> 1), dy - art1);
					g.drawImage(img, lx + w, ty2 - park1 * dy, 24);
				}
				g.setClip(x, y + h - dy, (w >> 1), dy);
				// Placing the image top at y+h-3dy puts its bottom row of tiles over the box's
				// last dy.
				g.drawImage(img, x, y + h - dy - (dy << 1), 20);

				g.setClip(x + (w >> 1), y + h - dy, (w >> 1), dy);
				g.drawImage(img, x + w, y + h, 40);
				return;
			}

			// The box is short: the same scheme turned sideways. Top and bottom halves are drawn
			// column by column, then the right corners.
			if (h < (dy << 1)) {
				for (; tx < (x + w - dx); tx += dx) {
					int park2 = 1;// 0 for the left column, else the middle column of the image
					if ((tx == x))
						park2 = 0;

					g.setClip(tx, ty, dx, (h >> 1));
					g.drawImage(img, tx - park2 * dx, ty, 20);

					g.setClip(tx, ty + (h >> 1), dx, (h >> 1));
					g.drawImage(img, tx - park2 * dx, ty + h, 36);
				}

				g.setClip(x + w - dx, y, dx, (h >> 1));
				g.drawImage(img, x + w, y, 24);

				g.setClip(x + w - dx, y + (h >> 1), dx, (h >> 1));
				g.drawImage(img, x + w, y + h, 40);
				return;
			}

			// General case: each row above the bottom row fills left and middle tiles across, then
			// draws the right-column tile. Here lx is reused as the image row: 0 for the top row
			// and 1 for middle rows.
			for (; ty2 < (y + h - dy); ty2 += dy) {
				if (ty2 == y)
					lx = 0;
				else
					lx = 1;

				for (; tx < (x + w - dx); tx += dx) {
					// Trims the last middle tile so it ends dx before the right edge. With x 0, w
					// 30 and dx 8, tiles start at 0, 8 and 16, and the last one is clipped to 6
					// pixels.
					int romen = tx + dx > (x + w - dx) ? tx + dx - (x + w - dx) : 0;

					int lxMax = tx == x ? 0 : 1;

					g.setClip(tx, ty2, dx - romen, dy);
					g.drawImage(img, tx - lxMax * dx, ty2 - lx * dy, 20);
				}

				int up = ty2 + dy > (y + h - dy) ? ty2 + dy - (y + h - dy) : 0;
				g.setClip(x + w - dx, ty2, dx, dy - up);
				g.drawImage(img, x + w - dx - (dx << 1), ty2 - lx * dy, 20);

				// Resetting tx is required because the inner loop leaves it at the row end.
				tx = x;
			}

			// The bottom row comes from the image's bottom row, followed by the bottom-right
			// corner.
			for (; tx < (x + w - dx); tx += dx) {
				int lxMax = tx == x ? 0 : 1;

				int romen = tx + dx > (x + w - dx) ? tx + dx - (x + w - dx) : 0;
				g.setClip(tx, y + h - dy, dx - romen, dy);
				g.drawImage(img, tx - lxMax * dx, y + h - dy - (dy << 1), 20);
			}

			g.setClip(x + w - dx, y + h - dy, dx, dy);
			g.drawImage(img, x + w - dx - (dx << 1), y + h - dy - (dy << 1), 20);

		}	
	}

	/**
	 * Draws the current page top-aligned 12 pixels below the box top. When earlier pages exist, an
	 * up arrow taken from the top 12 rows of arrowImage appears. A bottom arrow appears when more
	 * pages follow, or on the last page only if gradient is set.
	 */
	public static void drawBox(Graphics g, boolean gradient,boolean close) {
		int left = boxX;
        int right = boxX + boxWidth;
		int x = boxX + (boxWidth>>1);
		int y = boxY;
		int top = boxY;

		int bottom = boxY + boxHeight;
		
		y+=12;
		int lineHeight = font.getHeight() + 1;
		int ty = y;

		if (color == -1)
			g.setColor(0xffffff);
		else
			g.setColor(color);

		g.setFont(font);
		
		// Up arrow when there are earlier pages
		if (paged && pageIndex > 0) {
			g.setClip(x-6, top, 15, 12);
			g.drawImage(arrowImage, x-6, top, 20);
		}

		g.setClip(left, top, right-left, bottom-top);
		
		for (int i = 0; i < lines[pageIndex].length; i++) {
			if(align==1)
				g.drawString(lines[pageIndex][i], x, ty, 17);
			else 
				g.drawString(lines[pageIndex][i], left, ty, 20);
			ty += lineHeight;
		}
		if(lastPage) {
			if(gradient)		
				drawArrow(g,x-6,bottom-12,true);
		}
          else {
			if(paged)
				drawArrow(g,x-6,bottom-12,false);
		}
		
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);


	}
	/**
	 * Shows one 12x12 band of arrowImage at (x, h): the band 12 pixels down, or 24 pixels down
	 * when gradient is set.
	 */
	private static void drawArrow(Graphics g,int x,int h,boolean gradient) {
		int y=h;
		int offset=-12;
			
		if(gradient)
			offset=-24;

		if(gradient) {
			g.setClip(x,y, 12, 12);
			g.drawImage(arrowImage, x,y+offset, 20);
		}
		else {
			g.setClip(x,y, 12, 12);
			g.drawImage(arrowImage, x,y+offset, 20);
	
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	// Splits text into pages of lines; "\n" ends a line, "\p" ends a page
	static private String[][] wrapText(String string, int maxHeight, int maxWidth, Font font) {
		String string2;
		int textLength;
		int lineIndex;
		int lineCount = 0;
		int lineWidth = 0;
		int newlinePos = 0, pagebreakPos = 0;
		int nextlineIndex;
		Vector pages = new Vector();
		Vector currentPage = null;
		// The markers are literal backslash-letter pairs, two characters long.
		int pagebreakLen = "\\p".length();
		int newlineLen = "\\n".length();
		textLength = string.length();
		lineIndex = 0;
		do {
			boolean hardline = false, pagebreak = false;
			int endIndex;
			boolean splitline = false;

			if (currentPage == null) {
				if (maxHeight != -1)
					currentPage = new Vector(maxHeight);
				else
					currentPage = new Vector();
				
				lineCount = 0;
			}
			// Marker positions are searched again only after the scan passes them. A marker that
			// is not found is recorded as textLength.
			if (newlinePos <= lineIndex) {
				if ((newlinePos = string.indexOf("\\n", lineIndex)) == -1)
					newlinePos = textLength;

			}

			if (pagebreakPos <= lineIndex) {
				if ((pagebreakPos = string.indexOf("\\p", lineIndex)) == -1)
					pagebreakPos = textLength;

			}

			// The nearer marker ends this segment. When neither marker exists, both positions
			// equal textLength and the segment runs to the end of the text.
			if (pagebreakPos < newlinePos) {
				endIndex = pagebreakPos;
				nextlineIndex = pagebreakPos + pagebreakLen;
				hardline = true;
				pagebreak = true;
			} else if (newlinePos < pagebreakPos) {
				endIndex = newlinePos;
				nextlineIndex = newlinePos + newlineLen;
				hardline = true;
			} else {
				endIndex = textLength;
				nextlineIndex = textLength;
			}

			int nextspaceIndex = string.indexOf(' ', lineIndex);

			if (nextspaceIndex == -1) {

				nextspaceIndex = textLength;
			}

			int spaceIndex = Math.min(nextspaceIndex, endIndex);

			int testWidth = lineWidth + font.substringWidth(string, lineIndex, spaceIndex - lineIndex);
			int lastSpaceIndex = -1;
			// Grows through space-separated words while the prefix stays narrower than maxWidth.
			// For "ab cd ef", where "ab cd" fits and the whole string does not, lastSpaceIndex
			// ends at 5, so the line is "ab cd" and the next line starts at 6.
			while ((testWidth < maxWidth) && (spaceIndex != -1)) {

				lastSpaceIndex = spaceIndex;

				if (spaceIndex == endIndex)
					break;

				spaceIndex = string.indexOf(' ', spaceIndex + 1);
				if ((spaceIndex > endIndex) || (spaceIndex == -1))
					spaceIndex = endIndex;
				testWidth = lineWidth + font.substringWidth(string, lineIndex, spaceIndex - lineIndex);
			}
			// Even the first word is too wide.
			if (lastSpaceIndex == -1) {

				splitline = true;
			} else if (lastSpaceIndex < endIndex) {
				endIndex = lastSpaceIndex;
				nextlineIndex = lastSpaceIndex + 1;
				hardline = true;
				pagebreak = false;

			}
			int lineEndWidth = lineWidth + font.substringWidth(string, lineIndex, endIndex - lineIndex);
			string2 = string.substring(lineIndex, endIndex);

			// No space fits: break the word by characters
			if (splitline) {
				nextlineIndex = lineIndex;

				// Adds one character at a time while the piece stays narrower than maxWidth. The
				// next line resumes at the first character that did not fit.
				while (true) {
					nextlineIndex++;

					String part = string.substring(lineIndex, nextlineIndex);
					if (font.stringWidth(part) < maxWidth) {
						string2 = part;
						if (nextlineIndex < textLength)
							continue;
					} else {
						pagebreak = false;
						nextlineIndex--;
					}
					hardline = true;
					break;
				}
			}

			lineWidth = lineEndWidth;
			// Lines ended by a marker, a space or a split are stored here. A tail that ran to the
			// end of the text is stored after the loop.
			if (hardline) {
				currentPage.addElement(string2);
				string2 = null;
				lineCount++;
				lineWidth = 0;
				if (maxHeight != -1 && lineCount >= maxHeight)
					pagebreak = true;
			}
			if (pagebreak) {
				pages.addElement(currentPage);
				currentPage = null;
			}

			lineIndex = nextlineIndex;

		} while (nextlineIndex < textLength);
		
		// A page still open at the end is kept, together with any tail line not yet stored.
		if (currentPage != null) {
			if (string2 != null)
				currentPage.addElement(string2);
			pages.addElement(currentPage);
		}
		
		String[][] pageLines = new String[pages.size()][];
		for (int i = 0; i < pages.size(); i++) {
			Vector v = (Vector) pages.elementAt(i);
			int m = v.size();
			pageLines[i] = new String[m];
			for (int j = 0; j < m; j++)
				pageLines[i][j] = (String) v.elementAt(j);
		}
		return pageLines;
	}


	/**
	 * Draws the string four times offset by one pixel left, right, up and down in outlineColor,
	 * then once on top in insideColor. A null font falls back to the box font.
	 */
	public static void drawOutlinedString (Graphics g,Font font,String string, int insideColor, int outlineColor, int x, int y,int pos)
	{

		if (font == null)
			font = DrawTools.font;
		g.setFont(font);
	
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
		g.setColor(outlineColor);
		g.drawString(string, x-1, y, pos);
		g.drawString(string, x+1, y, pos);
		g.drawString(string, x, y-1, pos);
		g.drawString(string, x, y+1, pos);
		g.setColor(insideColor);
		g.drawString(string, x, y, pos);
	}

	public static void drawTitle(Graphics g,int x,int y,int mode) {
		// Anchor 17 is HCENTER|TOP, so the title is centred on x. It is drawn in the box colour
		// with a white outline.
		drawOutlinedString(g,null, lines[pageIndex][0], color,0xffffff,x,y,17);
	}

	/**
	 * imgWrapper is a strip of value equal-width glyphs, glyph n at n*w. Each glyph is drawn right
	 * to left by clipping one cell and shifting the strip so that glyph falls inside it.
	 */
	public static void drawNumber(Graphics g, Image imgWrapper, int number,int value, int width, byte[] imgArr, int time, int x, int y, int anchor) {

		int w = imgWrapper.getWidth() / value;
		int h = imgWrapper.getHeight();
		
		int x2 = 0;
		int y2 = 0;
		
		byte imageIndex = 0;
		
		// Count the digits of the number
		if (width == -1) {
			// For 305 the steps are 305, 30, 3, giving 3 digits; zero still counts as one digit.
			int kk = number;
			width = 0;
			do {
				width++;
				
				kk = kk / 10;
			} while (kk > 0);
		}
		
		if (imgArr != null)
			width += imgArr.length / 3;
		
		byte widthChar = (byte) (w * width);

		// The anchor bits are MIDP's Graphics constants, and x2 becomes the right edge. With
		// number 305, w 8 and LEFT, x2 is x+24, so 5 is drawn at x+16, 0 at x+8 and 3 at x.
		if ((anchor & 1) == 1)
			x2 = x + (widthChar >> 1);
		else if (((anchor & 4) >> 2) == 1)
			x2 = x + widthChar;
		else if (((anchor & 8) >> 3) == 1)
			x2 = x;

		if (((anchor & 2) >> 1) == 1)
			y2 = y - (h >> 1);
		else if (((anchor & 16) >> 4) == 1)
			y2 = y;
		else if (((anchor & 32) >> 5) == 1)
			y2 = y - h;

		int indexH = 0;

		int digit;
		
		int kk = number;

		// Draw from right to left
		while (width > indexH) {

			x2 -= w;

			if (imgArr != null) {
				if (indexH == (imgArr[imageIndex*3]) ) {

					g.setClip(x2, y2 + imgArr[imageIndex*3+2], w, h);
					g.drawImage(imgWrapper, x2 - (imgArr[imageIndex*3+1] * w), y2 + imgArr[imageIndex*3+2], 20);

					imageIndex++;
					if (imageIndex >= imgArr.length / 3)
						imageIndex--;
					indexH++;
					continue;
				}
			} 
				
			digit = (byte) (kk % 10);
			g.setClip(x2, y2, w, h);
			g.drawImage(imgWrapper, x2 - (digit * w), y2, 20);
		    kk = kk/10;
		
			indexH++;
			
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	
	
	
}
