// Stand-in for the Belrivia server's client: a file format by name (text/xml, ...).
package belrivia.model;

import belrivia.rtypes.RString;

public abstract class Format extends IObject {
    protected RString value;

    public void setValue(RString v) { value = v; }
}
