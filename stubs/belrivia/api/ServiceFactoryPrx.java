// Stand-in for the Belrivia server's client: a session, handing out the services.
package belrivia.api;

public class ServiceFactoryPrx {
    final String userName;
    final long userId;
    private boolean closed;

    public ServiceFactoryPrx(String userName, long userId) {
        this.userName = userName;
        this.userId = userId;
    }

    /** Ends the session: a ping fails from then on. */
    public void destroy() { closed = true; }

    public void ice_ping() {
        // Only the ping checks for a destroyed session; services taken from the session keep
        // working on the shared in-memory server after destroy.
        if (closed) throw new Ice.ObjectNotExistException();
    }

    /**
     * Empty in this stub: the call has no effect.
     */
    public void closeOnDestroy() {
    }

    /**
     * Each call makes a new service object; no service is shared between calls.
     */
    public GatewayPrx createGateway() { return new GatewayPrx(this); }
    public RawPixelsStorePrx createRawPixelsStore() { return new RawPixelsStorePrx(); }
    public SearchPrx createSearchService() { return new SearchPrx(); }
    public RawFileStorePrx createRawFileStore() { return new RawFileStorePrx(); }
    public IQueryPrx getQueryService() { return new IQueryPrx(); }
    public IMetadataPrx getMetadataService() { return new IMetadataPrx(); }
    public IUpdatePrx getUpdateService() { return new IUpdatePrx(this); }
    public IAdminPrx getAdminService() { return new IAdminPrx(this); }
}
