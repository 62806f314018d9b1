// Stand-in for the image-file library's IFormatReader: reads the planes of one image file.
package loci.formats;

import java.io.IOException;

import loci.formats.meta.MetadataStore;

public interface IFormatReader {
    boolean isThisType(String file);

    void setMetadataCollected(boolean collect);

    void setOriginalMetadataPopulated(boolean populate);

    void setMetadataFiltered(boolean filter);

    void setMetadataStore(MetadataStore store);

    void setId(String file) throws IOException;

    int getSizeX();

    int getSizeY();

    int getPixelType();

    /** Number of planes (pages) in the file. */
    int getImageCount();

    boolean isLittleEndian();

    /** Samples of the plane, row-major, in the reader's byte order; fills buf if it is the right size. */
    byte[] openBytes(int plane, byte[] buf) throws IOException;

    /** Text of the first page's TIFF ImageDescription tag, or null. */
    String getImageDescription();

    void close() throws IOException;
}
