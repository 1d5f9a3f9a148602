/*
 * Lays out and draws marked-up text with the Java ME lcdui Graphics, using either the system font
 * or bitmap fonts. loadText pulls one group out of a cached two-byte resource file, turns its tags
 * into range tables for fonts, styles, colours and inline images, and records forced line and page
 * breaks; setText takes plain text instead. layout turns the text and those breaks into line
 * starts, page heads and per-line sizes, and drawPage or drawText walk them to place each
 * character, optionally revealing a page a little per call while fading its alpha. Resource bytes,
 * loaded fonts and images sit in static stores shared by every instance, while text, tables and
 * reveal state belong to one instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 带标记的富文本排版与显示对象。<p>
 * 一般来说，使用的流程是：
 * <ol>
 * 	 <li>调用<code>loadText()</code>或<code>setText()</code>方法读入文本</li>
 * 	 <li>调用<code>layout()</code>方法排版</li>
 * 	 <li>调用<code>drawPage()</code>方法逐页绘制，或配合<code>resetReveal(), rewind(), seekPage(), isRevealDone()</code>逐字显示</li>
 * </ol>
 * @see LatticeFont
 */
public final class RichTextLayout {

	/** 已读入的资源文件内容 */
	static private ObjectList av_taggedFile = new ObjectList();
	/** 已读入的资源文件名，与av_taggedFile一一对应 */
	static private ObjectList av_fileID = new ObjectList();
	/** 文本分组标记，由loadText()的group参数选取 */
	static private char[][] av_headTags = { 
		{ 'H' },
		{ 'A' },
		{ 'S' },
		{ 'D' },
		{ 'I' },
		{ 'G' },
		{ 'C' },
		{ 'T' },
		{ 'P' },
		{ 'K' },
		{ 'R' }};
	/** 转义换行（\n）与换页（\p）所用的字符 */
	static private char[] av_separator = { 'n', 'p' };
	/**
	 * The working text; after loadText it also holds one '@' placeholder per image tag, at the
	 * index where the tag appeared.
	 */
	private char[] m_Str;
	/**
	 * Length of the text in use; loadText and setText keep it equal to m_Str.length, and layout
	 * scans only this many characters.
	 */
	private int m_charLen;
	/** 每个字符在位图字库中的字形下标 */
	private int[] glyphIndex;
	/**
	 * Page count from the last layout, one less than the entries of av_pageHeads because of the
	 * closing head.
	 */
	private int m_pageCount;
	/**
	 * Entries layout wrote to av_lineStarts, which include the closing entry, so it is one more
	 * than the number of lines.
	 */
	private int m_lineStartCount;
	/**
	 * Area size given to layout; drawText aligns lines against it and offsetOf starts
	 * right-to-left columns at m_width.
	 */
	private int m_width;
	private int m_height;
	/** 每行首字符的下标 */
	private int[] av_lineStarts;
	/** 每页首行的下标 */
	private int[] av_pageHeads;
	/**
	 * Per-line width and height indexed by line number and filled by measureLine; layout
	 * reallocates both at 100 rows and they do not grow.
	 */
	private int[] av_lineHeights = new int[100];
	private int[] av_lineWidths = new int[100];
	/**
	 * layout handles only type 0, and nothing changes this value after the constructor.
	 */
	private int m_layoutType;
	/**
	 * System font used whenever isBitmap is false.
	 */
	private Font m_font;
	/**
	 * Default bitmap font, the one cached under the first name passed to the constructor; it
	 * serves characters outside every font range and all of drawString.
	 */
	private LatticeFont m_bitmapFont;

    /**
     * Fonts keyed by name and images keyed by resource path, shared by every instance; fonts are
     * loaded in the constructor and images on first measure in charLen.
     */
    static private Hashtable av_fontCache;
    static private Hashtable av_imageCache;

	/**
	 *  行间距 
	 */
	private int m_lineMargin = 3;
	/**
	 *  字间距 
	 */
	private int m_lineCharMargin = 1;
	/**
	 *  行内各字符的对齐方式 
	 */
	private int m_charAlign = 2;
	/**
	 *  文字方向：0横排，1竖排 
	 */
	private int m_textDirection = 0;
	/**
	 *  各行在区域内的对齐方式 
	 */
	private int m_lineAlign = 0;
	/**
	 *  竖排时列的排列方向：0从右至左，1从左至右 
	 */
	private int m_dominantDirection = 0;
	/**
	 *  逐字显示时当前显示到的字符下标，-1表示尚未开始 
	 */
	private int av_revealPos = -1;
	/**
	 *  上次绘制到的字符下标 
	 */
	private int lastRevealPos;
	/**
	 *  当前绘制的页号
	 */
	private int currentPage;
	/**
	 *  绘制方式：0直接显示整页；1逐字显示（重绘已显示部分）；2逐字显示（只绘制新增字符） 
	 */
	private int drawMode;
	/**
	 *  默认颜色 
	 */
	private int[] defaultColors;
	/**
	 * Image ranges: imageIdx holds the text index of each '@' placeholder, imagePath its resource
	 * path, and imageBound four numbers per image used as source x, y, width and height for
	 * drawRegion.
	 */
	private int[] imageIdx;
	private String[] imagePath;
	private int[] imageBound;
	/**
	 * Image tags parsed so far; drawText scans only this many slots.
	 */
	private int imageCount;
	/**
	 * Font ranges: fontIdx holds a start and end index pair for each fontName entry, and an end of
	 * 0 marks a range still waiting for its closing tag.
	 */
	private int[] fontIdx;
	private String[] fontName;
	private int fontCount =0;
	/**
	 * Style ranges in the same pair layout as fontIdx, with fontStyleTagType holding the style
	 * number from mapStyleKind for each pair.
	 */
	private int[] fontStyleTag;
	private int[] fontStyleTagType;
	private int fontStyleCount =0;
	/**
	 * Colour ranges: fontColorIdx holds start and end pairs, and fontColorTag three ints per
	 * range, the colour kind from mapColorKind followed by the two values colorsAt writes into
	 * that kind's slots.
	 */
	private int[] fontColorIdx;
	private int[] fontColorTag;
	private int colorTagCount =0;
	/**
	 * While fading is true each drawText call advances av_alphaTimer through advanceFade, and
	 * m_alpha goes to the bitmap font; startFade sets m_rampSteps and m_endStep.
	 */
	private boolean fading;
	private int m_alpha;
	private int m_rampSteps;
	private int m_endStep;
	/** 逐字显示的进度计数（百分之一字符） */
	private int m_revealStep;
	    
	/**
	 *  渐变色数组 
	 */ 
	private int[][] av_gradColors;
	private int av_alphaTimer;
	/**
	 * Added to m_revealStep on each revealing drawPage call, so a value of 50 shows a new
	 * character about every second call.
	 */
	private int m_Speed;

	/**
	 * Appends the name and its bytes at the same index of the two parallel lists without checking
	 * for an existing entry, which is why loadText looks the name up first; preload stores the
	 * bytes even if the name is already there.
	 */
	private static void addRsc(String name) {
		av_fileID.add(name);
		av_taggedFile.add(GameUtil.readResourceBytes(name));
	}
	
	static public void preload(String name) {
		addRsc(name);
	}
	
	/**
	 * Drops every cached resource file; the next loadText for a name finds no entry and reads the
	 * resource again.
	 */
	public static void resetStores() {
		av_taggedFile = new ObjectList();
		av_fileID = new ObjectList();
	}

    /**
     * @param resPath 字库文件所在路径
     * @param fontNamesAndFiles 字库名与字库文件名交替排列的数组，第一个为默认字库
     * @param bitmap 是否使用位图字库
     */
    public RichTextLayout(String resPath, String[] fontNamesAndFiles, boolean bitmap) {
        this(resPath, fontNamesAndFiles, null, null, 0);
        // This flag decides how every later measure and draw call works, including charLen,
        // measureLine, drawGlyph and drawString.
        this.isBitmap = bitmap;
    }
       
    /**
     * Starting capacities: two images with four bound numbers each, and five font, style and
     * colour ranges; parseTag grows a table when it fills.
     */
    private RichTextLayout(String resPath, String[] fontNamesAndFiles, int[][] av_gradColor, Hashtable av2Input, int idFlag) {
        imageIdx = new int [2];
        imagePath = new String [imageIdx.length];
        imageBound = new int[4 <<  1];
        fontIdx = new int[5 << 1];
        fontName = new String[fontIdx.length >> 1];
        fontStyleTag = new int [fontIdx.length];
        fontStyleTagType = new int[fontIdx.length >> 1];
        fontColorIdx = new int[fontStyleTag.length];
        fontColorTag = new int[15];
        m_alpha = 255;
        m_Speed = 100;
        // isBitmap is false at this point in every call, so the branch below always creates
        // m_font; the public constructor sets the real flag only after this returns.
        isBitmap = false;
        av_tagValue = null;
        av_tempParams = null;
        
        if (!isBitmap) {
        	m_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        // Names sit at even indexes with their file name right after; an unpaired last entry is
        // ignored. A name already cached keeps its first font even if another file is passed now.
        if (fontNamesAndFiles != null) {
            if (av_fontCache == null) av_fontCache = new Hashtable();
            for (int i = 0; i < fontNamesAndFiles.length / 2; i++) {
                if (!av_fontCache.containsKey(fontNamesAndFiles[i << 1])) {
                    av_fontCache.put(fontNamesAndFiles[i << 1], new LatticeFont(resPath + fontNamesAndFiles[(i << 1) + 1]));
                }
            }
            // With a null array m_bitmapFont stays null, so the bitmap path needs at least one
            // name and file pair.
            m_bitmapFont = (LatticeFont)av_fontCache.get(fontNamesAndFiles[0]);
        }
        // The static image cache is shared by every instance, so a new one keeps the images others
        // have laid out.
        if (av_imageCache == null) av_imageCache = new Hashtable();
        m_layoutType = 0;
    }
    
    /**
     * 设置排版方式。
     * @param textDirection 文字方向
     * @param dominantDirection 竖排时列的排列方向
     * @param charAlign 行内各字符的对齐方式
     * @param lineAlign 各行的对齐方式
     */
    public final void initType(int textDirection, int dominantDirection, int charAlign, int lineAlign) {
        // drawText reads lineAlign 0 to 2 for horizontal text and 2 to 4 for vertical text, and
        // charAlign 2 to 4 for horizontal and 0 to 2 for vertical; other values leave the position
        // where the previous character or line put it.
        m_textDirection = textDirection;
        m_dominantDirection = dominantDirection;
        m_charAlign = charAlign;
        m_lineAlign = lineAlign;
    }
    
    /**
     * 设置默认颜色中的某一项。
     * @param item 颜色项，0~2
     * @param color 新颜色
     */
    public final void setColor(int item, int color) {
        // defaultColors is null until loadText or setText calls initColors, and both replace the
        // array, so colours set before loading text are lost.
        if (defaultColors == null) return;
        switch(item) {
            case 0: case 1: case 2:
                // Colours live in the odd slot of each pair, so item 0 writes slot 1, item 1 slot
                // 3 and item 2 slot 5; the even slots are left as they are.
                defaultColors[(item << 1) + 1] = color;
                return;
        }
    }   
    
    private void initColors() {
        // Three pairs, each with 0 in the even slot and the colour in the odd slot; drawString
        // reads slot 1 for most styles and slot 3 for style 3.
        defaultColors = new int [] {
            0, -7179686, 
            0, -14997, 
            0, 0xFFFFFF};
    }

    /**
     * 设置默认颜色数组，格式见defaultColors。
     */
    public final void setColors(int[] colors) {
        // The array is kept as given; colorsAt writes range colours into a copy of it.
        defaultColors = colors;
    }

    /**
     * 设置逐字显示的速度，100表示每次绘制前进一个字符。
     */
    public final void setPaintSpeed(int speed) {
        // A value of 0 or less makes drawPage show the whole page at once.
        m_Speed = speed;
    }
        
    /**
     * Hashtable.get gives null for a path charLen has not loaded yet.
     */
    private static Image getImage(String path) { return (Image)av_imageCache.get(path); }

    /**
     * The line gap is added after every line in layout, offsetOf and getTotalHeight, so set it
     * before layout.
     */
    public final void setLineGap(int gap){
    	this.m_lineMargin = gap;
    }
    /**
     * The char gap follows every character in layout and drawText and is the base of every
     * spacingFor value; measureLine takes one trailing gap off each line's extent.
     */
    public final void setCharGap(int gap){
    	this.m_lineCharMargin = gap;
    }

    public final void clearText() {
    	// av_lineStarts and av_pageHeads become null, so layout, drawPage and isRevealDone cannot
    	// run until loadText or setText supplies new text.
    	m_charLen = 0;
    	m_Str = null;
    	av_pageHeads = null;
    	av_lineStarts = null;
    	m_pageCount = 0;
    }
   
    /**
     * 返回排版后的页数。
     */
    public final int getPageCount() {
        return m_pageCount;
    }
        
    /**
     * 返回当前的文本内容。
     */
    public final char[] getText() {
    	// Returns the field itself, so changes the caller makes go straight into the laid-out
    	// text.
    	return m_Str;
    }
    
    /**
     * 设置不带标记的文本；之后需调用<code>layout()</code>方法排版。
     */
    public final void setText(String input) {
        // Resets the tables, fade and colours as loadText does, but parses no tags and records no
        // forced breaks.
        char[] chars = input.toCharArray();
        initLists();
        resetFade();
        initColors();
        m_charLen = chars.length;
        m_Str = new char[m_charLen];
        // Empty break lists tell layout there are no forced line or page breaks.
        av_pageHeads = new int [0];
        av_lineStarts = new int [0];
        System.arraycopy(chars, 0, m_Str, 0, m_charLen);
    }
    
    /**
     * 绘制排版后的某一页。
     * @param g 图形上下文
     * @param page 页号
     * @param x 绘制的x坐标
     * @param y 绘制的y坐标
     * @param mode 绘制方式，见drawMode
     */
    public final void drawPage(Graphics g, int page, int x, int y, int mode) {
        // currentPage and drawMode are kept for isRevealDone.
        currentPage = page;
        drawMode = mode;
        switch (drawMode) {            
        case 0:
            // av_pageHeads[page + 1] is the next page's first line, or the closing head for the
            // last page, so this covers every line of the page.
            drawText(g, x, y, av_pageHeads[page], av_pageHeads[page + 1], -1, m_Str.length);
            return;
            
        case 1:
            if (av_revealPos < 0)  { // 尚未开始：从本页第一个字符开始
                // The first call only places the reveal position at the page's first character and
                // draws nothing, so the page begins to appear from the second call.
                av_revealPos = av_lineStarts[av_pageHeads[page]];
                m_revealStep = av_revealPos * 100;
                return;
            }
            // Example with speed 100 and a page starting at character 0: the second call draws
            // nothing because endIndex is 0, drawText lifts m_revealStep to 1 and this line to
            // 101, so av_revealPos becomes 1; the third call draws character 0 and moves to 2.
            if ((m_Speed > 0) && (av_revealPos < av_lineStarts[av_pageHeads[page + 1]])) {
                drawText(g, x, y, av_pageHeads[page], av_pageHeads[page + 1], -1, av_revealPos); //不包含当前下标 
                m_revealStep += m_Speed;
                av_revealPos = (m_revealStep / 100);
            } else {
                // Once the reveal passes the page's last character, or the speed is 0 or less,
                // every call redraws the whole page.
                drawText(g, x, y, av_pageHeads[page], av_pageHeads[page + 1], -1, m_Str.length);
                return;
            }
            break;
        case 2:
            if (av_revealPos < 0)  { // 尚未开始：从本页第一个字符开始
                av_revealPos = av_lineStarts[av_pageHeads[page]];
                m_revealStep = av_revealPos * 100;
                lastRevealPos = av_revealPos;
                return;
            }
            if ((m_Speed > 0) && (av_revealPos < av_lineStarts[av_pageHeads[page + 1]])) { 
                // Mode 2 draws only the character at av_revealPos while drawText still walks
                // earlier ones to find its place, so the caller must keep what earlier frames
                // drew.
                drawText(g, x, y, av_pageHeads[page], av_pageHeads[page + 1], av_revealPos, av_revealPos + 1);
                lastRevealPos = av_revealPos;
                m_revealStep += m_Speed;
                av_revealPos = (m_revealStep / 100);
            } else {
            	// After the page end is reached this draws, once, the characters from the last
            	// drawn one up to av_revealPos; the next calls find the two equal and draw
            	// nothing.
            	if (lastRevealPos != av_revealPos) {
            		drawText(g, x, y, av_pageHeads[page], av_pageHeads[page + 1], lastRevealPos, av_revealPos + 1);
            		lastRevealPos = av_revealPos;
            		return;
            	}
            }
            break;
        }
    }
    
    /**
     * 使下次调用<code>drawPage()</code>时从当前页的开头重新逐字显示。
     */
    public final void resetReveal() {
        // The next drawPage in mode 2 sets lastRevealPos again when it seeds the reveal.
        av_revealPos = -1;
        lastRevealPos = av_revealPos;
    }
    
    /**
     * 回到第一页并重新开始逐字显示。
     */
    public final void rewind() {
        // Unlike resetReveal, lastRevealPos is left alone; currentPage changes here, but drawPage
        // overwrites it with its own page argument.
        av_revealPos = -1;
        currentPage = 0;
        m_revealStep = 0;
    }
    
    /**
     * 将逐字显示的位置跳到指定页的开头。
     * @param page 页号
     */
    public final void seekPage(int page) {
        // A real position instead of -1 skips the seeding call, so the next drawPage for that page
        // draws at once; lastRevealPos does not move.
        av_revealPos = av_lineStarts[av_pageHeads[page]];
        m_revealStep = av_revealPos * 100;
    }
    
    /**
     * 当前页是否已全部显示。
     */
    public final boolean isRevealDone() {
    	// Before the first reveal call av_revealPos is -1 and the answer is false; it turns true
    	// when the reveal reaches the next page's first character, or the text length on the last
    	// page.
    	if (drawMode == 0) return true;
    	// Checks the page given to the last drawPage call.
    	if (av_revealPos >= av_lineStarts[av_pageHeads[currentPage + 1]]) return true;
    	return false;
    }
    
    /**
     * 绘制从line到endLine（不含）的各行中下标在[index, endIndex)内的字符。
     * @param g 图形上下文
     * @param x 绘制的x坐标
     * @param y 绘制的y坐标
     * @param index 起始字符下标，小于0表示从第一行开头开始
     * @param endIndex 结束字符下标，小于0表示到文本末尾
     */
    public final void drawText(Graphics g, int x, int y, int line, int endLine, int index, int endIndex) {
        // The fade advances one frame per drawText call, so its pace follows how often the page is
        // drawn.
        if (fading) {
        	advanceFade();
        }
    	// charX and charY move as characters are placed; lineX and lineY hold where the current
    	// line or column starts.
    	int charX = x, charY = y;	//当前字符的绘制位置
    	int lineX = x, lineY = y;	//当前行的起点

        // A negative endIndex means the whole text; the line bounds still limit drawing to lines
        // line to endLine - 1.
        if (endIndex < 0) endIndex = m_Str.length;
        for (int i = line; i < endLine; i++) {
            switch (m_textDirection) {
            case 0:
                // Horizontal lines align on the area width: for width 100 and a 60-pixel line,
                // lineAlign 1 starts at x + 40 and lineAlign 2 at x + 20.
                switch (m_lineAlign) {
                case 0:
                    charX = x;
                    break;
                case 1:
                    charX = x + m_width - av_lineWidths[i];
                    break;
                case 2:
                    charX = x + (m_width - av_lineWidths[i]) / 2;
                    break;
                }
                // Offsets count from the first line passed in, so a page always begins at y
                // wherever its lines sit in the text.
                lineY = y + offsetOf(line, i, false);
                break;
            case 1:
                switch (m_lineAlign) {
                // Vertical columns align along the area height; with height 100 and a 70-pixel
                // column, centring starts it at y + 15.
                case 2:
                    charY = y + (m_height - av_lineHeights[i]) / 2;
                    break;
                case 3:
                    charY = y;
                    break;
                case 4:
                    charY = y + m_height - av_lineHeights[i];
                    break;
                }
                // For right-to-left columns offsetOf returns the column's left edge counted back
                // from m_width.
                lineX = x + offsetOf(line, i, false);
                break;
            }
            // Only the first line can take this branch, since index is non-negative afterwards; a
            // negative index therefore means drawing starts at the first line's first character.
            if (index < 0) index = av_lineStarts[i];

            // endIndex can stop a line partway. av_lineStarts[i + 1] ends the line.
            for (int j = av_lineStarts[i]; 
                j < endIndex && j < av_lineStarts[i + 1];   
                j++) {
                switch (m_textDirection) {
                case 0:
                    switch (m_charAlign) {
                    case 2:
                        // Each glyph aligns against the line's tallest character: a 10-pixel glyph
                        // in a 14-pixel line sits 2 pixels down when centred and 4 down with
                        // charAlign 4.
                        charY = lineY + (av_lineHeights[i] - charLen(j, 3, glyphIndex[j])) / 2;
                        break;
                    case 3:
                        charY = lineY;
                        break;
                    case 4:
                        charY = lineY + av_lineHeights[i] - charLen(j, 3, glyphIndex[j]);
                        break;
                    }
                    break;
                case 1:
                    switch (m_charAlign) {
                    case 0:
                        charX = lineX;
                        break;
                    case 1:
                        // In a column characters align on the column width, which measureLine set
                        // to the widest character in it.
                        charX = lineX + av_lineWidths[i] - charLen(j, 2, glyphIndex[j]);
                        break;
                    case 2:
                        charX = lineX + (av_lineWidths[i] - charLen(j, 2, glyphIndex[j])) / 2;
                        break;
                    }
                    break;
                }
                
                //'@'位置可能是图片，是图片时不绘制文字
                boolean isImage = false;
                // 0x40 is the '@' loadText inserts for an image tag; a '@' with no image slot at
                // that index is drawn as ordinary text.
                if (m_Str[j] == 0x40) {
                    for (int slot = 0; slot < imageCount; slot++) {    
                        if (imageIdx[slot] == j) {
                            // A zero width or height draws the whole image; otherwise drawRegion
                            // copies the bounded part with no transform. Images are drawn whenever
                            // the walk reaches them, even before index.
                            if (imageBound[(slot << 2) + 2] == 0 || imageBound[(slot << 2) + 3] == 0) {
                                // The clip set for each image and glyph is never restored, so
                                // after drawing the Graphics clip is the last one set and the
                                // caller has to reset it.
                                g.setClip(charX, charY, getImage(imagePath[slot]).getWidth(), getImage(imagePath[slot]).getHeight());
                                g.drawImage(getImage(imagePath[slot]), 
                                        charX,
                                        charY,
                                        Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.setClip(charX, charY, imageBound[(slot << 2) + 2], imageBound[(slot << 2) + 3]);
                                g.drawRegion(getImage(imagePath[slot]), 
                                imageBound[slot << 2], imageBound[(slot << 2) + 1], 
                                imageBound[(slot << 2) + 2], imageBound[(slot << 2) + 3], 
                                0, charX, charY, 
                                Graphics.LEFT | Graphics.TOP);
                            }
                            isImage = true;
                        }
                    }
                    if (!isImage) {
                        // Characters before index are skipped but still move the pen, which is how
                        // the reveal modes draw part of a line in its final place.
                        if (j >= index) {
                            drawGlyph(g, m_Str[j], glyphIndex[j], charX, charY, 
                            	bitmapFont_at(j), styleAt(j), colorsAt(j), false, false);
                        }
                    }
                } else {
                    if (j >= index) {
                        drawGlyph(g, m_Str[j], glyphIndex[j], charX, charY, 
                        	bitmapFont_at(j), styleAt(j), colorsAt(j), false, false);
                    }
                }
                switch (m_textDirection) {
                case 0:
                    // The pen steps by the measured size plus the char gap, the same step layout
                    // used when filling the line.
                    charX += charLen(j, 2, glyphIndex[j]) + m_lineCharMargin;
                    break;
                case 1:
                    charY += charLen(j, 3, glyphIndex[j]) + m_lineCharMargin;
                    break;
                }
            }
        }
        // Every call adds one hundredth of a character on top of the m_Speed step added in
        // drawPage.
        m_revealStep++;
    }

    /**
     * Without the bitmap font the character is drawn in colors[1] with a 20 by 20 clip at its
     * top-left corner, and glyph, style and the flags go unused. With it, the font gets the glyph
     * index from layout, or -1 from drawString, plus the gradient table and the current alpha.
     */
    private void drawGlyph(Graphics g, char ch, int glyph, int x, int y, LatticeFont font, int style, int[] colors, boolean useAlpha, boolean hidden) {
        if (!isBitmap) {
        	g.setFont(m_font);
        	g.setColor(colors[1]);
        	g.setClip(x, y, 20, 20);
        	g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
        	// During a fade, the font always gets true for useAlpha.
        	font.drawChar(g, ch, glyph, x, y, style, colors, av_gradColors, fading ? true : useAlpha, false, m_alpha);
        }
    }
    
    private int spacingFor(int style) {
        // With a char gap of 1, style 4 gives 5, style 5 gives 3, styles 1 to 3 give 2, and any
        // other style gives just the gap.
        int spacing = m_lineCharMargin;
        switch (style) {
        case 1:
        case 2:
            spacing ++;
            break;
        case 4:
            spacing += 4;
            break;
        case 5:
            spacing += 2;
            break;
        case 3:
            spacing ++;
            break;
        }
        return spacing;
    }
    
    /**
     * 按锚点绘制一个字符串。
     * @param g 图形上下文
     * @param str 要绘制的字符串
     * @param x 锚点x坐标
     * @param y 锚点y坐标
     * @param style 样式，影响字间距与颜色
     * @param palette 颜色数组，为null时使用默认颜色
     * @param useAlpha 传给位图字库的绘制参数
     * @param flags Graphics的锚点组合
     */
     public final void drawString(Graphics g, String str, int x, int y, byte style, int[] palette, boolean useAlpha, int flags) {
        // x1 and y1 start at 0 and only an anchor bit moves them, so flags need one horizontal and
        // one vertical anchor bit or the string sits at 0 on that axis.
        int x1 = 0, y1 = 0;
        int spacing = spacingFor(style);
        char[] chars = str.toCharArray();
        if ((flags & Graphics.LEFT) > 0) {
            x1 = x;
        } else if ((flags & Graphics.RIGHT) > 0) {
            // RIGHT and HCENTER measure with the same style, so the spacing they assume matches
            // the drawing loop below.
            x1 = x - measureWidth(str, style);
        } else if ((flags & Graphics.HCENTER) > 0) {
            x1 = x - measureWidth(str, style) / 2;
        }
        if ((flags & Graphics.TOP) > 0) {
            y1 = y;
        } else if ((flags & Graphics.BOTTOM) > 0 || (flags & Graphics.BASELINE) > 0) {
            // BOTTOM and BASELINE are treated alike: the line height is taken off y, so the
            // string's box ends at y.
            y1 = y - getLineHeight();
        } else if ((flags & Graphics.VCENTER) > 0) {
            y1 = y - getLineHeight() / 2;
        }

        if (!isBitmap) {
            g.setFont(m_font);
            // System-font strings are clipped to their width and a fixed height of 20.
            g.setClip(x1, y1, m_font.stringWidth(str), 20);
            // A null palette uses defaultColors. Style 5 and any other value keep the current colour.
            if (palette == null) palette = defaultColors;
            switch (style) {
            case 0:
            case 1:
            case 2:
            case 4:
                g.setColor(palette[1]);
                break;
            case 3:
                g.setColor(palette[3]);
                if (palette[3] == 0xFFFFFF) {
                    g.setColor(0x368FB5);
                }
                break;
            }
            g.drawString(str, x1, y1, Graphics.LEFT | Graphics.TOP);
        } else {
            // Bitmap strings are drawn a glyph at a time with glyph index -1, stepping by
            // m_bitmapFont.charWidth plus spacingFor(style); unlike charLen in drawText, the style
            // does not widen the glyph here.
            for (int i = 0; i < chars.length; i++) { 
                drawGlyph(g, chars[i], -1, x1, y1, m_bitmapFont, style, (palette == null ? defaultColors : palette), useAlpha, false);
                x1 += m_bitmapFont.charWidth(chars[i]) + spacing;
            }
        }
    }

    /**
     * 计算字符串按指定样式绘制时的宽度。
     * @return 宽度，str为null时为0
     */
    public final int measureWidth(String str, byte style) {
        // The system-font width ignores the style. The bitmap width is the sum of character widths
        // plus one spacing per neighbouring pair: two 8-pixel characters at spacing 2 give 18, and
        // an empty string gives minus one spacing.
        if (str == null) return 0;
        if (!isBitmap) return m_font.stringWidth(str);
        char[] chars = str.toCharArray();
        int result = 0;
        for (int i = 0; i < chars.length; i++) {
            result += m_bitmapFont.charWidth(chars[i]);
        }
        result += (str.length() - 1) * spacingFor(style);
        return result;
    }
    
    /**
     * 返回字体高度.
     */
    public final int getLineHeight() {
        // The bitmap height is the default font's, not that of any font range.
        if (!isBitmap) return m_font.getHeight();
        return m_bitmapFont.getHeight();
    }

    /**
     * 是否为大于0xFF的字符。
     */
    private static boolean isWideChar(char c) {
        // layout uses this to keep runs of characters at or below 0xFF together; a wider character
        // may end a line anywhere.
        return c > 0xFF;
    }

    /**
     * 由标签下标（1~4）得到样式编号。
     */
    private static int mapStyleKind(int type) {
    	// Type 4, tag 'd', maps to style 5, which doubles a character's size in charLen, so no tag
    	// yields style 4; any other type gives 0.
    	int out = 0;
        switch (type) {
            case 1: out = 1; break;
            case 2: out = 2; break;
            case 3: out = 3; break;
            case 4: out = 5; break;
        }
        return out;
    }
    
    /**
     * 由标签下标（5~8）得到颜色项编号。
     */
    private static int mapColorKind(int type) {
    	// Kind k writes slots 2k and 2k + 1 in colorsAt, so kind 3 from 'cc' reaches past the
    	// three default pairs.
    	int out = 0;
        switch (type) {
            case 5: out = 0; break;
            case 6: out = 1; break;
            case 7: out = 2; break;
            case 8: out = 3; break;
        }
        return out;
    }
    
    /** 文本中可识别的标签名 */
    static private final char[][] AV_TAGGED_ARRAY = new char[][] {
        new char[] {'f'},
        new char[] {'b'},
        new char[] {'s'},
        new char[] {'h'},
    	new char[] {'d'},
    	new char[] {'f', 'c'},
        new char[] {'b', 'c'},
        new char[] {'g', 'c'},
        new char[] {'c', 'c'},
        new char[] {'a'},
        new char[] {'i'}};
    /** 刚读入一个图片标签，需要在文本中插入占位字符'@' */
    private boolean m_pendingImage;

    private boolean isBitmap;
    
    private String[] av_tempParams;
    
    /**
     * 解析一个标签，记录其作用的字符范围。
     * @param pos 标签所在位置的字符下标
     * @param tag 标签的字符，以'<'开头、'>'结尾
     * @return 是否为可处理的标签
     */
    private boolean parseTag(int pos, char[] tag) {
        // The name is read between '<', or '</', and the first '=' or else the first '>', then
        // compared with each entry of AV_TAGGED_ARRAY; a '/' right after '<' marks a closing tag.
        // Example: '<fc="FF0000">' gives name fc and type 5, and '</fc>' the same type as a
        // closing tag.
        int type = -1;
        String tagText = null;
        for (int i = 0; i < AV_TAGGED_ARRAY.length; i++) {
            tagText = String.valueOf(tag);
            if (tagText.indexOf("=") > 0) {
                if ((tagText.substring(1, tagText.indexOf("=")).equals(String.valueOf(AV_TAGGED_ARRAY[i]))) 
                    && (tagText.indexOf(String.valueOf('/')) != 1)) {
                    type = i; 
                    break;
                } else if ((tagText.substring(2, tagText.indexOf("=")).equals(String.valueOf(AV_TAGGED_ARRAY[i]))) 
                    && (tagText.indexOf(String.valueOf('/')) == 1)) {
                    type = i; 
                    break;               
                }
            } else {
                if ((tagText.substring(1, tagText.indexOf(String.valueOf('>'))).equals(String.valueOf(AV_TAGGED_ARRAY[i]))) 
                    && (tagText.indexOf(String.valueOf('/')) != 1)) {
                    type = i; 
                    break;
                } else if ((tagText.substring(2, tagText.indexOf(String.valueOf('>'))).equals(String.valueOf(AV_TAGGED_ARRAY[i]))) 
                    && (tagText.indexOf(String.valueOf('/')) == 1)) {
                    type = i; 
                    break;               
                }            	
            }
            
        }
        // An unknown name is skipped and still reported as handled; loadText ignores the result
        // anyway.
        if (type < 0) return true;
            if (tag[1] == '/') {
                // 结束标签：补上最近一个未结束的同类标签的结束位置
                switch(type) {
                case 0:
                    // Because an end of 0 means open and the search runs newest first, ranges
                    // close innermost first: in text xyz written as <b>x<b>y</b>z</b>, the inner
                    // range covers y and the outer x to z.
                    for (int i = this.fontCount - 1; i >= 0; i--) {
                        if (this.fontIdx[(i << 1) + 1] == 0) {
                            this.fontIdx[(i << 1) + 1] = pos;
                            break;
                        }
                    }
                    break;
                case 1:case 2:case 3:case 4:
                    for (int i = this.fontStyleCount - 1; i >= 0; i--) {
                        // A style range only closes against an open range of the same style, so
                        // '</b>' leaves an open '<s>' range alone.
                        if ((this.fontStyleTag[i << 1 | 1] == 0) && (this.fontStyleTagType[i] == mapStyleKind(type))) {
                            this.fontStyleTag[i << 1 | 1] = pos;
                            break;
                        }
                    }
                    break;
                case 5:case 6:case 7:case 8:
                    for (int i = this.colorTagCount - 1; i >= 0; i--) {
                        if ((this.fontColorIdx[i << 1 | 1] == 0) && (this.fontColorTag[3 * i] == mapColorKind(type))) {
                            this.fontColorIdx[i << 1 | 1] = pos;
                            break;
                        }
                    }
                    break;
                // 'a' tags are recognised but change nothing, and a closing image tag does nothing
                // either.
                case 9: case 10:
                    break;
                default: return false;
                }
            } else {
                switch(type) {
                case 0:
                    // Each font range uses two slots in fontIdx and one in fontName. Growing by 10
                    // and 5 keeps that ratio. Colour ranges use two slots in fontColorIdx and
                    // three in fontColorTag.
                    if (this.fontCount >= (this.fontIdx.length / 2)) {
                        this.fontIdx = expandTable(this.fontIdx, 10);
                        this.fontName = expandTable(this.fontName, 5);
                    }
                    this.fontIdx[this.fontCount << 1] = pos;
                    // The font name is the text between the tag's first two double quotes, so
                    // '<f="big">' gives big; it must name a font passed to the constructor for
                    // bitmapFont_at to find it.
                    fontName[fontCount] = String.valueOf(tag).substring(String.valueOf(tag).indexOf("\"") + 1, 
                    	String.valueOf(tag).indexOf("\"", String.valueOf(tag).indexOf("\"") + 1));
                    this.fontCount++;
                    break;
                case 1:case 2:case 3:case 4:
                    if (this.fontStyleCount >= (this.fontStyleTag.length / 2)) {
                        this.fontStyleTag = expandTable(this.fontStyleTag, 10);
                        this.fontStyleTagType = expandTable(this.fontStyleTagType, 5);
                    }
                    this.fontStyleTag[this.fontStyleCount << 1] = pos;
                    this.fontStyleTagType[this.fontStyleCount] = mapStyleKind(type);
                    this.fontStyleCount++;
                    break;            
                case 5:case 6:case 7:case 8:
                    if (this.colorTagCount >= (this.fontColorIdx.length / 2)) {
                        this.fontColorIdx = expandTable(this.fontColorIdx, 10);
                        this.fontColorTag = expandTable(this.fontColorTag, 15);
                    }
                    this.fontColorIdx[this.colorTagCount << 1] = pos;
                    this.fontColorTag[this.colorTagCount * 3] = mapColorKind(type);
                    
                    // The quoted value is split on ASCII or full-width commas. One value is a hex
                    // colour, with or without 0x, stored beside the fixed value 361; parsing as a
                    // long lets eight digits such as FF336699 fit and become a negative int. Two
                    // values are decimal and stored as given.
                    av_tagValue = String.valueOf(tag).substring(String.valueOf(tag).indexOf("\"") + 1, 
                    	String.valueOf(tag).indexOf("\"", String.valueOf(tag).indexOf("\"") + 1));
                    av_tempParams = splitString(av_tagValue, new String[]{",", "，"});
                    
                    if (av_tempParams.length == 1) {
                        this.fontColorTag[this.colorTagCount * 3 + 1] = 361;
                        this.fontColorTag[this.colorTagCount * 3 + 2] = av_tempParams[0].startsWith("0x") ? 
                        	(int)Long.parseLong(av_tempParams[0].substring(2), 16) : (int)Long.parseLong(av_tempParams[0], 16);
                    } else if (av_tempParams.length == 2) {
                        this.fontColorTag[this.colorTagCount * 3 + 1] = Integer.parseInt(av_tempParams[0]);
                        this.fontColorTag[this.colorTagCount * 3 + 2] = Integer.parseInt(av_tempParams[1]);                       
                    } else {
                        // Any other count only prints a warning; the range is still counted with
                        // whatever its two value slots already hold.
                        System.out.println("Warning!    LatticeWord::readText() do not get the color type");
                    }
                    this.colorTagCount++;
                    break;
                case 9: break;
                case 10:
                    if (this.imageCount >= imageIdx.length) {
                        this.imageIdx = expandTable(this.imageIdx, 2);
                        this.imagePath = expandTable(this.imagePath, 2);
                        this.imageBound = expandTable(this.imageBound, 8);
                    }
                    // The image range is only its position: the '@' that loadText inserts next
                    // lands at exactly this index.
                    this.imageIdx[this.imageCount] = pos;
                    av_tagValue = String.valueOf(tag).substring(String.valueOf(tag).indexOf("\"") + 1, 
                    	String.valueOf(tag).indexOf("\"", String.valueOf(tag).indexOf("\"") + 1));
                    av_tempParams = splitString(av_tagValue, new String[]{","});
                    // The first value is the resource path; up to four more integers fill the
                    // bounds in order and missing ones stay 0, which charLen and drawText treat as
                    // the whole image. Example: '<i="/p.png,0,16,16,16">' copies a 16 by 16 region
                    // from x 0, y 16.
                    this.imagePath[imageCount] = av_tempParams[0];
                    for (int i = 1; i < av_tempParams.length; i++) {
                        this.imageBound[(this.imageCount << 2) + i - 1] = Integer.parseInt(av_tempParams[i]);
                    }
                    this.imageCount++;
                    m_pendingImage = true;
                    break;
                default: return false;
                }
            }
        return true;
    }
    /** 标签中引号内的参数 */
    private String av_tagValue;
    
    /**
     * 以token中任一字符串为分隔符拆分字符串，空段被忽略。
     * @param source 需要拆分的字符串
     * @param separators 分隔符，为null时不拆分
     */
    private static String[] splitString(String source, String[] separators) {
        // Walks every position up to and including the end, treating the end as one more separator
        // so the last piece is kept; a piece is stored only if non-empty, so 'a,,b' split on ','
        // gives a and b.
        if (separators == null)
            return new String[]{source};
        // Room for five pieces, grown by five as needed; the result is trimmed to the piece count,
        // and an empty source gives an empty array.
        String[] parts = new String[4 + 1];
        int partCount = 0;
        int pos = 0, partStart = 0;
        
        for (pos = 0; pos <= source.length(); pos++) {
            for (int i = 0; i < separators.length; i++) {
                if (((pos + separators[i].length() <= source.length()) && source.substring(pos, pos + separators[i].length()).equals(separators[i])) || (pos == source.length())) {
                    
                    if (partCount == parts.length) {
                        String[] grown = new String[parts.length + 5];
                        System.arraycopy(parts, 0, grown, 0, parts.length);
                        parts = grown;
                    }
                    if (partStart != pos) {
                        parts[partCount++] = source.substring(partStart, pos);
                    }
                    partStart = pos + separators[i].length();
                    // Skips the rest of the matched separator; the loop's own increment covers its
                    // first character.
                    pos += (separators[i].length() - 1);
                    break;
                }
            }
        }
        if (partCount < parts.length) {
            String[] trimmed = new String[partCount];
            System.arraycopy(parts, 0, trimmed, 0, trimmed.length);
            parts = trimmed;
        }
        return parts;    
    }

    /** 返回加长了increment个元素的数组副本 */
    private static int[] expandTable(int[] table, int increment) {
        int[] result = new int[table.length + increment];
        System.arraycopy(table, 0, result, 0, table.length);
        return result;
    }

    /** 返回加长了increment个元素的数组副本 */
    private static String[] expandTable(String[] table, int increment) {
        String[] result = new String[table.length + increment];
        System.arraycopy(table, 0, result, 0, table.length);
        return result;
    }
    
    /**
     * 求字符的宽或高.
     * @param index 字符在文本中的下标
     * @param attr 2 = 宽度，3 = 高度
     * @param glyph 字符在位图字库中的字形下标
     * @return 宽或高，图片占位符返回图片的宽或高
     */
    private int charLen(int index, int attr, int glyph) {
        // An image placeholder returns the image size before any style adjustment, in either
        // font mode.
        if (m_Str[index] == 0x40) {
            // Scans every slot, not only the first imageCount; unused slots have a null path and
            // are passed over.
            for (int slot = 0; slot < imageIdx.length; slot++) {
                if (imageIdx[slot] == index && imagePath[slot] != null) {
                    String path = imagePath[slot];
                    // Every image is loaded here, with or without a region size. drawText takes
                    // every image from this cache, so layout must run before drawing.
                    if (!av_imageCache.containsKey(path)) {
                        try {
                            av_imageCache.put(path, Image.createImage(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                        } 
                    }
                    // attr doubles as the offset into the image's four bounds, so 2 reads the
                    // width slot and 3 the height slot.
                    if (imageBound[(slot << 2) + 2] == 0 || imageBound[(slot << 2) + 3] == 0) {
                        Image im = getImage(imagePath[slot]);
                        return attr == 2 ? im.getWidth() : im.getHeight(); 
                    } else {
                        return imageBound[(slot << 2) + attr];
                    }
                }
            }
        }
        
        if (!isBitmap) {
            switch (attr) {
            // Without the bitmap font every other character gets the width of "一".
            case 2:	return m_font.stringWidth("一");
            case 3: return m_font.getHeight();
            }
        }
        
        LatticeFont currentFont = bitmapFont_at(index);
        int result = 0;
        switch (attr) {
        //字宽，字高 
        case 2:
            // glyph is the index found by findIndex during layout, so glyphIndex must be filled
            // before bitmap measuring.
            result = currentFont.widthAt(glyph);
            break;
        case 3:
            result = currentFont.getHeight();
            break;
        }
        
        // Styles 1 and 2 add 1, styles 3 and 4 add 2, and style 5 doubles, so a 12-pixel glyph in
        // a 'd' range measures 24.
        switch (styleAt(index)) {
        case 1: 
        case 2: 
            result += 1;
            break;
        case 3:
        case 4: 
            result += 2;
            break;
        case 5:
            result = result << 1;
            break;
        }
        return result;
    }
        
	/** 取指定字符所用的位图字库 */
	private LatticeFont bitmapFont_at(int index) {
		// Returns null on the system-font path; the draw code there ignores the font it is given.
		if (!isBitmap) return null;
		// Characters outside every font range use the constructor's first font. Among
		// overlapping ranges, the later one wins.
		String font = null;
		for (int i = 0; i < fontCount; i++) {
			if ((index >= fontIdx[i << 1]) && (index < fontIdx[(i << 1) + 1])) {
				font = fontName[i];
            }
		}
        if (font == null) return m_bitmapFont;
        
        // An unknown name only prints two lines; Hashtable.get then returns null for it.
        if (!av_fontCache.containsKey(font)) {
            System.out.println("LatticeFont::getFont() hashFonts.size() = " + av_fontCache.size());
            System.out.println("LatticeFont::getFont() null");
        }
        return (LatticeFont)av_fontCache.get(font);        
    }


    /** 取指定字符的样式编号 */
    private int styleAt(int index) {
        // As with fonts, the last matching range wins, characters outside every range get 0, and a
        // range still open with end 0 never matches.
        int type = 0;
        for (int i = 0; i < fontStyleCount; i++) {
            if (index >= fontStyleTag[i << 1] &&
                index < fontStyleTag[(i << 1) | 1]) {
                type = fontStyleTagType[i];
            }
        }
        return type;
    }
    
    /** 取指定字符的颜色，颜色标签的值写入默认颜色数组的副本 */
    private int[] colorsAt(int index) {
        // With no matching range the shared defaultColors array itself comes back, so callers must
        // not write into the result.
        int[] colors = defaultColors;
        for (int i = 0; i < colorTagCount; i++) {
            if ((index) >= fontColorIdx[i << 1] &&
                (index) < fontColorIdx[i << 1 | 1]) {
                // The copy has room for the fourth colour kind's slots 6 and 7.
                if (colors == defaultColors) {
                    colors = new int[8];
                    // Only the first six entries are copied, so defaultColors needs at least six
                    // once any colour range applies.
                    System.arraycopy(defaultColors, 0, colors, 0, 6);
                }
                colors[fontColorTag[i * 3] << 1] = fontColorTag[i * 3 + 1];
                colors[((fontColorTag[i * 3] << 1) + 1)] = fontColorTag[i * 3 + 2];
            }
        }
        return colors;
    }

    /**
     * 记录一行的宽和高。
     * @param start 行首字符下标
     * @param end 行尾字符下标（不含）
     * @param line 行下标
     * @param extent 该行在排列方向上累计的长度
     */
    private void measureLine(int start, int end, int line, int extent) {
        int max = 0;
        switch (m_textDirection) {
        case 0:
            // extent carries one char gap after every character, so one gap comes off: three
            // 8-pixel characters with gap 1 reach 27 and record 26.
            av_lineWidths[line] = extent - m_lineCharMargin;
            for (int j = start; j < end; j++) {
                int charHeight;
                if ((charHeight = charLen(j, 3, glyphIndex[j])) > max) {
                    max = charHeight;
                }
            }
            av_lineHeights[line] = max;
            // A line with no characters, such as one between two forced breaks at the same place,
            // still gets the font height so it takes space on the page.
            if (start >= end) {
                if (!isBitmap) {
                    av_lineHeights[line] = m_font.getHeight();
                    return;
                }
                av_lineHeights[line] = m_bitmapFont.getHeight();
                return;
            }
            break;
        case 1:
            av_lineHeights[line] = extent - m_lineCharMargin;
            for (int j = start; j < end; j++) {
                int charWidth;
                if ((charWidth = charLen(j, 2, glyphIndex[j])) > max) {
                    max = charWidth;
                }
            }
            av_lineWidths[line] = max;
            // An empty column gets the width of a space.
            if (start >= end) {
                if (!isBitmap) {
                    av_lineWidths[line] = m_font.stringWidth(" ");
                    return;
                }
                av_lineWidths[line] = m_bitmapFont.charWidth(' ');
            }
            break;
        }
    }
 
    /**
     * 取某行的高度;
     * @param line 行下标（行号）
     */
    private int lineHeightAt(int line) {
        // Rows past the arrays read as 0.
        return line < av_lineHeights.length ? av_lineHeights[line] : 0;
    }
    
    /**
     * 取某行的宽度;
     * @param line 行下标（行号）
     */
    private int lineWidthAt(int line) {
        return line < av_lineWidths.length ? av_lineWidths[line] : 0;
    }
    
    /**
     * 求某行相对于所在页起点的偏移。
     * @param pageHead 页的首行下标，小于0时按line所在页查找
     * @param line 行下标
     * @param fromFirstLine 为true时从第0行算起
     */
    private int offsetOf(int pageHead, int line, boolean fromFirstLine) {
        int base = 0, offset = 0;
        if (!fromFirstLine) {
            if (pageHead < 0) {
                // With pageHead < 0 the page that contains line is found from the page heads.
                for (int i = 0; i < av_pageHeads.length - 1; i++) {
                    if (line >= av_pageHeads[i] &&  
                        line < av_pageHeads[i + 1]) {
                        base = av_pageHeads[i];
                        break;
                    }
                }
            } else {
            	base = pageHead;
            }                           
        }
        
        // Right-to-left columns count back from the area's right edge and then subtract their own
        // width, so with width 100, 12-pixel columns and gap 3, column 0 starts at 88 and column 1
        // at 73.
        if ((m_textDirection == 1) && (m_dominantDirection == 0)) {
            offset = m_width;
        }
        for (int i = base; i < line; i++) {
            switch (m_textDirection) {
            case 0:
                offset += av_lineHeights[i] + m_lineMargin;
                break;
            case 1:
                switch (m_dominantDirection) {
                case 0:
                    offset -= av_lineWidths[i] + m_lineMargin; 
                    break;
                case 1:
                    offset += av_lineWidths[i] + m_lineMargin; 
                    break;
                }
                break;
            }
        }
        if ((m_textDirection == 1) && (m_dominantDirection == 0)) {
            offset -= av_lineWidths[line];
        }

        return offset;
    }

    /**
     * 按指定区域大小排版，计算各行的起始字符、各页的起始行以及各行宽高。
     * @param areaWidth 区域宽度
     * @param areaHeight 区域高度
     */
    public final void layout(int areaWidth, int areaHeight) {
        this.m_width = areaWidth;
        this.m_height = areaHeight;
    	// Fixed buffers of 100 line starts and 10 page heads that never grow; with the closing
    	// entries one layout holds at most 99 lines and 9 pages.
    	int[] lineStarts = new int[100];
        int[] pageHeads = new int[10];
        av_lineHeights = new int[100]; 
        av_lineWidths = new int[100];
        int lineStartCount = 0;
        int headCount = 0;
        int charPos = 0;
        int width = 0, sum = 0;
        int len = m_charLen;
        // glyphIndex is rebuilt here, so drawText can only run after layout for the current text.
        glyphIndex = new int[m_charLen];
        int breaks = 0;
        int pageBreaks = 0;  
        lineStarts[lineStartCount++] = 0;
        pageHeads[headCount++] = 0;
        
        switch(m_layoutType) {
        case 0:
            for (; charPos < len; charPos++) {
                // 统计此处的强制换行与换页
                for (int p = 0; p < av_lineStarts.length; p++) {
                    // A position listed twice, as with two \n escapes in a row, counts two breaks;
                    // each closes one line below, leaving an empty line between.
                    if (av_lineStarts[p] == charPos) breaks++;
                }
                for (int p = 0; p < av_pageHeads.length; p++) {
                    if (av_pageHeads[p] == charPos) {
                        breaks++; pageBreaks++;
                    }
                }

                // Each glyph is looked up in the font of its range; on the system-font path
                // glyphIndex stays 0 and charLen never reads it.
                if (isBitmap) glyphIndex[charPos] = bitmapFont_at(charPos).findIndex(m_Str[charPos]);

                switch (m_textDirection) {
                case 0:
                    // A character joins the line while its width fits what is left, so width holds
                    // the line so far plus one gap per character.
                    if (((width + charLen(charPos, 2, glyphIndex[charPos])) <= areaWidth)
                            && (breaks <= 0)) {
                        width += charLen(charPos, 2, glyphIndex[charPos]) + m_lineCharMargin;
                        break;
                    }
                    // Runs once for each break counted at this character, and at least once. Each
                    // pass closes the line that ends before charPos.
                    do {
                        // An overflow between two characters of 0xFF or below, where the current
                        // one is not a space, moves back to just after the last space. Example:
                        // "hello world" overflowing at the 'r' (index 8) starts the new line at
                        // index 6, the 'w'. The scan never tests the line's start, so a word with
                        // no earlier space on its line is split at charPos; a forced break
                        // stays where it is.
                        if (breaks <= 0 && charPos > 0 && !isWideChar(m_Str[charPos - 1]) && 
                            !isWideChar(m_Str[charPos]) && 
                            (m_Str[charPos] != ' ')) {
                            // 不拆开西文单词：退回到前一个空格之后换行
                            int index0 = charPos;
                            while (true) {
                                if (m_Str[index0] == ' ') {
                                    charPos = index0 + 1;
                                    break;
                                }
                                if (--index0 <= lineStarts[lineStartCount - 1]) {
                                    break;
                                }
                            }
                        }
                        lineStarts[lineStartCount++] = charPos;
                        // Row lineStartCount - 2 in av_lineWidths/av_lineHeights belongs to the line that
                        // was just closed.
                        measureLine(lineStarts[lineStartCount - 2], lineStarts[lineStartCount - 1], lineStartCount - 2, width);
                        // The character at charPos opens the new line's width; the for loop then
                        // continues from charPos + 1, so after moving back to a space the carried
                        // word is measured again.
                        width = charLen(charPos, 2, glyphIndex[charPos]) + m_lineCharMargin;
                        // If the closed line overflows the page, it becomes the first line of a new
                        // page, and its height starts the new page's sum. A pending \p then makes
                        // the line that starts here the first line of a new page.
                        if (sum + lineHeightAt(lineStartCount - 2) <= areaHeight) {
                            sum += lineHeightAt(lineStartCount - 2) + m_lineMargin;
                        } else {
                            sum = lineHeightAt(lineStartCount - 2) + m_lineMargin;
                            pageHeads[headCount++] = lineStartCount - 2; 
                        }
                        if (pageBreaks > 0) {
                            pageBreaks = 0;
                            sum = 0;
                            pageHeads[headCount++] = lineStartCount - 1;
                        }
                    } while(--breaks > 0);
                    breaks = 0;
                    break;
                case 1:
                    // Vertical text fills a column down the area height and opens a new one on
                    // overflow or a forced break; sum and width swap roles, and no word is moved
                    // back.
                    if (((sum + charLen(charPos, 3, glyphIndex[charPos])) <= areaHeight)
                                && (breaks <= 0)) {
                        sum += charLen(charPos, 3, glyphIndex[charPos]) + m_lineCharMargin;
                        break;
                    }
                    do {  
                        lineStarts[lineStartCount++] = charPos; 
                        measureLine(lineStarts[lineStartCount - 2], lineStarts[lineStartCount - 1], lineStartCount - 2, sum);
                        sum = charLen(charPos, 3, glyphIndex[charPos]) + m_lineCharMargin;
                        // Columns are packed across the area width the same way lines are packed
                        // down a page.
                        if ((width + lineWidthAt(lineStartCount - 2)) <= areaWidth) {
                            width += lineWidthAt(lineStartCount - 2) + m_lineMargin;
                        } else {
                            width = lineWidthAt(lineStartCount - 2) + m_lineMargin;
                            pageHeads[headCount++] = lineStartCount - 2;
                        }
                        if (pageBreaks > 0) {
                            pageBreaks = 0;
                            width = 0;
                            pageHeads[headCount++] = lineStartCount - 1;
                        }
                    } while(--breaks > 0);     
                    breaks = 0;   
                    break;
                }
            }
            // This closing entry equals the text length, so av_lineStarts[i + 1] exists for the
            // last line.
            lineStarts[lineStartCount++] = charPos;
            measureLine(lineStarts[lineStartCount - 2], lineStarts[lineStartCount - 1], lineStartCount - 2, width);
            switch (m_textDirection) {
            case 0:
                // 最后一行放不下时另起一页
                if ((sum + lineHeightAt(lineStartCount - 2)) > areaHeight) {
                    pageHeads[headCount++] = lineStartCount - 2;
                }
                break;
            case 1:
                if ((width + lineWidthAt(lineStartCount - 2)) > areaWidth) {
                    pageHeads[headCount++] = lineStartCount - 2;
                }
                break;
            }
            // This final page head lies one past the last line, so av_pageHeads[page + 1] exists
            // for the last page. The page count is headCount - 1.
            pageHeads[headCount++] = lineStartCount - 1;
        	break;
        }
        
        // layout replaces av_lineStarts and av_pageHeads with line starts and page heads. On entry
        // they hold the forced line-break and page-break positions set by loadText or setText.
        // Calling layout a second time without reloading the text would read the line starts as
        // forced breaks.
        av_lineStarts = new int[lineStartCount];
        System.arraycopy(lineStarts, 0, av_lineStarts, 0, lineStartCount);
        av_pageHeads = new int[headCount];
        System.arraycopy(pageHeads, 0, av_pageHeads, 0, headCount);
        m_lineStartCount = lineStartCount;
        m_pageCount = headCount - 1;
    }
        
    /**
     * 读入资源文件中指定分组的文本。
     * @see RichTextLayout#loadText(String, int, String)
     */
    public final void preloadText(String taggedFile, int group) {
      // The text is loaded straight away with no suffix on the group name, replacing any current
      // text.
      loadText(taggedFile, group, null);
    }
    
    /**
     * Fresh image, font, style and colour tables at their starting sizes, with imageCount and
     * m_revealStep cleared.
     */
    private void initLists() {
        imageIdx = new int [2];
        imagePath = new String [imageIdx.length];
        imageBound = new int[4 <<  1];
        imageCount = 0;
        fontIdx = new int[5 << 1];
        fontName = new String[fontIdx.length >> 1];
        fontStyleTag = new int [fontIdx.length];
        fontStyleTagType = new int[fontIdx.length >> 1];
        fontColorIdx = new int[fontStyleTag.length];
        fontColorTag = new int[15];
        m_revealStep = 0;
    }

    /**
     * 从资源文件读入一组带标记的文本。文件按两字节一个字符读取，第一个字符被跳过；
     * 只读入两个分组标签之间的内容，其中的\n为换行，\p为换页。
     * @param resData 资源文件名
     * @param group 分组标记的下标
     * @param extraTag 附加在分组标记后的字符串，可以为null
     */
    public final void loadText(String resData, int group, String extraTag) {
        try {
            initLists();
            resetFade();
            initColors();
            int id;
            // Each file is read once into the static store, and later loads of the same name reuse
            // its bytes.
            if ((id = av_fileID.indexOf(resData)) == -1) {
                addRsc(resData);
                id = av_fileID.indexOf(resData);
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])av_taggedFile.get(id))); 
            
            // The group name is av_headTags[group] followed by extraTag: group 1 with "12" looks
            // for the name A12.
            int nameLength = av_headTags[group].length;
            char[] groupName;
            if (extraTag != null) {
                int headLength = nameLength;
                groupName = new char[nameLength += extraTag.length()];
                System.arraycopy(av_headTags[group], 0, groupName, 0, headLength);
                char[] secondPart = extraTag.toCharArray();
                System.arraycopy(secondPart, 0, groupName, headLength, secondPart.length);
            } else {
                groupName = new char[nameLength];
                System.arraycopy(av_headTags[group], 0, groupName, 0, nameLength);
            }
            
            // Fixed buffers of 100 line breaks, 10 page breaks, 50 characters per tag and 512 text
            // characters; none of them grow.
            int[] lineBreaks = new int[100];//换行位置
            int lineBreakCount = 0;
            int[] pageBreaks = new int[10];//换页位置
            int pageBreakCount = 0;
            
            char[] tagChars = new char[50];//当前标签
            char[] textChars = new char[512];//读入的文本
            readChar(in);
            boolean inGroup = false;
            int charNum = 0, nameStart = 0;//nameStart是标签中最后一个'/'之后的下标
            try {
                while (true) {
                    char newChar = readChar(in);
                    boolean keepChar = true;
                    // Line-feed and carriage-return characters from the file are dropped
                    // everywhere, even inside tags; only the \n and \p escapes make breaks.
                    if ((newChar != '\n') && (newChar != '\r')) {
                        if (newChar == '<') {
                            keepChar = false;
                            int tagLength = 0;
                            tagChars[tagLength++] = newChar;
                            do {
                                if ((newChar = readChar(in)) != '\n' && newChar != '\r') {
                                    tagChars[tagLength++] = newChar;
                                    // Example: in '</H>' the '/' is at index 1, so nameStart
                                    // becomes 2, and with tagLength 4 one character is left for
                                    // the name, the length of a one-letter group.
                                    if (tagChars[tagLength - 1] == '/') {
                                        nameStart = tagLength;
                                    }
                                }    
                            } while(tagChars[tagLength - 1] != '>');
                            // 是否为分组标签：第一次出现开始读入，第二次出现结束读入
                            boolean isGroupTag = (tagLength - nameStart - 1) == nameLength;
                            // The name is compared from its last character back to nameStart; the
                            // first matching tag starts reading and the second ends the loop, so
                            // tags before the group are skipped.
                            if (isGroupTag) {
                                for (int r = tagLength - 2, c = nameLength - 1;
                                    r >= nameStart; 
                                    r--, c--) {
                                    if (tagChars[r] != groupName[c]) {
                                        isGroupTag = false;
                                        break;
                                    }
                                }
                                if (isGroupTag) {
                                    if (inGroup) {
                                        break;
                                    }
                                    inGroup = true;
                                }
                            }
                            if (!isGroupTag && inGroup) {
                                // Tags inside the group are parsed at charNum, the index the next
                                // kept character will take; an image tag then fills that index
                                // itself with '@'.
                                parseTag(charNum, tagChars);
                                if (m_pendingImage) {
                                    textChars[charNum++] = 0x40;
                                    m_pendingImage = false;
                                }
                            }
                            tagChars = new char[50];
                        } else if (newChar == '\\' && inGroup) {
                            keepChar = false;
    	                    newChar = readChar(in);
                            // A backslash followed by n or p records a break at the next
                            // character's index and keeps neither; any other character after a
                            // backslash is kept and the backslash dropped, so a doubled backslash
                            // gives one.
                            if (newChar == av_separator[0]) {
                                lineBreaks[lineBreakCount++] = charNum;
                            } else if (newChar == av_separator[1]) {
                                pageBreaks[pageBreakCount++] = charNum;
                            } else {
                                keepChar = true;
                            }
                        }
                        if (inGroup && keepChar) {
                            textChars[charNum++] = newChar;    
                        }
                    }
                }
            } catch (EOFException e) {
                // Running out of bytes also ends the group, with a printed trace, and whatever was
                // read is kept.
                e.printStackTrace();
            }
            in.close();

            m_Str = null;
            m_charLen = charNum;
            m_Str = new char[m_charLen];
            System.arraycopy(textChars, 0, m_Str, 0, m_charLen);
            // The break positions go into av_lineStarts and av_pageHeads, where layout expects
            // them.
            av_lineStarts = new int[lineBreakCount];
            System.arraycopy(lineBreaks, 0, av_lineStarts, 0, lineBreakCount);
            av_pageHeads = new int[pageBreakCount];
            System.arraycopy(pageBreaks, 0, av_pageHeads, 0, pageBreakCount);
             
            System.gc(); 
            
            return;
        } catch (IOException e) {
            // Any other read failure surfaces as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * 从输入流中读取两个字节（低位在前）组成的字符。
     * @param input 字节输入流
     * @return 读到的字符
     * @throws EOFException 到达流的末尾
     */
    static private char readChar(DataInputStream input) throws IOException {
        // Little-endian: bytes 0x41 then 0x00 give 'A'. A -1 from either read makes the OR
        // negative and ends the stream.
        int low = input.read();
        int high = input.read();
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (char)((high << 8) + low);
    }
        
    /**
     * 返回排版后的行数。
     */
    public final int getLineStartCount() {
        // The count includes the closing line start, so a three-line layout returns 4.
        return m_lineStartCount;
    }

    /**
     * 返回所有行的高度与行间距之和。
     */
    public final int getTotalHeight() {
        // Runs over every entry of av_lineStarts, including the closing one whose height row is
        // still 0, so the total holds one more line gap than there are lines.
        int total = 0;
        for (int i = 0; i < av_lineStarts.length; i++) {
            total += av_lineHeights[i] + m_lineMargin;
        }
        return total;
    }    

    /**
     * 从文件读入渐变色表。
     * @param filePath 颜色表文件
     */
	public final void loadGradients(String filePath) {
	    // Each row's first number picks its kind; rows of any other kind leave their entry null.
	    int[][] rows = GameUtil.readIntRows(filePath);
	    av_gradColors = new int[rows.length][];
	    for (int i = 0; i < rows.length; i++) {
	        switch (rows[i][0]) {
	        // 0：在各段起止颜色之间生成渐变
	        case 0:
		    	// Kind 0 rows read as 0, a number not read here, c0, n0, c1, n1 and so on to the
		    	// last colour: segment q runs from row[2 + 2q] to row[4 + 2q] in row[3 + 2q]
		    	// steps.
		    	int gradLength = rows[i].length / 2;
		    	for (int q = 0; q < (rows[i].length - 3) / 2; q++) {
		    		gradLength += rows[i][3 + (q << 1)];
		    	}
		        av_gradColors[i] = new int[gradLength];
		        int index = 0;
		        // Example row {0, x, 0xFF0000, 2, 0x0000FF}: 5 / 2 = 2 plus 2 steps gives 4
		        // entries, FF0000, FF0000 again from step 0, then 80007F, then the end colour
		        // 0000FF.
		        for (int q = 0; q < (rows[i].length - 3) / 2; q++) {
		        	av_gradColors[i][index++] = rows[i][2 + (q << 1)];
		    
		        	int from = rows[i][2 + (q << 1)];
	    	        int to = rows[i][4 + (q << 1)];
	    	        int steps = rows[i][3 + (q << 1)];
		    	        // Colours are split as 0xRRGGBB, and step j moves each channel by j /
		    	        // steps of the distance, truncated toward zero.
		    	        int fromR = (from >> 0x10);
		    	        int fromG = (from >> 0x8) & 0xFF;
		    	        int fromB = (from & 0xFF);
		    	        int toR = (to >> 0x10);
		    	        int toG = (to >> 0x8) & 0xFF;
		    	        int toB = (to & 0xFF);
		    	        int[] grads = new int[steps];
		    	        for (int j = 0; j < steps; j++) {
		    	        	int red = (fromR + (j * (toR - fromR) / steps));
		    	        	int green = (fromG + (j * (toG - fromG) / steps));
		    	        	int blue = (fromB + (j * (toB - fromB) / steps));
		    	            grads[j] = (0x7FFFFF & red) << 0x10 
		    	                | (0x7FFFFF & green) << 0x8 
		    	                | (0x7FFFFF & blue);
		    	        }
	    	        System.arraycopy(grads, 0, av_gradColors[i], index, grads.length);
	    	        index += grads.length;
		        }        
		        av_gradColors[i][index] = rows[i][rows[i].length - 1];
	        	break;
	        // 1：直接使用给出的颜色
	        case 1:
	            // Kind 1 rows are copied from their third number on as the table.
	            av_gradColors[i] = new int[rows[i].length - 2]; 
	        	System.arraycopy(rows[i], 2, av_gradColors[i], 0, rows[i].length - 2);
	        	break;
	        }
	    }
	}
    
    /**
     * 开始淡入淡出。
     * @param endStep 总帧数
     * @param rampSteps 淡入与淡出各自的帧数
     */
    public final void startFade(int endStep, int rampSteps) {
		// Alpha starts at 0, rises over rampSteps frames, holds at 255 and falls over the last
		// rampSteps frames; rampSteps must be above zero because both ramps divide by it.
		m_endStep = endStep;
		m_rampSteps = rampSteps;
    	m_alpha = 0;
    	fading = true;
		av_alphaTimer = 0;
    }
    
	/**
	 * Called by loadText and setText and when a fade runs out, leaving full alpha and no fade.
	 */
	private void resetFade() {
		m_endStep = 0;
		m_rampSteps = 0;
    	m_alpha = 255;
    	fading = false;
	}
	
    /**
     * 推进一帧淡入淡出，更新绘制用的alpha值。
     */
    private void advanceFade() {
		 av_alphaTimer ++;
		 if (av_alphaTimer < m_rampSteps) {
			 // Example: with endStep 60 and rampSteps 10, timer 5 gives 127, timer 20 gives 255,
			 // timer 55 gives 127, and timer 61 ends the fade.
			 m_alpha = 255 * av_alphaTimer / m_rampSteps;
		 } else if (av_alphaTimer > (m_endStep - m_rampSteps) && av_alphaTimer <= m_endStep) {
			 m_alpha = 255 * 
	    		 (m_endStep - av_alphaTimer) / m_rampSteps;
		 } else if (av_alphaTimer > m_endStep) {
		     resetFade();
		 } else {
			 m_alpha = 255;
		 }
    }
    
}
