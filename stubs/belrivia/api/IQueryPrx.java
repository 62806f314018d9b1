// Stand-in for the Belrivia server's client: queries.
package belrivia.api;

import belrivia.Server;
import belrivia.ServerError;
import belrivia.model.IObject;
import belrivia.sys.ParametersI;
import java.util.List;

public class IQueryPrx {
    public List<IObject> findAllByQuery(String query, ParametersI params) throws ServerError {
        return Server.INSTANCE.query(query, params);
    }

    /** The first object of the class whose field holds the value, or null. */
    public IObject findByString(String className, String field, String value) throws ServerError {
        return Server.INSTANCE.findByString(className, field, value);
    }
}
