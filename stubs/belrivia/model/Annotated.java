// Stand-in for the Belrivia server's client: what projects, datasets and images share: a name, a
// description and annotation links. A collection is null once unloaded, and linking onto it throws.
package belrivia.model;

import belrivia.rtypes.RString;
import java.util.ArrayList;
import java.util.List;

public abstract class Annotated<L extends Link<?, Annotation>> extends IObject {
    protected RString name;
    protected RString description;
    protected List<L> annotationLinks = new ArrayList<>();

    public RString getName() { return name; }
    public void setName(RString name) { this.name = name; }
    public RString getDescription() { return description; }
    public void setDescription(RString description) { this.description = description; }

    public void unloadCollections() { annotationLinks = null; }

    abstract L newAnnotationLink();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public L linkAnnotation(Annotation annotation) {
        if (annotationLinks == null) throw new IllegalStateException("The annotation links are unloaded");
        L link = newAnnotationLink();
        ((Link) link).link(this, annotation);
        annotationLinks.add(link);
        return link;
    }

    void removeAnnotationLink(L link) {
        if (annotationLinks != null) annotationLinks.removeIf(l -> l.getId() != null && link.getId() != null
                && l.getId().getValue().equals(link.getId().getValue()));
    }
}
