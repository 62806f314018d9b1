// Stand-in for the Belrivia server's client: the concrete OriginalFile.
package belrivia.model;

public class OriginalFileI extends OriginalFile {
}
