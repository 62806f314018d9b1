/*
 * Builds OPT scan folders and TIFF files on disk with javax.imageio, imports them through
 * Main.uploadOPTDirectory and uploadImage, exports images with saveImage, and reads the written
 * TIFF pages and their embedded description back. Every plane is filled with a counter starting at
 * a known base, so expected(count, base) rebuilds its contents for exact comparison. The scan
 * folder is also handed straight to OPTDataEntry to check its log parsing, byte reading and type
 * codes.
 */
package jalvatro;

import static jalvatro.ContainersTest.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belrivia.model.Image;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;

public class ImportExportTest {
    /**
     * Fills band 0 with base + y*width + x, counting in raster order: a 4x3 image with base 300
     * holds 300 to 311.
     */
    private static BufferedImage grey(int type, int width, int height, int base) {
        BufferedImage image = new BufferedImage(width, height, type);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.getRaster().setSample(x, y, 0, base + y * width + x);
        }
        return image;
    }

    /**
     * Writes the images as pages of one TIFF using the first registered TIFF writer; the stream is
     * closed by try-with-resources.
     */
    private static void tiff(File file, BufferedImage... pages) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (BufferedImage page : pages) writer.writeToSequence(new IIOImage(page, null, null), null);
            writer.endWriteSequence();
        }
    }

    private static void text(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** A scan of two channels: ten 4x3 uint16 projections and two 5x5 uint8 BMP slices each. */
    static File scan() throws Exception {
        // Projection z of channel c starts at 1000c + 300z and slice z at 100c + 30z; for example
        // CH1's proj_002 starts at 1600.
        File scan = new File(Files.createTempDirectory("opt").toFile(), "SCAN7");
        for (int c = 0; c < 2; c++) {
            File channel = new File(scan, "CH" + c);
            File recon = new File(channel, "RECON");
            recon.mkdirs();
            for (int z = 0; z < 10; z++) {
                tiff(new File(channel, String.format("proj_%03d.tif", z)), grey(BufferedImage.TYPE_USHORT_GRAY, 4, 3, 1000 * c + 300 * z));
            }
            for (int z = 0; z < 2; z++) {
                ImageIO.write(grey(BufferedImage.TYPE_BYTE_GRAY, 5, 5, 100 * c + 30 * z), "bmp", new File(recon, "rec_" + z + ".bmp"));
            }
            // The channel log holds the pixel size of 6.5 that the import is expected to use for
            // physical X and Y; the reconstruction log has no pixel size.
            text(new File(channel, "CH" + c + ".log"), "[System]\nCamera=one\nPixel Size (um)=6.5\n");
            text(new File(recon, "CH" + c + "_rec.log"), "[Reconstruction]\n");
        }
        text(new File(scan, "SCAN7.txt"), "scan seven");
        return scan;
    }

    /**
     * Decodes a plane big-endian as unsigned 8-bit or 16-bit values, or as signed 32-bit values
     * when bytes is 4.
     */
    private static int[] values(byte[] plane, int bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(plane);
        int[] values = new int[plane.length / bytes];
        for (int i = 0; i < values.length; i++) {
            values[i] = bytes == 1 ? buffer.get() & 0xff : bytes == 2 ? buffer.getShort() & 0xffff : buffer.getInt();
        }
        return values;
    }

    /**
     * Returns count consecutive integers starting at base.
     */
    private static int[] expected(int count, int base) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = base + i;
        return values;
    }

    private static String[] savedFiles(Main main, Image image) throws Exception {
        File out = Files.createTempDirectory("saved").toFile();
        main.saveFiles(image, out.getPath());
        String[] names = out.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void optScanIsImportedAsProjectionAndReconstruction() throws Exception {
        Main main = connect("alice");
        List<Image> images = main.uploadOPTDirectory(scan());
        // Import returns the projection first and the reconstruction second.
        Image projection = main.getImage(images.get(0).getId().getValue());
        Image reconstruction = main.getImage(images.get(1).getId().getValue());

        // Ten projection files become Z=10 across two channels, with physical X and Y of 6.5 from
        // the log and physical Z of 0.0.
        assertEquals("SCAN7_Projection uint16 4 3 10 2 1 6.5 6.5 0.0", projection.getName().getValue() + " "
                + main.getPixelType(projection) + " " + main.getX(projection) + " " + main.getY(projection) + " "
                + main.getZ(projection) + " " + main.getC(projection) + " " + main.getT(projection) + " "
                + main.getPhysicalX(projection) + " " + main.getPhysicalY(projection) + " " + main.getPhysicalZ(projection));
        // The reconstruction has Z=2, one per slice, and its physical Z is 6.5.
        assertEquals("SCAN7_Reconstruction uint8 5 5 2 2 6.5", reconstruction.getName().getValue() + " "
                + main.getPixelType(reconstruction) + " " + main.getX(reconstruction) + " " + main.getY(reconstruction)
                + " " + main.getZ(reconstruction) + " " + main.getC(reconstruction) + " " + main.getPhysicalZ(reconstruction));
        for (int c = 0; c < 2; c++) {
            for (int z = 0; z < 10; z++) {
                assertArrayEquals(expected(12, 1000 * c + 300 * z), values(main.getPlane(projection, z, c, 0), 2));
            }
            // Slice z=1 of channel c starts at 100c + 30.
            assertArrayEquals(expected(25, 100 * c + 30), values(main.getPlane(reconstruction, 1, c, 0), 1));
        }
        // Each image carries channel 1's matching log plus the scan's text file.
        assertArrayEquals(new String[] {"CH1.log", "SCAN7.txt"}, savedFiles(main, projection));
        assertArrayEquals(new String[] {"CH1_rec.log", "SCAN7.txt"}, savedFiles(main, reconstruction));
    }

    @Test
    public void scanFolderRulesPixelSizeByteOrderAndUnknownType() throws Exception {
        File scan = scan();
        OPTDataEntry entry = new OPTDataEntry(scan);
        assertEquals(6.5f, entry.readLogFilePixelSize(new File(scan, "CH0/CH0.log")), 0);
        // A file without the pixel-size line gives 0.
        assertEquals(0f, entry.readLogFilePixelSize(new File(scan, "SCAN7.txt")), 0);
        // The target buffer holds 4×3 pixels × 2 bytes = 24 bytes; proj_002 of CH1 starts at 1000
        // + 2×300 = 1600.
        byte[] plane = entry.getImageBytes(new File(scan, "CH1/proj_002.tif"), new byte[24]);
        assertArrayEquals(expected(12, 1600), values(plane, 2));
        // Code 8 is unknown and gives -1, as Main.getBytesPerPixel does.
        assertEquals(-1, entry.getBytesPerPixel(8));
    }

    private static ImageReader tiffReader(File file) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(file));
        return reader;
    }

    /** An image of 3x2 int32 planes, Z=1, C=3, T=2, each plane counting up from 100*(its index)+1. */
    private static Image stack(Main main) throws Exception {
        // The name holds a slash and a dot; export is expected to keep only the last part with the
        // dot turned into an underscore, giving cell_tif.
        Image image = ImagesTest.withPhysicalSizes(main, main.createImage("run1/cell.tif", "", 3, 2, 1, 3, 2, "int32"), 0.5, 0.5, 4);
        for (int t = 0; t < 2; t++) {
            for (int c = 0; c < 3; c++) {
                ByteBuffer plane = ByteBuffer.allocate(24);
                // Plane (c, t) holds 100*(t*3 + c) + 1 + i; for t=1 and c=2 that is 501 to 506.
                for (int i = 0; i < 6; i++) plane.putInt(100 * (t * 3 + c) + 1 + i);
                main.setPlane(image, plane.array(), 0, c, t);
            }
        }
        return image;
    }

    @Test
    public void imageIsExportedAsOneOmeTiffPerTimePoint() throws Exception {
        Main main = connect("alice");
        Image image = stack(main);
        File out = Files.createTempDirectory("export").toFile();
        // The folder path ends in a separator and each output file name is appended to it.
        main.saveImage(image.getId().getValue(), out.getPath() + File.separator);
        String[] names = out.list();
        Arrays.sort(names);
        // One OME-TIFF per time point, numbered T000 and T001.
        assertArrayEquals(new String[] {"cell_tif_T000.tiff", "cell_tif_T001.tiff"}, names);

        ImageReader reader = tiffReader(new File(out, "cell_tif_T001.tiff"));
        // Each file holds Z×C = 1×3 pages; page p of T001 is channel p, starting at 100*(3 + p) +
        // 1.
        assertEquals(3, reader.getNumImages(true));
        for (int page = 0; page < 3; page++) {
            Raster raster = reader.read(page).getRaster();
            assertArrayEquals(expected(6, 100 * (3 + page) + 1), raster.getSamples(0, 0, 3, 2, 0, (int[]) null));
        }
        // TIFF tag 270 is ImageDescription, which holds the OME-XML; each file describes one time
        // point, so SizeT is 1.
        String xml = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0)).getTIFFField(270).getAsString(0);
        for (String attribute : new String[] {"Type=\"int32\"", "SizeX=\"3\"", "SizeY=\"2\"", "SizeZ=\"1\"", "SizeC=\"3\"",
                "SizeT=\"1\"", "DimensionOrder=\"XYZCT\"", "PhysicalSizeX=\"0.5\"", "PhysicalSizeZ=\"4.0\""}) {
            assertTrue(xml, xml.contains(attribute));
        }
    }

    @Test
    public void imageFileIsImportedWithNameAndDescription() throws Exception {
        Main main = connect("alice");
        File file = new File(Files.createTempDirectory("import").toFile(), "two pages.tif");
        // The first page starts at 50000, above the signed 16-bit range, so reading it back checks
        // that values stay unsigned.
        tiff(file, grey(BufferedImage.TYPE_USHORT_GRAY, 4, 2, 50000), grey(BufferedImage.TYPE_USHORT_GRAY, 4, 2, 7));
        Image image = main.uploadImage(file.getPath(), "imported", "from a file");
        // The two pages become Z=2, and the given name and description replace the file name.
        assertEquals("imported from a file uint16 4 2 2 1 1", image.getName().getValue() + " " + image.getDescription().getValue()
                + " " + main.getPixelType(image) + " " + main.getX(image) + " " + main.getY(image) + " " + main.getZ(image)
                + " " + main.getC(image) + " " + main.getT(image));
        assertArrayEquals(expected(8, 50000), values(main.getPlane(image, 0, 0, 0), 2));
        assertArrayEquals(expected(8, 7), values(main.getPlane(image, 1, 0, 0), 2));
    }

    @Test
    public void exportedImageComesBackWithItsSizes() throws Exception {
        Main main = connect("alice");
        File out = Files.createTempDirectory("roundtrip").toFile();
        main.saveImage(stack(main).getId().getValue(), out.getPath() + File.separator);
        // uploadImage also accepts a File; the second time point's file is imported alone.
        Image image = main.uploadImage(new File(out, "cell_tif_T001.tiff"), "back", "");
        assertEquals("int32 3 2 1 3 1 0.5 4.0", main.getPixelType(image) + " " + main.getX(image) + " " + main.getY(image) + " "
                + main.getZ(image) + " " + main.getC(image) + " " + main.getT(image) + " " + main.getPhysicalY(image) + " " + main.getPhysicalZ(image));
        // Channel 2 of time point 1 starts at 100*5 + 1 = 501.
        assertArrayEquals(expected(6, 100 * 5 + 1), values(main.getPlane(image, 0, 2, 0), 4));
    }
}
