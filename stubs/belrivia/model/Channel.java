// Stand-in for the Belrivia server's client: one channel of a pixels.
package belrivia.model;

public abstract class Channel extends IObject {
    protected Pixels pixels;
    protected LogicalChannel logicalChannel;
    protected StatsInfo statsInfo;

    public void setLogicalChannel(LogicalChannel v) { logicalChannel = v; }
    public StatsInfo getStatsInfo() { return statsInfo; }
    public void setStatsInfo(StatsInfo v) { statsInfo = v; }
}
