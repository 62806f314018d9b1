// Stand-in for the Belrivia server's client: the concrete FileAnnotation.
package belrivia.model;

public class FileAnnotationI extends FileAnnotation {
}
