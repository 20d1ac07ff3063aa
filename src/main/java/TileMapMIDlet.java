/*
 * Runs the tile map as an application: startApp loads the "world" layer once into TileMap's static
 * state and shows a canvas that paints that state. Each arrow key moves the scroll by one tile.
 * The TileMap instance is only used to load the layer. The canvas reads everything through static
 * members, so the load has to happen before the canvas is first shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * An example MIDlet that shows the layer "world" and scrolls it a tile at a time with the arrow
 * keys.
 */
public final class TileMapMIDlet extends MIDlet {

    /**
     * Stays null until the first startApp, and doubles as the flag that the layer has been loaded.
     */
    private Canvas canvas;

    /**
     * Loads the layer, with its tile set, and shows it.
     */
    protected void startApp() {
        // startApp runs again after a pause, and the layer is loaded only the first time.
        if (canvas == null) {
            // Tiles are 16 by 16 pixels here, and that sets the step of each arrow key press.
            new TileMap(16, 16).loadLayer("world");
            canvas = new MapCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Does nothing; the map keeps its place.
     */
    protected void pauseApp() {
    }

    /**
     * Does nothing; the map holds no resources to release.
     */
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Paints the current layer over the whole canvas.
     */
    private static final class MapCanvas extends Canvas {

        protected void paint(Graphics g) {
            // The viewport is set again on every paint, so it follows any change in the canvas
            // size.
            TileMap.setViewport(0, 0, getWidth(), getHeight());
            TileMap.paint(g);
        }

        protected void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    // setScrollX returns the clamped scroll, so pressing LEFT at scroll 0 leaves
                    // the view at 0.
                    TileMap.setScrollX(TileMap.scrollX - TileMap.tileWidth);
                    break;
                case RIGHT:
                    TileMap.setScrollX(TileMap.scrollX + TileMap.tileWidth);
                    break;
                case UP:
                    TileMap.setScrollY(TileMap.scrollY - TileMap.tileHeight);
                    break;
                case DOWN:
                    TileMap.setScrollY(TileMap.scrollY + TileMap.tileHeight);
                    break;
                default:
                    // Keys that are not arrows return without repainting.
                    return;
            }
            repaint();
        }
    }
}
