// Stand-in for the Belrivia server's client: the pixels of an image: sizes, type, dimension order and channels.
package belrivia.model;

import belrivia.rtypes.RDouble;
import belrivia.rtypes.RInt;
import belrivia.rtypes.RString;
import java.util.ArrayList;
import java.util.List;

public abstract class Pixels extends IObject {
    protected Image image;
    protected RInt sizeX, sizeY, sizeZ, sizeC, sizeT;
    protected RDouble physicalSizeX, physicalSizeY, physicalSizeZ;
    protected PixelsType pixelsType;
    protected DimensionOrder dimensionOrder;
    protected RString sha1;
    protected List<Channel> channels = new ArrayList<>();

    public Image getImage() { return image; }
    public RInt getSizeX() { return sizeX; }
    public RInt getSizeY() { return sizeY; }
    public RInt getSizeZ() { return sizeZ; }
    public RInt getSizeC() { return sizeC; }
    public RInt getSizeT() { return sizeT; }
    public void setSizeX(RInt v) { sizeX = v; }
    public void setSizeY(RInt v) { sizeY = v; }
    public void setSizeZ(RInt v) { sizeZ = v; }
    public void setSizeC(RInt v) { sizeC = v; }
    public void setSizeT(RInt v) { sizeT = v; }
    public RDouble getPhysicalSizeX() { return physicalSizeX; }
    public RDouble getPhysicalSizeY() { return physicalSizeY; }
    public RDouble getPhysicalSizeZ() { return physicalSizeZ; }
    public void setPhysicalSizeX(RDouble v) { physicalSizeX = v; }
    public void setPhysicalSizeY(RDouble v) { physicalSizeY = v; }
    public void setPhysicalSizeZ(RDouble v) { physicalSizeZ = v; }
    public PixelsType getPixelsType() { return pixelsType; }
    public void setPixelsType(PixelsType v) { pixelsType = v; }
    public DimensionOrder getDimensionOrder() { return dimensionOrder; }
    public void setDimensionOrder(DimensionOrder v) { dimensionOrder = v; }
    public RString getSha1() { return sha1; }
    public void setSha1(RString v) { sha1 = v; }

    public int sizeOfChannels() { return channels.size(); }
    public Channel getChannel(int index) { return channels.get(index); }

    public void addAllChannelSet(List<Channel> list) {
        for (Channel channel : list) {
            channel.pixels = this;
            channels.add(channel);
        }
    }
}
