/*
 * Reads resource files into byte arrays and decodes tile set images from those bytes. loadImage
 * adds ".png" to the tile set name and passes the reading to loadBytes, which makes the name
 * absolute with a leading slash. A missing resource, a read error or bytes that don't decode all
 * give null instead of an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads tile set images and data files from the MIDlet's resources.
 */
public final class ResourceLoader {

    /**
     * Loads the image of a tile set.
     *
     * @param name The name of the tile set. The image is the resource
     * /name.png.
     *
     * @return The image, or null if it can't be loaded.
     */
    public Image loadImage(String name) {
        byte[] data = loadBytes(new StringBuffer().append(name).append(".png").toString());

        // If the file was not found,
        if (data == null) {
            return null;
        }
        // The image is decoded from the bytes read above, so it comes from the same resources as
        // the data files.
        try {
            // createImage throws IllegalArgumentException for bytes that are not a decodable
            // image, so a corrupt PNG also becomes null.
            return Image.createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads a whole resource file.
     *
     * @param name The name of the file, for example "grass.bin".
     *
     * @return The bytes of the file, or null if there is none.
     */
    public byte[] loadBytes(String name) {
        // The leading slash makes the lookup start at the root of the resources, not at this
        // class's package, so "grass.bin" is read as /grass.bin.
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append('/').append(name).toString());

        // If the file was not found,
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int count;
        try {
            // Reading stops when read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // Closing in finally covers both the normal return and the IOException return; a
            // failed close is ignored because the bytes are already collected or already given up.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
