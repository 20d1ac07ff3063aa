/*
 * Tests TileMap on a MicroEmulator J2SE device, which is set up once so that Image and Graphics
 * work on the desktop. TileMap keeps its tile sets, layers, current layer and background in static
 * fields, so each test starts by clearing them. fails checks for an IllegalArgumentException whose
 * message is a given code. cells turns the current layer's cells into text, so a whole layout can
 * be compared in one assertion.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Runs TileMap on the emulator's device, with the layers and the "tiles" tile set under
 * src/test/resources: 8-pixel tiles red, green, blue and yellow of types 1 to 4, and animation 0
 * showing tiles 3 and 4.
 */
public class TileMapTest {

    /**
     * A new instance for every test, used for the loading and creating methods that are not
     * static.
     */
    private TileMap map;

    @BeforeClass
    public static void startDevice() {
        final J2SEFontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            // The display is built with this context, so it sees the font manager and resource
            // lookup defined below.
            private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);

            // No window or input method is needed, because the tests draw onto off-screen images.
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return null;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources resolve through the test class, so names come from the test resources on
            // the class path.
            public InputStream getResourceAsStream(String name) {
                return TileMapTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        // After this call the lcdui classes use this device, which lets Image.createImage and
        // getGraphics work in the tests.
        DeviceFactory.setDevice(device);
    }

    @Before
    public void emptyMap() {
        // Only slot 0 is cleared, because each test loads at most one tile set and one layer, and
        // both land in slot 0.
        TileMap.tileSets[0] = null;
        TileMap.layers[0] = null;
        TileMap.currentLayer = null;
        // A null image makes paint fall back to the layer's background colour, which
        // paintDrawsBackgroundAndVisibleTiles checks.
        TileMap.setBackground(null, 1, 1);
        map = new TileMap(8, 8);
    }

    @Test
    public void zeroTileSizeIsRefused() {
        // A zero width or height is refused with code "1".
        fails("1", () -> new TileMap(0, 8));
        fails("1", () -> new TileMap(8, 0));
    }

    @Test
    public void loadTileSetReadsResourcesOnce() {
        // The return value is the slot the tile set was stored in.
        assertEquals(0, map.loadTileSet("tiles", null));
        TileMap.TileSet set = TileMap.tileSets[0];
        assertEquals(5, set.tileCount);
        assertEquals(32, set.image.getWidth());
        // Loaded again by name nothing is read, or the missing data file would fail the load.
        assertEquals(0, map.loadTileSet("tiles", "none.bin"));
        assertSame(set, TileMap.tileSets[0]);
        TileMap.disposeTileSet("tiles");
        // A name with no resource fails with code "2".
        fails("2", () -> map.loadTileSet("none", null));
    }

    @Test
    public void createTileSetReadsAnimationsAndTiles() {
        final Image image = Image.createImage(32, 8);
        int index = map.createTileSet("made", image, new byte[] {1, 2, 3, 4, 2, 1, 0, 1, 1, 6, 2, 0, 2, 1, 7});
        TileMap.TileSet set = TileMap.tileSets[index];
        assertEquals(3, set.animFrames[0][0]);
        assertEquals(4, set.animFrames[0][1]);
        assertEquals(3, set.tileCount);
        assertEquals("8 8 6", set.srcX[1] + " " + set.offsetX[1] + " " + set.tileType[1]);
        assertEquals("16 16 7", set.srcX[2] + " " + set.offsetX[2] + " " + set.tileType[2]);
        TileMap.disposeTileSet("made");
        // 150 tiles are one more than a tile set holds.
        final byte[] full = new byte[1 + 150 * 5];
        full[0] = 2;
        // One tile too many is refused with code "5".
        fails("5", () -> map.createTileSet("full", image, full));
    }

    @Test
    public void disposeTileSetFreesOnlyItsSlot() {
        map.loadTileSet("tiles", null);
        // Disposing a name that isn't loaded leaves the other slots alone.
        TileMap.disposeTileSet("other");
        assertNotNull(TileMap.tileSets[0]);
        TileMap.disposeTileSet("tiles");
        assertNull(TileMap.tileSets[0]);
    }

    @Test
    public void loadLayerReadsEveryRecord() {
        // Loading the layer also loads the tile sets it names, as the check on tileSets[0] below
        // shows.
        map.loadLayer("level");
        TileMap.Layer layer = TileMap.currentLayer;
        assertEquals("level", layer.name);
        assertEquals(0x204060, layer.backgroundColor);
        assertEquals("10x6", layer.columns + "x" + layer.rows);
        // The length of 8 is the layer's capacity; only four cells are loaded.
        // cellEditsKeepRowOrderAndCompact relies on this capacity.
        assertEquals(8, layer.cellTile.length);
        assertEquals("tiles", layer.tileSetNames[0]);
        assertEquals("tiles", TileMap.tileSets[0].name);
        // Tile set:tile@left,top-right,bottom in row order; the area cell has no tile set.
        assertEquals("0:1@0,0-8,8 0:2@16,8-24,16 0:-1@24,16-32,24 -1:7@40,32-56,40", cells());
        TileMap.unloadLayer("level", true);

        // 300 columns take 16-bit X, and record 8 16-bit tile numbers.
        map.loadLayer("wide");
        // 2088 is column 261 times 8 pixels, which is beyond what 8-bit X can reach.
        assertEquals("0:2@2088,8-2096,16", cells());
        TileMap.unloadLayer("wide", true);

        // A missing layer fails with "7" and a malformed one fails with "9".
        fails("7", () -> map.loadLayer("none"));
        fails("9", () -> map.loadLayer("bad"));
    }

    @Test
    public void loadingALayerAgainGivesTheSameLayer() {
        map.loadLayer("level");
        String once = cells();
        // Loading an already loaded name must not add a second copy of the cells; the width of 80
        // is 10 columns times 8 pixels.
        map.loadLayer("level");
        assertEquals(once, cells());
        assertEquals("tiles", TileMap.currentLayer.tileSetNames[0]);
        assertEquals(80, TileMap.getMapWidth());
    }

    @Test
    public void selectAndUnloadLayers() {
        map.loadLayer("level");
        // An unknown name fails with "6" and null fails with "10".
        fails("6", () -> TileMap.selectLayer("none"));
        fails("10", () -> TileMap.selectLayer(null));
        TileMap.unloadLayer("level", true);
        assertNull(TileMap.currentLayer);
        assertNull(TileMap.layers[0]);
        assertNotNull(TileMap.tileSets[0]);
        map.loadLayer("level");
        // Unloading with false also frees the tile set, which true in the line above kept.
        TileMap.unloadLayer("level", false);
        assertNull(TileMap.tileSets[0]);
    }

    @Test
    public void cellEditsKeepRowOrderAndCompact() {
        map.loadLayer("level");
        // Placed after the cell at y 0 and before the one at y 8, then replaced in place.
        assertEquals(1, TileMap.placeCell(0, 3, 8, 0));
        assertEquals(1, TileMap.placeCell(0, 4, 8, 0));
        assertEquals(5, TileMap.currentLayer.cellCount);
        assertEquals(4, TileMap.currentLayer.cellTile[1]);
        // x 80 equals the map width, so the cell would lie outside the map and is refused.
        assertEquals(-1, TileMap.placeCell(0, 1, 80, 0));
        // Its y of 40 places it after the cell at y 32, which is now index 4.
        assertEquals(5, TileMap.insertCell(-1, 9, 0, 40, 8, 48));
        assertEquals(1, TileMap.queryCells(null, 0, 40, 8, 8, 9, 9));
        assertEquals(2, TileMap.findCellIndex(16, 8));
        assertEquals(-1, TileMap.findCellIndex(17, 8));
        // The removed cell keeps its slot with tile 0, so later indexes do not shift yet.
        assertEquals(6, TileMap.removeCell(16, 8));
        assertEquals(0, TileMap.currentLayer.cellTile[2]);
        assertEquals(-1, TileMap.removeCell(17, 8));

        // The layer holds 8 cells: when full, the next insert first drops the removed cell.
        assertEquals(6, TileMap.placeCell(0, 1, 8, 40));
        assertEquals(7, TileMap.placeCell(0, 1, 16, 40));
        // The layer is full, so the removed slot 2 is dropped, everything after it moves down one,
        // and the new cell ends at index 7.
        assertEquals(7, TileMap.placeCell(0, 2, 24, 40));
        assertEquals(8, TileMap.currentLayer.cellCount);
        assertEquals(-1, TileMap.findCellIndex(16, 8));
        // The cell at (24,16) moved from index 3 to 2 when the removed cell was dropped.
        assertEquals(2, TileMap.findCellIndex(24, 16));
        // The rebuilt index reaches the new last cell.
        assertEquals(1, TileMap.queryCells(null, 24, 40, 8, 8, 2, 2));
    }

    @Test
    public void viewportAndScrollStayOnTheMap() {
        map.loadLayer("level");
        assertEquals(80, TileMap.getMapWidth());
        assertEquals(48, TileMap.getMapHeight());
        // A viewport bigger than the 80x48 map is cut down to the map size.
        TileMap.setViewport(2, 3, 100, 100);
        assertEquals("80x48", TileMap.viewWidth + "x" + TileMap.viewHeight);
        // With a 40x24 view the scroll can reach at most 80-40=40 and 48-24=24, so 100 gives 40
        // and negative values give 0.
        TileMap.setViewport(0, 0, 40, 24);
        assertEquals(8, TileMap.setScrollX(8));
        assertEquals(40, TileMap.setScrollX(100));
        assertEquals(0, TileMap.setScrollX(-5));
        assertEquals(24, TileMap.setScrollY(30));
        assertEquals(0, TileMap.setScrollY(-1));
    }

    @Test
    public void queryCellsFindsTypesInAnArea() {
        map.loadLayer("level");
        TileHits hits = new TileHits(8);
        // toType not above fromType leaves the range open: all four cells.
        assertEquals(4, TileMap.queryCells(hits, 0, 0, 80, 48, 1, 0));
        // The animated cell reports its current frame.
        assertEquals("3 3", hits.tileNumber[2] + " " + hits.tileType[2]);
        assertEquals(2, TileMap.queryCells(hits, 0, 0, 80, 48, 2, 3));
        // Frame 1 shows tile 4, so the animated cell now has type 4 and leaves the 2 to 3 range.
        TileMap.tileSets[0].animIndex[0] = 1;
        assertEquals(1, TileMap.queryCells(hits, 0, 0, 80, 48, 2, 3));
        // Four cells match, but only two fit in the hits.
        assertEquals(2, TileMap.queryCells(new TileHits(2), 0, 0, 80, 48, 1, 0));

        // An area inside the record-5 cell finds it, by its tile number as type.
        assertEquals(1, TileMap.queryCells(hits, 44, 33, 2, 2, 7, 7));
        assertEquals(-1, hits.tileSetIndex[0]);
        assertEquals("40,32-56,40", hits.left[0] + "," + hits.top[0] + "-" + hits.right[0] + "," + hits.bottom[0]);
        // With null hits the call only counts; a 0 to 0 range is open, like 1 to 0 above.
        assertEquals(1, TileMap.queryCells(null, 44, 33, 2, 2, 0, 0));
        // Nothing lies in the area from x 60 to 68 on the top row.
        assertEquals(0, TileMap.queryCells(null, 60, 0, 8, 8, 0, 0));
    }

    @Test
    public void paintDrawsBackgroundAndVisibleTiles() {
        map.loadLayer("level");
        Image screen = Image.createImage(50, 30);
        // Screen point (2+8, 2+0) maps to map (16,8), which is the green tile 2; (2+16, 2+8) maps
        // to (24,16), which is the animated cell on frame 3, blue; (2+0, 2+16) maps to (8,24),
        // where there is no cell.
        TileMap.setViewport(2, 2, 40, 24);
        TileMap.setScrollX(8);
        TileMap.setScrollY(8);
        TileMap.paint(screen.getGraphics());
        // Map pixels less the scroll, plus the viewport's place on screen.
        assertEquals(0x00FF00, pixel(screen, 2 + 8, 2 + 0));
        assertEquals(0x0000FF, pixel(screen, 2 + 16, 2 + 8));
        assertEquals(0x204060, pixel(screen, 2 + 0, 2 + 16));

        TileMap.tileSets[0].animIndex[0] = 1;
        int[] magenta = {0xFF00FF, 0xFF00FF, 0xFF00FF, 0xFF00FF};
        // After this call an image replaces the colour behind the tiles, so the empty point reads
        // magenta.
        TileMap.setBackground(Image.createRGBImage(magenta, 2, 2, false), 1, 1);
        TileMap.paint(screen.getGraphics());
        assertEquals(0xFFFF00, pixel(screen, 2 + 16, 2 + 8));
        assertEquals(0xFF00FF, pixel(screen, 2 + 0, 2 + 16));
    }

    @Test
    public void exampleWorldIsLargerThanTheScreen() {
        new TileMap(16, 16).loadLayer("world");
        // The world is bigger than a 240 by 320 screen in both directions, so the example can
        // scroll.
        assertTrue(TileMap.getMapWidth() > 240 && TileMap.getMapHeight() > 320);
        assertEquals("ground", TileMap.tileSets[0].name);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so the results compare with plain RGB values.
        return rgb[0] & 0xFFFFFF;
    }

    private static String cells() {
        TileMap.Layer layer = TileMap.currentLayer;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < layer.cellCount; i++) {
            text.append(' ').append(layer.cellTileSet[i]).append(':').append(layer.cellTile[i])
                    .append('@').append(layer.cellX[i]).append(',').append(layer.cellY[i])
                    .append('-').append(layer.cellRight[i]).append(',').append(layer.cellBottom[i]);
        }
        return text.toString().trim();
    }

    private static void fails(String code, Runnable call) {
        try {
            call.run();
            // Reached only when the call returns without throwing.
            fail("no error " + code);
        } catch (IllegalArgumentException e) {
            assertEquals(code, e.getMessage());
        }
    }
}
