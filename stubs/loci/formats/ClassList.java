// Stand-in for the image-file library's ClassList: class names read from a resource, one a line.
package loci.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ClassList {
    private final List<Class<?>> classes = new ArrayList<>();

    /** Reads the resource {@code file} next to {@code base}; blank lines and # comments are skipped. */
    public ClassList(String file, Class<?> base) throws IOException {
        InputStream in = base.getResourceAsStream(file);
        if (in == null) {
            throw new IOException("Resource not found: " + file + " next to " + base.getName());
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int hash = line.indexOf('#');
                String name = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (name.isEmpty()) {
                    continue;
                }
                Class<?> c;
                try {
                    c = Class.forName(name, false, base.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IOException("Class not found: " + name, e);
                }
                if (!base.isAssignableFrom(c)) {
                    throw new IOException(name + " is not a " + base.getName());
                }
                classes.add(c);
            }
        }
    }

    /** The listed classes, in file order. */
    public Class<?>[] getClasses() {
        return classes.toArray(new Class<?>[0]);
    }
}
