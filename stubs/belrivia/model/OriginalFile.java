// Stand-in for the Belrivia server's client: a stored file's record; its bytes go through RawFileStorePrx.
package belrivia.model;

import belrivia.rtypes.RLong;
import belrivia.rtypes.RString;

public abstract class OriginalFile extends IObject {
    protected RString name, path, sha1;
    protected RLong size;
    protected Format format;

    public RString getName() { return name; }
    public void setName(RString v) { name = v; }
    public void setPath(RString v) { path = v; }
    public RLong getSize() { return size; }
    public void setSize(RLong v) { size = v; }
    public void setSha1(RString v) { sha1 = v; }
    public void setFormat(Format v) { format = v; }
}
