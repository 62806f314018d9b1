// Stand-in for the image-file library's DataTools: byte-order reversal of ints and longs.
package loci.common;

public final class DataTools {
    private DataTools() {
    }

    public static int swap(int x) {
        return Integer.reverseBytes(x);
    }

    public static long swap(long x) {
        return Long.reverseBytes(x);
    }
}
