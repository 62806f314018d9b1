// Stand-in for the Belrivia server's client: an attached file.
package belrivia.model;

public abstract class FileAnnotation extends Annotation {
    protected OriginalFile file;

    public OriginalFile getFile() { return file; }
    public void setFile(OriginalFile v) { file = v; }
}
