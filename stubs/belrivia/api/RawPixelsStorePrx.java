// Stand-in for the Belrivia server's client: reads the planes of one pixels at a time.
package belrivia.api;

import belrivia.Server;
import belrivia.ServerError;

public class RawPixelsStorePrx {
    private long pixelsId;

    public void setPixelsId(long pixelsId, boolean bypassOriginalFile) { this.pixelsId = pixelsId; }

    public byte[] getPlane(int z, int c, int t) throws ServerError {
        return Server.INSTANCE.getPlane(pixelsId, z, c, t);
    }

    public void close() {
    }
}
