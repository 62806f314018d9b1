// Stand-in for the Belrivia server's client: the concrete Format.
package belrivia.model;

public class FormatI extends Format {
}
