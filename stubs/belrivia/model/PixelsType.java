// Stand-in for the Belrivia server's client: a pixel type by name (uint8, uint16, ...).
package belrivia.model;

import belrivia.rtypes.RString;

public abstract class PixelsType extends IObject {
    protected RString value;

    public RString getValue() { return value; }
    public void setValue(RString v) { value = v; }
}
