// Stand-in for the Belrivia server's client: the concrete ProjectAnnotationLink.
package belrivia.model;

public class ProjectAnnotationLinkI extends ProjectAnnotationLink {
}
