// Stand-in for the image-file library's TIFF/BMP reader: reads pages through javax.imageio.
package loci.formats;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import loci.formats.meta.MetadataStore;

public class ImageIOReader implements IFormatReader {
    private static final String TIFF_METADATA = "javax_imageio_tiff_image_1.0";

    private ImageInputStream stream;
    private ImageReader reader;
    private Raster first;
    private int pixelType;
    private int imageCount;

    public ImageIOReader() {
    }

    public boolean isThisType(String file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(file))) {
            return in != null && ImageIO.getImageReaders(in).hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    public void setMetadataCollected(boolean collect) {
    }

    public void setOriginalMetadataPopulated(boolean populate) {
    }

    public void setMetadataFiltered(boolean filter) {
    }

    /**
     * This stub drops the store, so setId never fills it, while the library's readers keep it and
     * fill its Pixels values when a file is opened.
     */
    public void setMetadataStore(MetadataStore store) {
    }

    public void setId(String file) throws IOException {
        close();
        stream = ImageIO.createImageInputStream(new File(file));
        Iterator<ImageReader> it = stream == null ? null : ImageIO.getImageReaders(stream);
        if (it == null || !it.hasNext()) {
            close();
            throw new IOException("Not a readable image: " + file);
        }
        reader = it.next();
        reader.setInput(stream, false, false);
        imageCount = reader.getNumImages(true);
        first = reader.read(0).getRaster();
        TIFFField sampleFormat = firstPageField(339);
        pixelType = pixelTypeOf(first.getDataBuffer().getDataType(), sampleFormat != null && sampleFormat.getAsInt(0) == 2);
    }

    /** The pixel type of a raster's data type; {@code signed} when the TIFF's SampleFormat says signed integer. */
    private static int pixelTypeOf(int dataType, boolean signed) throws IOException {
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                return signed ? FormatTools.INT8 : FormatTools.UINT8;
            case DataBuffer.TYPE_USHORT:
                return FormatTools.UINT16;
            case DataBuffer.TYPE_SHORT:
                return FormatTools.INT16;
            case DataBuffer.TYPE_INT:
                return signed ? FormatTools.INT32 : FormatTools.UINT32;
            case DataBuffer.TYPE_FLOAT:
                return FormatTools.FLOAT;
            case DataBuffer.TYPE_DOUBLE:
                return FormatTools.DOUBLE;
            default:
                throw new IOException("Unsupported raster data type: " + dataType);
        }
    }

    public int getSizeX() {
        return first.getWidth();
    }

    public int getSizeY() {
        return first.getHeight();
    }

    public int getPixelType() {
        return pixelType;
    }

    public int getImageCount() {
        return imageCount;
    }

    /**
     * This is always true because openBytes writes little-endian, while the library reports the
     * file's own byte order.
     */
    public boolean isLittleEndian() {
        return true;
    }

    public byte[] openBytes(int plane, byte[] buf) throws IOException {
        Raster r = plane == 0 ? first : reader.read(plane).getRaster();
        int w = r.getWidth();
        int h = r.getHeight();
        int bpp = FormatTools.getBytesPerPixel(pixelType);
        // This stub replaces a buffer of the wrong size with a new array, while the library fills
        // the given buffer and throws when it is too small.
        if (buf == null || buf.length != w * h * bpp) {
            buf = new byte[w * h * bpp];
        }
        ByteBuffer out = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        int x0 = r.getMinX();
        int y0 = r.getMinY();
        // Only band 0 of each page is read, so any further colour samples are dropped, while the
        // library's readers return every channel.
        for (int y = 0; y < h; y++) {
            if (pixelType == FormatTools.FLOAT) {
                for (float v : r.getSamples(x0, y0 + y, w, 1, 0, (float[]) null)) {
                    out.putFloat(v);
                }
            } else if (pixelType == FormatTools.DOUBLE) {
                for (double v : r.getSamples(x0, y0 + y, w, 1, 0, (double[]) null)) {
                    out.putDouble(v);
                }
            } else {
                for (int v : r.getSamples(x0, y0 + y, w, 1, 0, (int[]) null)) {
                    if (bpp == 1) {
                        out.put((byte) v);
                    } else if (bpp == 2) {
                        out.putShort((short) v);
                    } else {
                        out.putInt(v);
                    }
                }
            }
        }
        return buf;
    }

    public String getImageDescription() {
        TIFFField field = firstPageField(270);
        return field == null ? null : field.getAsString(0);
    }

    /** The TIFF field {@code tag} of the first page, or null for a file that is no TIFF or lacks it. */
    private TIFFField firstPageField(int tag) {
        try {
            IIOMetadata meta = reader.getImageMetadata(0);
            if (meta == null || !TIFF_METADATA.equals(meta.getNativeMetadataFormatName())) {
                return null;
            }
            return TIFFDirectory.createFromMetadata(meta).getTIFFField(tag);
        } catch (IOException e) {
            return null;
        }
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.dispose();
        }
        reader = null;
        first = null;
        ImageInputStream s = stream;
        stream = null;
        if (s != null) {
            s.close();
        }
    }
}
