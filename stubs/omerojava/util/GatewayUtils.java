// Stand-in for the Belrivia server's client tools: turns client values into a plane's bytes.
package omerojava.util;

import belrivia.model.Pixels;
import java.nio.ByteBuffer;
import loci.formats.FormatTools;

public class GatewayUtils {
    /** data[x][y] as the pixels' type, big-endian, at (y*sizeX + x)*bytesPerPixel. */
    public static byte[] convertClientToServer(Pixels pixels, double[][] data) {
        int type = FormatTools.pixelTypeFromString(pixels.getPixelsType().getValue().getValue());
        int sizeX = pixels.getSizeX().getValue();
        int sizeY = pixels.getSizeY().getValue();
        int bytes = FormatTools.getBytesPerPixel(type);
        ByteBuffer plane = ByteBuffer.allocate(sizeX * sizeY * bytes);
        for (int y = 0; y < sizeY; y++) {
            for (int x = 0; x < sizeX; x++) {
                int at = (y * sizeX + x) * bytes;
                double value = data[x][y];
                switch (type) {
                    case FormatTools.INT8: case FormatTools.UINT8: plane.put(at, (byte) value); break;
                    case FormatTools.INT16: case FormatTools.UINT16: plane.putShort(at, (short) value); break;
                    case FormatTools.INT32: plane.putInt(at, (int) value); break;
                    case FormatTools.UINT32: plane.putInt(at, (int) (long) value); break;
                    case FormatTools.FLOAT: plane.putFloat(at, (float) value); break;
                    default: plane.putDouble(at, value);
                }
            }
        }
        return plane.array();
    }
}
