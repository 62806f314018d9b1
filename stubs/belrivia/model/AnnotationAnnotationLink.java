// Stand-in for the Belrivia server's client: a link from an Annotation to an Annotation.
package belrivia.model;

public abstract class AnnotationAnnotationLink extends Link<Annotation, Annotation> {
}
