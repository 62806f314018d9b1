// Stand-in for the Belrivia server's client: the concrete LogicalChannel.
package belrivia.model;

public class LogicalChannelI extends LogicalChannel {
}
