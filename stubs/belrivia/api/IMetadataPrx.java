// Stand-in for the Belrivia server's client: tag sets and annotations.
package belrivia.api;

import belrivia.Server;
import belrivia.ServerError;
import belrivia.model.IObject;
import belrivia.sys.ParametersI;
import java.util.List;
import java.util.Map;

public class IMetadataPrx {
    /**
     * The options are ignored; every tag set held by the in-memory server is considered, whoever
     * owns it.
     */
    public List<IObject> loadTagSets(ParametersI options) throws ServerError {
        return Server.INSTANCE.loadTagSets();
    }

    public List<IObject> loadSpecifiedAnnotations(String type, List<String> include, List<String> exclude,
            ParametersI options) throws ServerError {
        // The include and exclude lists and the options are ignored; every stored object of the
        // named model type comes back.
        return Server.INSTANCE.all(type);
    }

    public Map<Long, List<IObject>> loadAnnotations(String rootType, List<Long> ids, List<String> annotationTypes,
            List<Long> ownerIds, ParametersI options) throws ServerError {
        // The options are ignored; only the root type, ids, annotation types and owner ids filter
        // the result.
        return Server.INSTANCE.loadAnnotations(rootType, ids, annotationTypes, ownerIds);
    }
}
