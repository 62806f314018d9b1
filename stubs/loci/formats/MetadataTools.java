// Stand-in for the image-file library's MetadataTools: makes a metadata store that records Pixels values.
package loci.formats;

import java.util.LinkedHashMap;
import java.util.Map;

import loci.formats.meta.IMetadata;

public final class MetadataTools {
    private MetadataTools() {
    }

    public static IMetadata createOMEXMLMetadata() {
        return new Store();
    }

    /** Keeps the values of the single image under their OME-XML attribute names. */
    private static final class Store implements IMetadata {
        private static final String[] XML_ATTRIBUTES = {"ID", "DimensionOrder", "Type", "SizeX",
            "SizeY", "SizeZ", "SizeC", "SizeT", "BigEndian", "PhysicalSizeX", "PhysicalSizeY",
            "PhysicalSizeZ"};

        private final Map<String, String> values = new LinkedHashMap<>();

        private void put(String name, Object value) {
            if (value == null) {
                values.remove(name);
            } else {
                values.put(name, value.toString());
            }
        }

        public void createRoot() {
            values.clear();
        }

        /**
         * The image and pixels indices are ignored, so every call overwrites one shared value,
         * while the library's OME-XML store keeps values per index.
         */
        public void setPixelsDimensionOrder(String order, int image, int pixels) {
            put("DimensionOrder", order);
        }

        public void setPixelsPixelType(String type, int image, int pixels) {
            put("Type", type);
        }

        public void setPixelsID(String id, int image, int pixels) {
            put("ID", id);
        }

        public void setPixelsSizeX(Integer size, int image, int pixels) {
            put("SizeX", size);
        }

        public void setPixelsSizeY(Integer size, int image, int pixels) {
            put("SizeY", size);
        }

        public void setPixelsSizeZ(Integer size, int image, int pixels) {
            put("SizeZ", size);
        }

        public void setPixelsSizeC(Integer size, int image, int pixels) {
            put("SizeC", size);
        }

        public void setPixelsSizeT(Integer size, int image, int pixels) {
            put("SizeT", size);
        }

        public void setPixelsBigEndian(Boolean bigEndian, int image, int pixels) {
            put("BigEndian", bigEndian);
        }

        public void setDimensionsPhysicalSizeX(Float size, int image, int pixels) {
            put("PhysicalSizeX", size);
        }

        public void setDimensionsPhysicalSizeY(Float size, int image, int pixels) {
            put("PhysicalSizeY", size);
        }

        public void setDimensionsPhysicalSizeZ(Float size, int image, int pixels) {
            put("PhysicalSizeZ", size);
        }

        public void setLogicalChannelSamplesPerPixel(Integer samples, int image, int pixels) {
            put("SamplesPerPixel", samples);
        }

        public String getValue(String name) {
            return values.get(name);
        }

        /**
         * Only the listed Pixels attributes are written, so SamplesPerPixel never appears, while
         * the library writes the full OME-XML tree, channels included.
         */
        public String toXML() {
            StringBuilder sb = new StringBuilder(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><OME><Image ID=\"Image:0\"><Pixels");
            for (String name : XML_ATTRIBUTES) {
                String v = values.get(name);
                if (v != null) {
                    sb.append(' ').append(name).append("=\"").append(escape(v)).append('"');
                }
            }
            return sb.append("/></Image></OME>").toString();
        }

        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;");
        }
    }
}
