/*
 * Reads files packed into a resource archive. An index resource, named by the archive argument,
 * starts with a five-byte signature and lists groups of entries keyed by a hash of the file name.
 * Numbered part resources, named as the archive plus "." and a two-digit number, hold the data.
 * openStream finds the entry, stores its part number, offset and size in the static fileInfo, and
 * returns a stream positioned at the data. readBytes and loadImage then read getFileSize() bytes,
 * so that size is only meaningful right after openStream for the same file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class JfsArchive {
    /**
     * Part number, offset and size of the last lookup; all three are -1 when the signature does
     * not match.
     */
    private static int[] fileInfo;
    private static String archivePath = "/map/map.JFS";

    public static final Image loadImage(final String fileName, final String archive) {
        try {
            // readBytes runs first among the arguments, so getFileSize reads the size it has just
            // set; any failure gives null.
            return Image.createImage(readBytes(fileName, archive), 0, getFileSize());
        } catch (Exception ex) {
            return null;
        }
    }

    public static final byte[] readBytes(final String fileName, final String archive) {
        byte[] bytes = null;
        try {
            DataInputStream stream;
            // A missing file or a zero size gives null.
            if ((stream = openStream(fileName, archive)) == null || getFileSize() <= 0) {
                return null;
            }
            bytes = new byte[getFileSize()];
            stream.readFully(bytes);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        return bytes;
    }

    public static final DataInputStream openStream(final String fileName, final String archive) {
        JfsArchive.archivePath = archive;
        // Reset before the search, so a failed lookup cannot report the previous file's size.
        JfsArchive.fileInfo = new int[]{-1, -1, -1};
        final String lowerCase = fileName.toLowerCase();
        // hash of the lower-cased name, ignoring a leading slash
        int hash = 0;
        int start = 0;
        if (lowerCase.charAt(0) == '/') {
            start = 1;
        }
        for (int i = start; i < lowerCase.length(); ++i) {
            // hash = hash * 33 + char, wrapping on int overflow: "ab" gives 97 and then 97 * 33 +
            // 98 = 3299, and "/ab" gives the same value because the slash is skipped.
            hash = (hash << 5) + hash + (lowerCase.charAt(i) & '\uffff');
        }
        try {
            // Resources are resolved through the String class's getResourceAsStream.
            final DataInputStream indexStream = new DataInputStream("a".getClass().getResourceAsStream(JfsArchive.archivePath));
            final byte[] bytes = {71, 84, 83, 80, 67};
            int i = 0;
            // A mismatch within the first five bytes leaves fileInfo at -1, so the lookup fails.
            while (i < 5 && indexStream.read() == bytes[i]) {
                ++i;
            }
            if (i >= 5) {
                // Four bytes after the signature are skipped before the one-byte group count.
                indexStream.read();
                indexStream.read();
                indexStream.skipBytes(2);
                final int groupCount = indexStream.read() & 0xFF;
                int group = 0;
                int offset = 0;
                int size = 0;
                // each group lists entries of a little-endian name hash followed by offset and size
                search:
                while (group < groupCount) {
                    // Entry count is a 16-bit little-endian value.
                    final int entryCount = (indexStream.read() & 0xFF) | ((indexStream.read() & 0xFF) << 8);
                    for (int j = 0; j < entryCount; ++j) {
                        final int byte0 = indexStream.read();
                        final int byte1 = indexStream.read();
                        final int byte2 = indexStream.read();
                        final int byte3 = indexStream.read();
                        // A -1 from any read raises EOFException, which is caught below, leaving
                        // fileInfo unchanged.
                        if ((byte0 | byte1 | byte2 | byte3) < 0) {
                            throw new EOFException();
                        }
                        if ((byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0 == hash) {
                            offset = readInt32(indexStream);
                            size = readInt32(indexStream);
                            break search;
                        }
                        // A non-matching entry skips its 8 bytes of offset and size.
                        indexStream.skipBytes(8);
                    }
                    ++group;
                }
                // Groups count from 0 while parts count from 1, so a hit in group 0 reads part 01.
                // With no hit, offset and size stay 0, and the size check below fails.
                fileInfo[0] = group + 1;
                fileInfo[1] = offset;
                fileInfo[2] = size;
            }
            indexStream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("jfs::locatFile()   Error::").append(ex.getMessage()).toString());
        }
        if (fileInfo != null && fileInfo[2] > 0) {
            // The part number is padded to two digits: 3 gives "03", while 12 stays "12".
            final String partNumber = (fileInfo[0] < 10) ? new StringBuffer().append("0").append(fileInfo[0]).toString() : String.valueOf(fileInfo[0]);
            final String partPath = new StringBuffer().append(JfsArchive.archivePath).append(".").append(partNumber).toString();
            try {
                final DataInputStream partStream = new DataInputStream("a".getClass().getResourceAsStream(partPath));
                // Skipping offset bytes leaves the stream at the file's first data byte.
                partStream.skipBytes(fileInfo[1]);
                System.gc();
                return partStream;
            } catch (Exception ex2) {
                return null;
            }
        }
        System.out.println(new StringBuffer().append("jfs::getFileStream  Error!  do not find the fileName ").append(fileName).toString());
        return null;
    }

    private static final int readInt32(final DataInputStream stream) throws IOException {
        // Reads a little-endian 32-bit value; the top byte needs no mask, since shifting by 24
        // keeps only its low eight bits.
        return (stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8) | ((stream.read() & 0xFF) << 16) | (stream.read() << 24);
    }

    private static int getFileSize() {
        // Before any lookup, fileInfo is null and the size is 0.
        if (fileInfo == null) {
            return 0;
        }
        return fileInfo[2];
    }
}
