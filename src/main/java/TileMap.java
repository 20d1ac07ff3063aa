import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    private static ResourceLoader loader = new ResourceLoader();

    /**
     * The width of a tile.
     */
    public static byte tileWidth;

    /**
     * The height of a tile.
     */
    public static byte tileHeight;

    /**
     * The X position of the viewport on screen.
     */
    public static short viewX;

    /**
     * The Y position of the viewport on screen.
     */
    public static short viewY;

    /**
     * The width of the viewport.
     */
    public static short viewWidth;

    /**
     * The height of the viewport.
     */
    public static short viewHeight;

    /**
     * The Graphics object to paint the tiles to.
     */
    private static Graphics graphics;

    /**
     * The width of the painted area.
     */
    private static short clipWidth;

    /**
     * The height of the painted area.
     */
    private static short clipHeight;

    /**
     * The horizontal scroll position in pixels.
     */
    public static int scrollX;

    /**
     * The vertical scroll position in pixels.
     */
    public static int scrollY;

    /**
     * The currently displayed tile map layer.
     */
    public static Layer currentLayer;

    private static Image backgroundImage;
	private static short bgScrollDivisorX;
	private static short bgScrollDivisorY;
    private static short bgTileWidth;
	private static short bgTileHeight;
    /**
     * The loaded tile sets and layers. Each array has one slot.
     */
    public static TileSet[] tileSets = new TileSet[1];
    public static Layer[] layers = new Layer[1];
    // Index of a cell for every row of the current layer.
    private static short[] cellIndex;
    // 1 while layer data is being read; the index is not rebuilt then.
    private static byte loading;

    // 1 if the current layer has cells marked empty.
    private static byte dirty;

    /**
     * Initializes the tile map.
     *
     * @param tW The width of a tile.
     * @param tH The height of a tile.
     */
    public TileMap(int tW, int tH) throws IllegalArgumentException {
        // Tile size is shared by every layer and tile set, and many methods divide by it, so zero
        // is refused.
        if (tW <= 0 || tH <= 0) {
            throw new IllegalArgumentException("1");
        }
        // These are static fields, so constructing another TileMap changes the tile size for
        // everything.
        tileWidth = (byte) tW;
        tileHeight = (byte) tH;
    }

    /**
     * Removes empty cells in the current layer.
     */
    private static final void compactLayer() {
        int targetCellIdx = 0;
        // Non-empty cells keep their order, so the y ordering the index relies on survives.
        // Example: tiles 5, 0, 7 become 5, 7 with cellCount 2.
        for (int cellIdx = 0; cellIdx < currentLayer.cellCount; cellIdx++) {
            // If this cell is not empty,
            if (currentLayer.cellTile[cellIdx] != 0) {
                // Move it to the target cell (not necessary if it already in
                // position,)
                if (targetCellIdx == cellIdx) {
                    targetCellIdx++;
                    continue;
                }
                // Cells before the first empty one are already in place and are not copied.
                copyLayerCell(targetCellIdx++, cellIdx);
            }
        }
        currentLayer.cellCount = targetCellIdx;
        dirty = 0;
    }

    /**
     * Rebuilds the cell index for the current layer.
     *
     * @param canRecompact True if the layer may be recompacted.
     */
    private static final void rebuildIndex(boolean canRecompact) {
        // Every placeCell during a layer load would rebuild the whole index. While loading is 1
        // the rebuild is skipped, and loadLayer builds it once after parsing, when rows is also
        // known.
        if (loading == 1) {
            return;
        }
        int currentCell;
        int currentRow = -1;
        int numberOfRows = currentLayer.rows;
        // If there are empty cells,
        if (canRecompact && dirty == 1) {
            // Try to recompact the layer first.
            compactLayer();
        }
        // If the index is missing or too small,
        if (cellIndex == null || cellIndex.length < numberOfRows) {
            // Create it from scratch.
            cellIndex = null;
            // The index only grows. A longer array kept from an earlier layer is reused, and
            // cellIndexAt never reads entries past rows - 1.
            cellIndex = new short[numberOfRows];
        }
        // Cells are kept in ascending cellY order, so one pass is enough. Each row gets the index
        // of the first cell in that row or a later one. Example with tileHeight 16 and cells at y
        // 0, 0, 32: rows 0, 1 and 2 get 0, 2 and 2.
        for (currentCell = 0; currentCell < currentLayer.cellCount; currentCell++) {
            // If the row number of this cell is bigger than the last one,
            if (currentLayer.cellY[currentCell] / tileHeight > currentRow) {
                // Build an index entry for this row.
                currentRow++;

                while (currentRow < currentLayer.cellY[currentCell] / tileHeight) {
                    cellIndex[currentRow++] = (short) currentCell;
                }
                cellIndex[currentRow] = (short) currentCell;
            }
        }

        // Build the rest of the index from the last cell
        // The last filled row keeps its first cell. Every row after it points at the last cell, so
        // cellIndexAt gives a scan end that covers all remaining cells. With no cells every row
        // gets 0, and nothing of an earlier layer's index is left.
        while (++currentRow < numberOfRows) {
            cellIndex[currentRow] = (short) (currentLayer.cellCount > 0 ? currentLayer.cellCount - 1 : 0);
        }
    }

    /*
     * Returns the approximate index of the first cell at a certain position or
     * 0.
     */
    private static final int cellIndexAt(int x, int y) {
        // Only y picks the entry; x has no effect. Java division truncates toward zero, so with
        // 16-pixel tiles a y from -15 to -1 already gives row 0.
        int cellRow = 0;

        if (cellIndex == null || cellIndex.length == 0) {
            return 0;
        }

        // If the position is above the map,
        if ((cellRow = y / tileHeight) < 0) {
            // Use the first row.
            cellRow = 0;
        }

        // Past the last row,
        if (cellRow >= currentLayer.rows) {
            // Use the last cell.
            return currentLayer.cellCount - 1;
        }
        return cellIndex[cellRow];
    }

    /**
     * Loads a new tile set to memory or finds it if it's already loaded.
     *
     * @param name The name of the tile set.
     * @param fileName The name of the tile set file. If null, name.bin will be
     * used.
     *
     * @return The index of the tile set.
     *
     * @throws IllegalArgumentException
     */
    public final int loadTileSet(String name, String fileName)
            throws IllegalArgumentException {
        int listIndex;
        byte[] data = null;
        Image imageSrc = null;

        // Search the tileset list for a matching tile set.
        for (listIndex = 0; listIndex < tileSets.length; listIndex++) {
            if (tileSets[listIndex] != null && tileSets[listIndex].name.compareTo(name) == 0) {
                break;
            }
        }

        // A tile set already loaded under this name is returned without reading the files again.
        if (listIndex != tileSets.length) {
            return listIndex;
        }

        // Load the tile set image from a file.
        imageSrc = loader.loadImage(name);

        // If the file was not found or another error occurred,
        if (imageSrc == null) {
            throw new IllegalArgumentException("2");
        }
        String loadName = null;
        // Without a file name the data file is name + ".bin"; for example, "grass" gives
        // "grass.bin".
        if (fileName == null) {
            loadName = new StringBuffer().append(name).append(".bin").toString();
        } else {
            loadName = fileName;
        }
        data = loader.loadBytes(loadName);
        return createTileSet(name, imageSrc, data);
    }

    /**
     * Adds a new tile to a tile set.
     *
     * @param tileSetIndex The index of the tile set.
     * @param tX The X coordinate of the new tile.
     * @param tY The Y coordinate of the new tile.
     * @param tW The width of the new tile.
     * @param tH The height of the new tile.
     * @param tT The type of the new tile.
     *
     * @return The index of the new tile or -1.
     */
    public static final int addTile(int tileSetIndex, int tX, int tY, int tW, int tH, int tT) {
        // tileCount starts at 1 because tile 0 means empty, so at most 149 tiles are added
        // (numbers 1..149).
        if (tileSets[tileSetIndex].tileCount >= 150) {
            return -1;
        }

        if (tileSets[tileSetIndex].image == null) {
            return -1;
        }

        int currentTile = tileSets[tileSetIndex].tileCount;
        // Coordinates and sizes are stored in pixels; for example, tX 3 with 16-pixel tiles gives
        // srcX 48. The pixel sizes are kept in bytes, so only sizes up to 127 keep their value.
        tileSets[tileSetIndex].srcX[currentTile] = (short) (tX * tileWidth);
        tileSets[tileSetIndex].srcY[currentTile] = (short) (tY * tileHeight);
        tileSets[tileSetIndex].offsetX[currentTile] = (byte) (tW * tileWidth);
        tileSets[tileSetIndex].offsetY[currentTile] = (byte) (tH * tileHeight);
        tileSets[tileSetIndex].tileType[currentTile] = (byte) tT;
        return (tileSets[tileSetIndex].tileCount++);
    }

    /**
     * Reads the animations and tiles of a tile set.
     *
     * @param data The raw tile set data.
     * @param tileSetIndex The index of the tile set.
     */
    private static final int readTileSetData(byte[] data, int tileSetIndex) {
        int animCount = 0;

        if (data == null) {
            return -1;
        }

        // In tile set data, record 1 is a frame count followed by that many frame bytes, filling
        // the next of 10 animations of 16 frames. Record 2 is followed by 5-byte tiles (x, y,
        // width, height in tiles, then type) up to the end of the data. Other bytes are skipped.
        for (int cursor = 0; cursor < data.length; cursor++) {
            switch (data[cursor]) {
                case 1:
                    cursor++;
                    byte animFrameCount = data[cursor];
                    for (int loop = 0; loop < animFrameCount; loop++) {
                        tileSets[tileSetIndex].animFrames[animCount][loop] = data[++cursor];
                    }
                    animCount++;
                    break;
                case 2:
                    cursor++;
                    while (cursor < data.length) {
                        // Java evaluates arguments left to right, so the five bytes map to x, y,
                        // width, height and type in that order. A full tile set (addTile returns
                        // -1) fails the read.
                        if (addTile(tileSetIndex, data[cursor++], data[cursor++], data[cursor++], data[cursor++], data[cursor++]) < 0) {
                            return -1;
                        }
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Creates a tile set from an image and raw tile set data.
     *
     * @param name A name for the new tile set.
     * @param image A image to associate with the new tile set.
     * @param setData The raw tile set data.
     *
     * @return The index of the tile set.
     *
     * @throws IllegalArgumentException
     */
    public final int createTileSet(String name, Image image, byte[] setData)
            throws IllegalArgumentException {
        int freeSlot;

        // If not enough data to create a tile set,
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            throw new IllegalArgumentException("3");
        }

        // Find a free slot.
        for (freeSlot = 0; freeSlot < tileSets.length; freeSlot++) {
            if (tileSets[freeSlot] == null) {
                break;
            }
        }

        // If the tile set list is full,
        if (freeSlot == tileSets.length) {
            throw new IllegalArgumentException("4");
        }

        tileSets[freeSlot] = new TileSet();
        tileSets[freeSlot].image = image;
        tileSets[freeSlot].name = name;

        if (readTileSetData(setData, freeSlot) < 0) {
            // Free the slot, so the half-built tile set is not found by later loads.
            tileSets[freeSlot] = null;
            throw new IllegalArgumentException("5");
        }
        return freeSlot;
    }

    /**
     * Removes a tile set.
     *
     * @param name The tile set name.
     */
    public static final void disposeTileSet(String name) {
        int tileSetIndex;
        // Find the tile set from the tile set array.
        for (tileSetIndex = 0; tileSetIndex < tileSets.length; tileSetIndex++) {
            if (tileSets[tileSetIndex] != null && tileSets[tileSetIndex].name.compareTo(name) == 0) {
                break;
            }
        }
        // If not found,
        if (tileSetIndex == tileSets.length) {
            return;
        }

        // Release the memory.
        tileSets[tileSetIndex].image = null;
        tileSets[tileSetIndex].name = null;
        tileSets[tileSetIndex].srcX = null;
        tileSets[tileSetIndex].srcY = null;
        tileSets[tileSetIndex].offsetX = null;
        tileSets[tileSetIndex].offsetY = null;
        tileSets[tileSetIndex].tileType = null;
        tileSets[tileSetIndex].animFrames = null;
        tileSets[tileSetIndex].animIndex = null;
        // Cells that still name this index are skipped by paintCells, which checks for a null
        // slot.
        tileSets[tileSetIndex] = null;
    }

    /*
     * Inserts all the parameter values to a cell.
     */
    private static final void setLayerCell(int cellIdx, int tileSetIndex, int tileIndex, int x, int y) {
        // Store the parameters to the cell array.
        currentLayer.cellTileSet[cellIdx] = (byte) tileSetIndex;
        // Positive tile numbers are static tiles; a negative number -n is animation n-1, whose
        // first frame gives the size. Right and bottom are one past the last pixel; for example, x
        // 32 with a 16-pixel tile gives 48.
        currentLayer.cellTile[cellIdx] = (short) tileIndex;
        currentLayer.cellX[cellIdx] = (short) x;
        currentLayer.cellY[cellIdx] = (short) y;
        // If it's a static tile,
        if (tileIndex > 0) {
            // Calculate the position of the bottom right corner.
            currentLayer.cellRight[cellIdx] = (short) (x + tileSets[tileSetIndex].offsetX[tileIndex]);
            currentLayer.cellBottom[cellIdx] = (short) (y + tileSets[tileSetIndex].offsetY[tileIndex]);
        } // If it's an animated tile,
        else {
            // Use the first frame to calculate the tile dimensions.
            tileIndex = tileSets[tileSetIndex].animFrames[tileIndex * -1 - 1][0];
            // Calculate the position of the bottom right corner.
            currentLayer.cellRight[cellIdx] = (short) (x + tileSets[tileSetIndex].offsetX[tileIndex]);
            currentLayer.cellBottom[cellIdx] = (short) (y + tileSets[tileSetIndex].offsetY[tileIndex]);
        }
        // If the maximum tile width or height needs updating,
        if (currentLayer.maxRight < tileSets[tileSetIndex].offsetX[tileIndex]) {
            // maxRight and maxBottom hold the largest tile width and height seen in this layer,
            // and paintCells widens its start lookup by them.
            currentLayer.maxRight = tileSets[tileSetIndex].offsetX[tileIndex];
        }
        if (currentLayer.maxBottom < tileSets[tileSetIndex].offsetY[tileIndex]) {
            currentLayer.maxBottom = tileSets[tileSetIndex].offsetY[tileIndex];
        }
    }

    /* 
     Finds the proper place for a new cell and returns the index of it.
     */
    private static final int findInsertPosition(int tX, int tY) {
        int cellIdx;

        // The new cell goes before the first cell with a larger y, so cells stay in ascending y
        // and cells with equal y keep insertion order. tX plays no part.
        for (cellIdx = 0; cellIdx < currentLayer.cellCount; cellIdx++) {
            // If the Y-coordinate is smaller (higher,)
            if (tY < currentLayer.cellY[cellIdx]) {
                // Found the correct position for the cell.
                break;
            }
        }
        return cellIdx;
    }

    /*
     * Copies all the data of one cell to another.
     */
    private static final void copyLayerCell(int toCell, int fromCell) {
        currentLayer.cellTileSet[toCell] = currentLayer.cellTileSet[fromCell];
        currentLayer.cellTile[toCell] = currentLayer.cellTile[fromCell];
        currentLayer.cellX[toCell] = currentLayer.cellX[fromCell];
        currentLayer.cellY[toCell] = currentLayer.cellY[fromCell];
        currentLayer.cellRight[toCell] = currentLayer.cellRight[fromCell];
        currentLayer.cellBottom[toCell] = currentLayer.cellBottom[fromCell];
    }

    /**
     * Inserts a cell to the current tile map layer.
     *
     * @param tileSetIndex Index of the tile set, or -1 for a cell without a
     * tile set.
     * @param tileIndex Tile number.
     * @param x X.
     * @param y Y.
     * @param right X of the bottom right corner.
     * @param bottom Y of the bottom right corner.
     *
     * @return Index of the cell or -1.
     */
    public static final int insertCell(int tileSetIndex, int tileIndex, int x, int y, int right, int bottom) {
        // If there's no room for this cell and the layer may be recompacted,
        if (currentLayer.cellCount >= currentLayer.cellTile.length - 1 && dirty == 1) {
            // Try to recompact the layer.
            rebuildIndex(true);
        }
        // This path keeps one slot free, while placeCell may fill every slot.
        if (currentLayer.cellCount >= currentLayer.cellTile.length - 1) {
            return -1;
        }
        // Find the proper place for this cell.
        int cellIdx = findInsertPosition(x, y);
        int from = currentLayer.cellCount - 1;
        // Cells at and after the insert position move up one slot, working from the end so none is
        // overwritten. from + 1 is evaluated before from-- decrements.
        while (from >= cellIdx) {
            copyLayerCell(from + 1, from--);
        }
        // Right and bottom are stored as given, with no tile set lookup, and maxRight/maxBottom
        // are not touched.
        currentLayer.cellTileSet[cellIdx] = (byte) tileSetIndex;
        currentLayer.cellTile[cellIdx] = (short) tileIndex;
        currentLayer.cellX[cellIdx] = (short) x;
        currentLayer.cellY[cellIdx] = (short) y;
        currentLayer.cellRight[cellIdx] = (short) right;
        currentLayer.cellBottom[cellIdx] = (short) bottom;

        // Update the number of cells in the layer.
        currentLayer.cellCount++;

        // Rebuild the index.
        rebuildIndex(false);

        return cellIdx;
    }

    /**
     * Inserts a cell with a tile number.
     *
     * @param tileSetIndex Tile set index.
     * @param tileIndex Tile number.
     * @param x X-location.
     * @param y Y-location.
     *
     * @return The index of the cell or -1.
     */
    public static final int placeCell(int tileSetIndex, int tileIndex, int x, int y) {
        int cellIdx = 0;
        int replace = 0;

        // If the tile index is too big or the coordinates are out of bounds,
        if (tileIndex > 150 || x / tileWidth >= currentLayer.columns || y / tileHeight >= currentLayer.rows) {
            // Return an error.
            return -1;
        }

        // If there's no cell at the same position,
        if ((cellIdx = findCellIndex(x, y)) < 0) {
            // If there's no room for this cell and the layer can be recompacted,
            if (currentLayer.cellCount >= currentLayer.cellTile.length && dirty == 1) {
                // Try to recompact the layer.
                rebuildIndex(true);
            }
            if (currentLayer.cellCount >= currentLayer.cellTile.length) {
                return -1;
            }
            // Find the proper position for this cell.
            cellIdx = findInsertPosition(x, y);

            // Allocate room for this cell by moving all the cells.
            int i = currentLayer.cellCount - 1;
            while (i >= cellIdx) {
                copyLayerCell(i + 1, i--);
            }
        } // If we need to replace the cell,
        else {
            // A cell at exactly the same pixel position is overwritten in place. The count and row
            // order are unchanged, so no index rebuild is needed.
            replace++;
        }

        //Insert the data into the cell.
        setLayerCell(cellIdx, tileSetIndex, tileIndex, x, y);
        //Rebuild index.
        if (replace == 0) {
            currentLayer.cellCount++;
            rebuildIndex(false);
        }
        // Return the index of this cell.
        return cellIdx;
    }

    /**
     * Finds a cell with associated coordinates.
     *
     * @param x Cell X.
     * @param y Cell Y.
     *
     * @return Index of the cell.
     */
    public static final int findCellIndex(int x, int y) {
        int cellIdx;

        // This matches the exact top-left pixel position, including cells marked empty.
        for (cellIdx = 0; cellIdx < currentLayer.cellCount; cellIdx++) {
            if (x == currentLayer.cellX[cellIdx] && y == currentLayer.cellY[cellIdx]) {
                return cellIdx;
            }
        }
        return -1;
    }

    /**
     * Removes a cell.
     *
     * @param x the X-coordinate of the cell.
     * @param y the Y-coordinate of the cell.
     *
     * @return The current number of cells in the layer or -1.
     */
    public static final int removeCell(int x, int y) {
        int cellIdx;
        // Cells are only marked empty (tile 0), so the indexes of other cells stay valid. The slot
        // is reclaimed when an insert finds the layer full and compacts it. The returned count
        // still includes empty cells.
        if ((cellIdx = findCellIndex(x, y)) < 0) {
            return -1;
        }

        // Set the cell tile number to 0 to mark it empty.
        currentLayer.cellTile[cellIdx] = 0;
        // Mark the layer dirty.
        dirty = 1;
        // Return the current number of cells in the layer.
        return currentLayer.cellCount;
    }

    /*
     * Loads cell data from a byte array.
     */
    private final int readLayerData(byte[] mapData) {
        boolean wideTileNumbers = false;

        if (mapData == null) {
            return -1;
        }

        // Layer data is a stream of records, each starting with a type byte from 1 to 8; any other
        // type byte fails the load. Multi-byte values are big-endian. Columns (3), rows (4) and
        // capacity (6) must come before cell records, because coordinate width depends on columns
        // and rows and capacity replaces the cell arrays.
        for (int mapCursor = 0; mapCursor < mapData.length; mapCursor++) {
            // Check the type byte.
            switch (mapData[mapCursor]) {
                // Background color.
                case 1:
                    // The first byte is not masked, and the final & 0xFFFFFF drops its sign
                    // extension. Example: bytes FF 80 00 give 0xFF8000.
                    currentLayer.backgroundColor = ((mapData[++mapCursor] << 16) | ((mapData[++mapCursor] & 0xFF) << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFFFF;
                    break;

                // Tile set name.
                case 2: {
                    // Save the tile set name.
                    int nameStart;
                    // The name runs up to a 0 byte or the end of the data, and the cursor is left
                    // on the terminator.
                    int nameEnd = nameStart = ++mapCursor;
                    while (nameEnd < mapData.length && mapData[nameEnd] != 0) {
                        nameEnd++;
                    }
                    currentLayer.tileSetNames[currentLayer.tileSetCount] = new String(mapData, nameStart, nameEnd - nameStart);

                    // Load the tile set and get it's list index.
                    loadTileSet(currentLayer.tileSetNames[currentLayer.tileSetCount], null);
                    mapCursor = nameEnd;
                    int listIndex;
                    // This finds the slot loaded above by name.
                    for (listIndex = 0; listIndex < tileSets.length; listIndex++) {
                        if (tileSets[listIndex] != null && tileSets[listIndex].name.compareTo(currentLayer.tileSetNames[currentLayer.tileSetCount]) == 0) {
                            break;
                        }
                    }

                    // Read the number of cells using this tile set index.
                    mapCursor++;
                    // This is the 16-bit count of cell entries that follow for this tile set.
                    int usageCount = (((mapData[mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                    int usageIndex = 0;

                    while (usageIndex < usageCount) {
                        int tileSet;
                        int tile;
                        int tileX;
                        int tileY;

                        // Each entry is a tile number (1 byte, or 2 after a type 8 record), then X
                        // and Y in tiles. X and Y take one byte (0..255) when columns or rows are
                        // at most 256, else two. An 8-bit tile number is signed, so negative
                        // values name animations.
                        tileSet = listIndex;
                        // If wide tile numbers are used,
                        if (wideTileNumbers) {
                            // Get a 16-bit tile index.
                            tile = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)));
                        } else {
                            // Get an 8-bit tile index.
                            tile = mapData[++mapCursor];
                        }

                        // If the layer is wide,
                        if (currentLayer.columns > 256) {
                            // Get a 16-bit X tile.
                            tileX = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                        } else {
                            // Get an 8-bit X tile.
                            tileX = (mapData[++mapCursor] & 0xFF);
                        }
                        // Tile coordinates become pixel positions; for example, column 5 with
                        // 16-pixel tiles gives x 80.
                        tileX *= tileWidth;

                        // If the layer is tall,
                        if (currentLayer.rows > 256) {
                            // Get a 16-bit Y tile.
                            tileY = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                        } else {
                            // Get an 8-bit Y tile.
                            tileY = (mapData[++mapCursor] & 0xFF);
                        }
                        tileY *= tileHeight;

                        // A failed placement (tile number too big, position out of bounds or layer
                        // full) fails the whole load.
                        if (placeCell(tileSet, tile, tileX, tileY) < 0) {
                            return -1;
                        }
                        usageIndex++;
                    }

                    // Increase the number of layer tile sets.
                    currentLayer.tileSetCount++;
                    break;
                }
                // Columns.
                case 3:
                    currentLayer.columns = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                    break;

                // Rows.
                case 4:
                    currentLayer.rows = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                    break;

                // Cell without a tile set, spanning an area.
                case 5: {
                    // Read the tile index.
                    int tileIndex = mapData[++mapCursor] & 0xFF;

                    // If the layer is wide,
                    int startX;
                    // Type 5 is a tile number 0..255 followed by start and end tile coordinates.
                    // The cell has no tile set and spans from start to end in pixels, so
                    // queryCells finds it but it is never drawn.
                    if (currentLayer.columns > 256) {
                        // Get a 16-bit X start tile.
                        startX = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                    } else {
                        // Get an 8-bit X start tile.
                        startX = (mapData[++mapCursor] & 0xFF);
                    }
                    startX *= tileWidth;

                    // If the layer is tall,
                    int startY;
                    if (currentLayer.rows > 256) {
                        // Get a 16-bit Y start tile.
                        startY = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                    } else {
                        // Get an 8-bit Y start tile.
                        startY = (mapData[++mapCursor] & 0xFF);
                    }
                    startY *= tileHeight;

                    int endX;
                    // If the layer is wide,
                    if (currentLayer.columns > 256) {
                        // Get a 16-bit X end tile.
                        endX = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                    } else {
                        // Get an 8-bit X end tile.
                        endX = (mapData[++mapCursor] & 0xFF);
                    }
                    endX *= tileWidth;

                    int endY;
                    // If the layer is tall,
                    if (currentLayer.rows > 256) {
                        // Get a 16-bit Y end tile.
                        endY = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);
                    } else {
                        // Get an 8-bit Y end tile.
                        endY = (mapData[++mapCursor] & 0xFF);
                    }
                    endY *= tileHeight;

                    // Tile set index -1 marks the cell as having no tile set.
                    insertCell(-1, tileIndex, startX, startY, endX, endY);
                    break;
                }
                // Cell capacity.
                case 6: {
                    // Read the maximum number of cells in the layer.
                    int cellCount = (((mapData[++mapCursor] << 8) | (mapData[++mapCursor] & 0xFF)) & 0xFFFF);

                    // Create new cell arrays.
                    currentLayer.cellTileSet = new byte[cellCount];
                    currentLayer.cellTile = new short[cellCount];
                    currentLayer.cellX = new short[cellCount];
                    currentLayer.cellY = new short[cellCount];
                    currentLayer.cellRight = new short[cellCount];
                    currentLayer.cellBottom = new short[cellCount];
                    break;
                }
                // End of layer.
                case 7:
                    // End-of-layer records are accepted and skipped, and parsing continues to the
                    // end of the data.
                    break;

                // Use wide tile numbers.
                case 8:
                    // This applies to every tile set entry read after this record in the same
                    // layer.
                    wideTileNumbers = true;
                    break;

                default:
                    return -1;
            }
        }
        return 0;
    }

    /**
     * Empties the fields of a layer.
     *
     * @param layerToReset The layer to reset.
     */
    private static final void resetLayer(Layer layerToReset) {
        layerToReset.cellCount = 0;
        layerToReset.tileSetCount = 0;
        layerToReset.columns = 0;
        layerToReset.rows = 0;
    }

    /**
     * Selects the current layer and relocates the index.
     *
     * @param name The name of the layer.
     *
     * @throws IllegalArgumentException
     */
    public static final void selectLayer(String name) throws IllegalArgumentException {
        int layerIndex;

        if (name == null) {
            throw new IllegalArgumentException("10");
        }

        for (layerIndex = 0; layerIndex < layers.length; layerIndex++) {
            if (layers[layerIndex] != null && layers[layerIndex].name.compareTo(name) == 0) {
                break;
            }
        }
        if (layerIndex == layers.length) {
            throw new IllegalArgumentException("6");
        }
        currentLayer = layers[layerIndex];
        // One cellIndex is shared by all layers, so it is rebuilt for the newly selected layer.
        rebuildIndex(false);
    }

    /**
     * Releases a layer.
     *
     * @param name Layer name.
     * @param keepTileSets If true, layer tile sets are NOT released.
     */
    public static final void unloadLayer(String name, boolean keepTileSets) {
        int layerIndex;

        // Find the layer with the same name.
        for (layerIndex = 0; layerIndex < layers.length; layerIndex++) {
            if (layers[layerIndex] != null && layers[layerIndex].name.compareTo(name) == 0) {
                break;
            }
        }
        // If not found,
        if (layerIndex == layers.length) {
            return;
        }

        // Release the memory.
        layers[layerIndex].name = null;
        layers[layerIndex].cellTileSet = null;
        layers[layerIndex].cellTile = null;
        layers[layerIndex].cellX = null;
        layers[layerIndex].cellY = null;
        layers[layerIndex].cellRight = null;
        layers[layerIndex].cellBottom = null;

        // If the tile sets should be removed,
        if (!keepTileSets) {
            // For every associated tile set,
            for (int tileSetIndex = 0; tileSetIndex < layers[layerIndex].tileSetNames.length; tileSetIndex++) {
                int listIndex;
                // tileSetRefCount counts other layers that name this tile set, and the tile set is
                // disposed only when none does.
                int tileSetRefCount = 0;

                // If this tile set is not set,
                if (layers[layerIndex].tileSetNames[tileSetIndex] == null) {
                    // Go to the next one.
                    continue;
                }
                // Figure out, if there are any other layer referring to this
                // tile set.
                for (listIndex = 0; listIndex < layers.length; listIndex++) {
                    if (listIndex == layerIndex || layers[listIndex] == null) {
                        continue;
                    }
                    int tsIndex;
                    for (tsIndex = 0; tsIndex < layers[listIndex].tileSetNames.length; tsIndex++) {
                        if (layers[listIndex].tileSetNames[tsIndex] != null && layers[listIndex].tileSetNames[tsIndex].compareTo(layers[layerIndex].tileSetNames[tileSetIndex]) == 0) {
                            break;
                        }
                    }
                    if (tsIndex != layers[listIndex].tileSetNames.length) {
                        tileSetRefCount++;
                        break;
                    }
                }
                // If not needed,
                if (tileSetRefCount == 0) {
                    // Dispose the tile set.
                    disposeTileSet(layers[layerIndex].tileSetNames[tileSetIndex]);
                }
                // Forget it's name.
                layers[layerIndex].tileSetNames[tileSetIndex] = null;
            }
        }
        // currentLayer is cleared when it is the unloaded layer, so methods that read currentLayer
        // must not run until another layer is selected.
        if (currentLayer == layers[layerIndex]) {
            currentLayer = null;
        }
        layers[layerIndex] = null;
        // Run the GC.
        System.gc();
    }

    /**
     * Loads a new layer into memory.
     *
     * @param name The name of the layer.
     *
     * @throws IllegalArgumentException
     */
    public final void loadLayer(String name)
            throws IllegalArgumentException {

        int layerIndex;
        byte[] mapData = null;
        String mapName = new StringBuffer().append(name).append(".bin").toString();

        mapData = loader.loadBytes(mapName);

        if (mapData == null) {
            throw new IllegalArgumentException("7");
        }

        // Find an unused layer or the same layer name
        for (layerIndex = 0; layerIndex < layers.length; layerIndex++) {
            if (layers[layerIndex] != null && layers[layerIndex].name.compareTo(name) == 0) {
                break;
            }
        }
        // A layer with the same name is reused. Its counts are cleared, but its cell arrays stay
        // until a capacity record replaces them.
        if (layerIndex != layers.length) {
            // Use existing layer.
            resetLayer(layers[layerIndex]);
        } else {
            // Find a free slot.
            for (layerIndex = 0; layerIndex < layers.length; layerIndex++) {
                if (layers[layerIndex] == null) {
                    break;
                }
            }
            if (layerIndex == layers.length) {
                throw new IllegalArgumentException("8");
            }
            // Add new layer.
            layers[layerIndex] = new Layer();
            // Store the layer name.
            layers[layerIndex].name = name;
        }
        // selectLayer runs before parsing because readLayerData writes through currentLayer;
        // loading = 1 makes it skip the index build.
        loading = 1;
        selectLayer(name);

        // Parse the layer data.
        if (readLayerData(mapData) < 0) {
            // The flag is cleared on failure too, or later edits would never rebuild the index.
            loading = 0;
            throw new IllegalArgumentException("9");
        }
        loading = 0;
        // With loading now 0, this builds the index once over all parsed cells.
        selectLayer(name);
    }

    /**
     * Returns the width of the current layer in pixels.
     *
     * @return The width of the current layer in pixels.
     */
    public static final int getMapWidth() {
        // Example: 40 columns of 16 pixels give 640.
        return (currentLayer.columns * tileWidth);
    }

    /**
     * Returns the height of the current layer in pixels.
     *
     * @return The height of the current layer in pixels.
     */
    public static final int getMapHeight() {
        return (currentLayer.rows * tileHeight);
    }

    /**
     * Sets the dimensions of the current view region.
     *
     * @param vX Viewport X.
     * @param vY Viewport Y.
     * @param width Viewport width.
     * @param height Viewport height.
     */
    public static final void setViewport(int vX, int vY, int width, int height) {
        viewX = (short) vX;
        viewY = (short) vY;
        viewWidth = (short) width;
        viewHeight = (short) height;
        // The view is clamped to the map size; for example, 10 columns of 16 pixels cap the width
        // at 160. currentLayer must be set first.
        if (viewWidth > tileWidth * currentLayer.columns) {
            viewWidth = (short) (tileWidth * currentLayer.columns);
        }
        if (viewHeight > tileHeight * currentLayer.rows) {
            viewHeight = (short) (tileHeight * currentLayer.rows);
        }
        // The clip size follows the clamped view, and it is what paint and paintBackground use.
        clipWidth = viewWidth;
        clipHeight = viewHeight;
    }

    /**
     * Moves the viewport horizontally.
     *
     * @param x The pixel coordinate of the leftmost cells.
     *
     * @return The pixel coordinate of the leftmost cells. Might differ from
     * the one entered.
     */
    public static final int setScrollX(int x) {
        // The scroll is clamped to 0..mapWidth - viewWidth. The x < 0 check runs last, so a map
        // narrower than the view scrolls to 0. Example: map 320, view 160 and x 200 give 160.
        if (x + viewWidth >= currentLayer.columns * tileWidth) {
            x = (currentLayer.columns * tileWidth) - viewWidth;
        }
        if (x < 0) {
            x = 0;
        }
        scrollX = x;
        return scrollX;
    }

    /**
     * Moves the viewport vertically.
     *
     * @param y The pixel coordinate of the topmost cells.
     *
     * @return The Y location of the topmost cells. Might differ from one
     * entered.
     */
    public static final int setScrollY(int y) {
        // The same clamp applies vertically; for example, map 480, view 200 and y 300 give 280.
        if (y + viewHeight >= currentLayer.rows * tileHeight) {
            y = (currentLayer.rows * tileHeight) - viewHeight;
        }
        if (y < 0) {
            y = 0;
        }
        scrollY = y;
        return scrollY;
    }

    /**
     * Finds the cells that overlap an area and whose tile type is in a range.
     * Pass null as hits to only check whether any such cell exists.
     *
     * @param hits The object to store the hits to, or null.
     * @param cX Left side of the area.
     * @param cY Top side of the area.
     * @param cWidth Width of the area.
     * @param cHeight Height of the area.
     * @param fromType The smallest tile type to find.
     * @param toType The biggest tile type to find. If not bigger than
     * fromType, there is no upper limit.
     *
     * @return If hits is null, 1 if a cell was found, else 0. Otherwise the
     * number of hits stored.
     */
    public static final int queryCells(TileHits hits, int cX, int cY, int cWidth, int cHeight, int fromType, int toType) {
        int tileNumber;
        byte tileSetIndex;
        int endCell;
        byte tileType;
        int numHits = 0;
        int rightX = (cX + cWidth);
        int downY = (cY + cHeight);

        // The scan end is looked up one tile below the area's bottom. The scan always starts at
        // cell 0, so cells above the area that reach down into it are still tested.
        endCell = cellIndexAt(rightX + tileWidth, downY + tileHeight);

        int currentCell = 0;

        // On each axis a cell overlaps when its left (top) edge or its right (bottom) edge falls
        // in [cX, rightX), or when the area lies wholly inside the cell.
        while (currentCell <= endCell) {
            // If the cell is not outside the collision rectangle,
            if ((((currentLayer.cellX[currentCell] >= cX) && (currentLayer.cellX[currentCell] < rightX))
                    || ((currentLayer.cellRight[currentCell] >= cX) && (currentLayer.cellRight[currentCell] < rightX))
                    || ((cX > currentLayer.cellX[currentCell]) && (rightX <= currentLayer.cellRight[currentCell])))
                    && (((currentLayer.cellY[currentCell] >= cY) && (currentLayer.cellY[currentCell] < downY))
                    || ((currentLayer.cellBottom[currentCell] >= cY) && (currentLayer.cellBottom[currentCell] < downY))
                    || ((cY > currentLayer.cellY[currentCell]) && (downY <= currentLayer.cellBottom[currentCell])))) {
                // Get the tile number and type or animated tile frame type
                // of this cell in the collision rectangle.
                tileNumber = currentLayer.cellTile[currentCell];
                if (tileNumber != 0) {
                    tileSetIndex = currentLayer.cellTileSet[currentCell];
                    // A negative tile set index marks a cell from a type 5 record. Its tile number
                    // is used directly as the tile type.
                    if (tileSetIndex >= 0) {
                        // A negative tile number -n is animation n-1. The current frame comes from
                        // animIndex, and a frame value of 0 means nothing is there this frame.
                        if (tileNumber < 0) {
                            tileNumber = -tileNumber;
                            tileNumber = tileSets[tileSetIndex].animFrames[tileNumber - 1][tileSets[tileSetIndex].animIndex[tileNumber - 1]];
                            if (tileNumber == 0) {
                                currentCell++;
                                continue;
                            }
                        }
                        tileType = tileSets[tileSetIndex].tileType[tileNumber];
                    } else {
                        tileType = (byte) tileNumber;
                    }
                    if (tileType < fromType) {
                        currentCell++;
                        continue;
                    }
                    // When toType is not above fromType the range has no upper limit. For example,
                    // fromType 3 with toType 0 matches every type from 3 up.
                    if (toType > fromType && tileType > toType) {
                        currentCell++;
                        continue;
                    }
                    // With no hits object only existence is asked, so the first match ends the
                    // search.
                    if (hits == null) {
                        return 1;
                    }
                    hits.tileType[numHits] = tileType;
                    hits.tileNumber[numHits] = (short) tileNumber;
                    hits.tileSetIndex[numHits] = tileSetIndex;
                    hits.left[numHits] = currentLayer.cellX[currentCell];
                    hits.top[numHits] = currentLayer.cellY[currentCell];
                    hits.right[numHits] = currentLayer.cellRight[currentCell];
                    hits.bottom[numHits] = currentLayer.cellBottom[currentCell];
                    // The search stops once the hits arrays are full. Later matches are not
                    // reported, and the count then equals the array length.
                    if (++numHits >= hits.tileType.length) {
                        return numHits;
                    }
                }
            }
            currentCell++;
        }
        return numHits;
    }

    /**
     * Draws the cells in a rectangular area.
     *
     * @param startX Left side of the draw area.
     * @param endX Right side of the draw area.
     * @param startY Top side of the draw area.
     * @param endY Bottom side of the draw area.
     */
    private static final void paintCells(int startX, int endX, int startY, int endY) {

        byte tileSetIndex;
        int currentTile;
        TileSet usedTileSet;
        int startCell;
        int endCell;

        // The start row is looked up maxRight/maxBottom pixels earlier, so cells that begin before
        // the draw area but reach into it are not missed. Only the y part affects the lookup.
        startCell = cellIndexAt(startX - currentLayer.maxRight, startY - currentLayer.maxBottom);
        endCell = cellIndexAt(endX + tileWidth, endY + tileHeight);

        // End bounds here are inclusive, unlike in queryCells; paint passes scroll + clip - 1.
        while (startCell <= endCell) {
            // If the cell is not outside the drawing rectangle,
            if (((currentLayer.cellX[startCell] >= startX && currentLayer.cellX[startCell] <= endX) || (currentLayer.cellRight[startCell] >= startX && currentLayer.cellRight[startCell] <= endX))
                    && ((currentLayer.cellY[startCell] >= startY && currentLayer.cellY[startCell] <= endY) || (currentLayer.cellBottom[startCell] >= startY && currentLayer.cellBottom[startCell] <= endY))) {
                currentTile = currentLayer.cellTile[startCell];
                if (currentTile == 0) {
                    startCell++;
                    continue;
                }
                tileSetIndex = currentLayer.cellTileSet[startCell];
                // Cells without a tile set are never drawn. Cells whose tile set was disposed are
                // skipped too.
                if (tileSetIndex < 0 || tileSets[tileSetIndex] == null) {
                    startCell++;
                    continue;
                }
                usedTileSet = tileSets[tileSetIndex];
                // If an animated tile,
                if (currentTile < 0) {
                    currentTile = -currentTile;
                    currentTile = usedTileSet.animFrames[currentTile - 1][usedTileSet.animIndex[currentTile - 1]];
                    if (currentTile == 0) {
                        startCell++;
                        continue;
                    }
                }

                // Any exception from drawRegion, such as a source region outside the image, drops
                // only this cell; the rest of the frame still paints.
                try {
                    // The position is relative to the draw area's top left, which paint has
                    // translated to the viewport origin. Transform 0 and anchor 0 draw the region
                    // unrotated by its top-left corner.
                    graphics.drawRegion(usedTileSet.image, usedTileSet.srcX[currentTile], usedTileSet.srcY[currentTile], usedTileSet.offsetX[currentTile], usedTileSet.offsetY[currentTile], 0, currentLayer.cellX[startCell] - startX, currentLayer.cellY[startCell] - startY, 0);
                } catch (Exception e) {
                }
            }
            startCell++;
        }
    }

    /**
     * Paints the background and the visible cells of the current layer.
     *
     * @param g The Graphics to draw to.
     */
    public static final void paint(Graphics g) {
        graphics = g;
        // The translation is undone at the end because the Graphics belongs to the caller.
        graphics.translate(viewX, viewY);

        graphics.setClip(0, 0, clipWidth, clipHeight);

        paintBackground(graphics, 0, 0);
        // Example: scrollX 100 and clipWidth 160 give the pixel range 100..259.
        paintCells(scrollX, ((scrollX + clipWidth) - 1), scrollY, ((scrollY + clipHeight) - 1));
        graphics.translate(-viewX, -viewY);
    }

    /**
     * Sets the property to display an image behind the cells.
     *
     * @param imagebg The image to make tiled background.
     * @param divisorX Divisor of the horizontal scroll for the background.
     * @param divisorY Divisor of the vertical scroll for the background.
     */
    public static final void setBackground(Image imagebg, int divisorX, int divisorY) {
        backgroundImage = imagebg;
        // divisorX and divisorY divide the scroll in paintBackground, so they must not be 0 while
        // an image is set.
        bgScrollDivisorX = (short) divisorX;
        bgScrollDivisorY = (short) divisorY;

        // With a null image the old tile size stays, but it is unused because paintBackground
        // fills with the layer color.
        if (imagebg != null) {
            bgTileWidth = (short) imagebg.getWidth();
            bgTileHeight = (short) imagebg.getHeight();
        }
    }

    /**
     * Paints the background tile image.
     *
     * @param g the Graphics to draw to.
     * @param x X offset of the layer.
     * @param y Y offset of the layer.
     */
    private static void paintBackground(Graphics g, int x, int y) {
        graphics.setClip(x, y, clipWidth, clipHeight);

        // Without an image the clip area is filled with the layer's backgroundColor instead.
        if (backgroundImage == null) {
            graphics.setColor(currentLayer.backgroundColor);
            graphics.fillRect(x, y, clipWidth, clipHeight);
            return;
        }

        // Find the first position coefficient for the tiled background image.
        int xOffset = -((scrollX / bgScrollDivisorX) % bgTileWidth);
        int yOffset = -((scrollY / bgScrollDivisorY) % bgTileHeight);

        int startX = xOffset;

        // Paint the background as a tiled image.
        while (yOffset < viewHeight) {
            while (xOffset < viewWidth) {
                g.drawImage(backgroundImage, xOffset + x, yOffset + y, 0);
                xOffset += bgTileWidth;
            }
            yOffset += bgTileHeight;
            // Each row restarts from the same shifted x, so the columns stay aligned.
            xOffset = startX;
        }
    }

    /**
     * A tile map layer and its cells.
     */
    public static final class Layer {

        public String name;
        public int tileSetCount;
        public String[] tileSetNames = new String[1];
        public int columns;
        public int rows;
        /**
         * These hold the largest tile width and height placed with a tile set, in pixels.
         */
        public int maxRight;
        public int maxBottom;
        public int backgroundColor;
        public int cellCount;
        /**
         * These are parallel arrays with one entry per cell slot; the first cellCount slots are in
         * use, ordered by cellY. cellTileSet -1 means no tile set. cellTile 0 is empty and a
         * negative value is an animation.
         */
        public byte[] cellTileSet;
        public short[] cellTile;
        public short[] cellX;
        public short[] cellY;
        public short[] cellRight;
        public short[] cellBottom;
    }

    /**
     * A tile set image with its tiles and animations.
     */
    public static final class TileSet {

        // Tile 0 marks an empty cell, so numbering starts at 1.
        public int tileCount = 1;
        public String name;
        public Image image;
        /**
         * There are up to 10 animations of 16 frames each. animIndex holds each animation's
         * current frame, and a frame value of 0 draws nothing.
         */
        public byte[][] animFrames = new byte[10][16];
        public byte[] animIndex = new byte[10];
        /**
         * Index 0 is unused because it means empty; added tiles use 1..149.
         */
        public short[] srcX = new short[151];
        public short[] srcY = new short[151];
        /**
         * These hold the pixel width and height of each tile.
         */
        public byte[] offsetX = new byte[151];
        public byte[] offsetY = new byte[151];
        public byte[] tileType = new byte[151];
    }
}
