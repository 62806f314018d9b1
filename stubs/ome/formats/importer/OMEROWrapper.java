// Stand-in for the Belrivia server's image importer: the importer's reader, over the readers
// that readers.txt lists.
package ome.formats.importer;

import java.io.IOException;
import loci.formats.ClassList;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;

public class OMEROWrapper extends ImageReader {
    public OMEROWrapper() throws IOException {
        super(new ClassList("readers.txt", IFormatReader.class));
    }
}
