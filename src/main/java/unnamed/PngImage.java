package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Runtime palette swap for indexed PNG images.
 *
 * <p>The colour operations rewrite the entries of the PLTE chunk directly and
 * then refresh that chunk's CRC, so the image can be recreated from the
 * modified bytes without a decode and re-encode round-trip.</p>
 *
 * <p>Palette search scope is the PLTE chunk data region (between the 'PLTE'
 * type tag and the chunk's CRC). IHDR bytes cannot be mistakenly hit.</p>
 *
 * <p>Only effective on PNGs that carry a PLTE chunk.</p>
 */
public final class PngImage {

    // Stores a private reference to image bytes and the byte offset of the PLTE chunk.
    private byte[] data;
    private int paletteOffset;
    public static final int[] SEPIA_KEY_COLORS = { 0x432519, 0x91553D, 0xDEB95D, 0xFDF6C6 };

    /** Load a PNG through {@link GameUtil}. */
    public final void loadResource(String path) {
        this.data = GameUtil.readResourceBytes(path);
        seekPalette();
    }

    /** Load a PNG through {@link JfsArchive}. */
    public final void loadFromArchive(String name, String archive) {
        this.data = JfsArchive.readBytes(name, archive);
        seekPalette();
    }

    // Searches for the PLTE chunk by scanning for the 'PLTE' chunk type tag.
    private void seekPalette() {
        // Each load scans from the start; without a PLTE tag the offset stays -1 and the colour
        // operations leave the image as it is.
        int i = 0;
        this.paletteOffset = -1;
        // 'PLTE' as big-endian int = 0x504C5445
        // Bytes: [P=0x50][L=0x4C][T=0x54][E=0x45]
        while (i + 7 < this.data.length) {
            // The tag sits 4 bytes after the chunk start, behind the big-endian length, so a match
            // at i+4 makes i the chunk start.
            if (this.data[i + 4] == 0x50 &&
                this.data[i + 5] == 0x4C &&
                this.data[i + 6] == 0x54 &&
                this.data[i + 7] == 0x45) {
                this.paletteOffset = i;
                break;   // this.paletteOffset now points to PLTE chunk start
            }
            i++;
        }
    }

    /**
     * Replace colours by direct PLTE rewrite + CRC recomputation.
     * Each palette entry is replaced by the first matching colour only.
     */
    public final void replaceColors(int[] from, int[] to) {
        if (this.paletteOffset < 0) return;
        int chunk = this.paletteOffset;
        // The PLTE length field counts bytes, three per entry, so a 12-byte chunk gives 4 colours;
        // a length not divisible by 3 drops the trailing bytes.
        int count = GameUtil.readIntBe(this.data, chunk) / 3;
        int dataStart = chunk + 8;   // skip length(4) + type(4)

        for (int j = 0; j < count; j++) {
            int base = dataStart + j * 3;
            byte r = this.data[base];
            byte g = this.data[base + 1];
            byte b = this.data[base + 2];
            boolean replaced = false;
            int k = 0;
            // The do-while tests from[0] even when from is empty, so from and to must hold at
            // least one element and to must be at least as long as from.
            do {
                if (r == (byte)(from[k] >> 16) &&
                    g == (byte)(from[k] >> 8) &&
                    b == (byte)from[k]) {
                    // Once an entry is rewritten the inner loop stops, so a later rule cannot
                    // re-map the colour just written.
                    this.data[base]     = (byte)(to[k] >> 16);
                    this.data[base + 1] = (byte)(to[k] >> 8);
                    this.data[base + 2] = (byte)to[k];
                    replaced = true;
                }
                k++;
            } while (k < from.length && !replaced);
        }
        // Refresh the chunk CRC so the modified palette is accepted.
        fixChunkCrc(this.data, chunk);
    }

    /**
     * Map each palette colour's lightness to a gradient between keyColors,
     * which are packed as 0xRRGGBB and ordered by rising lightness.
     */
    public final void applyGradientMap(int unused, int[] keyColors) {
        if (this.paletteOffset < 0) return;
        int chunk = this.paletteOffset;
        int count = GameUtil.readIntBe(this.data, chunk) / 3;

        int dataStart = chunk + 8;

        int[] reds   = new int[keyColors.length];
        int[] greens = new int[keyColors.length];
        int[] blues  = new int[keyColors.length];
        int[] lums   = new int[keyColors.length];
        for (int i = 0; i < keyColors.length; i++) {
            reds[i]   = (keyColors[i] >> 16) & 0xFF;
            greens[i] = (keyColors[i] >> 8) & 0xFF;
            blues[i]  = keyColors[i] & 0xFF;
            lums[i]   = (GameUtil.maxOf(new int[]{ reds[i], greens[i], blues[i] }) +
                         GameUtil.minOf(new int[]{ reds[i], greens[i], blues[i] })) / 2;
        }
        for (int j = 0; j < count; j++) {
            int base = dataStart + j * 3;
            int r = this.data[base] & 0xFF;
            int g = this.data[base + 1] & 0xFF;
            int b = this.data[base + 2] & 0xFF;
            // A colour darker than the first key takes the first key, as one lighter than the last
            // takes the last.
            int lum = Math.max((GameUtil.maxOf(new int[]{ r, g, b }) + GameUtil.minOf(new int[]{ r, g, b })) / 2, lums[0]);

            int seg = 0;
            for (int k = 0; k < keyColors.length; k++) {
                // Keys must rise in lightness: seg ends as the last key whose lightness is below
                // this colour's, or 0 when none is.
                if (lum > lums[k]) seg = k;
            }
            if (seg != keyColors.length - 1) {
                // Linear blend between keys seg and seg+1; two keys with equal lightness make the
                // divisor zero and throw.
                this.data[base]   = (byte)(reds[seg] + (reds[seg + 1] - reds[seg]) * (lum - lums[seg]) / (lums[seg + 1] - lums[seg]));
                this.data[base + 1] = (byte)(greens[seg] + (greens[seg + 1] - greens[seg]) * (lum - lums[seg]) / (lums[seg + 1] - lums[seg]));
                this.data[base + 2] = (byte)(blues[seg] + (blues[seg + 1] - blues[seg]) * (lum - lums[seg]) / (lums[seg + 1] - lums[seg]));
            } else {
                this.data[base]   = (byte) reds[keyColors.length - 1];
                this.data[base + 1] = (byte) greens[keyColors.length - 1];
                this.data[base + 2] = (byte) blues[keyColors.length - 1];
            }
        }
        fixChunkCrc(this.data, chunk);
    }

    /**
     * Blend every palette colour with a fixed light tint (the arguments are not used).
     */
    public final void applyTint(int unused, int unusedColor) {
        if (this.paletteOffset < 0) return;
        int chunk = this.paletteOffset;
        int count = GameUtil.readIntBe(this.data, chunk) / 3;
        int dataStart = chunk + 8;
        for (int j = 0; j < count; j++) {
            int base = dataStart + j * 3;
            int r = this.data[base] & 0xFF;
            int g = this.data[base + 1] & 0xFF;
            int b = this.data[base + 2] & 0xFF;
            // 191/256 keeps about three quarters of each channel and adds a fixed share, e.g. r=0
            // gives 13056>>8 = 51, r=255 gives 241.
            this.data[base]     = (byte)(r * 191 + 13056 >> 8);
            this.data[base + 1] = (byte)(g * 191 + 12672 >> 8);
            this.data[base + 2] = (byte)(b * 191 + 13504 >> 8);
        }
        fixChunkCrc(this.data, chunk);
    }

    /**
     * Luminance-weighted greyscale.
     */
    public final void toGrayscale(int unused) {
        if (this.paletteOffset < 0) return;
        int chunk = this.paletteOffset;
        int count = GameUtil.readIntBe(this.data, chunk) / 3;
        int dataStart = chunk + 8;
        for (int j = 0; j < count; j++) {
            int base = dataStart + j * 3;
            // Weights 30/59/11 sum to 100, so the result stays within 0..255.
            int lum = (((this.data[base] & 0xFF) * 30 +
                        (this.data[base + 1] & 0xFF) * 59 +
                        (this.data[base + 2] & 0xFF) * 11)) / 100;
            this.data[base] = (byte) lum;
            this.data[base + 1] = (byte) lum;
            this.data[base + 2] = (byte) lum;
        }
        fixChunkCrc(this.data, chunk);
    }

    public final Image toImage() {
        return Image.createImage(this.data, 0, this.data.length);
    }

    // ------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------

    /** Recompute CRC for the chunk that starts at offset {@code chunkStart}. */
    private static void fixChunkCrc(byte[] png, int chunkStart) {
        int dataLen = GameUtil.readIntBe(png, chunkStart);
        int crcPos = chunkStart + 8 + dataLen;
        // The CRC covers the 4-byte type plus the data, not the length field, and is written just
        // after the data.
        int crc = GameUtil.crc32(png, chunkStart + 4, crcPos - chunkStart - 4); // type + data
        GameUtil.writeIntBe(png, crcPos, crc);
    }
}
