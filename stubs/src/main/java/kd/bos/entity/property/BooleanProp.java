// Stand-in for the host platform's check-box field property; a new object's value is false.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    @Override
    public Object getDefValue() {
        return Boolean.FALSE;
    }
}
