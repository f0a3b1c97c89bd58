// Stand-in for the host platform's decimal field property; a new object's value is zero.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    @Override
    public Object getDefValue() {
        return BigDecimal.ZERO;
    }
}
