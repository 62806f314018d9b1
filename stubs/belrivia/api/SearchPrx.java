// Stand-in for the Belrivia server's client: finds objects by the tags they carry.
package belrivia.api;

import belrivia.Server;
import belrivia.ServerError;
import belrivia.model.Annotation;
import belrivia.model.IObject;
import java.util.ArrayList;
import java.util.List;

public class SearchPrx {
    private String type;
    private List<IObject> pending = new ArrayList<>();

    public void onlyType(String type) { this.type = type; }

    public void byAnnotatedWith(List<Annotation> examples) throws ServerError {
        pending = Server.INSTANCE.annotatedWith(type, examples);
    }

    public boolean hasNext() { return !pending.isEmpty(); }

    /**
     * The whole match list comes back in one batch, so hasNext is false after the first call to
     * results.
     */
    public List<IObject> results() {
        List<IObject> batch = pending;
        pending = new ArrayList<>();
        return batch;
    }

    /**
     * Closing only drops the pending results; the service still answers later searches.
     */
    public void close() { pending = new ArrayList<>(); }
}
