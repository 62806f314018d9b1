// Stand-in for the Belrivia server's client: opens sessions on the in-memory server, which
// answers on this machine only.
package belrivia;

import Glacier2.CannotCreateSessionException;
import Glacier2.PermissionDeniedException;
import belrivia.api.ServiceFactoryPrx;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class client {
    private final String host;
    private ServiceFactoryPrx session;

    public client(String host, int port) {
        // The port is ignored; only the host is checked when a session is made.
        this.host = host;
    }

    public ServiceFactoryPrx createSession(String username, String password)
            throws CannotCreateSessionException, PermissionDeniedException, ServerError {
        try {
            InetAddress address = InetAddress.getByName(host);
            // Only a host that resolves to this machine (loopback, wildcard or one of its own
            // interfaces) is accepted; any other host is refused as if no server answered.
            if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()
                    && NetworkInterface.getByInetAddress(address) == null) {
                throw new CannotCreateSessionException("No server at " + host);
            }
        } catch (java.io.IOException e) {
            throw new CannotCreateSessionException("No server at " + host);
        }
        long id = Server.INSTANCE.login(username, password);
        if (id < 0) throw new PermissionDeniedException("Wrong name or password");
        session = new ServiceFactoryPrx(username, id);
        return session;
    }

    public void closeSession() {
        if (session != null) session.destroy();
    }
}
