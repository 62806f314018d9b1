// Stand-in for the Belrivia server's client: the wrapped values ("R-types") that model fields hold.
package belrivia;

import java.io.Serializable;

public class rtypes {

    /** A value as the server sends it; values never change once made. */
    public static class RType<T> implements Serializable {
        private final T value;
        RType(T value) { this.value = value; }
        public T getValue() { return value; }
    }

    public static class RString extends RType<String> { RString(String v) { super(v); } }
    public static class RLong extends RType<Long> { RLong(long v) { super(v); } }
    public static class RInt extends RType<Integer> { RInt(int v) { super(v); } }
    public static class RDouble extends RType<Double> { RDouble(double v) { super(v); } }
    public static class RTime extends RType<Long> { RTime(long v) { super(v); } }

    public static RString rstring(String v) { return new RString(v); }
    public static RLong rlong(long v) { return new RLong(v); }
    public static RInt rint(int v) { return new RInt(v); }
    public static RDouble rdouble(double v) { return new RDouble(v); }
    public static RTime rtime(long v) { return new RTime(v); }
}
