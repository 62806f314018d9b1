// Stand-in for the Belrivia server's client: the concrete Project.
package belrivia.model;

public class ProjectI extends Project {
}
