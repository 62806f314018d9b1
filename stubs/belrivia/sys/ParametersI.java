// Stand-in for the Belrivia server's client: the named values of a query.
package belrivia.sys;

import belrivia.rtypes.RType;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ParametersI implements Serializable {
    private final Map<String, RType<?>> values = new HashMap<>();

    public ParametersI add(String name, RType<?> value) {
        values.put(name, value);
        return this;
    }

    public RType<?> get(String name) { return values.get(name); }
}
