// Stand-in for the image-file library's ImageReader: opens a file with the first listed reader that accepts it.
package loci.formats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loci.formats.meta.MetadataStore;

public class ImageReader implements IFormatReader {
    private final List<IFormatReader> readers = new ArrayList<>();
    private IFormatReader current;

    /** One instance of each listed class (each needs a public no-arg constructor), tried in order. */
    public ImageReader(ClassList classes) {
        for (Class<?> c : classes.getClasses()) {
            try {
                // One class that cannot be made stops the whole constructor here, while the
                // library's ImageReader logs that class and skips it.
                readers.add((IFormatReader) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalArgumentException("Cannot create reader " + c.getName(), e);
            }
        }
    }

    /** A reader that only ever uses the given one (for wrappers such as ChannelSeparator). */
    ImageReader(IFormatReader reader) {
        readers.add(reader);
    }

    public boolean isThisType(String file) {
        for (IFormatReader r : readers) {
            if (r.isThisType(file)) {
                return true;
            }
        }
        return false;
    }

    public void setMetadataCollected(boolean collect) {
        readers.forEach(r -> r.setMetadataCollected(collect));
    }

    public void setOriginalMetadataPopulated(boolean populate) {
        readers.forEach(r -> r.setOriginalMetadataPopulated(populate));
    }

    public void setMetadataFiltered(boolean filter) {
        readers.forEach(r -> r.setMetadataFiltered(filter));
    }

    public void setMetadataStore(MetadataStore store) {
        readers.forEach(r -> r.setMetadataStore(store));
    }

    public void setId(String file) throws IOException {
        close();
        for (IFormatReader r : readers) {
            if (r.isThisType(file)) {
                r.setId(file);
                current = r;
                return;
            }
        }
        throw new IOException("No reader accepts " + file);
    }

    /**
     * Before setId, current is null and these calls throw NullPointerException, while the library
     * throws IllegalStateException asking for setId first.
     */
    public int getSizeX() {
        return current.getSizeX();
    }

    public int getSizeY() {
        return current.getSizeY();
    }

    public int getPixelType() {
        return current.getPixelType();
    }

    public int getImageCount() {
        return current.getImageCount();
    }

    public boolean isLittleEndian() {
        return current.isLittleEndian();
    }

    public byte[] openBytes(int plane, byte[] buf) throws IOException {
        return current.openBytes(plane, buf);
    }

    public String getImageDescription() {
        return current.getImageDescription();
    }

    public void close() throws IOException {
        IFormatReader r = current;
        current = null;
        if (r != null) {
            r.close();
        }
    }
}
