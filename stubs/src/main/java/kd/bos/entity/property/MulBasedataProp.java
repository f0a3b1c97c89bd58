// Stand-in for the host platform's multi-reference field property: an entry of rows that each hold
// one reference in "fbasedataid"; a row's "fbasedataid_id" is that reference's id (DynamicObject reads it there).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    private String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            itemType.registerProperty(ref);
            LongProp refId = new LongProp();
            refId.setName("fbasedataid_id");
            itemType.registerProperty(refId);
        }
        return itemType;
    }
}
