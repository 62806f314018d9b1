// Stand-in for the Belrivia server's client: a link from a Project to a Dataset.
package belrivia.model;

public abstract class ProjectDatasetLink extends Link<Project, Dataset> {
}
