// Stand-in for the host platform's text field property; a new object's text field is empty text.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    @Override
    public Object getDefValue() {
        return "";
    }
}
