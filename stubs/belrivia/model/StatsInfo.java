// Stand-in for the Belrivia server's client: the display limits of a channel.
package belrivia.model;

import belrivia.rtypes.RDouble;

public abstract class StatsInfo extends IObject {
    protected RDouble globalMin, globalMax;

    public void setGlobalMin(RDouble v) { globalMin = v; }
    public RDouble getGlobalMax() { return globalMax; }
    public void setGlobalMax(RDouble v) { globalMax = v; }
}
