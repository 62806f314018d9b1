// Stand-in for the Belrivia server's client: a link from a Project to an Annotation.
package belrivia.model;

public abstract class ProjectAnnotationLink extends Link<Project, Annotation> {
}
