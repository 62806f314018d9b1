// Stand-in for the Belrivia server's client: a dataset, holding images through links.
package belrivia.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Dataset extends Annotated<DatasetAnnotationLink> {
    protected List<DatasetImageLink> imageLinks = new ArrayList<>();

    public List<Image> linkedImageList() {
        List<Image> images = new ArrayList<>();
        for (DatasetImageLink link : imageLinks) images.add(link.getChild());
        return images;
    }

    @Override
    public void unloadCollections() {
        super.unloadCollections();
        imageLinks = null;
    }

    DatasetAnnotationLink newAnnotationLink() { return new DatasetAnnotationLinkI(); }

    public void removeDatasetAnnotationLink(DatasetAnnotationLink link) { removeAnnotationLink(link); }
}
