// Stand-in for the Belrivia server's client: the concrete ProjectDatasetLink.
package belrivia.model;

public class ProjectDatasetLinkI extends ProjectDatasetLink {
}
