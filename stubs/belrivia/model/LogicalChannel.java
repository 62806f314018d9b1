// Stand-in for the Belrivia server's client: the wavelengths of a channel.
package belrivia.model;

import belrivia.rtypes.RInt;

public abstract class LogicalChannel extends IObject {
    protected RInt emissionWave, excitationWave;

    public void setEmissionWave(RInt v) { emissionWave = v; }
    public void setExcitationWave(RInt v) { excitationWave = v; }
}
