// Stand-in for the Belrivia server: one in-memory store that lives as long as the JVM and is
// shared by every session in it. Objects go in and out as detached copies, as over a network.
package belrivia;

import belrivia.model.Annotation;
import belrivia.model.Channel;
import belrivia.model.DatasetImageLink;
import belrivia.model.FormatI;
import belrivia.model.IObject;
import belrivia.model.Link;
import belrivia.model.Pixels;
import belrivia.model.ProjectDatasetLink;
import belrivia.model.TagAnnotation;
import belrivia.rtypes.RType;
import belrivia.sys.ParametersI;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import loci.formats.FormatTools;

public final class Server {
    public static final Server INSTANCE = new Server();
    static final String TAGSET_NS = "openmicroscopy.org/belrivia/insight/tagset";
    private static final Pattern QUERY = Pattern.compile("from (\\w+) (?:as )?\\w+ .*?where (.*)");

    private final Map<Long, IObject> rows = new TreeMap<>();
    private final Map<String, byte[]> planes = new HashMap<>();
    private final Map<Long, byte[]> files = new HashMap<>();
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    private long nextId = 1;

    private Server() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Server.class.getResourceAsStream("accounts.txt"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] account = line.trim().split("\\s+");
                if (account.length == 2 && !line.startsWith("#")) {
                    accounts.put(account[0], new String[] {account[1], Long.toString(accounts.size() + 1)});
                }
            }
            FormatI xml = new FormatI();
            xml.setValue(rtypes.rstring("text/xml"));
            save(xml, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account's id, or -1 when the name or the password is wrong; a null password checks the name alone. */
    synchronized long login(String name, String password) {
        String[] account = accounts.get(name);
        return account == null || (password != null && !account[0].equals(password)) ? -1 : Long.parseLong(account[1]);
    }

    public long userId(String name) throws ServerError {
        long id = login(name, null);
        if (id < 0) throw new ServerError("No such experimenter: " + name);
        return id;
    }

    /** Stores the object and what it references; returns its id. */
    public synchronized long save(IObject object, long user) throws ServerError {
        return store(object, user, new IdentityHashMap<>()).getId().getValue();
    }

    /** The stored object with that id, loaded; null when there is none. */
    public synchronized IObject load(long id) {
        return snapshot().get(id);
    }

    private IObject store(IObject sent, long user, Map<IObject, IObject> done) throws ServerError {
        IObject row = done.get(sent);
        if (row != null) return row;
        if (sent instanceof Link) refuseDuplicate((Link<?, ?>) sent);
        if (sent.getId() != null) {
            row = rows.get(sent.getId().getValue());
            if (row == null) throw new ServerError("No such object: " + sent.getId().getValue());
        } else {
            try {
                row = sent.getClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ServerError(e.toString());
            }
            set(row, "id", rtypes.rlong(nextId));
            set(row, "owner", user);
            rows.put(nextId++, row);
        }
        done.put(sent, row);
        for (Field field : fields(sent)) {
            Object value = get(sent, field.getName());
            if (List.class.isAssignableFrom(field.getType())) {
                // Owned collections (pixels, channels) are stored; link collections and unloaded ones are not.
                if (value != null) {
                    for (Object element : (List<?>) value) {
                        if (!(element instanceof Link)) store((IObject) element, user, done);
                    }
                }
            } else if (!field.getName().equals("id") && !field.getName().equals("owner")) {
                set(row, field.getName(), value instanceof IObject ? store((IObject) value, user, done) : value);
            }
        }
        return row;
    }

    private void refuseDuplicate(Link<?, ?> link) throws ServerError {
        if (link.getParent() == null || link.getChild() == null
                || link.getParent().getId() == null || link.getChild().getId() == null) return;
        for (IObject row : rows.values()) {
            if (row.getClass() == link.getClass() && !row.getId().getValue().equals(idOf(link))
                    && Objects.equals(idOf(((Link<?, ?>) row).getParent()), idOf(link.getParent()))
                    && Objects.equals(idOf(((Link<?, ?>) row).getChild()), idOf(link.getChild()))) {
                throw new ServerError("The link already exists: " + row.getId().getValue());
            }
        }
    }

    /** Deletes the object and, in turn, every object that points at it. */
    public synchronized void delete(IObject object) {
        IObject row = rows.remove(object.getId().getValue());
        if (row == null) return;
        for (IObject other : new ArrayList<>(rows.values())) {
            for (Field field : fields(other)) {
                if (get(other, field.getName()) == row) {
                    delete(other);
                    break;
                }
            }
        }
    }

    /** Answers "select x from Entity [as] x [joins] where x.path = :name [and x.path = :name]". */
    public synchronized List<IObject> query(String query, ParametersI params) throws ServerError {
        Matcher m = QUERY.matcher(query);
        if (!m.find()) throw new ServerError("Query not understood: " + query);
        List<IObject> found = new ArrayList<>();
        for (IObject object : all(m.group(1))) {
            boolean match = true;
            for (String condition : m.group(2).split(" and ")) {
                String[] sides = condition.trim().split(" = :");
                String path = sides[0].substring(sides[0].indexOf('.') + 1).replace("details.owner.id", "owner");
                RType<?> value = params.get(sides[1]);
                match &= value != null && value.getValue().equals(resolve(object, path));
            }
            if (match) found.add(object);
        }
        return found;
    }

    public synchronized IObject findByString(String type, String path, String value) throws ServerError {
        for (IObject object : all(type.substring(type.lastIndexOf('.') + 1))) {
            if (value.equals(resolve(object, path))) return object;
        }
        return null;
    }

    /** Every stored object of the model type, loaded. */
    public synchronized List<IObject> all(String type) throws ServerError {
        Class<?> c = entity(type);
        List<IObject> found = new ArrayList<>();
        for (IObject object : snapshot().values()) if (c.isInstance(object)) found.add(object);
        return found;
    }

    /** For each tag set, its links to child tags, or the tag set itself when it has none. */
    public synchronized List<IObject> loadTagSets() throws ServerError {
        List<IObject> found = new ArrayList<>();
        List<IObject> links = all("AnnotationAnnotationLink");
        for (IObject tagset : all("TagAnnotation")) {
            if (!TAGSET_NS.equals(resolve(tagset, "ns"))) continue;
            int before = found.size();
            for (IObject link : links) {
                Link<?, ?> l = (Link<?, ?>) link;
                if (Objects.equals(idOf(l.getParent()), idOf(tagset)) && l.getChild() instanceof TagAnnotation) found.add(link);
            }
            if (found.size() == before) found.add(tagset);
        }
        return found;
    }

    /** For every id asked, that object's annotations of those types whose owner is among the owners. */
    public synchronized Map<Long, List<IObject>> loadAnnotations(String type, List<Long> ids, List<String> types,
            List<Long> owners) throws ServerError {
        Map<Long, List<IObject>> found = new HashMap<>();
        for (Long id : ids) found.put(id, new ArrayList<>());
        for (IObject link : all(type + "AnnotationLink")) {
            List<IObject> list = found.get(idOf(((Link<?, ?>) link).getParent()));
            IObject annotation = ((Link<?, ?>) link).getChild();
            if (list == null || !owners.contains(resolve(annotation, "owner"))) continue;
            for (String annotationType : types) {
                if (entity(annotationType.substring(annotationType.lastIndexOf('.') + 1)).isInstance(annotation)) {
                    list.add(annotation);
                    break;
                }
            }
        }
        return found;
    }

    /** The objects of the type that carry tags with all the examples' texts. */
    public synchronized List<IObject> annotatedWith(String type, List<Annotation> examples) throws ServerError {
        List<IObject> found = new ArrayList<>();
        for (IObject object : all(type)) {
            List<Object> texts = new ArrayList<>();
            for (Object link : (List<?>) get(object, "annotationLinks")) {
                texts.add(resolve(((Link<?, ?>) link).getChild(), "textValue"));
            }
            boolean match = true;
            for (Annotation example : examples) match &= texts.contains(resolve(example, "textValue"));
            if (match) found.add(object);
        }
        return found;
    }

    public synchronized void uploadPlane(long pixelsId, int z, int c, int t, byte[] plane) {
        planes.put(pixelsId + "/" + z + "/" + c + "/" + t, plane.clone());
    }

    /** The plane last uploaded, or a plane of zeros. */
    public synchronized byte[] getPlane(long pixelsId, int z, int c, int t) throws ServerError {
        byte[] plane = planes.get(pixelsId + "/" + z + "/" + c + "/" + t);
        if (plane != null) return plane.clone();
        Pixels pixels = (Pixels) rows.get(pixelsId);
        if (pixels == null) throw new ServerError("No such pixels: " + pixelsId);
        int bytes = FormatTools.getBytesPerPixel(FormatTools.pixelTypeFromString(pixels.getPixelsType().getValue().getValue()));
        return new byte[pixels.getSizeX().getValue() * pixels.getSizeY().getValue() * bytes];
    }

    public synchronized void writeFile(long fileId, byte[] buf, long position, int length) {
        byte[] data = files.getOrDefault(fileId, new byte[0]);
        if (position + length > data.length) data = Arrays.copyOf(data, (int) position + length);
        System.arraycopy(buf, 0, data, (int) position, length);
        files.put(fileId, data);
    }

    public synchronized byte[] readFile(long fileId, long position, int length) {
        byte[] data = files.getOrDefault(fileId, new byte[0]);
        return Arrays.copyOfRange(data, (int) Math.min(position, data.length), (int) Math.min(position + length, data.length));
    }

    /** A detached copy of every stored object, with the collections loaded. */
    @SuppressWarnings("unchecked")
    private Map<Long, IObject> snapshot() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(rows);
            Map<Long, IObject> copy = (Map<Long, IObject>) new ObjectInputStream(
                    new ByteArrayInputStream(bytes.toByteArray())).readObject();
            for (IObject object : copy.values()) {
                String list = object instanceof ProjectDatasetLink ? "datasetLinks"
                        : object instanceof DatasetImageLink ? "imageLinks"
                        : object instanceof Link ? "annotationLinks"
                        : object instanceof Pixels ? "pixels"
                        : object instanceof Channel ? "channels" : null;
                Object parent = list == null ? null
                        : get(object, object instanceof Link ? "parent" : object instanceof Pixels ? "image" : "pixels");
                Object collection = parent == null ? null : get(parent, list);
                if (collection instanceof List) ((List<IObject>) collection).add(object);
            }
            return copy;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> entity(String type) throws ServerError {
        try {
            return Class.forName("belrivia.model." + type);
        } catch (ClassNotFoundException e) {
            throw new ServerError("No such type: " + type);
        }
    }

    private static Object idOf(IObject object) {
        return object == null || object.getId() == null ? null : object.getId().getValue();
    }

    /** Follows a dotted path of field names; null where an object lacks the field. */
    private static Object resolve(Object object, String path) {
        for (String name : path.split("\\.")) object = object == null ? null : get(object, name);
        return object instanceof RType ? ((RType<?>) object).getValue() : object;
    }

    private static List<Field> fields(Object object) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) fields.add(field);
            }
        }
        return fields;
    }

    private static Field field(Object object, String name) {
        for (Field field : fields(object)) {
            if (field.getName().equals(name)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static Object get(Object object, String name) {
        try {
            Field field = field(object, name);
            return field == null ? null : field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object object, String name, Object value) {
        try {
            field(object, name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
