// Stand-in for the Belrivia server's client: the concrete TagAnnotation.
package belrivia.model;

public class TagAnnotationI extends TagAnnotation {
}
