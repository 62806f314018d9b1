// Stand-in for the Belrivia server's client: the concrete DatasetAnnotationLink.
package belrivia.model;

public class DatasetAnnotationLinkI extends DatasetAnnotationLink {
}
