// Stand-in for the Belrivia server's client: the concrete Image.
package belrivia.model;

public class ImageI extends Image {
}
