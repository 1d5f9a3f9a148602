/*
 * Parses a binary sprite description from a classpath resource or a JFS archive into lookup
 * tables, loads the PNG images it names, and draws any entry of a sprite with mirroring and
 * clipping. Every constructor calls load first, because loadImages needs the image paths that load
 * reads. Coordinates live in one shared pair table that cells, groups and anchors refer to by pair
 * number. Images sit in a static, reference-counted cache shared by all instances: each load adds
 * a reference, and release drops them. Lookups take a sprite id, follow parent links to a group
 * that owns entries, and return -1 for unknown ids or entries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap
{
    // Shared image cache, stored as (path, reference count, image) triples
    private static ObjectList cache;
    /**
     * Pair n has x at 2n and y at 2n+1. Cells, groups and anchors store n, never a raw coordinate.
     */
    private short[] coordPairs;
    /**
     * Two pair numbers. The first is the anchor that draw and the position getters subtract; the
     * second is reached only through codes 3 and 4 of getAnchorValue.
     */
    private short[] anchorIndices;
    /**
     * Per group: [0][0] holds flip, id and parent; [1] holds one row per entry (flip, a value,
     * position pair number, cell index); [2] holds the part triples of each entry. For groups that
     * have a parent, [1] and [2] stay null.
     */
    private short[][][][] groups;
    /**
     * Five shorts per part: flip bits, image index, source pair, size pair and offset pair.
     */
    private short[][] cells;
    /**
     * Per cell, the right and bottom edges reached by its parts, at 2i and 2i+1.
     */
    private short[] extents;
    private String[] imagePaths;
    private Image[] images;
    /**
     * Clip rectangle of the most recent draw call, overwritten on every call.
     */
    private int originX;
    private int originY;
    private int regionWidth;
    private int regionHeight;
    /**
     * Directory of the data file, including its trailing slash. Image names are resolved against
     * it.
     */
    private String basePath;

    /**
     * Reads both the data and the images from the classpath, without recolouring.
     */
    public TileMap( final String spritePath )
    {
        this.load( spritePath, null );
        this.loadImages( null, null, null, null );
    }

    public TileMap( final String spritePath, final String archivePath )
    {
        this.load( spritePath, archivePath );
        this.loadImages( archivePath, null, null, null );
    }

    /**
     * The three array arguments turn on recolouring; if any of them is null, the images load as
     * they are.
     */
    public TileMap( final String spritePath, final String archivePath, final String[] suffixes, final int[][] palettes, final byte[] paletteIndices )
    {
        this.load( spritePath, archivePath );
        this.loadImages( archivePath, suffixes, palettes, paletteIndices );
    }

    /**
     * Empties the cache for every instance without consulting reference counts.
     */
    public static void clearCache()
    {
        TileMap.cache.clear();
    }

    /**
     * After the first call imagePaths is null, so a second call leaves the cache untouched.
     */
    public final void release()
    {
        this.extents = null;
        this.anchorIndices = null;
        this.coordPairs = null;
        this.cells = null;
        this.groups = null;
        this.images = null;
        if ( this.imagePaths != null )
        {
            for ( int i = 0; i < this.imagePaths.length; ++i )
            {
                final int index;
                final int refCount;
                // For a recoloured image, imagePaths holds the recolour key that loadImages wrote,
                // so the matching cache entry is found. A count of 3 drops to 2; a count of 1
                // removes the whole entry, so the next loader reads the image again.
                if ( ( refCount = getRefCount( index = this.findCacheIndex( this.imagePaths[i] ) ) ) == 1 )
                {
                    // Remove the path, count and image of this cache entry
                    for ( int j = 0; j < 3; ++j )
                    {
                        TileMap.cache.removeAt( index * 3 );
                    }
                }
                else
                {
                    setRefCount( refCount - 1, index );
                }
            }
        }
        this.imagePaths = null;
    }

    /**
     * Reads in a fixed order: image names, coordinate pairs, two anchor indices, cells, then
     * groups. Multi-byte values are little-endian shorts. An IOException is printed and swallowed,
     * and any table not yet read stays null.
     */
    private void load( final String path, final String archivePath )
    {
        try
        {
            DataInputStream stream;
            if ( archivePath == null )
            {
                // "v".getClass() is String.class, so the path must start with a slash to resolve
                // from the classpath root.
                stream = new DataInputStream( "v".getClass().getResourceAsStream( path ) );
            }
            else
            {
                stream = JfsArchive.openStream( path, archivePath );
            }
            // The first 9 bytes are skipped without being read.
            stream.skipBytes(9);
            final char[] charArray = path.toCharArray();
            int slash = -1;
            // Finds the last slash. "/map/a/b.bin" gives the base path "/map/a/", and a path with
            // no slash gives an empty base.
            for ( int i = charArray.length - 1; i >= 0; --i )
            {
                if ( charArray[i] == '/' )
                {
                    slash = i;
                    break;
                }
            }
            this.basePath = path.substring( 0, slash + 1 );
            // The image count is one unsigned byte. Each name is a length byte, six skipped bytes,
            // then that many 16-bit characters.
            this.imagePaths = new String[stream.read()];
            for ( int i = 0; i < this.imagePaths.length; ++i )
            {
                String name = "";
                final int nameLength = stream.read();
                stream.skipBytes(6);
                for ( int j = 0; j < nameLength; ++j )
                {
                    name = new StringBuffer().append( name ).append( (char)readShort( stream ) ).toString();
                }
                // Names are stored without an extension, so ".png" is appended here.
                this.imagePaths[i] = new StringBuffer().append( this.basePath ).append( name ).append( ".png" ).toString();
            }
            // Coordinates are stored as (x, y) pairs, so the table holds twice the pair count; other
            // tables index it by pair number, doubled.
            this.coordPairs = new short[( readShort( stream ) << 1 )];
            for ( int k = 0; k < this.coordPairs.length; ++k )
            {
                this.coordPairs[k] = readShort( stream );
            }
            this.anchorIndices = new short[2];
            for ( int l = 0; l < this.anchorIndices.length; ++l )
            {
                this.anchorIndices[l] = readShort( stream );
            }
            // Each cell starts with a one-byte part count, followed by two single bytes and three
            // pair numbers per part.
            this.cells = new short[readShort( stream )][];
            for ( int i = 0; i < this.cells.length; ++i )
            {
                this.cells[i] = new short[stream.read() * 5];
                for ( int j = 0; j < this.cells[i].length / 5; ++j )
                {
                    this.cells[i][j * 5] = (short)stream.read();
                    this.cells[i][j * 5 + 1] = (short)stream.read();
                    this.cells[i][j * 5 + 2] = readShort( stream );
                    this.cells[i][j * 5 + 3] = readShort( stream );
                    this.cells[i][j * 5 + 4] = readShort( stream );
                }
            }
            // Extents are computed once here instead of being stored. Parts at x=0 with w=16 and
            // at x=10 with w=20 give a width of 30. Starting from 0 keeps negative offsets from
            // shrinking the extent.
            this.extents = new short[this.cells.length << 1];
            for ( int i = 0; i < this.cells.length; ++i )
            {
                short maxX = 0;
                short maxY = 0;
                for ( int j = 0; j < this.getCellPartCount( i ); ++j )
                {
                    final short cellX = this.getCellValue( i, j, (byte)7 );
                    final short cellY = this.getCellValue( i, j, (byte)8 );
                    final short cellW = this.getCellValue( i, j, (byte)5 );
                    final short cellH = this.getCellValue( i, j, (byte)6 );
                    if ( cellX + cellW > maxX )
                    {
                        maxX = (short)( cellX + cellW );
                    }
                    if ( cellY + cellH > maxY )
                    {
                        maxY = (short)( cellY + cellH );
                    }
                }
                this.extents[i << 1] = maxX;
                this.extents[( i << 1 ) + 1] = maxY;
            }
            // Each group header is a signed flip byte, the id, the parent id and an entry count.
            // The count is read for every group, but entry data follows only for groups whose
            // parent is -1.
            this.groups = new short[readShort( stream )][3][][];
            for ( int i = 0; i < this.groups.length; ++i )
            {
                this.groups[i][0] = new short[1][3];
                this.groups[i][0][0][0] = (short)stream.readByte();
                this.groups[i][0][0][1] = readShort( stream );
                this.groups[i][0][0][2] = readShort( stream );
                final short entryCount = readShort( stream );
                // Only groups without a parent carry their own entries
                if ( this.groups[i][0][0][2] == -1 )
                {
                    this.groups[i][1] = new short[entryCount][4];
                    this.groups[i][2] = new short[entryCount][];
                    for ( int j = 0; j < this.groups[i][1].length; ++j )
                    {
                        // Each entry reads a flip byte, a value byte, its signed part count byte,
                        // the position pair and the cell index, followed by its part triples of
                        // one byte and two pair numbers.
                        this.groups[i][1][j][0] = (short)stream.readByte();
                        this.groups[i][1][j][1] = (short)stream.readByte();
                        this.groups[i][2][j] = new short[stream.readByte() * 3];
                        this.groups[i][1][j][2] = readShort( stream );
                        this.groups[i][1][j][3] = readShort( stream );
                        for ( int k = 0; k < this.groups[i][2][j].length / 3; ++k )
                        {
                            this.groups[i][2][j][k * 3] = (short)stream.readByte();
                            this.groups[i][2][j][k * 3 + 1] = readShort( stream );
                            this.groups[i][2][j][k * 3 + 2] = readShort( stream );
                        }
                    }
                }
            }
            stream.close();
        }
        catch ( IOException ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Because the id is resolved through its parents, a child id reports its parent's entry count.
     */
    public final short getEntryCount( final int spriteId )
    {
        final int sprite;
        if ( ( sprite = this.resolveSprite( spriteId ) ) == -1 )
        {
            return -1;
        }
        return this.getHeaderValue( sprite, (byte)4 );
    }

    /**
     * Returns -1 for an unknown sprite, an entry out of range or an entry whose cell index is -1.
     * Codes 2 and 3 return the first pair relative to the anchor, and codes 4 and 5 return the
     * second pair unchanged. The part index is used without a range check.
     */
    public final short getPartAttribute( final int spriteId, final int entry, final int part, final byte attribute )
    {
        final int sprite;
        if ( ( sprite = this.resolveSprite( spriteId ) ) == -1 || this.getEntryValue( sprite, entry, (byte)5 ) == -1 )
        {
            return -1;
        }
        switch ( attribute )
        {
            case 1:
                return this.groups[sprite][2][entry][part * 3];
            case 2:
                return (short)( this.coordPairs[this.groups[sprite][2][entry][part * 3 + 1] << 1] - this.getAnchorValue( (byte)1 ) );
            case 3:
                return (short)( this.coordPairs[( this.groups[sprite][2][entry][part * 3 + 1] << 1 ) + 1] - this.getAnchorValue( (byte)2 ) );
            case 4:
                return this.coordPairs[this.groups[sprite][2][entry][part * 3 + 2] << 1];
            case 5:
                return this.coordPairs[( this.groups[sprite][2][entry][part * 3 + 2] << 1 ) + 1];
            default:
                return -1;
        }
    }

    public final short getPartCount( final int spriteId, final int entry )
    {
        final int sprite;
        if ( ( sprite = this.resolveSprite( spriteId ) ) != -1 && this.getEntryValue( sprite, entry, (byte)5 ) != -1 )
        {
            // Parts are stored as triples, so the length divided by 3 is the part count.
            return (short)( this.groups[sprite][2][entry].length / 3 );
        }
        return -1;
    }

    /**
     * Codes 1 and 2 give the entry position relative to the anchor: an entry at (40,30) with the
     * anchor at (32,32) gives (8,-2). Codes 3 and 4 give the width and height of its cell from
     * extents, or -1 when there is no cell.
     */
    public final short getEntryAttribute( final int spriteId, final int entry, final byte attribute )
    {
        final int sprite;
        if ( ( sprite = this.resolveSprite( spriteId ) ) == -1 )
        {
            return -1;
        }
        final short cellIndex = this.getEntryValue( sprite, entry, (byte)5 );
        switch ( attribute )
        {
            case 1:
                return (short)( this.getEntryValue( sprite, entry, (byte)3 ) - this.getAnchorValue( (byte)1 ) );
            case 2:
                return (short)( this.getEntryValue( sprite, entry, (byte)4 ) - this.getAnchorValue( (byte)2 ) );
            case 3:
                if ( cellIndex != -1 )
                {
                    return this.extents[cellIndex << 1];
                }
                break;
            case 4:
                if ( cellIndex != -1 )
                {
                    return this.extents[( cellIndex << 1 ) + 1];
                }
                break;
            case 5:
                return this.getEntryValue( sprite, entry, (byte)2 );
            default:
                break;
        }
        return -1;
    }

    /**
     * Places the entry so that x,y lands on the anchor, then draws each part of its cell. Every
     * part is clipped to a rectangle that starts at the entry origin plus the clip offset and
     * measures the cell size plus the extra width and height. The clip of the last drawn part
     * stays set on graphics after return.
     */
    public final void draw( final Graphics graphics, final int x, final int y, final int spriteId, final int entry, final int clipOffsetX, final int clipOffsetY, final int clipExtraWidth, final int clipExtraHeight )
    {
        final int sprite;
        if ( ( sprite = this.resolveSprite( spriteId ) ) == -1 )
        {
            return;
        }
        if ( this.getEntryValue( sprite, entry, (byte)5 ) == -1 )
        {
            return;
        }
        // The flip comes from the requested group itself, not the resolved one, so a child group
        // can mirror its parent's entries.
        final short spriteFlip = this.getHeaderValue( this.findSpriteIndex( spriteId ), (byte)1 );
        final short entryFlip = this.getEntryValue( sprite, entry, (byte)1 );
        final short cellIndex = this.getEntryValue( sprite, entry, (byte)5 );
        final short anchorX = this.getAnchorValue( (byte)1 );
        final short anchorY = this.getAnchorValue( (byte)2 );
        final short width = this.getEntryAttribute( spriteId, entry, (byte)3 );
        final short height = this.getEntryAttribute( spriteId, entry, (byte)4 );
        this.regionWidth = width + clipExtraWidth;
        this.regionHeight = height + clipExtraHeight;
        final short partCount = this.getCellPartCount( cellIndex );
        for ( int part = 0; part < partCount; ++part )
        {
            final short entryX = this.getEntryValue( sprite, entry, (byte)3 );
            final short entryY = this.getEntryValue( sprite, entry, (byte)4 );
            final short cellX = this.getCellValue( cellIndex, part, (byte)7 );
            final short cellY = this.getCellValue( cellIndex, part, (byte)8 );
            final short srcX = this.getCellValue( cellIndex, part, (byte)3 );
            final short srcY = this.getCellValue( cellIndex, part, (byte)4 );
            final short cellW = this.getCellValue( cellIndex, part, (byte)5 );
            final short cellH = this.getCellValue( cellIndex, part, (byte)6 );
            final short cellFlip = this.getCellValue( cellIndex, part, (byte)1 );
            final Image image = this.images[this.getCellValue( cellIndex, part, (byte)2 )];
            // With x=100, anchorX=32 and entryX=40, the entry's left edge lands at 108.
            this.originX = x - ( anchorX - entryX ) + clipOffsetX;
            this.originY = y - ( anchorY - entryY ) + clipOffsetY;
            int drawX;
            int drawY;
            // Bit 0 mirrors horizontally, bit 1 vertically
            switch ( spriteFlip ^ entryFlip )
            {
                // Flip 0 draws as stored. Flip 1 mirrors horizontally inside the cell width: with
                // width 30, cellX 0 and cellW 16, the part moves to offset 14. Flip 2 does the
                // same vertically, and flip 3 does both.
                case 0:
                    drawX = x - ( anchorX - entryX ) + cellX;
                    drawY = y - ( anchorY - entryY ) + cellY;
                    break;
                case 1:
                    drawX = x - ( anchorX - entryX ) + ( width - cellX - cellW );
                    drawY = y - ( anchorY - entryY ) + cellY;
                    break;
                case 2:
                    drawX = x - ( anchorX - entryX ) + cellX;
                    drawY = y - ( anchorY - entryY ) + ( height - cellY - cellH );
                    break;
                case 3:
                    drawX = x - ( anchorX - entryX ) + ( width - cellX - cellW );
                    drawY = y - ( anchorY - entryY ) + ( height - cellY - cellH );
                    break;
                default:
                    drawX = 0;
                    drawY = 0;
                    break;
            }
            // The three XORed flip bits choose the drawRegion transform: 1 maps to TRANS_MIRROR, 2
            // to TRANS_MIRROR_ROT180, which is a vertical flip, and 3 to TRANS_ROT180.
            final byte transform = (byte)( spriteFlip ^ entryFlip ^ cellFlip );
            // Parts outside the clip rectangle are skipped; the rest are clipped to where they
            // overlap it.
            if ( GameUtil.rectsIntersect( this.originX, this.originY, this.regionWidth, this.regionHeight, drawX, drawY, cellW, cellH ) )
            {
                final int left = Math.max( drawX, this.originX );
                final int top = Math.max( drawY, this.originY );
                graphics.setClip( left, top, Math.min( drawX + cellW, this.originX + this.regionWidth ) - left, Math.min( drawY + cellH, this.originY + this.regionHeight ) - top );
                switch ( transform )
                {
                    case 0:
                        graphics.drawRegion( image, srcX, srcY, cellW, cellH, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT );
                        break;
                    case 1:
                        graphics.drawRegion( image, srcX, srcY, cellW, cellH, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT );
                        break;
                    case 2:
                        graphics.drawRegion( image, srcX, srcY, cellW, cellH, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT );
                        break;
                    case 3:
                        graphics.drawRegion( image, srcX, srcY, cellW, cellH, Sprite.TRANS_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * New entries start with a count of 1 and always go at the end, so callers take their index as
     * cacheSize() - 1.
     */
    private static void cacheImage( final String key, final Image image )
    {
        TileMap.cache.add( key );
        TileMap.cache.add( new Integer( 1 ) );
        TileMap.cache.add( image );
    }

    /**
     * Returns the entry number, not the list position: a key stored at list position 6 returns 2.
     */
    private int findCacheIndex( final String key )
    {
        int slot = 0;
        int index = 0;
        while ( slot < TileMap.cache.size() )
        {
            if ( ( (String)TileMap.cache.get( index * 3 ) ).equals( key ) )
            {
                return index;
            }
            slot += 3;
            ++index;
        }
        return -1;
    }

    private static int getRefCount( final int index )
    {
        return (Integer)TileMap.cache.get( index * 3 + 1 );
    }

    private static void setRefCount( final int count, final int index )
    {
        TileMap.cache.set( new Integer( count ), index * 3 + 1 );
    }

    private static Image getCachedImage( final int index )
    {
        return (Image)TileMap.cache.get( index * 3 + 2 );
    }

    private static int cacheSize()
    {
        return TileMap.cache.size() / 3;
    }

    /**
     * With recolouring, the first suffix that a path ends with picks the palette. Colours from
     * palettes[0] are replaced by those from palettes[paletteIndices[j]], and the result is cached
     * under the path, the marker and the palette index.
     */
    private void loadImages( final String archivePath, final String[] suffixes, final int[][] palettes, final byte[] paletteIndices )
    {
        final String recolorMarker = "_o1x_";
        this.images = new Image[this.imagePaths.length];
        if ( suffixes != null && palettes != null && paletteIndices != null )
        {
            final PngImage pngImage = new PngImage();
            for ( int i = 0; i < this.imagePaths.length; ++i )
            {
                int j = 0;
                while ( j < suffixes.length && !this.imagePaths[i].endsWith( suffixes[j] ) )
                {
                    ++j;
                }
                if ( j < suffixes.length )
                {
                    // Recolored copies are cached under the path plus the palette index
                    final String key = new StringBuffer().append( this.imagePaths[i] ).append( recolorMarker ).append( paletteIndices[j] ).toString();
                    int index;
                    if ( ( index = this.findCacheIndex( key ) ) != -1 )
                    {
                        setRefCount( getRefCount( index ) + 1, index );
                    }
                    else
                    {
                        if ( archivePath == null )
                        {
                            pngImage.loadResource( this.imagePaths[i] );
                        }
                        else
                        {
                            pngImage.loadFromArchive( this.imagePaths[i], archivePath );
                        }
                        pngImage.replaceColors( palettes[0], palettes[paletteIndices[j]] );
                        cacheImage( key, pngImage.toImage() );
                        index = cacheSize() - 1;
                    }
                    this.images[i] = getCachedImage( index );
                    // Storing the key lets release find and decrement the recoloured entry rather
                    // than the plain path.
                    this.imagePaths[i] = key;
                }
                else
                {
                    // Images that match no suffix are shared by plain path with every other
                    // instance.
                    this.images[i] = this.loadImage( this.imagePaths[i], archivePath );
                }
            }
            return;
        }
        for ( int i = 0; i < this.imagePaths.length; ++i )
        {
            this.images[i] = this.loadImage( this.imagePaths[i], archivePath );
        }
    }

    /**
     * On a cache hit, the count goes up and the cached image is returned. On a miss without an
     * archive, a failed createImage is retried as "/map" plus the path without its first four
     * characters ("/abc/x.png" becomes "/map/x.png"), and then from "/map/map.JFS". With an
     * archive, a null result falls back to "/map/map.JFS".
     */
    private Image loadImage( final String path, final String archivePath )
    {
        int index;
        if ( ( index = this.findCacheIndex( path ) ) != -1 )
        {
            setRefCount( getRefCount( index ) + 1, index );
        }
        else
        {
            if ( archivePath == null )
            {
                try
                {
                    cacheImage( path, Image.createImage( path ) );
                }
                catch ( Exception ex )
                {
                    try
                    {
                        cacheImage( path, Image.createImage( new StringBuffer().append( "/map" ).append( path.substring( 4, path.length() ) ).toString() ) );
                    }
                    catch ( IOException ex2 )
                    {
                        cacheImage( path, JfsArchive.loadImage( path.substring( 4, path.length() ), "/map/map.JFS" ) );
                    }
                }
            }
            else
            {
                final Image image;
                if ( ( image = JfsArchive.loadImage( path, archivePath ) ) != null )
                {
                    cacheImage( path, image );
                }
                else
                {
                    cacheImage( path, JfsArchive.loadImage( path.substring( 4, path.length() ), "/map/map.JFS" ) );
                }
            }
            index = cacheSize() - 1;
        }
        return getCachedImage( index );
    }

    /**
     * Codes 1 and 2 give the first anchor's x and y; codes 3 and 4 give the second's.
     */
    private short getAnchorValue( final byte attribute )
    {
        switch ( attribute )
        {
            case 1:
                return this.coordPairs[this.anchorIndices[0] << 1];
            case 2:
                return this.coordPairs[( this.anchorIndices[0] << 1 ) + 1];
            case 3:
                return this.coordPairs[this.anchorIndices[1] << 1];
            case 4:
                return this.coordPairs[( this.anchorIndices[1] << 1 ) + 1];
            default:
                return -1;
        }
    }

    /**
     * Returns -1 when the entry index is out of range. Codes: 1 flip, 2 value, 3 and 4 position, 5
     * cell index.
     */
    private short getEntryValue( final int sprite, final int entry, final byte attribute )
    {
        if ( entry < 0 || entry >= this.groups[sprite][1].length )
        {
            return -1;
        }
        switch ( attribute )
        {
            case 1:
                return this.groups[sprite][1][entry][0];
            case 2:
                return this.groups[sprite][1][entry][1];
            case 3:
                return this.coordPairs[this.groups[sprite][1][entry][2] << 1];
            case 4:
                return this.coordPairs[( this.groups[sprite][1][entry][2] << 1 ) + 1];
            case 5:
                return this.groups[sprite][1][entry][3];
            default:
                return -1;
        }
    }

    /**
     * Codes: 1 flip, 2 id, 3 parent, 4 entry count. Code 4 needs a group that has no parent.
     */
    private short getHeaderValue( final int sprite, final byte attribute )
    {
        switch ( attribute )
        {
            case 1:
                return this.groups[sprite][0][0][0];
            case 2:
                return this.groups[sprite][0][0][1];
            case 3:
                return this.groups[sprite][0][0][2];
            case 4:
                return (short)this.groups[sprite][1].length;
            default:
                return -1;
        }
    }

    /**
     * Codes 3 and 4 give the source position in the image, 5 and 6 the size, and 7 and 8 the
     * offset within the entry. Neither cell nor part is range-checked.
     */
    private short getCellValue( final int cell, final int part, final byte attribute )
    {
        switch ( attribute )
        {
            case 1:
                return this.cells[cell][part * 5];
            case 2:
                return this.cells[cell][part * 5 + 1];
            case 3:
                return this.coordPairs[this.cells[cell][part * 5 + 2] << 1];
            case 4:
                return this.coordPairs[( this.cells[cell][part * 5 + 2] << 1 ) + 1];
            case 5:
                return this.coordPairs[this.cells[cell][part * 5 + 3] << 1];
            case 6:
                return this.coordPairs[( this.cells[cell][part * 5 + 3] << 1 ) + 1];
            case 7:
                return this.coordPairs[this.cells[cell][part * 5 + 4] << 1];
            case 8:
                return this.coordPairs[( this.cells[cell][part * 5 + 4] << 1 ) + 1];
            default:
                return -1;
        }
    }

    /**
     * Returns -1 for an out-of-range cell, so the part loop in draw runs zero times.
     */
    private short getCellPartCount( final int cell )
    {
        if ( cell >= this.cells.length | cell < 0 )
        {
            return -1;
        }
        return (short)( this.cells[cell].length / 5 );
    }

    // Follows the parent chain until a group without a parent is reached
    private int resolveSprite( int spriteId )
    {
        int sprite;
        while ( ( sprite = this.findSpriteIndex( spriteId ) ) != -1 )
        {
            final short parent;
            if ( ( parent = this.getHeaderValue( sprite, (byte)3 ) ) == -1 )
            {
                return sprite;
            }
            spriteId = parent;
        }
        return -1;
    }

    // Binary search over the group ids
    private int findSpriteIndex( final int id )
    {
        int low = 0;
        int high = (short)this.groups.length - 1;
        while ( low <= high )
        {
            final int mid = low + high >> 1;
            final short value = this.getHeaderValue( mid, (byte)2 );
            if ( id < value )
            {
                high = mid - 1;
                continue;
            }
            if ( id <= value )
            {
                return mid;
            }
            low = mid + 1;
        }
        return -1;
    }

    // Reads a little-endian 16-bit value
    private static short readShort( final DataInputStream stream ) throws IOException
    {
        final int low = stream.read();
        final int high = stream.read();
        if ( low != -1 && high != -1 )
        {
            return (short)( low & 0xff | high << 8 );
        }
        throw new EOFException();
    }

    /**
     * The cache exists before any instance is built and is shared by all of them.
     */
    static
    {
        TileMap.cache = new ObjectList();
    }
}
