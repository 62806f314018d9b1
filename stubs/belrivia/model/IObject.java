// Stand-in for the Belrivia server's client: the base of every object that the server stores. A client holds
// detached copies: changing one changes nothing on the server until it is saved.
package belrivia.model;

import belrivia.rtypes.RLong;
import java.io.Serializable;

public abstract class IObject implements Serializable {
    protected RLong id;
    protected long owner;

    public RLong getId() { return id; }
}
