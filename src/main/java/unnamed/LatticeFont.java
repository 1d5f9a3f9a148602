/*
 * Loads a bitmap font from a resource stream and draws single characters from it in one of six
 * styles. The constructor reads a shared code table and then a variable-width glyph table, a
 * fixed-size table, or both. drawChar finds a glyph index, renderGlyph unpacks the glyph's bits
 * and paints background, effect and foreground layers into an ARGB array, and pickColor colours
 * each pixel flat or from a gradient row. charWidth, widthAt and getHeight give sizes for layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import dream.GameData;

public final class LatticeFont {
    /**
     * File type codes: 101 means a variable-width table followed by a fixed table, 100 a fixed
     * table alone.
     */
    private static final byte FONT_TYPE_VARIABLE = 101;
    private static final byte FONT_TYPE_FIXED = 100;

    /**
     * Fixed-table glyph size and bitmap bytes per glyph; every fixed glyph uses the same stride in
     * bitmapData.
     */
    private int glyphWidth;
    private int glyphHeight;
    private int bytesPerGlyph;
    /**
     * Character codes for both tables, variable glyphs first; findIndex expects them in ascending
     * order.
     */
    private char[] charCodes;
    private byte[] bitmapData;

    /**
     * Packed variable glyph bits; glyphOffsets and glyphWidths give each glyph's start byte and
     * width, and rowHeight is their shared height.
     */
    private byte[] glyphBits;
    private int[] glyphOffsets;
    private byte[] glyphWidths;
    private short variableGlyphCount;
    private byte rowHeight;

    /**
     * Runs of set pixels stamped into effect masks by renderGlyph: three wide for outlines, five
     * and six wide for the style 4 halo.
     */
    private boolean[] pattern3 = {true, true, true};
    private boolean[] pattern5 = {true, true, true, true, true};
    private boolean[] pattern6 = {true, true, true, true, true, true};

    public LatticeFont(String fontPath) {
        try {
            // The class of a String literal loads fontPath from the application's resources; the
            // first byte must be version 5, and a mismatch or an unknown type throws Error, which
            // the IOException handler does not catch.
            DataInputStream in = new DataInputStream(("v").getClass().getResourceAsStream(fontPath));
            byte version = in.readByte();
            if (5 != version) {
                throw new Error("LatticeFont:: wrong vertion! LFVertion = 5, DataVertion = " + version);
            }

            // The total glyph count sizes charCodes, so it must cover the variable and fixed
            // counts together or the code reads overflow the array.
            charCodes = new char[in.readShort()];

            byte fontType = in.readByte();
            // Type 101 files carry both tables, variable first, so fixed glyph indices start at
            // variableGlyphCount.
            if (fontType == FONT_TYPE_VARIABLE) {
                readVariableFont(in);
                readFixedFont(in);
            } else if (fontType == FONT_TYPE_FIXED) {
                readFixedFont(in);
            } else {
                throw new Error("LatticeFont:: Language " + fontType + " not support yet");
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readVariableFont(DataInputStream in) throws IOException {
        variableGlyphCount = in.readShort();
        glyphOffsets = new int[variableGlyphCount];
        glyphWidths = new byte[variableGlyphCount];

        for (int i = 0; i < variableGlyphCount; i++) {
            charCodes[i] = in.readChar();
        }

        rowHeight = in.readByte();

        // Starts with 30 bytes per glyph and grows when a glyph would not fit, adding 30 bytes for
        // each glyph still to read. A glyph 10 wide in 12 rows needs (120 + 7) / 8 = 15 bytes.
        glyphBits = new byte[variableGlyphCount * 30];
        int offset = 0;
        for (int i = 0; i < variableGlyphCount; i++) {
            glyphOffsets[i] = offset;
            glyphWidths[i] = in.readByte();
            int byteSize = ((glyphWidths[i] * rowHeight) + 7) / 8;

            if (offset + byteSize > glyphBits.length) {
                byte[] grown = new byte[glyphBits.length + ((variableGlyphCount - i) * 30)];
                System.arraycopy(glyphBits, 0, grown, 0, glyphBits.length);
                glyphBits = grown;
            }

            // readFully, since a stream may hand over fewer bytes than asked for in one read.
            in.readFully(glyphBits, offset, byteSize);
            offset += byteSize;
        }

        // Trims the buffer to the bytes actually used, so glyphBits ends exactly at the last
        // glyph.
        byte[] trimmed = new byte[offset];
        System.arraycopy(glyphBits, 0, trimmed, 0, offset);
        glyphBits = trimmed;
    }

    private void readFixedFont(DataInputStream in) throws IOException {
        // The first byte of the fixed table is read and ignored.
        in.readByte();
        short count = in.readShort();
        glyphWidth = in.readByte();
        glyphHeight = in.readByte();
        // Glyph bits are packed without row padding; a 12 by 12 glyph takes (144 + 7) / 8 = 18
        // bytes, and a 7 by 9 glyph (63 + 7) / 8 = 8 bytes with one spare bit.
        bytesPerGlyph = (glyphWidth * glyphHeight + 7) / 8;

        // Fixed glyph codes follow any variable codes in the same array, and variableGlyphCount is 0 when
        // there is no variable table.
        for (int i = variableGlyphCount; i < variableGlyphCount + count; i++) {
            charCodes[i] = in.readChar();
        }

        bitmapData = new byte[count * bytesPerGlyph];
        in.readFully(bitmapData);
    }

    /**
     * The hidden flag skips drawing entirely. An index outside 1 to length minus 1 is replaced
     * by a binary search on ch.
     */
    public final void drawChar(Graphics g, char ch, int index, int x, int y, int style, int[] palette, int[][] gradients, boolean useAlpha, boolean hidden, int alpha) {
        if (hidden) {
            return;
        }

        // Index 0 and out-of-range values fall back to the search, so a caller can pass 0 to ask
        // for a lookup; a character not found also lands on index 0.
        int charIndex = index;
        if (charIndex <= 0 || charIndex >= charCodes.length) {
            charIndex = findIndex(ch);
        }

        int width, height;
        int[] pixels;

        // Fixed-table sizes are the default; the variable branch replaces them with the glyph's
        // own width and rowHeight.
        width = glyphWidth;
        height = glyphHeight;

        // Indices below variableGlyphCount are variable glyphs; the rest map into bitmapData at fixed
        // strides.
        if (charIndex < variableGlyphCount) {
            pixels = renderGlyph(glyphBits, glyphOffsets[charIndex], glyphWidths[charIndex],
                    rowHeight, style, palette, gradients, useAlpha, alpha);
            width = glyphWidths[charIndex];
            height = rowHeight;
        } else {
            pixels = renderGlyph(bitmapData, (charIndex - variableGlyphCount) * bytesPerGlyph,
                    glyphWidth, glyphHeight, style, palette, gradients, useAlpha, alpha);
        }

        // The style selects the effect, and each case must match the output size renderGlyph
        // makes: 1 adds a column, 2 adds 1, 3 adds 2, 4 adds 5, and 5 doubles the size. Any other
        // value draws nothing.
        switch (style) {
            case 0:
                // The clip is set to the glyph box and left that way after the call.
                g.setClip(x, y, width, height);
                GameUtil.drawRGB(g, pixels, x, y, width, height, useAlpha);
                break;
            case 5:
                g.setClip(x, y, width << 1, height << 1);
                GameUtil.drawRGB(g, pixels, x, y, width << 1, height << 1, useAlpha);
                break;
            case 1:
                g.setClip(x, y, width + 1, height);
                GameUtil.drawRGB(g, pixels, x, y, width + 1, height, useAlpha);
                break;
            case 2:
                g.setClip(x, y, width + 1, height + 1);
                GameUtil.drawRGB(g, pixels, x, y, width + 1, height + 1, useAlpha);
                break;
            case 3:
                g.setClip(x, y, width + 2, height + 2);
                GameUtil.drawRGB(g, pixels, x, y, width + 2, height + 2, useAlpha);
                break;
            case 4:
                g.setClip(x, y, width + 5, height + 5);
                GameUtil.drawRGB(g, pixels, x, y, width + 5, height + 5, useAlpha);
                break;
        }
    }

    /**
     * Binary search over charCodes, which must be sorted ascending. mid is always above left, so
     * index 0 is never compared, and 0 is also what a miss returns. For codes A, B, C, D and ch C:
     * left 0, right 4, mid 2 matches and 2 is returned.
     */
    public final int findIndex(char ch) {
        int left = 0;
        int right = charCodes.length;

        while (left < right - 1) {
            int mid = (right + left) / 2;

            if (charCodes[mid] == ch) {
                return mid;
            }

            if (charCodes[mid] > ch) {
                right = mid;
            } else {
                left = mid;
            }
        }

        return 0;
    }

    /**
     * Width for layout; a character missing from the font gets the width of index 0.
     */
    public final int charWidth(char ch) {
        return widthAt(findIndex(ch));
    }

    /**
     * Indices from variableGlyphCount upward are fixed glyphs, all glyphWidth wide.
     */
    public final int widthAt(int index) {
        if (index < variableGlyphCount) {
            return glyphWidths[index];
        }

        return glyphWidth;
    }

    public final int getHeight() {
        return glyphHeight;
    }

    /**
     * Builds an ARGB pixel array for one glyph, enlarged by the style. palette holds three pairs
     * of direction and value for pickColor: entries 0 and 1 for the glyph itself, 2 and 3 for the
     * shadow or outline, and 4 and 5 for the background and the style 4 outer halo.
     */
    private int[] renderGlyph(byte[] data, int offset, int width, int height, int style, int[] palette, int[][] gradients, boolean useAlpha, int alpha) {
        if (offset < 0) {
            offset = 0;
        }

        int bytesNeeded = (width * height + 7) / 8;

        // Bits are unpacked most significant first, row by row, into one boolean per pixel; the
        // array is rounded up to whole bytes, and trailing padding bits are never read as pixels.
        boolean[] bits = new boolean[bytesNeeded << 3];
        int bitIndex = 0;

        for (int i = offset; i < offset + bytesNeeded; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                bits[bitIndex++] = (data[i] & (1 << bit)) != 0;
            }
        }

        int outWidth = width;
        int outHeight = height;

        switch (style) {
            case 1:
                outWidth++;
                break;
            case 2:
                outWidth++;
                outHeight++;
                break;
            case 3:
                outWidth += 2;
                outHeight += 2;
                break;
            case 4:
                outWidth += 5;
                outHeight += 5;
                break;
            case 5:
                outWidth = width << 1;
                outHeight = height << 1;
                break;
        }

        boolean[] mask = null;
        int[] pixels = new int[outWidth * outHeight];

        // Style 4 fills its background with direction -1, which pickColor treats as a flat colour,
        // and forces alpha 0, giving fully transparent pixels; the other styles fill from palette
        // entries 4 and 5.
        switch (style) {
            case 4:
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = pickColor(i / outWidth, i % outHeight, outWidth, outHeight, -1, 0x00FFFFFF, gradients, true, 0);
                }
                break;
            default:
                for (int i = 0; i < pixels.length; i++) {
                    // With useAlpha the background alpha is forced to 0; otherwise alpha is
                    // passed but has no effect, because pickColor only applies it when useAlpha
                    // is true.
                    pixels[i] = pickColor(i / outWidth, i % outWidth, outWidth, outHeight, palette[4], palette[5], gradients, useAlpha, useAlpha ? 0 : alpha);
                }
        }

        switch (style) {
            // Style 2 paints the glyph one row down and one column right in the palette 2 and 3
            // colours, so the foreground drawn last at the top-left leaves a drop shadow at the
            // lower right.
            case 2:
                mask = new boolean[outWidth * outHeight];
                for (int r = 0; r < height; r++) {
                    System.arraycopy(bits, r * width, mask, (r + 1) * outWidth + 1, width);
                }
                for (int i = 0; i < outHeight; i++) {
                    for (int j = 0; j < outWidth; j++) {
                        if (mask[i * outWidth + j]) {
                            pixels[i * outWidth + j] = pickColor(i, j, outWidth, outHeight, palette[2], palette[3], gradients, useAlpha, alpha);
                        }
                    }
                }
                break;
            // Style 3 stamps a 3 by 3 block for each set bit, covering rows r to r + 2 and columns
            // c to c + 2, which forms a one-pixel outline around the glyph drawn later at offset
            // 1, 1.
            case 3:
                mask = new boolean[outWidth * outHeight];
                for (int r = 0; r < height; r++) {
                    for (int c = 0; c < width; c++) {
                        if (bits[r * width + c]) {
                            System.arraycopy(pattern3, 0, mask, (r) * outWidth + c, pattern3.length);
                            System.arraycopy(pattern3, 0, mask, (r + 1) * outWidth + c, pattern3.length);
                            System.arraycopy(pattern3, 0, mask, (r + 2) * outWidth + c, pattern3.length);
                        }
                    }
                }
                for (int i = 0; i < outHeight; i++) {
                    for (int j = 0; j < outWidth; j++) {
                        if (mask[i * outWidth + j]) {
                            pixels[i * outWidth + j] = pickColor(i, j, outWidth, outHeight, palette[2], palette[3], gradients, useAlpha, alpha);
                        }
                    }
                }
                break;
            // Style 4 paints two rings. The outer one, in palette 4 and 5, stamps five columns on
            // row r, six on rows r + 1 to r + 4 and five from c + 1 on row r + 5; the inner 3 by 3
            // block, offset by one, uses palette 2 and 3, and the glyph itself lands at offset 2,
            // 2.
            case 4:
                boolean[] haloMask = new boolean[outWidth * outHeight];
                for (int r = 0; r < height; r++) {
                    for (int c = 0; c < width; c++) {
                        if (bits[r * width + c]) {
                            System.arraycopy(pattern5, 0, haloMask, (r) * outWidth + c, pattern5.length);
                            for (int k = 1; k < 5; k++) {
                                System.arraycopy(pattern6, 0, haloMask, (r + k) * outWidth + c, pattern6.length);
                            }
                            System.arraycopy(pattern5, 0, haloMask, (r + 5) * outWidth + c + 1, pattern5.length);
                        }
                    }
                }
                for (int i = 0; i < outHeight; i++) {
                    for (int j = 0; j < outWidth; j++) {
                        if (haloMask[i * outWidth + j]) {
                            pixels[i * outWidth + j] = pickColor(i, j, outWidth, outHeight, palette[4], palette[5], gradients, useAlpha, alpha);
                        }
                    }
                }

                mask = new boolean[outWidth * outHeight];
                for (int r = 0; r < height; r++) {
                    for (int c = 0; c < width; c++) {
                        if (bits[r * width + c]) {
                            System.arraycopy(pattern3, 0, mask, (r + 1) * outWidth + c + 1, pattern3.length);
                            System.arraycopy(pattern3, 0, mask, (r + 2) * outWidth + c + 1, pattern3.length);
                            System.arraycopy(pattern3, 0, mask, (r + 3) * outWidth + c + 1, pattern3.length);
                        }
                    }
                }
                for (int i = 0; i < outHeight; i++) {
                    for (int j = 0; j < outWidth; j++) {
                        if (mask[i * outWidth + j]) {
                            pixels[i * outWidth + j] = pickColor(i, j, outWidth, outHeight, palette[2], palette[3], gradients, useAlpha, alpha);
                        }
                    }
                }
                break;
        }

        // Foreground masks, placed to sit inside the effect layers painted above.
        switch (style) {
            case 0:
                mask = bits;
                break;
            case 1:
                // Style 1 copies each row and also sets the pixel to the right of every set bit,
                // widening each stroke by one column.
                mask = new boolean[outWidth * outHeight];
                for (int r = 0; r < outHeight; r++) {
                    System.arraycopy(bits, r * width, mask, r * outWidth, width);
                    for (int c = 0; c < width; c++) {
                        if (bits[r * width + c] && !mask[r * outWidth + c + 1]) {
                            mask[r * outWidth + c + 1] = true;
                        }
                    }
                }
                break;
            case 2:
                // Top-left copy, over the shadow placed at offset 1, 1.
                mask = new boolean[outWidth * outHeight];
                for (int r = 0; r < height; r++) {
                    System.arraycopy(bits, r * width, mask, r * outWidth, width);
                }
                break;
            case 3:
                mask = new boolean[outWidth * outHeight];
                for (int r = 0; r < height; r++) {
                    System.arraycopy(bits, r * width, mask, (r + 1) * outWidth + 1, width);
                }
                break;
            case 4:
                mask = new boolean[outWidth * outHeight];
                for (int r = 0; r < height; r++) {
                    System.arraycopy(bits, r * width, mask, (r + 2) * outWidth + 2, width);
                }
                break;
            case 5:
                // Style 5 spreads each source bit over a 2 by 2 block: output pixel (i, j) takes
                // bit (i / 2, j / 2), since outWidth / 2 equals width.
                mask = new boolean[outWidth * outHeight];
                for (int i = 0; i < outHeight; i++) {
                    for (int j = 0; j < outWidth; j++) {
                        mask[i * outWidth + j] = bits[(i / 2) * outWidth / 2 + (j / 2)];
                    }
                }
                break;
        }

        // The foreground is painted last with palette entries 0 and 1, so it covers any effect
        // pixel it overlaps.
        for (int i = 0; i < outHeight; i++) {
            for (int j = 0; j < outWidth; j++) {
                if (mask[i * outWidth + j]) {
                    pixels[i * outWidth + j] = pickColor(i, j, outWidth, outHeight, palette[0], palette[1], gradients, useAlpha, alpha);
                }
            }
        }

        return pixels;
    }

    /**
     * direction chooses a gradient angle over a row of gradients, and the negative angles add
     * GameData.frameTick to make it move. Direction 0 and unknown values return value itself as
     * the colour.
     */
    private static int pickColor(int row, int col, int width, int height, int direction, int value, int[][] gradients, boolean useAlpha, int alpha) {
        int color;

        switch (direction) {
            default:
            case 0:
                color = value;
                break;
            case 45:
                // For nonzero directions value is a row index into gradients, and the pixel
                // position picks a colour along that row modulo its length; with direction 90,
                // height 12, row 2 and a row of 4 colours, (12 - 2) % 4 = 2.
                color = (gradients)[value][(height - row + col) % (gradients)[value].length];
                break;
            case 90:
                color = (gradients)[value][(height - row) % (gradients)[value].length];
                break;
            case 135:
                color = (gradients)[value][(height - row + width - col) % (gradients)[value].length];
                break;
            case 180:
                color = (gradients)[value][(width - col) % (gradients)[value].length];
                break;
            case 225:
                color = (gradients)[value][(width - col + row) % (gradients)[value].length];
                break;
            case 270:
                color = (gradients)[value][row % (gradients)[value].length];
                break;
            case 315:
                color = (gradients)[value][(col + row) % (gradients)[value].length];
                break;
            case 360:
                color = (gradients)[value][col % (gradients)[value].length];
                break;
            case -45:
                // Adding frameTick shifts the gradient one entry for each step of the tick, so the
                // colours scroll across the glyph over time.
                color = (gradients)[value][(height - row + col + GameData.frameTick) % (gradients)[value].length];
                break;
            case -90:
                color = (gradients)[value][(height - row + GameData.frameTick) % (gradients)[value].length];
                break;
            case -135:
                color = (gradients)[value][(height - row + width - col + GameData.frameTick) % (gradients)[value].length];
                break;
            case -180:
                color = (gradients)[value][(width - col + GameData.frameTick) % (gradients)[value].length];
                break;
            case -225:
                color = (gradients)[value][((width - col) + row + GameData.frameTick) % (gradients)[value].length];
                break;
            case -270:
                color = (gradients)[value][(row + GameData.frameTick) % (gradients)[value].length];
                break;
            case -315:
                color = (gradients)[value][(col + row + GameData.frameTick) % (gradients)[value].length];
                break;
            case -360:
                color = (gradients)[value][(col + GameData.frameTick) % (gradients)[value].length];
                break;
        }

        // Replaces the alpha byte with alpha; for example, 0x80 over 0x123456 gives
        // 0x80123456.
        if (useAlpha) {
            color = (color & 0xFFFFFF) | (alpha << 24);
        }

        return color;
    }
}
