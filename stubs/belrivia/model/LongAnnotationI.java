// Stand-in for the Belrivia server's client: the concrete LongAnnotation.
package belrivia.model;

public class LongAnnotationI extends LongAnnotation {
}
