/*
 * Loads a layered 2D map from a packed archive and draws it with Java ME graphics on a 16-pixel
 * tile grid. load reads a resource table of PNG images and .j10 sprite sources, a shared table of
 * short coordinate pairs and per-layer settings, then parses only the requested layer blocks into
 * tile grids, object lists and animators. Layer 0 goes through paintView into an offscreen buffer
 * that wraps in both directions, so scrolling repaints only newly exposed rows and columns, with
 * one object layer's static images optionally baked in. Other layers are drawn straight to the
 * target with drawLayer. load must run before any drawing call, and release drops the loaded
 * arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import dream.GameData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap2 {
	/**
	 * The buffer is the view size plus 32, rounded down to a multiple of 16, so it keeps at least
	 * 17 spare pixels beyond the view in each direction; for example a width of 170 gives 202,
	 * rounded down to 192.
	 */
	public TileMap2(int width, int height, int unusedWidth, int unusedHeight) {
		bufferWidth = width + 32 & ~15;
		bufferHeight = height + 32 & ~15;
		frameBuffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = frameBuffer.getGraphics();
		tileWidth = 16;
		tileHeight = 16;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Clears the static image cache, which every instance shares, and drops the map arrays and
	 * counts, so drawing after this needs a fresh load.
	 */
	public final void release() {
		imageCache.clear();
		bufferGraphics = null;
		frameBuffer = null;
		coordPairs = null;
		layerData = null;
		layerInfo = null;
		cellFlags = null;
		cellValues = null;
		tileImages = null;
		animators = null;
		animatorCount = 0;
		imageCount = 0;
		spriteCount = 0;
	}

	/**
	 * layerInfo holds seven rows of layerCount ints, read as row * layerCount + layer. Row 0 is
	 * the layer type, 2 and 3 come from the layer block, 4 is the fill colour, 5 is extra and 6 is
	 * the fill flag.
	 */
	private int layerType(int layer) {
		return layerInfo[0 * layerCount + layer];
	}

	/**
	 * The grid size is the coordinate pair whose index the layer block stored in info row 3: its
	 * first short is the row count and its second the column count.
	 */
	public final int getLayerRows(int layer) {
		return coordPairs[layerInfo[3 * layerCount + layer] << 1];
	}

	public final int getLayerCols(int layer) {
		return coordPairs[(layerInfo[3 * layerCount + layer] << 1) + 1];
	}

	/**
	 * Cells are stored row by row, with getLayerCols as the row length. For example, with 40
	 * columns, row 2, col 5 reads index 85. Only types 1 and 3 hold a tile grid.
	 */
	private int tileAt(int layer, int row, int col) {
		switch (layerType(layer)) {
		case 1:
		case 3:
			if (layer >= layerData.length ||
					row * getLayerCols(layer) + col >= layerData[layer].length) {
				throw new ArrayIndexOutOfBoundsException((new StringBuffer())
						.append(layer).append(", ").append(layerData.length)
						.append("; ")
						.append(row * getLayerCols(layer) + col)
						.append(", ").append(layerData[layer].length).toString());
			}

			return layerData[layer][row * getLayerCols(layer) + col];

		case 2:
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Object layers keep three ints per object, and the middle one is the cell entry index, so
	 * object 4 reads element 13. Any layer type other than 2 throws.
	 */
	private int objectCell(int layer, int index) {
		switch (layerType(layer)) {
		case 2:
			return layerData[layer][(index << 1) + index + 1];

		default:
			throw new IllegalArgumentException((new StringBuffer()).append("")
					.append(layer).append(", ").append(layerType(layer))
					.append(", ").append(layer).toString());
		}
	}

	/**
	 * Gives the flag byte of the cell entry that a grid cell refers to; tileAt already throws for
	 * layers that are not grids.
	 */
	private int cellFlagsAt(int layer, int row, int col) {
		return cellFlags[layer][tileAt(layer, row, col)];
	}

	private int cellFlagsByIndex(int layer, int index) {
		return cellFlags[layer][objectCell(layer, index)];
	}

	private short cellValue(int layer, int row, int col, int field) {
		int cell = tileAt(layer, row, col);
		int flags = cellFlagsAt(layer, row, col);
		return cellField(layer, field, flags, cell);
	}

	private short objectCellValue(int layer, int index, int field) {
		int flags = cellFlagsByIndex(layer, index);
		int cell = objectCell(layer, index);
		return cellField(layer, field, flags, cell);
	}

	/**
	 * Each cell entry owns four shorts starting at cell * 4. With flag 1, field 1 is the low bit
	 * of the first short, 2 the image index, 3 the offset pair index and 4 the size pair index.
	 * With flag 2, field 5 is the sprite id and 6 the sequence. Any other flag, or a field that
	 * does not belong to the flag, throws.
	 */
	private short cellField(int layer, int field, int flags, int cell) {
		switch (flags) {
		case 1:
			short k;

			switch (field) {
			case 1:
				k = (short) (cellValues[layer][cell << 2] & 1);
				break;

			case 2:
				k = cellValues[layer][(cell << 2) + 1];
				break;

			case 3:
				k = cellValues[layer][(cell << 2) + 2];
				break;

			case 4:
				k = cellValues[layer][(cell << 2) + 3];
				break;

			default:
				throw new IllegalArgumentException();
			}
			return k;

		case 2:
			short l;

			switch (field) {
			case 5:
				l = cellValues[layer][(cell << 2) + 1];
				break;

			case 6:
				l = cellValues[layer][(cell << 2) + 2];
				break;

			default:
				throw new IllegalArgumentException();
			}
			return l;

		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Ignores its first argument and always reads layer 1, which must be a type 3 value grid; with
	 * 30 columns, row 1 and col 2 read element 32.
	 */
	public final int layerCell(int unusedLayer, int row, int col) {
		switch (layerType(1)) {
		case 3:
			return layerData[1][row * getLayerCols(1) + col];

		case 1:
		case 2:
		default:
			throw new IllegalArgumentException((new StringBuffer())
					.append(layerType(1)).append(", ").append(1).toString());
		}
	}

	/**
	 * The layer type picks the path: type 1 draws the visible part of a tile grid, type 2 walks
	 * the object list, and type 3 draws nothing. The clip is left narrowed to the last drawn area,
	 * so callers reset it afterwards.
	 */
	public final void drawLayer(Graphics g, int layer, int unusedX, int unusedY, int scrollX, int scrollY, int viewW, int viewH,
			int mode) {
		switch (layerType(layer)) {
		case 1:
			int colStart;
			// Visible columns run from the one under scrollX to one past a full view, then get
			// clamped to the last column; scrollX 40 with viewW 176 gives columns 2 to 14.
			int colEnd = ((colStart = scrollX / tileWidth) + viewW / tileWidth) + 1;
			if (colEnd >= (getLayerCols(layer))) {
				colEnd = (getLayerCols(layer) - 1);
			}
			int rowStart;
			int rowEnd = ((rowStart = scrollY / tileHeight) + viewH / tileHeight)
			+ 1;
			if (rowEnd >= (getLayerRows(layer))) {
				rowEnd = (getLayerRows(layer) - 1);
			}
			int originX = 0 + colStart * tileWidth;
			int originY = 0 + rowStart * tileHeight;
			// The first column starts left of the view by scrollX mod 16 pixels, here 32 - 40 =
			// -8.
			int drawX = originX - scrollX;
			int drawY = originY - scrollY;
			// The fill colour, when enabled, covers the whole view before any tile is drawn, so
			// empty cells (-1) show it.
			fillBackground(g, layer, 0, 0, viewW, viewH);
			for (int row = rowStart; row <= rowEnd; row++) {
				for (int col = colStart; col <= colEnd; col++) {
					int tile;
					if ((tile = tileAt(layer, row, col)) != -1) {
						int flags = cellFlagsAt(layer, row, col);
						switch (flags) {
						case 0:
						default:
							break;

						case 1:
							// The offset pair shifts the whole image so that the wanted 16 by 16
							// piece falls inside the cell clip, and the rest of the image is cut
							// off.
							short cellIndex = cellValue(layer, row, col, 3);
							short offX = coordPairs[cellIndex << 1];
							short offY = coordPairs[(cellIndex << 1) + 1];
							g.setClip(drawX, drawY, tileWidth, tileHeight);
							g.clipRect(drawX, drawY, tileWidth, tileHeight);
							g.drawImage(
									tileImages[cellValue(layer, row, col, 2)],
									drawX - offX, drawY - offY, Graphics.TOP | Graphics.LEFT);
							break;

						case 2:
							animators[cellValue(layer, row, col, 5)].draw(g, drawX,
									drawY);
							break;
						}
					}
					drawX += tileWidth;
				}
				drawX = originX - scrollX;
				drawY += tileHeight;
			}
			break;

		// Objects are triples of animator index, cell entry index and position pair index. Mode 0
		// draws only static images, 1 only animations and 2 both; an unknown flag throws whatever
		// the mode.
		case 2:
			int[] cells = layerData[layer];
			int length = cells.length;
			Animator[] array = animators;
			int index = 0;
			int slot = 0;
			while (index < length) {
				int posPair = cells[index + 2];
				int dx = coordPairs[posPair << 1] - scrollX;
				int dy = coordPairs[(posPair << 1) + 1] - scrollY;
				switch (cellFlagsByIndex(layer, slot)) {
				case 1:
					if (mode != 0 && mode != 2)
						break;
					short srcPair = objectCellValue(layer, slot, 3);
					short offX = coordPairs[srcPair << 1];
					short offY = coordPairs[(srcPair << 1) + 1];
					short sizePair = objectCellValue(layer, slot, 4);
					short srcW = coordPairs[sizePair << 1];
					short srcH = coordPairs[(sizePair << 1) + 1];
					// A static image is skipped when it lies wholly outside a viewWidth by
					// viewHeight area, which uses the sizes set at construction rather than viewW
					// and viewH.
					if (dx + srcW >= 0 && dx <= viewWidth
							&& dy + srcH >= 0 && dy <= viewHeight) {
						g.setClip(dx, dy, srcW, srcH);
						g.clipRect(dx, dy, srcW, srcH);
						g.drawImage(tileImages[objectCellValue(layer, slot, 2)],
								dx - offX, dy - offY, Graphics.TOP | Graphics.LEFT);
					}
					break;

				case 2:
					if (mode != 1 && mode != 2)
						break;
					int animatorIndex = cells[index];
					// Every drawn animator advances one step per call, so its speed follows how
					// often the layer is drawn.
					array[animatorIndex].update();
					array[animatorIndex].draw(g, dx, dy);
					break;

				default:
					throw new IllegalArgumentException((new StringBuffer())
							.append("").append(cellFlagsByIndex(layer, slot))
							.append(", ").append(layer).append(", ")
							.append(slot).toString());
				}
				index += 3;
				slot++;
			}
			break;
		}
	}

	private void fillBackground(Graphics g, int layer, int x, int y, int w,
			int h) {
		// Fills only when the layer's fill flag is 1; the colour is restored afterwards but the
		// clip stays narrowed to the filled rectangle.
		if (layerInfo[6 * layerCount + layer] == 1) {
			int previousColor = g.getColor();

			g.setClip(x, y, w, h);
			g.clipRect(x, y, w, h);
			g.setColor(layerInfo[4 * layerCount + layer]);
			g.fillRect(x, y, w, h);
			g.setColor(previousColor);
		}
	}

	/**
	 * ids lists the layer numbers to keep and must follow the order of the layer table, since a
	 * requested id is matched only after the one before it. srcColors and dstColors pair
	 * colour-map names used to recolour images. Errors are printed, not thrown, so a failed load
	 * can leave the map partly filled.
	 */
	public final void load(String path, int[] ids, String[] srcColors,
			String[] dstColors) {
		imageCache.clear();
		DataInputStream stream = null;
		try {
			stream = JfsArchive.openStream(path, "/map/map.JFS");
			// Copied because the depth sort below reorders it, which leaves the caller's array as
			// it was.
			int[] layerIds = new int[ids.length];
			System.arraycopy(ids, 0, layerIds, 0, ids.length);
			stream.skipBytes(10);
			imageCount = 0;
			spriteCount = 0;
			Image[] images = new Image[5];
			TileMap[] sources = new TileMap[5];
			byte resourceCount = stream.readByte();
			int[] resourceSlots = new int[resourceCount];
			// Each entry records in resourceSlots the index it got within its own kind's array, so
			// a table of png, j10, png gives 0, 0, 1.
			for (int i = 0; i < resourceCount; i++) {
				StringBuffer name = new StringBuffer();
				stream.skipBytes(1);
				byte nameLength = stream.readByte();
				// each entry starts with its three-character type
				int j = 3;
				// Characters are stored as 16-bit little-endian units and read through
				// readLeShort.
				while (--j >= 0)
					name.append((char) readLeShort(stream));
				if (name.toString().equals("png")) {
					name.insert(0, ".");
					// The name characters go in front of the type in reading order, then a slash
					// in front of those, so the name tiles gives /tiles.png.
					j = nameLength;
					while (--j >= 0)
						name.insert(nameLength - j - 1,
								(char) readLeShort(stream));
					name.insert(0, "/");
					// The working arrays grow by five slots each time they fill up.
					if (imageCount == images.length) {
						Image[] grownImages = new Image[imageCount + 5];
						System.arraycopy(images, 0, grownImages, 0,
								imageCount);
						images = grownImages;
					}

					// paletteMode takes precedence over recolouring and tinting; otherwise a
					// matching colour pair recolours the image and tintMode tints it afterwards.
					if (GameData.paletteMode) {
						imageBuilder = new PngImage();
						imageBuilder.loadFromArchive(name.toString(), "/map/map.JFS");
						imageBuilder.applyGradientMap(1, PngImage.SEPIA_KEY_COLORS);
						images[(imageCount++)] = imageBuilder.toImage();
						imageBuilder = null;
					} else if ((srcColors != null)
							&& (dstColors != null)) {
						int matched = 0;
						// The scan stops at the first null source name. A name matches when it
						// contains the source name without its last two characters at a position
						// above 0.
						for (int m = 0; (m < srcColors.length)
								&& (srcColors[m] != null); m++)
							if (name.toString().indexOf(
									srcColors[m].substring(0,
											srcColors[m].length() - 2)) > 0) {
								imageBuilder = new PngImage();
								imageBuilder.loadFromArchive(name.toString(), "/map/map.JFS");
								imageBuilder.replaceColors(
										GameUtil.readBitmapPixels("/mapColor/"
												+ srcColors[m]
												+ ".mc")[0],
												GameUtil.readBitmapPixels("/mapColor/"
														+ dstColors[m]
																+ ".mc")[0]);
								if (GameData.tintMode) {
									imageBuilder.applyTint(191, 13420243);
								}
								images[(imageCount++)] = imageBuilder.toImage();
								imageBuilder = null;
								matched = 1;
							}
						if (matched == 0) {
							if (GameData.tintMode) {
								imageBuilder = new PngImage();
								imageBuilder.loadFromArchive(name.toString(), "/map/map.JFS");
								imageBuilder.applyTint(191, 13420243);
								images[(imageCount++)] = imageBuilder.toImage();
								imageBuilder = null;
							} else
								images[(imageCount++)] = JfsArchive
								.loadImage(name.toString(),
										"/map/map.JFS");
						}
					} else if (GameData.tintMode) {
						imageBuilder = new PngImage();
						imageBuilder.loadFromArchive(name.toString(), "/map/map.JFS");

						imageBuilder.applyTint(191, 13420243);
						images[(imageCount++)] = imageBuilder.toImage();
						imageBuilder = null;
					} else
						images[(imageCount++)] = JfsArchive.loadImage(
								name.toString(), "/map/map.JFS");
					// The cache keys each image by its full path.
					imageCache.put(name.toString(),
							images[(imageCount - 1)]);
					resourceSlots[i] = (imageCount - 1);
				} else if (name.toString().equals("j10")) {
					name.delete(0, name.length());
					j = nameLength;
					while (--j >= 0)
						name.insert(nameLength - j - 1,
								(char) readLeShort(stream));
					if (spriteCount == sources.length) {
						TileMap[] grownSources = new TileMap[spriteCount + 5];
						System.arraycopy(sources, 0, grownSources, 0,
								spriteCount);
						sources = grownSources;
					}
					// Sprite sources load from the same archive, using the name followed by .j10.
					sources[spriteCount] = 
						new TileMap(new StringBuffer().append("/")
							.append(name.toString()).append(".j10")
							.toString(), "/map/map.JFS");
							resourceSlots[i] = spriteCount;
							spriteCount += 1;
				}
			}
			tileImages = new Image[imageCount];
			System.arraycopy(images, 0, tileImages, 0, imageCount);
			spriteSources = new TileMap[spriteCount];
			System.arraycopy(sources, 0, spriteSources, 0, spriteCount);
			// The coordinate table is a count followed by that many x, y short pairs; layer blocks
			// and cell entries refer to it by pair index.
			short pairCount = readLeShort(stream);
			coordPairs = new short[pairCount << 1];
			for (int pair = 0; pair < pairCount; pair++) {
				coordPairs[pair << 1] = readLeShort(stream);
				coordPairs[(pair << 1) + 1] = readLeShort(stream);
			}
			int wanted = layerIds.length;
			int[] depths = new int[wanted];
			// Group 0 sets the layer count and sizes every per-layer array. Each layer entry holds
			// a fill flag byte, a depth byte, a colour short and an extra short.
			byte groupCount = stream.readByte();
			for (int group = 0; group < groupCount; group++) {
				byte total = stream.readByte();
				int slot = 0;
				if (group == 0) {
					layerIndexMap = new int[total];
					layerData = new int[total][];
					layerInfo = new int[total * 7];
					layerCount = total;
					cellFlags = new byte[total][];
					cellValues = new short[total][];
				}
				for (int layerNo = 0; layerNo < total; layerNo++) {
					short fill = stream.readByte();
					short depth = stream.readByte();
					short color = readLeShort(stream);
					short extra = readLeShort(stream);
					// Only requested layers keep their settings, and slot walks layerIds in order.
					// Colour channels are moved to their bytes without scaling, so 0xF800 becomes
					// 0x1F0000 and 0x07E0 becomes 0x3F00.
					if ((slot < layerIds.length) && (layerNo == layerIds[slot])) {
						// RGB565 to packed RGB
						layerInfo[(4 * layerCount + layerNo)] = (
								(color << 5 & 0x1F0000) +
                                (color << 3 & 0x3F00) +
                                (color & 0x1F));

						layerInfo[(5 * layerCount + layerNo)] = extra;
						layerInfo[(6 * layerCount + layerNo)] = fill;
						// The depth is the number of the block that holds this layer's data.
						depths[slot] = depth;
						layerIndexMap[layerNo] = slot;
						slot++;
					}
				}
			}
			// Sorting the depths in ascending order puts the requested layers in block order, and
			// layerIds is swapped along with them; ids {0, 2} with depths {3, 1} become {2, 0}
			// with order {1, 3}.
			int[] order = new int[layerIds.length];
			for (int i = 0; i < order.length; i++)
				order[i] = depths[i];
            for (int i = 0; i < order.length - 1; i++)
                for (int j = i + 1; j < order.length; j++) {
                    if (order[i] > order[j]) {
                        int swap = order[i];
                        order[i] = order[j];
                        order[j] = swap;
                        swap = layerIds[i];
                        layerIds[i] = layerIds[j];
                        layerIds[j] = swap;
                    }
                }
            byte blockCount = stream.readByte();
            int next = 0;
            int[] blockSizes = new int[blockCount];
            // Sizes are masked to unsigned values, so a block can span up to 65535 bytes.
            for (int block = 0; block < blockCount; block++)
                blockSizes[block] = readLeShort(stream) & 0xFFFF;
            // Blocks are walked once, in file order. A block whose number equals the next wanted
            // depth is parsed into its layer, and any other block is skipped by its size. With
            // order {1, 3}, block 1 fills layer 2 and block 3 fills layer 0, and the loop stops
            // once both are read.
            for (int block = 0; block < blockCount && next < wanted; block++)
                if (block == order[next]) {
                    readLayer(stream, layerIds[next], resourceSlots);
                    next++;
                } else
                    stream.skipBytes(blockSizes[block]);
            stream.close();
            stream = null;
            System.gc();
            // Makes the next paintView repaint the whole visible range.
            dirty = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception closeException) {
            } 
        } 
    } 

	/**
	 * Reads one layer block into a slot. Type 1 reads cell data and then a grid of 16-bit tile
	 * values. Type 2 reads cell data and then three values per object. Type 3 reads a grid whose
	 * element width is chosen by the low bits of format. Exceptions are swallowed, which leaves the
	 * slot partly filled.
	 */
	private void readLayer(DataInputStream stream, int layer, int[] resourceSlots) {
		try {
			layerInfo[0 * layerCount + layer] = stream.readByte();
			layerInfo[1 * layerCount + layer] = stream.readByte();
			switch (layerInfo[0 * layerCount + layer]) {
			case 1:
				// Row 2 keeps the pair index of the tile pixel size, which paintView reads, and
				// row 3 the grid size pair.
				short tileSizePair = readLeShort(stream);
				short gridPair = readLeShort(stream);
				layerInfo[2 * layerCount + layer] = tileSizePair;
				layerInfo[3 * layerCount + layer] = gridPair;
				int size = coordPairs[gridPair << 1] * coordPairs[(gridPair << 1) + 1];
				layerData[layer] = new int[size];
				readCellData(stream, layer, layer, resourceSlots);
				// Tile values are signed shorts, so a stored 0xFFFF reads as -1, the empty cell
				// mark that the draw methods skip.
				for (int i = 0; i < size; i++)
					layerData[layer][i] = readLeShort(stream);
				break;
			case 2:
				// The count is the number of objects, and each object takes three values.
				int valueCount = readLeShort(stream) * 3;
				byte head = stream.readByte();
				layerInfo[2 * layerCount + layer] = head;
				layerData[layer] = new int[valueCount];
				readCellData(stream, layer, layer, resourceSlots);
				// Animators are sized once, by the first object layer read, and grow by 20 slots
				// when full, so every object layer shares one array.
				if (animators == null)
					animators = new Animator[valueCount / 3];
				int m = 0;
				int slot = 0;
				while (m < valueCount) {
					layerData[layer][m++] = readLeShort(stream);
					layerData[layer][m++] = readLeShort(stream);
					layerData[layer][m++] = readLeShort(stream);
					switch (cellFlagsByIndex(layer, slot)) {
					case 2:
						if (animatorCount == animators.length) {
							Animator[] grownAnimators = new Animator[animatorCount + 20];
							System.arraycopy(animators, 0, grownAnimators, 0, animatorCount);
							animators = grownAnimators;
						}
						// Field 5 is the sprite id that readCellData stored, already remapped
						// through resourceSlots, so the matching id indexes spriteSources.
						for (int id = resourceSlots.length; --id >= 0;)
							if (objectCellValue(layer, slot, 5) == id) {
								animators[animatorCount] = new Animator(spriteSources[id]);
								break;
							}
						animators[animatorCount].setSequence(objectCellValue(layer, slot, 6), (byte) 0);
						// The triple's first value is replaced by the new animator's index, which
						// drawLayer reads; objects with any other flag get -1 there.
						layerData[layer][(m - 3)] = (short) animatorCount;
						animatorCount++;
						break;
					default:
						layerData[layer][m - 3] = -1;
						break;
					}
					slot++;
				}
				break;
			case 3:
				byte format = stream.readByte();
				short dimsPair = readLeShort(stream);
				layerInfo[2 * layerCount + layer] = format;
				layerInfo[3 * layerCount + layer] = dimsPair;
				int count = coordPairs[dimsPair << 1] * coordPairs[(dimsPair << 1) + 1];
				layerData[layer] = new int[count];
				// Bit 0 of format selects signed bytes, otherwise bit 1 selects little-endian
				// shorts, otherwise four-byte values.
				if ((format & 0x1) != 0) {
					for (int j = 0; j < count; j++)
						layerData[layer][j] = stream.readByte();
				} else if ((format & 0x2) != 0) {
					for (int j = 0; j < count; j++)
						layerData[layer][j] = readLeShort(stream);
				} else {
					// little-endian 32-bit values
					for (int j = 0; j < count; j++) {
						int byte0 = stream.read();
						int byte1 = stream.read();
						int byte2 = stream.read();
						int byte3 = stream.read();
						if ((byte0 | byte1 | byte2 | byte3) < 0) {
							throw new EOFException();
						}
						// The low byte comes first, so the bytes 01 00 00 00 give 1.
						layerData[layer][j] = (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
					}
				}
				break;
			default:
				throw new IllegalArgumentException();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Each cell entry takes four shorts. Flag 1 entries fill all four. Other entries fill only the
	 * second and third, and the first and fourth stay 0. The second short is then remapped through
	 * resourceSlots when it equals an index into it.
	 */
	private void readCellData(DataInputStream stream, int layer, int valueLayer, int[] resourceSlots) {
		try {
			short entryCount = readLeShort(stream);
			cellFlags[layer] = new byte[entryCount];
			cellValues[valueLayer] = new short[entryCount << 2];
			int j = 0;
			for (int k = 0; k < entryCount; k++) {
				cellFlags[layer][k] = stream.readByte();
				if ((cellFlags[layer][k] & 0x1) != 0) {
					// A flag with bit 0 set reads two signed bytes and two shorts.
					cellValues[valueLayer][j++] = stream.readByte();
					cellValues[valueLayer][j++] = stream.readByte();
					cellValues[valueLayer][j++] = readLeShort(stream);
					cellValues[valueLayer][j++] = readLeShort(stream);
				} else {
					j++;
					cellValues[valueLayer][j++] = stream.readByte();
					cellValues[valueLayer][j++] = readLeShort(stream);
					j++;
				}

				// j - 3 is the second short of the entry just read, since both branches advance j
				// by four. With resourceSlots {0, 0, 1}, a stored 2 becomes 1, and values outside
				// 0 to length - 1, including negative bytes, stay as read.
				int m = resourceSlots.length;
				while (--m >= 0)
					if (cellValues[valueLayer][j - 3] == m) {
						cellValues[valueLayer][(j - 3)] = (short) resourceSlots[m];
						break;
					}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Reads the low byte, then the high one, so 34 12 gives 0x1234. The result is signed, so FF FF
	 * gives -1.
	 */
	private static short readLeShort(DataInputStream stream)
			throws IOException {
		int low = stream.read() & 255;
		int high = stream.read() & 255;
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (short) ((high << 8) + (low << 0));
	}

	/**
	 * Keeps layer 0 in the wrapping buffer, paints only the cells that scrolled into view, then
	 * copies the view out in up to four pieces. Layer 0 needs flag 1 entries for its non-empty
	 * cells, because paintTiles reads fields 2 and 3, which throw for other flags.
	 */
	public final void paintView(Graphics g, int scrollX, int scrollY) {
		Graphics localGraphics = bufferGraphics;
		int startCol = scrollX / tileWidth;
		int endCol = startCol + viewWidth / tileWidth + 1;
		int startRow = scrollY / tileHeight;
		int endRow = startRow + viewHeight / tileHeight + 1;
		// Buffer positions are scroll positions modulo the buffer size, and wrapX and wrapY are
		// where the view's far edges land.
		int srcX = scrollX % bufferWidth;
		int srcY = scrollY % bufferHeight;
		int wrapX = (scrollX + viewWidth) % bufferWidth;
		int wrapY = (scrollY + viewHeight) % bufferHeight;
		if (endRow >= getLayerRows(0)) {
			endRow = getLayerRows(0) - 1;
		}
		if (endCol >= getLayerCols(0)) {
			endCol = getLayerCols(0) - 1;
		}
		if (dirty) {
			// The whole buffer is pre-filled unless layer 0's pixel size, the tile size pair times
			// the cell count, reaches the buffer size in both directions, so area the grid does
			// not cover shows the fill colour.
			if ((coordPairs[layerInfo[2 * layerCount] << 1])
					* getLayerCols(0) >= bufferWidth) {
				if ((coordPairs[(layerInfo[2 * layerCount] << 1) + 1])
						* getLayerRows(0) < bufferHeight) {
					fillBackground(localGraphics, 0, 0, 0, bufferWidth,
							bufferHeight);
				}
			} else {
				fillBackground(localGraphics, 0, 0, 0, bufferWidth, bufferHeight);
			}
			dirty = false;

			paintTiles(localGraphics, startCol, startRow, endCol, endRow);
			cachedColStart = startCol;
			cachedRowStart = startRow;
			cachedColEnd = endCol;
			cachedRowEnd = endRow;
		}
		// Only newly exposed columns are painted: moving from cached columns 2..14 to 3..15 paints
		// column 15, and moving to 1..13 paints column 1. New columns use the current row range.
		if (cachedColStart != startCol) {
			int fromCol = !(cachedColStart < startCol) ? startCol
					: cachedColEnd + 1;
			int toCol = !(cachedColStart < startCol) ? cachedColStart - 1 : endCol;
			paintTiles(localGraphics, fromCol, startRow, toCol, endRow);
			cachedColStart = startCol;
			cachedColEnd = endCol;
		}
		// New rows are painted in the same way, across the already updated column range.
		if (cachedRowStart != startRow) {
			int fromRow = !(cachedRowStart < startRow) ? startRow : cachedRowEnd + 1;
			int toRow = !(cachedRowStart < startRow) ? cachedRowStart - 1 : endRow;
			paintTiles(localGraphics, startCol, fromRow, endCol, toRow);
			cachedRowStart = startRow;
			cachedRowEnd = endRow;
		}
		// When the far edge lands past the start, that direction does not wrap. With bufferWidth
		// 208, viewWidth 176 and scrollX 100, srcX is 100 and wrapX 68, so buffer x 100..207 goes
		// to screen x 0 and buffer x 0..67 goes to screen x 108.
		if (wrapX > srcX) {
			if (wrapY > srcY) {
				blitRegion(g, srcX, srcY, viewWidth, viewHeight, 0, 0);
			} else {
				blitRegion(g, srcX, srcY, viewWidth, viewHeight - wrapY, 0, 0);
				blitRegion(g, srcX, 0, viewWidth, wrapY, 0, 0 + viewHeight - wrapY);
			}
		} else if (wrapY > srcY) {
			blitRegion(g, srcX, srcY, viewWidth - wrapX, viewHeight, 0, 0);
			blitRegion(g, 0, srcY, wrapX, viewHeight, viewWidth - wrapX, 0);
		} else {
			blitRegion(g, srcX, srcY, viewWidth - wrapX, viewHeight - wrapY, 0, 0);
			blitRegion(g, srcX, 0, viewWidth - wrapX, wrapY, 0, 0 + viewHeight - wrapY);
			blitRegion(g, 0, srcY, wrapX, viewHeight - wrapY, viewWidth - wrapX, 0);
			blitRegion(g, 0, 0, wrapX, wrapY, viewWidth - wrapX, 0 + viewHeight - wrapY);
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
	 * (srcX, srcY) lands on (destX, destY).
	 */
	private void blitRegion(Graphics g, int srcX, int srcY, int w, int h,
			int destX, int destY) {
		g.setClip(destX, destY, w, h);
		g.clipRect(destX, destY, w, h);
		g.drawImage(frameBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Each cell is painted at its position modulo the buffer size and clipped to itself. An empty
	 * cell gets the fill colour when the fill flag is set, which covers what that buffer cell held
	 * before it wrapped around.
	 */
	private void paintTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
		for (int row = startRow; row <= endRow; ++row) {
			// the buffer wraps around in both directions
			int y = row * tileHeight % bufferHeight;
			for (int col = startCol; col <= endCol; ++col) {
				int x = col * tileWidth % bufferWidth;
				g.setClip(x, y, tileWidth, tileHeight);
				int tile;
				if ((tile = tileAt(0, row, col)) != -1) {
					int index = cellValue(0, row, col, 3);
					g.drawImage(tileImages[cellValue(0, row, col, 2)],
							x - coordPairs[index << 1], y - coordPairs[(index << 1) + 1],
							Graphics.TOP | Graphics.LEFT);
				} else {
					fillBackground(g, 0, x, y, tileWidth, tileHeight);
				}
			}
		}
		// objectLayer names the layer whose objects are painted over the tiles. With -1, or any other
		// value out of range, nothing is drawn.
		drawSprites(this.objectLayer, g, endCol, endRow, startRow, startCol);
	}

	public final void setObjectLayer(int layer) {
		this.objectLayer = layer;
	}

	/**
	 * Paints the chosen object layer's static images over a range of cells, in one to four regions
	 * split where the range wraps around the buffer.
	 */
	private void drawSprites(int layer, Graphics g, int endCol, int endRow, int startRow, int startCol) {
		if (layer < 0 || layer >= layerData.length) {
			return;
		}
		int x1 = startCol * tileWidth % bufferWidth;
		int y1 = startRow * tileHeight % bufferHeight;
		int x2 = endCol * tileWidth % bufferWidth;
		int y2 = endRow * tileHeight % bufferHeight;
		// split the area where it wraps around the buffer edges
		if (x1 <= x2) {
			int w = (endCol - startCol + 1) * tileWidth;
			if (y1 <= y2) {
				drawSpriteRegion(layer, g, x1, y1, w, (endRow - startRow + 1) * tileHeight, startCol, startRow);
			} else {
				// With bufferHeight 208 and rows 10 to 15, y1 is 160 and y2 is 32, and splitRow is
				// 13, so rows 10 to 12 go at y 160 and rows 13 to 15 at y 0.
				int splitRow = firstCellFrom(startRow, endRow, tileHeight,
						bufferHeight);
				drawSpriteRegion(layer, g, x1, y1, w, (splitRow - startRow) * tileHeight, startCol, startRow);
				int h = (endRow - splitRow + 1) * tileHeight;
				drawSpriteRegion(layer, g, x1, splitRow * tileHeight
						% bufferHeight, w, h, startCol, splitRow);
			}
		} else if (y1 <= y2) {
			int h = (endRow - startRow + 1) * tileHeight;
			int splitCol = firstCellFrom(startCol, endCol, tileWidth,
					bufferWidth);
			drawSpriteRegion(layer, g, x1, y1, (splitCol - startCol) * tileWidth, h, startCol, startRow);
			int w = (endCol - splitCol + 1) * tileWidth;
			drawSpriteRegion(layer, g, splitCol * tileWidth
					% bufferWidth, y1, w, h, splitCol, startRow);
		} else {
			int splitCol = firstCellFrom(startCol, endCol, tileWidth,
					bufferWidth);
			int splitRow = firstCellFrom(startRow, endRow, tileHeight,
					bufferHeight);
			drawSpriteRegion(layer, g, x1, y1, (splitCol - startCol) * tileWidth,
					(splitRow - startRow) * tileHeight, startCol, startRow);
			drawSpriteRegion(layer, g, x1, splitRow * tileHeight
					% bufferHeight, (splitCol - startCol) * tileWidth,
					(endRow - splitRow + 1) * tileHeight, startCol, splitRow);
			drawSpriteRegion(layer, g, splitCol * tileWidth
					% bufferWidth, y1, (endCol - splitCol + 1) * tileWidth,
					(splitRow - startRow) * tileHeight, splitCol, startRow);
			drawSpriteRegion(layer, g, splitCol * tileWidth
					% bufferWidth, splitRow * tileHeight
					% bufferHeight, (endCol - splitCol + 1) * tileWidth,
					(endRow - splitRow + 1) * tileHeight, splitCol, splitRow);
		}
	}

	/**
	 * originX and originY are the region's top-left in world pixels, so an object at world posX
	 * lands at posX - originX + x in the buffer. Only flag 1 objects are drawn here; animated
	 * objects are skipped.
	 */
	private void drawSpriteRegion(int layer, Graphics g, int x, int y, int w, int h, int startCol, int startRow) {
		int[] cells = layerData[layer];
		int length = cells.length;
		int originX = startCol * tileWidth;
		int originY = startRow * tileHeight;
		g.setClip(x, y, w, h);
		int index = 0;
		for (int slot = 0; index < length; slot++) {
			switch (cellFlagsByIndex(layer, slot)) {
			case 0:
			default:
				break;
			case 1:
				int posPair = cells[(index + 2)];
				int posX = coordPairs[posPair << 1];
				int posY = coordPairs[(posPair << 1) + 1];
				int srcPair = objectCellValue(layer, slot, 3);
				int srcX = coordPairs[srcPair << 1];
				int srcY = coordPairs[(srcPair << 1) + 1];
				int sizePair = objectCellValue(layer, slot, 4);
				int srcW = coordPairs[sizePair << 1];
				int srcH = coordPairs[(sizePair << 1) + 1];
				// Tests whether the object's srcW by srcH box overlaps the region's w by h box,
				// both in world pixels.
				if ((originY + h > posY) && (originY < posY + srcH) && (originX + w > posX) && (originX < posX + srcW)) {
					// Unlike drawLayer, the offset pair here is used directly as the corner of the
					// source rectangle.
					g.drawRegion(tileImages[objectCellValue(layer, slot, 2)], srcX, srcY, srcW,
							srcH, Sprite.TRANS_NONE, posX - originX + x, posY - originY + y,
							Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			index += 3;
		}
	}

	/**
	 * Returns the first cell from "from" whose pixel start is a multiple of limit, where the
	 * buffer wraps, or "to" if none is. For example, with from = 10, cellSize = 16 and limit =
	 * 192, the answer is 12; with from = 20 and limit = 272, it is 34.
	 */
	private static int firstCellFrom(int from, int to,
			int cellSize, int limit) {
		for (int i = from; i < to; i++) {
			if (i * cellSize % limit == 0) {
				return i;
			}
		}
		return to;
	}

	/**
	 * Offscreen copy of layer 0, addressed modulo its size in both directions.
	 */
	private Image frameBuffer;
	private Graphics bufferGraphics;
	/**
	 * Set by load, then cleared by the first paintView after it has painted the full range.
	 */
	private boolean dirty;
	/**
	 * Cell range currently painted in the buffer, compared against the new range on each
	 * paintView.
	 */
	private int cachedColStart;
	private int cachedColEnd;
	private int cachedRowStart;
	private int cachedRowEnd;
	private int bufferWidth;
	private int bufferHeight;
	/**
	 * Shared table of short pairs, read as [2i] and [2i + 1]; grid sizes, tile sizes, image
	 * offsets, image sizes and object positions refer to it by index.
	 */
	private short[] coordPairs;
	/**
	 * Per layer, either a row-major tile grid for types 1 and 3 or object triples for type 2.
	 */
	private int[][] layerData;
	private int[] layerInfo;
	private int layerCount;
	/**
	 * Maps a layer number to its position among the requested ids before the depth sort.
	 */
	private int[] layerIndexMap;
	/**
	 * Per layer, one flag byte per cell entry; cellValues holds four shorts per entry at the same
	 * index.
	 */
	private byte[][] cellFlags;
	private short[][] cellValues;
	private Image[] tileImages;
	private TileMap[] spriteSources;
	/**
	 * One array shared by every object layer, indexed by the first value of each object triple.
	 */
	private Animator[] animators;
	private int imageCount;
	private int spriteCount;
	private int animatorCount;
	private int tileWidth;
	private int tileHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Static, so all instances share this one builder while an image is being built.
	 */
	private static PngImage imageBuilder;
	/**
	 * Static and shared by all instances; load clears it before adding images.
	 */
	private static Hashtable imageCache = new Hashtable();
	private int objectLayer = -1;
}
