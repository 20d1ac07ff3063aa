/**
 * The cells found by TileMap.queryCells. The arrays are parallel, one entry per hit.
 */
public final class TileHits {

    /**
     * The tile type of each hit.
     */
    public byte[] tileType;

    /**
     * The tile number of each hit; for an animated cell, its current frame.
     */
    public short[] tileNumber;

    /**
     * The tile set index of each hit, or -1 for a cell without a tile set.
     */
    public byte[] tileSetIndex;

    /**
     * The left, top, right and bottom sides of each hit in pixels.
     */
    public short[] left;
    /**
     * In the tests an 8-pixel tile at the origin reads as 0,0-8,8, so right and bottom lie one
     * pixel past the last covered pixel.
     */
    public short[] top;
    public short[] right;
    public short[] bottom;

    /**
     * Creates room for hits.
     *
     * @param count The number of hits to hold.
     */
    public TileHits(int count) {
        // Every array gets the same length, so index i describes one hit across all seven. The
        // count is the capacity, and the tests show queryCells returning 2 into a TileHits(2) when
        // four cells match.
        tileType = new byte[count];
        tileNumber = new short[count];
        tileSetIndex = new byte[count];
        left = new short[count];
        top = new short[count];
        right = new short[count];
        bottom = new short[count];
    }
}
