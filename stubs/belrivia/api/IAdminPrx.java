// Stand-in for the Belrivia server's client: who the session's user is.
package belrivia.api;

import belrivia.Server;
import belrivia.ServerError;
import belrivia.sys.EventContext;

public class IAdminPrx {
    private final ServiceFactoryPrx session;

    IAdminPrx(ServiceFactoryPrx session) { this.session = session; }

    public EventContext getEventContext() { return new EventContext(session.userName, session.userId); }

    /** The experimenter's id; ServerError when there is no such experimenter. */
    public long lookupExperimenter(String name) throws ServerError { return Server.INSTANCE.userId(name); }
}
