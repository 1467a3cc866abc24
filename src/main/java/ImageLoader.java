import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images, optionally replacing the palette of indexed png files.
 */
public final class ImageLoader {

    /**
     * All the palettes that can be applied to the images
     */
    private static final int[][] palettes =
            {
                {0xffffff, 0xfdfdfd,},
                {0xffffff, 0x010101,},
                {0xffffff, 0xFEE223,},
                {0xffffff, 0xFF0000,},};

    /**
     * An util method to get all the information of
     * a file and return it as a byte [] for easy manipulation
     * @param filepath the file name to get all its inside data
     * @return a byte[] with all the values of the file
     */
    private byte[] readBytes(String filepath) {
        byte data[] = null;
        try {
            // A missing resource gives a null stream, which the generic catch turns into a null
            // result.
            InputStream in = getClass().getResourceAsStream(filepath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads one byte at a time until read() returns -1.
            int c = in.read();
            while (c >= 0) {
                baos.write(c);
                c = in.read();
            }
            in.close();
            data = baos.toByteArray();
            baos.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            data = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("@readAsByteArray(String ").
                    append(filepath).append("): ").append(e.getMessage()).toString());
            data = null;
        }
        System.gc();
        return data;
    }

    /** Reads a big-endian int from the byte array
     * @param array the byte vector with the value to process on the smallest position
     * @param smallestPosition the smallest position of the byte[] where the value begins
     * @return the int value that we have constructed
     */
    private static int readInt(byte[] array, int smallestPosition) {
        int value =
                ((array[smallestPosition] & 0xFF) << 24)
                | ((array[smallestPosition + 1] & 0xFF) << 16)
                | ((array[smallestPosition + 2] & 0xFF) << 8)
                | (array[smallestPosition + 3] & 0xFF);
        return value;
    }

    /**
     * Load the image.
     * @param path image path
     * @param whichPalette specifies which palette will be applied. A negative value means no palette
     */
    public final Image loadImage(String path,
            int whichPalette) {
        // loading the png
        if (whichPalette < 0) {
            try {
                return Image.createImage(path);
            } catch (IOException ex) {
                ex.printStackTrace();
                System.out.println(new StringBuffer().append("@ loadImage(string, int): ").append(ex.getMessage()).toString());
                return null;
            }
        }
        // the image need a determinated palette
        return loadPaletteImage(path, palettes[whichPalette]);
    }

    /**
     * Load a new image with the new palette. The png data is read
     * as a byte array and only its PLTE chunk is modified.
     *
     * @param id the id of the filepath,
     * @param newPalette the new palete to apply
     *
     * @return the new image with the new palette.
     */
    private  Image loadPaletteImage(String id,
            int[] newPalette) {
        Image returnImage = null; // returning only one object saves buffer
        byte[] bytes = readBytes(id);
        if (bytes == null) {
            return null;
        }

        // Starts after the 8-byte png signature, at the first chunk.
        int chunkPosition = 8; // The beginning for the reference and get the plte position (is after it!)
        byte[] plteData = null;

        // A temp ArrayOutputStream used for get easy the bytes of the color
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Each colour becomes three bytes in R, G, B order, the layout used by PLTE.
        for (int i = 0; i < newPalette.length; i++) {
            buffer.write((newPalette[i] >> 16) & 0xff);
            buffer.write((newPalette[i] >> 8) & 0xff);
            buffer.write(newPalette[i] & 0xff);
        }
        plteData = buffer.toByteArray();
        buffer.reset();
        try {
            // We search and get the data of the PLTE field for a later
            // modification
            while (true) {
                if (new String(bytes, chunkPosition + 4, 4).equals("PLTE")) {
                    break;
                }
                // Jump to the next main chunk (when not find the PLTE)
                chunkPosition += 12 + readInt(bytes, chunkPosition);
            }
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            System.out.println(new StringBuffer().append("@loadImage(String ").
                    append(id).append("): ").append(e.getMessage()).toString());
            System.out.println(new StringBuffer().append(
                    "Error: The image must be indexed to have a palette that can be changed. PLTE field not found on ").
                    append(id).toString());
            return null;
        }

        // We must check if the "like" palete is lower that indexed PLTE
        int lengthOfPalete = plteData.length;
        // This never writes past the file's own PLTE data. A longer new palette is cut to fit.
        if (lengthOfPalete > readInt(bytes, chunkPosition)) {
            lengthOfPalete = readInt(bytes, chunkPosition);
        }
        // Change the new palete data by arraycopy (replacing) the old PLTE data
        System.arraycopy(plteData, 0, bytes, chunkPosition + 8, lengthOfPalete);
        // Update the CRC
        Crc32 crc32 = new Crc32();
        // The CRC must be recomputed after the palette bytes change, and before createImage reads
        // the data.
        crc32.updateChunkCrc(bytes, chunkPosition + 8);
        try {
            returnImage = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception ae) {
            System.out.println(new StringBuffer().append("@loadImage(String ").
                    append(id).append(", int[] ").append(newPalette).append("): ").append(ae.getMessage()).toString());
        }
        System.gc();
        return returnImage;
    }
}
