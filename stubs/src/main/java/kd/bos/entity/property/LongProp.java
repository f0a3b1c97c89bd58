// Stand-in for the host platform's long (and integer) field property; a new object's value is zero.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
    }

    @Override
    public Object getDefValue() {
        return 0L;
    }
}
