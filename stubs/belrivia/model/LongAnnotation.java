// Stand-in for the Belrivia server's client: a whole number, such as a rating.
package belrivia.model;

import belrivia.rtypes.RLong;

public abstract class LongAnnotation extends Annotation {
    protected RLong longValue;

    public RLong getLongValue() { return longValue; }
    public void setLongValue(RLong v) { longValue = v; }
}
