// Stand-in for the Belrivia server's client: a tag: a text.
package belrivia.model;

import belrivia.rtypes.RString;

public abstract class TagAnnotation extends Annotation {
    protected RString textValue;

    public RString getTextValue() { return textValue; }
    public void setTextValue(RString v) { textValue = v; }
}
