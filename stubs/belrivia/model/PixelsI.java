// Stand-in for the Belrivia server's client: the concrete Pixels.
package belrivia.model;

public class PixelsI extends Pixels {
}
