// Stand-in for the Belrivia server's client: the concrete Dataset.
package belrivia.model;

public class DatasetI extends Dataset {
}
