// Stand-in for the Belrivia server's client: an image; its first pixels are the primary ones.
package belrivia.model;

import belrivia.rtypes.RTime;
import java.util.ArrayList;
import java.util.List;

public abstract class Image extends Annotated<ImageAnnotationLink> {
    protected RTime acquisitionDate;
    protected List<Pixels> pixels = new ArrayList<>();

    public RTime getAcquisitionDate() { return acquisitionDate; }
    public void setAcquisitionDate(RTime date) { acquisitionDate = date; }

    public Pixels getPixels(int index) { return pixels.get(index); }
    public int sizeOfPixels() { return pixels.size(); }
    public Pixels getPrimaryPixels() { return pixels.get(0); }

    public void addPixels(Pixels pix) {
        pix.image = this;
        pixels.add(pix);
    }

    public void setPrimaryPixels(Pixels pix) {
        pixels.remove(pix);
        pix.image = this;
        pixels.add(0, pix);
    }

    @Override
    public void unloadCollections() {
        super.unloadCollections();
        pixels = null;
    }

    ImageAnnotationLink newAnnotationLink() { return new ImageAnnotationLinkI(); }

    public void removeImageAnnotationLink(ImageAnnotationLink link) { removeAnnotationLink(link); }
}
