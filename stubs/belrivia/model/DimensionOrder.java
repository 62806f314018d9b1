// Stand-in for the Belrivia server's client: a dimension order by name (XYZCT, ...).
package belrivia.model;

import belrivia.rtypes.RString;

public abstract class DimensionOrder extends IObject {
    protected RString value;

    public void setValue(RString v) { value = v; }
}
