// Stand-in for the Belrivia server's client: the concrete AnnotationAnnotationLink.
package belrivia.model;

public class AnnotationAnnotationLinkI extends AnnotationAnnotationLink {
}
