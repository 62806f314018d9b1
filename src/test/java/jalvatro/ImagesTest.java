/*
 * Checks Main's image calls against a live server: creating images with given sizes, pixel type
 * and channels, reading sizes and physical sizes back, copying an image, and writing and reading
 * planes as raw bytes or as values converted to the pixel type. The byte width of each pixel-type
 * code is checked without a connection.
 */
package jalvatro;

import static jalvatro.ContainersTest.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import belrivia.model.Image;
import belrivia.model.Pixels;
import belrivia.rtypes;
import java.nio.ByteBuffer;
import org.junit.Test;

public class ImagesTest {
    /**
     * Sets physical sizes on the primary Pixels, saves only that Pixels object and reloads the
     * image, so the returned copy shows the stored values.
     */
    static Image withPhysicalSizes(Main main, Image image, double x, double y, double z) throws Exception {
        Pixels pixels = image.getPrimaryPixels();
        pixels.setPhysicalSizeX(rtypes.rdouble(x));
        pixels.setPhysicalSizeY(rtypes.rdouble(y));
        pixels.setPhysicalSizeZ(rtypes.rdouble(z));
        main.setToDatabase(pixels);
        return main.getImage(image.getId().getValue());
    }

    @Test
    public void createdImageHasItsSizesTypeAndChannels() throws Exception {
        Main main = connect("alice");
        Image image = withPhysicalSizes(main, main.createImage("made", "made here", 5, 4, 3, 2, 1, "uint16"), 0.5, 0.25, 2);
        // createImage takes X, Y, Z, C, T, type, and the getters return them in the same order: 5,
        // 4, 3, 2, 1.
        assertEquals("uint16 5 4 3 2 1", main.getPixelType(image) + " " + main.getX(image) + " " + main.getY(image)
                + " " + main.getZ(image) + " " + main.getC(image) + " " + main.getT(image));
        assertEquals("0.5 0.25 2.0", main.getPhysicalX(image) + " " + main.getPhysicalY(image) + " " + main.getPhysicalZ(image));
        Pixels pixels = image.getPrimaryPixels();
        assertEquals(2, pixels.sizeOfChannels());
        // Each channel's global maximum is expected to be the largest value of the pixel type:
        // 65535 for uint16 and 127 for int8.
        assertEquals(65535.0, pixels.getChannel(1).getStatsInfo().getGlobalMax().getValue(), 0);
        assertEquals(127.0, main.getImage(main.createImage("bytes", "", 1, 1, 1, 1, 1, "int8").getId().getValue())
                .getPrimaryPixels().getChannel(0).getStatsInfo().getGlobalMax().getValue(), 0);
    }

    @Test
    public void copiedImageKeepsTheStructureButNotThePlanes() throws Exception {
        Main main = connect("alice");
        Image source = withPhysicalSizes(main, main.createImage("source", "", 3, 2, 4, 2, 1, "float"), 1.5, 1.5, 3);
        // A float plane of 3×2 pixels at 4 bytes each takes 24 bytes.
        main.setPlane(source, new byte[24], 0, 0, 0);
        // The copy is expected to be named NewImage and to keep the type, all five sizes, the
        // physical Z and both channels.
        Image copy = main.getImage(main.copyImage(source).getId().getValue());
        assertEquals("NewImage", copy.getName().getValue());
        assertEquals("float 3 2 4 2 1 3.0", main.getPixelType(copy) + " " + main.getX(copy) + " " + main.getY(copy)
                + " " + main.getZ(copy) + " " + main.getC(copy) + " " + main.getT(copy) + " " + main.getPhysicalZ(copy));
        assertEquals(2, copy.getPrimaryPixels().sizeOfChannels());
        assertArrayEquals(new byte[24], main.getPlane(copy, 0, 0, 0));
    }

    @Test
    public void planesAreWrittenAndReadBack() throws Exception {
        Main main = connect("alice");
        Image image = main.createImage("planes", "", 2, 2, 2, 1, 2, "uint8");
        // setPlane takes z, c, t after the data: here z=1, c=0, t=1, and a 2x2 uint8 plane is 4
        // bytes.
        main.setPlane(image, new byte[] {1, 2, 3, 4}, 1, 0, 1);
        main.setPlane(image, new byte[] {5, 6, 7, 8}, 0, 0, 1);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, main.getPlane(image, 1, 0, 1));
        // getPlane also accepts the image id in place of the Image.
        assertArrayEquals(new byte[] {5, 6, 7, 8}, main.getPlane(image.getId().getValue(), 0, 0, 1));
        // A plane never written reads back as zeros.
        assertArrayEquals(new byte[4], main.getPlane(image, 1, 0, 0));
    }

    @Test
    public void valuesAreConvertedForThePixelType() throws Exception {
        Main main = connect("alice");
        // Indexed [x][y], so the plane is written row by row: y=0 gives 1, 2, 3 and y=1 gives
        // 40000, 65535, 0.5.
        double[][] values = {{1, 40000}, {2, 65535}, {3, 0.5}};   // [x][y], 3 by 2
        Image shorts = main.createImage("uint16 values", "", 3, 2, 1, 1, 1, "uint16");
        main.setPlane(shorts, values, 0, 0, 0);
        ByteBuffer plane = ByteBuffer.wrap(main.getPlane(shorts, 0, 0, 0));
        int[] read = new int[6];
        // ByteBuffer reads big-endian by default, and masking turns each short into its unsigned
        // value.
        for (int i = 0; i < 6; i++) read[i] = plane.getShort() & 0xffff;
        // For uint16 the fraction is dropped, so 0.5 is stored as 0.
        assertArrayEquals(new int[] {1, 2, 3, 40000, 65535, 0}, read);

        Image floats = main.createImage("float values", "", 3, 2, 1, 1, 1, "float");
        main.setPlane(floats, values, 0, 0, 0);
        plane = ByteBuffer.wrap(main.getPlane(floats, 0, 0, 0));
        // Float planes use 4 bytes per value: 6 values make 24 bytes.
        assertEquals(6 * 4, plane.capacity());
        // Index 5 is x=2, y=1, where 0.5 is kept as a float; index 3 is x=0, y=1, which holds
        // 40000.
        plane.position(5 * 4);
        assertEquals(0.5f, plane.getFloat(), 0);
        assertEquals(40000f, plane.getFloat(3 * 4), 0);
    }

    @Test
    public void bytesPerPixelFollowTheTypeCode() {
        Main main = new Main();
        assertEquals("1 1 2 2 4 4 4 8 -1 -1", main.getBytesPerPixel(0) + " " + main.getBytesPerPixel(1) + " "
                + main.getBytesPerPixel(2) + " " + main.getBytesPerPixel(3) + " " + main.getBytesPerPixel(4) + " "
                + main.getBytesPerPixel(5) + " " + main.getBytesPerPixel(6) + " " + main.getBytesPerPixel(7) + " "
                + main.getBytesPerPixel(8) + " " + main.getBytesPerPixel(-1));
    }
}
