// Stand-in for the Belrivia server's client: the concrete Channel.
package belrivia.model;

public class ChannelI extends Channel {
}
