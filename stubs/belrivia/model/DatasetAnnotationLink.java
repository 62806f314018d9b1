// Stand-in for the Belrivia server's client: a link from a Dataset to an Annotation.
package belrivia.model;

public abstract class DatasetAnnotationLink extends Link<Dataset, Annotation> {
}
