// Stand-in for the Belrivia server's client: the concrete PixelsType.
package belrivia.model;

public class PixelsTypeI extends PixelsType {
}
