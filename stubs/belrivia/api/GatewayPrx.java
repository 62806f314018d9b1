// Stand-in for the Belrivia server's client: creates images and takes their planes.
package belrivia.api;

import belrivia.Server;
import belrivia.ServerError;
import belrivia.model.DimensionOrder;
import belrivia.model.DimensionOrderI;
import belrivia.model.IObject;
import belrivia.model.Image;
import belrivia.model.ImageI;
import belrivia.model.Pixels;
import belrivia.model.PixelsI;
import belrivia.model.PixelsType;
import belrivia.rtypes;
import java.util.List;

public class GatewayPrx {
    private final ServiceFactoryPrx session;

    GatewayPrx(ServiceFactoryPrx session) { this.session = session; }

    /** Makes an image with one pixels of those sizes, type and order XYZCT, and no channels; returns its id. */
    public long createImage(int x, int y, int z, int t, List<Integer> channels, PixelsType type,
            String name, String description) throws ServerError {
        Image image = new ImageI();
        image.setName(rtypes.rstring(name));
        image.setDescription(rtypes.rstring(description));
        image.setAcquisitionDate(rtypes.rtime(System.currentTimeMillis()));
        Pixels pixels = new PixelsI();
        pixels.setSizeX(rtypes.rint(x));
        pixels.setSizeY(rtypes.rint(y));
        pixels.setSizeZ(rtypes.rint(z));
        // Only the number of entries in the channel list is used, as the size in C; the values
        // themselves are ignored.
        pixels.setSizeC(rtypes.rint(channels.size()));
        pixels.setSizeT(rtypes.rint(t));
        pixels.setPixelsType(type);
        DimensionOrder order = new DimensionOrderI();
        order.setValue(rtypes.rstring("XYZCT"));
        pixels.setDimensionOrder(order);
        image.addPixels(pixels);
        return Server.INSTANCE.save(image, session.userId);
    }

    public IObject saveAndReturnObject(IObject object) throws ServerError {
        return session.getUpdateService().saveAndReturnObject(object);
    }

    public Pixels getPixels(long pixelsId) throws ServerError {
        IObject pixels = Server.INSTANCE.load(pixelsId);
        if (!(pixels instanceof Pixels)) throw new ServerError("No such pixels: " + pixelsId);
        return (Pixels) pixels;
    }

    public void uploadPlane(long pixelsId, int z, int c, int t, byte[] plane) {
        Server.INSTANCE.uploadPlane(pixelsId, z, c, t, plane);
    }

    /**
     * Empty in this stub: closing the gateway does nothing, and its methods keep working
     * afterwards.
     */
    public void close() {
    }
}
