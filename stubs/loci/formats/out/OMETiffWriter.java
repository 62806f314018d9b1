// Stand-in for the image-file library's OMETiffWriter: writes uncompressed grey TIFF pages by hand,
// with OME-XML in the first page's ImageDescription.
package loci.formats.out;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import loci.formats.FormatTools;
import loci.formats.meta.IMetadata;

public class OMETiffWriter {
    private static final int SHORT = 3, LONG = 4, ASCII = 2;

    private IMetadata meta;
    private String id;
    private RandomAccessFile out;
    private ByteOrder order;
    private long linkPosition; // where the offset of the next IFD goes
    private int width, height, bytesPerPixel, samplesPerPixel, sampleFormat;
    private int pages;
    private boolean finished;

    public OMETiffWriter() {
    }

    /** The metadata is read when the first page is saved, so it may be filled in after this call. */
    public void setMetadataRetrieve(IMetadata meta) {
        this.meta = meta;
    }

    public void setId(String file) {
        this.id = file;
    }

    /** Appends one page (bytes already in the byte order BigEndian names); last finishes the file. */
    public void saveBytes(byte[] bytes, boolean last) throws IOException {
        if (finished) {
            throw new IOException("File already finished: " + id);
        }
        if (out == null) {
            start();
        }
        if (bytes.length != width * height * bytesPerPixel * samplesPerPixel) {
            throw new IOException("Page has " + bytes.length + " bytes, expected "
                    + width * height * bytesPerPixel * samplesPerPixel);
        }
        long dataOffset = align(out.length());
        out.seek(dataOffset);
        out.write(bytes);
        byte[] desc = null;
        long descOffset = 0;
        if (pages == 0) {
            // The XML is stored exactly as meta.toXML returns it. The library's writer also adds
            // TiffData and UUID entries that tie planes to pages.
            desc = (meta.toXML() + "\0").getBytes(StandardCharsets.UTF_8);
            descOffset = align(out.length());
            out.seek(descOffset);
            out.write(desc);
        }
        long ifdOffset = align(out.length());
        // Once offsets no longer fit in 32 bits, this stub fails. The library's writer can write
        // BigTIFF for files that large.
        if (ifdOffset > 0xFFFFFFF0L) {
            throw new IOException("File too large for TIFF: " + id);
        }
        int entries = desc == null ? 10 : 11;
        ByteBuffer ifd = ByteBuffer.allocate(2 + 12 * entries + 4).order(order);
        ifd.putShort((short) entries);
        entry(ifd, 256, LONG, 1, width);
        entry(ifd, 257, LONG, 1, height);
        entry(ifd, 258, SHORT, 1, 8 * bytesPerPixel);
        // Compression is always none here. The library's writer can compress pages when a
        // compression type is set.
        entry(ifd, 259, SHORT, 1, 1);
        entry(ifd, 262, SHORT, 1, 1);
        if (desc != null) {
            entry(ifd, 270, ASCII, desc.length, descOffset);
        }
        entry(ifd, 273, LONG, 1, dataOffset);
        entry(ifd, 277, SHORT, 1, 1);
        entry(ifd, 278, LONG, 1, height);
        entry(ifd, 279, LONG, 1, bytes.length);
        entry(ifd, 339, SHORT, 1, sampleFormat);
        ifd.putInt(0);
        out.seek(ifdOffset);
        out.write(ifd.array());
        out.seek(linkPosition);
        out.write(ByteBuffer.allocate(4).order(order).putInt((int) ifdOffset).array());
        linkPosition = ifdOffset + 2 + 12 * entries;
        pages++;
        if (last) {
            close();
        }
    }

    /** Finishes the file if no page was marked last; later calls do nothing. */
    public void close() throws IOException {
        finished = true;
        RandomAccessFile f = out;
        out = null;
        if (f != null) {
            f.close();
        }
    }

    private void start() throws IOException {
        if (meta == null || id == null) {
            throw new IOException("Call setMetadataRetrieve and setId before saveBytes");
        }
        String type = meta.getValue("Type");
        String sx = meta.getValue("SizeX");
        String sy = meta.getValue("SizeY");
        if (type == null || sx == null || sy == null) {
            throw new IOException("Pixel type, SizeX and SizeY must be set in the metadata");
        }
        int pixelType = FormatTools.pixelTypeFromString(type);
        bytesPerPixel = FormatTools.getBytesPerPixel(pixelType);
        sampleFormat = pixelType == FormatTools.FLOAT || pixelType == FormatTools.DOUBLE ? 3
                : pixelType == FormatTools.INT8 || pixelType == FormatTools.INT16
                || pixelType == FormatTools.INT32 ? 2 : 1;
        width = Integer.parseInt(sx);
        height = Integer.parseInt(sy);
        String samples = meta.getValue("SamplesPerPixel");
        samplesPerPixel = samples == null ? 1 : Integer.parseInt(samples);
        boolean bigEndian = "true".equals(meta.getValue("BigEndian"));
        order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        out = new RandomAccessFile(id, "rw");
        out.setLength(0);
        ByteBuffer header = ByteBuffer.allocate(8).order(order);
        header.put((byte) (bigEndian ? 'M' : 'I')).put((byte) (bigEndian ? 'M' : 'I'));
        header.putShort((short) 42).putInt(0);
        out.write(header.array());
        linkPosition = 4;
    }

    /** Pads the file with a zero byte if needed so that the next item starts on an even offset. */
    private long align(long position) throws IOException {
        if (position % 2 != 0) {
            out.seek(position);
            out.write(0);
            position++;
        }
        return position;
    }

    private static void entry(ByteBuffer b, int tag, int type, int count, long value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == SHORT) {
            b.putShort((short) value).putShort((short) 0);
        } else {
            b.putInt((int) value);
        }
    }
}
