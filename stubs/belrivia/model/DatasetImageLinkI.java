// Stand-in for the Belrivia server's client: the concrete DatasetImageLink.
package belrivia.model;

public class DatasetImageLinkI extends DatasetImageLink {
}
