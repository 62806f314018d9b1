// Stand-in for the Belrivia server's client: the error the server answers a refused call with.
package belrivia;

public class ServerError extends Exception {
    public ServerError(String message) { super(message); }
}
