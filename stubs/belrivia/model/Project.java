// Stand-in for the Belrivia server's client: a project, holding datasets through links.
package belrivia.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Project extends Annotated<ProjectAnnotationLink> {
    protected List<ProjectDatasetLink> datasetLinks = new ArrayList<>();

    public List<Dataset> linkedDatasetList() {
        List<Dataset> datasets = new ArrayList<>();
        for (ProjectDatasetLink link : datasetLinks) datasets.add(link.getChild());
        return datasets;
    }

    @Override
    public void unloadCollections() {
        super.unloadCollections();
        datasetLinks = null;
    }

    ProjectAnnotationLink newAnnotationLink() { return new ProjectAnnotationLinkI(); }

    public void removeProjectAnnotationLink(ProjectAnnotationLink link) { removeAnnotationLink(link); }
}
