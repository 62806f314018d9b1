// Stand-in for the Belrivia server's client: saves and deletes objects.
package belrivia.api;

import belrivia.Server;
import belrivia.ServerError;
import belrivia.model.IObject;

public class IUpdatePrx {
    private final ServiceFactoryPrx session;

    IUpdatePrx(ServiceFactoryPrx session) { this.session = session; }

    public void saveObject(IObject object) throws ServerError { Server.INSTANCE.save(object, session.userId); }

    public IObject saveAndReturnObject(IObject object) throws ServerError {
        synchronized (Server.INSTANCE) {
            return Server.INSTANCE.load(Server.INSTANCE.save(object, session.userId));
        }
    }

    public void deleteObject(IObject object) { Server.INSTANCE.delete(object); }
}
