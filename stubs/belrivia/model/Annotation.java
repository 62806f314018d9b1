// Stand-in for the Belrivia server's client: the base of annotations; ns names what kind of annotation it is.
package belrivia.model;

import belrivia.rtypes.RString;

public abstract class Annotation extends IObject {
    protected RString ns;

    public void setNs(RString v) { ns = v; }
}
