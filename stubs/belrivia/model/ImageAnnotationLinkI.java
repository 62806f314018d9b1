// Stand-in for the Belrivia server's client: the concrete ImageAnnotationLink.
package belrivia.model;

public class ImageAnnotationLinkI extends ImageAnnotationLink {
}
