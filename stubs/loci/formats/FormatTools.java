// Stand-in for the image-file library's FormatTools: pixel type codes, names and byte sizes.
package loci.formats;

public final class FormatTools {
    /**
     * Code 8 is rejected here because this stub has no BIT type, while the library defines BIT as
     * 8.
     */
    public static final int INT8 = 0, UINT8 = 1, INT16 = 2, UINT16 = 3, INT32 = 4, UINT32 = 5,
            FLOAT = 6, DOUBLE = 7;

    private static final String[] NAMES =
            {"int8", "uint8", "int16", "uint16", "int32", "uint32", "float", "double"};
    private static final int[] BYTES = {1, 1, 2, 2, 4, 4, 4, 8};

    private FormatTools() {
    }

    public static String getPixelTypeString(int type) {
        check(type);
        return NAMES[type];
    }

    public static int getBytesPerPixel(int type) {
        check(type);
        return BYTES[type];
    }

    public static int pixelTypeFromString(String s) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown pixel type: " + s);
    }

    private static void check(int type) {
        if (type < 0 || type >= NAMES.length) {
            throw new IllegalArgumentException("Unknown pixel type code: " + type);
        }
    }
}
