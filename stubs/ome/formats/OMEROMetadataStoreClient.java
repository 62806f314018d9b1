// Stand-in for the Belrivia server's image importer: the importer's hold on a session.
package ome.formats;

import belrivia.api.GatewayPrx;
import belrivia.api.IQueryPrx;
import belrivia.api.ServiceFactoryPrx;

public class OMEROMetadataStoreClient {
    private GatewayPrx gateway;
    private IQueryPrx query;

    public void initialize(ServiceFactoryPrx session) {
        gateway = session.createGateway();
        query = session.getQueryService();
    }

    public GatewayPrx getGateway() { return gateway; }
    public IQueryPrx getQuery() { return query; }

    /** Lets go of the services taken in initialize; the caller's session stays open. */
    public void logout() {
        gateway.close();
        gateway = null;
        query = null;
    }
}
