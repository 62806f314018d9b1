// Stand-in for the Belrivia server's client: a link from a Dataset to an Image.
package belrivia.model;

public abstract class DatasetImageLink extends Link<Dataset, Image> {
}
