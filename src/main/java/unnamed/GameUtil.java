package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 实用程序全部。
 * 
 */
public final class GameUtil {

    /**
     * 缓冲填充矩形的颜色值。
     */
    private static int[] fillBuffer;
    /**
     * Random对象用于生成随机数。
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * 查找表的CRC32校验和。
     */
    private static int[] crcTable = new int[256];

    static {

        int i;

        int crc;

        int j;

        // Builds the reflected CRC-32 lookup table with polynomial 0xedb88320; entry i is the CRC
        // of the single byte i after eight shift steps.
        for (i = 0; i < 256; i++) {

            crc = i;

            j = 8;

            while (--j >= 0) {

                if ((crc & 1) != 0) {

                    crc = (crc >>> 1) ^ 0xedb88320;
                } else {

                    crc = crc >>> 1;
                }
            }

            crcTable[i] = crc;
        }
    }

    /**
     * 根据指定的透明值填充矩形。
     * 
     * @param g 画笔在游戏区绘制菜单可用来填充矩形。
     * @param x 填充矩形的变量表示左上象限的横坐标。
     * @param y 填充矩形的变量表示左上象限的纵坐标。
     * @param w 填充矩形的宽度。
     * @param h 填充矩形的高度。
     * @param color 填充矩形的颜色。
     * @param alpha 填充矩形的透明值。
     */
    public static void fillRectAlpha(Graphics g, int x, int y, int w, int h,
            int color, int alpha) {

        // Alpha is treated as 0..255. At 250 or above a plain opaque fill is cheaper than
        // blending, and at 5 or below nothing visible would be drawn.
        if (alpha >= 250) {

            g.setClip(x, y, w, h);
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }

        if (alpha <= 5) {

            return;
        }

        // The buffer is reused while the colour, alpha and width still fit. It holds two rows of w
        // pixels, so it is rebuilt when w grows past half its length.
        if ((fillBuffer == null) || (color != (fillBuffer[0] & 0xffffff))
                || alpha != fillBuffer[0] >>> 24
                || fillBuffer.length < (w << 1)) {

            fillBuffer = new int[w << 1];
            // Puts alpha in the top byte as ARGB. color is assumed to carry no bits above 0xffffff, or
            // the cached-colour check above never matches.
            color |= 0xff000000 & (alpha << 24);

            for (int i = 0; i < fillBuffer.length; i++) {

                fillBuffer[i] = color;
            }
        }

        // Draws strips two rows high; with an odd h the last strip is one row, so nothing is drawn
        // past h (drawRGB outside the target image throws).
        for (int i = 0; i < (h + 1) / 2; i++) {

            g.setClip(x, y, w, h);
            drawRGB(g, fillBuffer, x, y + (i << 1), w, Math.min(2, h - (i << 1)), true);
        }
    }

    /**
     * drawRGB with rgb's rows w wide from index 0. ARGB pixels go through an image, so they blend
     * with what is beneath: MicroEmulator's drawRGB writes them over the target unblended.
     */
    public static void drawRGB(Graphics g, int[] rgb, int x, int y, int w, int h, boolean alpha) {
        if (alpha) {
            g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawRGB(rgb, 0, w, x, y, w, h, false);
        }
    }

    /**
     * 根据指定资源路径读取其字节。
     * 
     * @param path 指定要读取的资源的路径。
     * @return 指定的路径的资源的字节。
     */
    public static byte[] readResourceBytes(String path) {

        byte[] bytes = null;

        int value = -1;

        try {

            // A null stream or any read error is swallowed, and the method then returns null.
            InputStream is = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            value = is.read();

            while (value >= 0) {

                baos.write(value);
                value = is.read();
            }
            is.close();

            bytes = baos.toByteArray();
        } catch (Exception e) {

        }

        return bytes;
    }

    /**
     * 从指定的路径读取图片。
     * 
     * @param path 标识图片的路径。
     * @return 图片。
     */
    public static Image loadImage(String path) {

        Image img = null;

        try {

            img = Image.createImage(path);
        } catch (Exception e) {

        }

        return img;
    }

    /**
     * 计算两点之间的大致距离。
     * 
     * @param x0 第一个点的横坐标。
     * @param y0 第一个点的纵坐标。
     * @param x1 第二个点的横坐标。
     * @param y1 第二个点的纵坐标。
     * @return 两点之间的大致距离。
     */
    public static int approxDistance(int x0, int y0, int x1, int y1) {

        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);

        if ((dx == 0) && (dy == 0)) {

            return 0;
        }

        if (dx == 0) {

            return dy;
        }

        if (dy == 0) {

            return dx;
        }

        // Scales the squared distance by 100 so the integer square root carries one decimal digit.
        // For example, dx=3, dy=4 gives scaledSquare=2500.
        int scaledSquare = (power(dx, 2) + power(dy, 2)) * 100;
        int hi = 1;
        int lo;

        // Grows hi by powers of three until hi*hi reaches scaledSquare. The binary search below
        // then narrows between hi/3 and hi.
        for (; hi * hi < scaledSquare; hi *= 3) {
        }

        lo = hi / 3;

        while ((hi - lo) > 1) {

            int mid = (hi + lo) / 2;

            if ((mid * mid) > scaledSquare) {

                hi = mid;
            } else {

                lo = mid;
            }
        }

        // The search ends with hi*hi > scaledSquare and lo*lo <= scaledSquare, so hi-1 is close to the
        // floor root. With scaledSquare=2500, hi=51, which gives 50/10=5. Large coordinates overflow it.
        return (hi - 1) / 10;
    }

    /**
     * 用指定的颜色梯度填充矩形。
     * 
     * @param g 画笔
     * @param c0 初始颜色。
     * @param c1 终止颜色。
     * @param x 矩形的x坐标。
     * @param y 矩形的y坐标。
     * @param wOffset 宽度偏移量。
     * @param lineCount 长度偏移量。
     * @param length 矩形的长度。
     * @param isHorizontal true表示渐变水平；false表示渐变垂直。
     * @param isClipping true表示画笔剪切；false表示不剪切。
     */
    public static void drawGradientLines(Graphics g, int c0, int c1, int x,
            int y, int wOffset, int lineCount, int length, boolean isHorizontal,
            boolean isClipping) {

        // The red channel is not masked, so c0 must not have bits above 0xffffff.
        int r0 = (c0 >> 16);
        int g0 = ((c0 >> 8) & 0xff);
        int b0 = (c0 & 0xff);

        int r1 = (c1 >> 16);
        int g1 = ((c1 >> 8) & 0xff);
        int b1 = (c1 & 0xff);

        for (int i = 0; i < lineCount; i++) {

            if (isHorizontal) {

                // Each channel is interpolated linearly over wOffset steps. wOffset must be
                // nonzero. The & 0x7fffff only clears the sign bit, so a negative channel becomes
                // a large positive value.
                g.setColor(r0 + i * (r1 - r0) / wOffset & 0x7fffff, g0 + i
                        * (g1 - g0) / wOffset & 0x7fffff, b0 + i * (b1 - b0)
                        / wOffset & 0x7fffff);

                if (isClipping) {

                    g.setClip(x + i - 1, y, 3, length + 1);
                }

                g.drawLine(x + i, y, x + i, y + length);
            } else {

                // Vertical mode interpolates over length instead, so length must be nonzero.
                g.setColor(r0 + i * (r1 - r0) / length & 0x7fffff, g0 + i
                        * (g1 - g0) / length & 0x7fffff, b0 + i * (b1 - b0)
                        / length & 0x7fffff);

                if (isClipping) {

                    g.setClip(x, y + i - 1, wOffset + 1, 3);
                }

                g.drawLine(x, y + i, x + wOffset, y + i);
            }
        }
    }

    /**
     * 在横坐标53处绘制一个130x42的渐变色块，透明度从左到右逐渐减为0。
     * 
     * @param g 画笔。
     * @param c0 起始颜色。
     * @param c1 终止颜色。
     * @param x 未使用。
     * @param y 未使用。
     * @param distance 未使用。
     * @param swatchY 色块的纵坐标。
     * @param h 未使用。
     * @param color 未使用。
     * @param isScrolling 未使用。
     */
    public static void drawColorSwatch(Graphics g, int c0, int c1, int x,
            int y, int distance, int swatchY, int h, int color, boolean isScrolling) {

        // This is a 130x42 ARGB buffer, since 5460 = 130*42.
        int[] rgb = new int[5460];
        for (int i = 0; i < 130; i++) {

            int length = 130;
            int initialAlpha = 0xff;
            int terminalAlpha = 0x00;
            int r0 = (c0 >> 16);
            int g0 = ((c0 >> 8) & 0xff);
            int b0 = (c0 & 0xff);

            int r1 = (c1 >> 16);
            int g1 = ((c1 >> 8) & 0xff);
            int b1 = (c1 & 0xff);

            r0 = r0 + (i * (r1 - r0) / length) & 0x7fffff;
            g0 = g0 + (i * (g1 - g0) / length) & 0x7fffff;
            b0 = b0 + (i * (b1 - b0) / length) & 0x7fffff;
            // Alpha falls from 255 at column 0 to 1 at column 129, because i never reaches length.
            int a = initialAlpha + i * (terminalAlpha - initialAlpha) / length;
            for (int j = 0; j < 42; j++) {

                rgb[i + j * 130] = a << 24 | r0 << 16 | g0 << 8 | b0;
            }
        }

        g.setClip(53, swatchY, 130, 42);
        drawRGB(g, rgb, 53, swatchY, 130, 42, true);
    }

    /**
     * 判断两个矩形是否相交。
     * 
     * @param x0 第一个矩形横坐标。
     * @param y0 第一个矩形纵坐标。
     * @param w0 第一个矩形宽度。
     * @param h0 第一个矩形高度。
     * @param x1 第二个矩形横坐标。
     * @param y1 第二个矩形纵坐标。
     * @param w1 第二个矩形宽度。
     * @param h1 第二个矩形高度。
     * @return 返回true，如果两个矩形相交；否则返回false。
     */
    public static boolean rectsIntersect(int x0, int y0, int w0, int h0,
            int x1, int y1, int w1, int h1) {

        // Edges that only touch do not count as intersecting, because strict comparisons are used.
        if (((y0 + h0) > y1) && (y0 < (y1 + h1)) && ((x0 + w0) > x1)
                && (x0 < (x1 + w1))) {

            return true;
        }

        return false;
    }

    /**
     * 通过做连续的乘法实现整数幂。
     * 
     * @param base 不能为负的整数。
     * @param exponent 不能为负的幂。
     * @return <code>base<sup>exponent</sup></code>。
     */
    private static int power(int base, int exponent) {

        // Shift shortcut for base 2. It holds only for 0 <= exponent < 31.
        if (base == 2) {

            return 1 << exponent;
        }

        int result = base;

        if (exponent == 0) {

            return 1;
        }

        for (int i = 0; i < (exponent - 1); i++) {

            result = result * base;
        }

        return result;
    }

    /**
     * 从指定的路径读取字符串表。
     * 
     * @param path 要读取的字符串表的路径。
     * @return 字符串表。
     */
    public static String[][] readStringTable(String path) {

        String[][] lines = null;
        // Each line ends at '\r'. A '\n' is assumed to follow and is skipped, so files need CRLF
        // line endings.
        char[] delim = { ',', '\t' };

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));
            // Text is read as UTF-16LE after a two-byte byte-order mark. The first line gives the
            // row count in its first field.
            dis.skipBytes(2); // Skip Unicode header.

            String[] fields = readFields(dis, delim);
            int rowCount = Integer.parseInt(fields[0]);
            lines = new String[rowCount][];

            for (int i = 0; i < rowCount; i++) {

                lines[i] = readFields(dis, delim);
            }

            dis.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return lines;
    }

    /**
     * 读取一行以分隔符分隔的字符串值。
     * 
     * @param dis 输入流，为特定事项做准备。
     * @param delim 分隔符。
     * @return 分隔的字符串值表。
     * @throws IOException 读取出错时抛出。
     */
    private static String[] readFields(DataInputStream dis, char[] delim)
            throws IOException {

        char ch;

        Vector fields = new Vector();
        StringBuffer field = new StringBuffer();

        // Reads UTF-16LE characters up to '\r'. A delimiter closes the current field, so
        // consecutive delimiters give empty fields.
        outer: while ((ch = (char) readLeShort(dis)) != '\r') {

            if (delim != null) for (int j = 0; j < delim.length; j++) {

                if (ch == delim[j]) {

                    fields.addElement(field.toString());
                    field.delete(0, field.length());
                    continue outer;
                }
            }

            field.append(ch);
        }

        fields.addElement(field.toString());

        // This is always true after the loop. The two skipped bytes are the '\n' of a CRLF line
        // ending. At end of input, readLeShort throws instead.
        if (ch == '\r') {

            dis.skipBytes(2);
        }

        String[] stringArray = new String[fields.size()];

        for (int j = 0; j < stringArray.length; j++) {

            stringArray[j] = (String) fields.elementAt(j);
        }

        return stringArray;
    }

    /**
     * 读取信息表。
     * 
     * @param path 要读取的路径。
     * @return 包含数据的值表。
     */
    public static short[] readShortTable(String path) {

        short[] nums = null;
        char[] delim = { ',', '\t' };

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));
            dis.skipBytes(2); // Skip Unicode header.

            // The header line gives rows and cols. The next rows*cols numbers are read as one flat
            // stream, whatever the line breaks.
            short[] fields = readShortFields(dis, delim);
            short rows = fields[0];
            short cols = fields[1];
            nums = new short[rows * cols];

            char ch;
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < rows * cols; i++) {

                while (((ch = (char) readLeShort(dis)) != '\r')
                        && (ch != ',') && (ch != '\t') && (ch != '\n')) {

                    sb.append(ch);
                }

                // An empty token comes from a separator straight after another, such as the '\n'
                // after '\r', so one more token is read. Two empty tokens in a row make parseShort
                // fail.
                if (sb.length() == 0) {

                    while (((ch = (char) readLeShort(dis)) != '\r')
                            && (ch != ',') && (ch != '\t') && (ch != '\n')) {

                        sb.append(ch);
                    }
                }

                nums[i] = Short.parseShort(sb.toString());
                sb = new StringBuffer();
            }
            dis.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return nums;
    }

    /**
     * 读取整数行表。
     * 
     * @param path 要读取的路径。
     * @return 每行一个整数数组的值表。
     */
    public static int[][] readIntRows(String path) {

        int[][] values = null;
        char[] delim = { ',', '\t' };

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));
            dis.skipBytes(2); // Skip Unicode header.

            String[] fields = readFields(dis, delim);
            int rowCount = Integer.parseInt(fields[0]);

            values = new int[rowCount][];
            for (int i = 0; i < rowCount; i++) {

                values[i] = readIntFields(dis, delim);
            }
            dis.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return values;

    }

    /**
     * 读取一行整数值，以"0x"开头的值按十六进制解析。
     * 
     * @param dis 输入流，为特定事项做准备。
     * @param delim 分隔符。
     * @return 该行的整数值。
     * @throws IOException 读取出错时抛出。
     */
    private static int[] readIntFields(DataInputStream dis, char[] delim)
            throws IOException {

        char ch;
        // This is the same field parser as readFields, but it collects into ObjectList and returns
        // ints.
        ObjectList fields = new ObjectList();
        StringBuffer field = new StringBuffer();

        outer: while ((ch = (char) readLeShort(dis)) != '\r') {

            if (delim != null) for (int j = 0; j < delim.length; j++) {

                if (ch == delim[j]) {

                    fields.add(field.toString());
                    field.delete(0, field.length());
                    continue outer;
                }
            }

            field.append(ch);
        }

        fields.add(field.toString());

        if (ch == '\r') {

            dis.skipBytes(2);
        }

        String text;
        int[] intArray = new int[fields.size()];

        for (int j = 0; j < intArray.length; j++) {

            if ((text = (String) fields.get(j)).startsWith("0x")) {

                // Hex values must be written with a lowercase "0x". Values above 0x7fffffff fail
                // to parse.
                intArray[j] = Integer.parseInt(text.substring(2, (text.length())),
                        16);
            } else {

                intArray[j] = Integer.parseInt(text);
            }
        }

        return intArray;
    }

    /**
     * 读取指定路径的值表。
     * 
     * @param path 要读取的路径。
     * @return 带{@code short}值表。
     */
    public static short[][] readShortRows(String path) {

        short[][] values = null;
        // ':' is also a delimiter here, so "a:b" splits into two values.
        char[] delim = { ',', '\t', ':' };

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));
            dis.skipBytes(2); // Skip Unicode header.

            String[] fields = readFields(dis, delim);
            int rowCount = Integer.parseInt(fields[0]);

            values = new short[rowCount][];
            for (int i = 0; i < rowCount; i++) {

                values[i] = readShortFields(dis, delim);
            }
            dis.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return values;

    }

    /**
     * 读取一行以分隔符分隔的短整数值。
     * 
     * @param dis 输入流，为特定事项做准备。
     * @param delim 分隔符。
     * @return 该行的短值。
     * @throws IOException 读取出错时抛出。
     */
    private static short[] readShortFields(DataInputStream dis, char[] delim)
            throws IOException {

        char ch;
        ObjectList fields = new ObjectList();
        StringBuffer field = new StringBuffer();

        outer: while ((ch = (char) readLeShort(dis)) != '\r') {

            if (delim != null) for (int j = 0; j < delim.length; j++) {

                if (ch == delim[j]) {

                    fields.add(field.toString());
                    field.delete(0, field.length());
                    continue outer;
                }
            }

            field.append(ch);
        }

        fields.add(field.toString());

        if (ch == '\r') {

            dis.skipBytes(2);
        }

        short[] shortArray = new short[fields.size()];

        for (int j = 0; j < shortArray.length; j++) {

            shortArray[j] = Short.parseShort((String) fields.get(j));
        }

        return shortArray;
    }

    /**
     * 读取指定路径的短值数组。
     * 
     * @param path 要读取的路径。
     * @return 读取短值数组。
     */
    public static short[] readShortArray(String path) {

        short[] shorts = null;

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));

            // This is binary big-endian data with no byte-order mark: a row count and a column
            // count, then row*column shorts.
            short rows = dis.readShort();
            short cols = dis.readShort();
            shorts = new short[rows * cols];

            for (int i = 0; i < rows * cols; i++) {

                shorts[i] = dis.readShort();
            }
            dis.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return shorts;
    }

    /**
     * 由指定的路径读取整数数组。
     * 
     * @param path 标识要读取的整数数组的路径。
     * @return 整型数组。
     */
    public static int[] readIntArray(String path) {

        int[] ints = null;

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));

            int rows = dis.readInt();
            int cols = dis.readInt();
            ints = new int[rows * cols];

            for (int i = 0; i < rows * cols; i++) {

                ints[i] = dis.readInt();
            }
            dis.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return ints;
    }

    /**
     * 读取字符串网格。
     * 
     * @param path 要读取的路径。
     * @return 包含数据的二维数组文件中所包含的值。
     */
    public static String[] readStringGrid(String path) {

        String[] grid = null;
        String[] lineFields;
        char[] delim = { ',', '\t' };

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));
            dis.skipBytes(2); // Skip Unicode header.

            lineFields = readFields(dis, delim);
            int rows = Integer.parseInt(lineFields[0]);
            int cols = Integer.parseInt(lineFields[1]);
            // A short row throws ArrayIndexOutOfBounds. Extra fields are ignored.
            grid = new String[rows * cols];

            for (int i = 0; i < rows; i++) {

                lineFields = readFields(dis, delim);
                for (int j = 0; j < cols; j++) {

                    grid[i * cols + j] = lineFields[j];
                }
            }

            dis.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return grid;
    }

    /**
     * 读取指定的路径。
     * 
     * @param path 要读取的路径。
     * @return 字符串数组一维数组包含数据。
     */
    public static String[] readKeyedTable(String path) {

        String[] keys;
        char[] delim = { ',', '\t' };

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));
            dis.skipBytes(2); // Skip Unicode header.

            // The first field of the header is the row count, and the remaining fields are
            // returned as keys. Each data row goes into GameData.imageCache as hex ints.
            String[] fields = readFields(dis, delim);
            int rowCount = Integer.parseInt(fields[0]);

            GameData.imageCache = new int[rowCount][];
            keys = new String[fields.length - 1];

            for (int i = 1; i < fields.length; i++) {

                keys[i - 1] = fields[i];
            }

            for (int i = 0; i < rowCount; i++) {

                fields = readFields(dis, delim);
                GameData.imageCache[i] = new int[fields.length];
                for (int j = 0; j < fields.length; j++) {

                    GameData.imageCache[i][j] = Integer.parseInt(fields[j], 16);
                }
            }
            dis.close();
            return keys;
        } catch (Exception e) {

            e.printStackTrace();
        }

        // On any error, imageCache may be left partly filled.
        return null;
    }

    /**
     * 读取指定的路径图像文件的像素阵列。
     * 
     * @param path 图像文件。
     * @return 阵列指定的图像文件的像素。
     */
    public static int[][] readBitmapPixels(String path) {

        int[][] pixels = null;

        try {

            DataInputStream dis = new DataInputStream("v".getClass()
                    .getResourceAsStream(path));
            int blue, green, red;
            int w, h, padding;

            // Assumes a 24-bit BMP with a 40-byte header: 18 bytes, then width and height, then 28
            // more. Only the low byte of each dimension is used, so sizes must be below 256.
            dis.skipBytes(18); // Skip unnecessary data (header, reserved)

            w = dis.read(); // width.
            dis.skipBytes(3); // width high bytes.

            h = dis.read(); // height.
            dis.skipBytes(31); // height high bytes, planes, unnecessary data.
            pixels = new int[h][w];
            // BMP rows are padded to four bytes. For example, w=5 gives 15 bytes per row and 1 pad
            // byte. Rows are stored bottom-up, so pixels[0] is the image's bottom row.
            padding = (4 - w * 3 % 4) % 4;

            for (int i = 0; i < h; i++) {

                for (int j = 0; j < w; j++) {

                    blue = dis.read();
                    green = dis.read();
                    red = dis.read();
                    pixels[i][j] = (red << 16 & 0xff0000) + (green << 8 & 0xff00)
                            + (blue & 0xff);
                }

                for (int k = 0; k < padding; k++) {

                    dis.read();
                }
            }
            dis.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return pixels;
    }

    /**
     * 产生一个随机数。
     * 
     * @param min 最小值。
     * @param max 最大值。
     * @return 产生的随机数。
     */
    public static int randomInt(int min, int max) {

        // >>> 1 makes the value non-negative before the modulo. The result is in [min, max] with a
        // slight bias, and max < min breaks it.
        return ((random.nextInt() >>> 1) % (max - min + 1) + min);
    }

    /**
     * 从输入流读取一个小端序的短整数。
     * 
     * @param dis 输入流。
     * @return 短数据。
     * @throws IOException 如果输入或输出发生错误。
     */
    private static short readLeShort(DataInputStream dis) throws IOException {

        int lo = dis.read();
        int hi = dis.read();

        if ((lo == -1) || (hi == -1)) {

            throw new EOFException();
        }

        // Combines low byte first. Hitting end of input throws EOFException, which ends the line
        // loops.
        return (short) ((lo & 0xff) | ((hi << 8) & 0xff00));
    }

    /**
     * 从指定的整数通过分裂成数字值字节的整数。
     * 
     * @param value 一个整数。
     * @return 指定的整数数字的分裂的值存储在一个字节。
     */
    public static byte[] toDigitBytes(int value) {

        // Splits value into its decimal digits, most significant first. For example, 305 gives
        // {3,0,5}. A negative value yields a wrong first entry because of the '-' length.
        String text = Integer.toString(value);
        byte[] digits = new byte[text.length()];
        int place;
        int placeValue;

        for (place = digits.length; place > 0; place--) {

            placeValue = power(10, (place - 1));
            digits[digits.length - place] = (byte) (value / placeValue);
            value %= placeValue;
        }

        return digits;
    }

    // ------ Graphics Utilities ------

    /**
     * 绘制一个图像。
     * 
     * @param g 用来在游戏区绘制图像的画笔。
     * @param img 要绘制的图像。
     * @param x 左上角的目标的横坐标。
     * @param y 左上角目标的纵坐标。
     * @param srcX 原从左上角的横坐标。
     * @param srcY 原从左上角的纵坐标。
     * @param w 宽度来源。
     * @param h 高度来源。
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y,
            int srcX, int srcY, int w, int h) {

        g.setClip(x, y, w, h);
        // The clip window limits drawing to the w x h source region, shifted so that srcX,srcY
        // lands at x,y.
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 按短整数数组给出的源区域绘制图像。
     * 
     * @param g 用来在游戏区绘制图像的画笔。
     * @param img 要绘制的图像。
     * @param x 左上角的目标的横坐标。
     * @param y 左上角目标的纵坐标。
     * @param region 包含的短数据源四角的数组。
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y,
            short[] region) {

        // region holds srcX, srcY, w and h, in that order.
        drawImageRegion(g, img, x, y, region[0], region[1], region[2], region[3]);
    }

    /**
     * 画图像。
     * 
     * @param g 用来在游戏区绘制图像的画笔。
     * @param img 要绘制的图像。
     * @param x 标左上角象限的横坐标。
     * @param y 标左上角象限的纵坐标。
     */
    public static void drawImage(Graphics g, Image img, int x, int y) {

        drawImageRegion(g, img, x, y, 0, 0, img.getWidth(), img.getHeight());
    }

    /**
     * 画一个圆角矩形。
     * 
     * @param g 用来在游戏区绘制圆角矩形的画笔。
     * @param x 指定的矩形的变量表示左上象限的横坐标。
     * @param y 指定的矩形的变量表示左上象限的纵坐标。
     * @param w 指定的矩形的宽度。
     * @param h 指定的矩形的高度。
     * @param color 指定矩形的颜色。
     */
    public static void fillRoundRect(Graphics g, int x, int y, int w, int h,
            int color) {

        g.setClip(x, y, w, h);
        g.setColor(color);
        // Three overlapping fills leave the two outermost pixels of each corner stepped, which
        // gives a rounded look. w and h should be at least 4.
        g.fillRect(x, y + 2, w, h - 4);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.fillRect(x + 2, y, w - 4, h);
    }

    /**
     * 填充矩形。
     * 
     * @param g 用来在游戏区绘制矩形的画笔。
     * @param x 填充矩形的变量表示左上象限的横坐标。
     * @param y 指定的矩形的变量表示左上象限的纵坐标。
     * @param w 指定的矩形的宽度。
     * @param h 指定的矩形的高度。
     * @param color 指定的矩形颜色。
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {

        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * 画边框包围指定的矩形区域。
     * 
     * @param g 用来绘制边框的画笔。
     * @param x 指定的矩形的变量表示左上象限的横坐标。
     * @param y 指定的矩形的变量表示左上象限的纵坐标。
     * @param w 指定的矩形的宽度。
     * @param h 指定的矩形的高度。
     * @param color 指定的矩形边框的颜色。
     * @param unused 未使用。
     */
    public static void drawBorderCorners(Graphics g, int x, int y, int w, int h,
            int color, int unused) {

        g.setClip(x, y, w, h);
        g.setColor(color);
        // Two-pixel-thick edges inset by one pixel at each end, plus two-pixel squares just inside
        // the corners.
        g.fillRect(x + 1, y, w - 2, 2);
        g.fillRect(x + 1, y + h - 2, w - 2, 2);
        g.fillRect(x, y + 1, 2, h - 2);
        g.fillRect(x + w - 2, y + 1, 2, h - 2);
        g.fillRect(x + 1, y + 1, 2, 2);
        g.fillRect(x + w - 1 - 2, y + h - 1 - 2, 2, 2);
        g.fillRect(x + w - 1 - 2, y + 1, 2, 2);
        g.fillRect(x + 1, y + h - 1 - 2, 2, 2);
    }

    /**
     * 填充组合图。
     * 
     * @param g 用来组合的画笔。
     * @param x 指定的组合变量表示左上象限的横坐标。
     * @param y 指定的组合变量表示左上象限的纵坐标。
     * @param w 指定的组合的宽度。
     * @param h 指定的组合的高度。
     * @param color 指定的组合颜色。
     * @param unused 未使用。
     */
    public static void fillRectCutCorners(Graphics g, int x, int y, int w, int h, int color,
            int unused) {

        g.setClip(x, y, w, h);
        g.setColor(color);
        // Two overlapping fills leave only the single corner pixels empty.
        g.fillRect(x + 1, y, w - 2, h);
        g.fillRect(x, y + 1, w, h - 2);
    }

    /**
     * 按指定方向移动列表光标，并滚动可见范围使光标保持可见。
     * 
     * @param list 要移动光标的列表。
     * @param up true表示向前移动（索引减小）；false表示向后移动。
     * @param wrap true表示到达终点或起点时循环。
     * @param margin 光标与可见范围边缘保持的距离。
     */
    public static void moveCursor(ObjectList list, boolean up, boolean wrap,
            int margin) {

        if (list == null || list.size() == 0) {

            return;
        }

        if (up) {

            // In ObjectList, selected is the cursor, firstShown is the first visible item,
            // lastShown is the last visible item, and pageSize is the visible count.
            list.selected--;
            if (list.selected < 0) {

                if (wrap) {

                    // 循环到最后一项。
                    list.selected = list.size() - 1;
                } else {

                    list.selected = 0;
                }
            }
        } else {

            list.selected++;
            if (list.selected >= list.size()) {

                if (wrap) {

                    // 循环到第一项。
                    list.selected = 0;
                } else {

                    list.selected = list.size() - 1;
                }
            }
        }

        // 当列表项多于可见数量时调整可见范围。
        // The view is scrolled only when there are more items than fit.
        if (list != null && list.size() > list.pageSize) {

            if (up) {

                // Keeps the cursor more than margin items below the top edge when moving up.
                // Reaching the last item, as after wrapping, shows the final page.
                if (list.selected - list.firstShown <= margin) {

                    list.firstShown = list.selected - margin;
                }

                if (list.selected == list.size() - 1) {

                    list.firstShown = list.selected - list.pageSize + 1;
                }

                if (list.firstShown < 0) {

                    list.firstShown = 0;
                }

                list.lastShown = list.firstShown + list.pageSize - 1;

                if (list.lastShown >= list.size()) {

                    list.lastShown = list.size() - 1;
                }
            } else {

                // Moving down keeps margin items from the bottom edge. Wrapping to 0 resets the
                // view to the first page.
                if (list.lastShown - list.selected <= margin) {

                    list.lastShown = list.selected + margin;
                }

                if (list.selected == 0) {

                    list.lastShown = list.selected + list.pageSize - 1;
                }

                if (list.lastShown >= list.size()) {

                    list.lastShown = list.size() - 1;
                }

                list.firstShown = list.lastShown - list.pageSize + 1;
                if (list.firstShown <= 0) {

                    list.firstShown = 0;
                }
            }
        }

    }

    /**
     * Writes a 32-bit integer into a byte array, big-endian.
     * 
     * @param bytes the byte array to write
     * @param offset the offset of the integer
     * @param value the integer
     */
    public static void writeIntBe(byte[] bytes, int offset, int value) {

        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) (value);
    }

    /**
     * 通过获取字节读取一个32位的整数。
     * 
     * @param bytes 字节数组。
     * @param offset 数组中所需要的32位的整数的偏移量。
     * @return 指定数组中读取一个整数。
     */
    public static int readIntBe(byte[] bytes, int offset) {

        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * 确定指定字节数组位置的CRC32校验和。
     * 
     * @param buffer 包含的数据。
     * @param offset 数组中的起始偏移量。
     * @param length 要读取的字节数。
     * @return CRC32校验和。
     */
    public static int crc32(byte[] buffer, int offset, int length) {

        // Standard CRC-32: start from all ones and invert at the end. The & 0xff masks the sign
        // extension of the byte.
        int crc = 0xffffffff;

        for (int i = offset; i < length + offset; i++) {

            crc = crcTable[(crc ^ buffer[i]) & 0xff] ^ (crc >>> 8);
        }

        return ~crc;
    }

    /**
     * 确定一个整数数组的最大值。
     * 
     * @param values 要评估的值数组。
     * @return 从指定的数组的最大值。
     */
    public static int maxOf(int values[]) {

        // An empty array returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;

        for (int j = 0; j < values.length; j++) {

            max = Math.max(max, values[j]);
        }

        return max;
    }

    /**
     * 从一个整数数组的最小值。
     * 
     * @param values 要评估的值数组。
     * @return 从指定的数组的最小数。
     */
    public static int minOf(int values[]) {

        // An empty array returns Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;

        for (int j = 0; j < values.length; j++) {

            min = Math.min(min, values[j]);
        }

        return min;
    }
}
