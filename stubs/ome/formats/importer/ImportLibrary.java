// Stand-in for the Belrivia server's image importer: imports a local image file as a new image.
package ome.formats.importer;

import belrivia.api.GatewayPrx;
import belrivia.model.Image;
import belrivia.model.Pixels;
import belrivia.model.PixelsType;
import belrivia.model.PixelsTypeI;
import belrivia.rtypes;
import belrivia.sys.ParametersI;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import loci.formats.FormatTools;
import ome.formats.OMEROMetadataStoreClient;

public class ImportLibrary {
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private final OMEROMetadataStoreClient store;
    private final OMEROWrapper reader;

    public ImportLibrary(OMEROMetadataStoreClient store, OMEROWrapper reader) {
        this.store = store;
        this.reader = reader;
    }

    /**
     * Creates an image with the file's sizes (one plane a page, or the sizes of the OME-XML on the
     * first page), uploads every plane big-endian and returns the image's pixels.
     */
    public List<Pixels> importImage(File file, int fileNumber, int filesDone, int filesTotal, String name,
            String description, boolean archive, Object listener) throws Exception {
        // archive, filesDone and listener are ignored here. The server's importer keeps the
        // original file when archive is true.
        System.out.println("Importing file " + fileNumber + " of " + filesTotal + ": " + file);
        reader.setId(file.getAbsolutePath());
        Map<String, String> ome = new HashMap<>();
        String xml = reader.getImageDescription();
        // Only the attribute values picked out by name are used, and a later attribute with the
        // same name overwrites an earlier one. Channel, instrument and other file metadata are not
        // imported, as they are by the server's importer.
        if (xml != null && xml.contains("<OME")) {
            for (Matcher m = ATTRIBUTE.matcher(xml); m.find(); ) ome.put(m.group(1), m.group(2));
        }
        int count = reader.getImageCount();
        int z = Integer.parseInt(ome.getOrDefault("SizeZ", Integer.toString(count)));
        int c = Integer.parseInt(ome.getOrDefault("SizeC", "1"));
        int t = Integer.parseInt(ome.getOrDefault("SizeT", "1"));
        List<Integer> channels = new ArrayList<>();
        for (int i = 0; i < c; i++) channels.add(i);
        PixelsType type = new PixelsTypeI();
        type.setValue(rtypes.rstring(FormatTools.getPixelTypeString(reader.getPixelType())));

        GatewayPrx gateway = store.getGateway();
        long imageId = gateway.createImage(reader.getSizeX(), reader.getSizeY(), z, t, channels, type, name, description);
        Image image = (Image) store.getQuery().findAllByQuery("select i from Image i where i.id = :imageId",
                new ParametersI().add("imageId", rtypes.rlong(imageId))).get(0);
        Pixels pixels = image.getPrimaryPixels();
        if (ome.containsKey("PhysicalSizeX")) pixels.setPhysicalSizeX(rtypes.rdouble(Double.parseDouble(ome.get("PhysicalSizeX"))));
        if (ome.containsKey("PhysicalSizeY")) pixels.setPhysicalSizeY(rtypes.rdouble(Double.parseDouble(ome.get("PhysicalSizeY"))));
        if (ome.containsKey("PhysicalSizeZ")) pixels.setPhysicalSizeZ(rtypes.rdouble(Double.parseDouble(ome.get("PhysicalSizeZ"))));
        long pixelsId = ((Pixels) gateway.saveAndReturnObject(pixels)).getId().getValue();

        int bytesPerPixel = FormatTools.getBytesPerPixel(reader.getPixelType());
        for (int i = 0; i < count; i++) {
            byte[] plane = reader.openBytes(i, null);
            if (reader.isLittleEndian()) {
                // the server holds planes big-endian: reverse the bytes of each sample
                for (int at = 0; at < plane.length; at += bytesPerPixel) {
                    for (int lo = at, hi = at + bytesPerPixel - 1; lo < hi; lo++, hi--) {
                        byte b = plane[lo];
                        plane[lo] = plane[hi];
                        plane[hi] = b;
                    }
                }
            }
            gateway.uploadPlane(pixelsId, i % z, (i / z) % c, i / (z * c), plane);
        }
        reader.close();
        List<Pixels> imported = new ArrayList<>();
        imported.add(gateway.getPixels(pixelsId));
        return imported;
    }
}
