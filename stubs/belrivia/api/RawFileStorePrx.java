// Stand-in for the Belrivia server's client: writes and reads the bytes of one stored file at a time.
package belrivia.api;

import belrivia.Server;

public class RawFileStorePrx {
    private long fileId;

    public void setFileId(long fileId) { this.fileId = fileId; }

    public void write(byte[] buf, long position, int length) { Server.INSTANCE.writeFile(fileId, buf, position, length); }

    public byte[] read(long position, int length) { return Server.INSTANCE.readFile(fileId, position, length); }

    public void close() {
    }
}
