// Stand-in for the Belrivia server's client: a stored link from a parent object to a child object.
package belrivia.model;

public abstract class Link<P extends IObject, C extends IObject> extends IObject {
    protected P parent;
    protected C child;

    public P getParent() { return parent; }
    public C getChild() { return child; }
    public void setParent(P parent) { this.parent = parent; }
    public void setChild(C child) { this.child = child; }

    public void link(P parent, C child) {
        this.parent = parent;
        this.child = child;
    }
}
