// Stand-in for the image-file library's ChannelSeparator: passes everything to the wrapped reader
// (the images read here have one channel a page).
package loci.formats;

public class ChannelSeparator extends ImageReader {
    public ChannelSeparator(IFormatReader reader) {
        super(reader);
    }
}
