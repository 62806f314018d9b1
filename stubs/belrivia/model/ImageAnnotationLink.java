// Stand-in for the Belrivia server's client: a link from an Image to an Annotation.
package belrivia.model;

public abstract class ImageAnnotationLink extends Link<Image, Annotation> {
}
