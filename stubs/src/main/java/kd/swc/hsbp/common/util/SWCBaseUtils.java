// Stand-in for the sibling module's SWCBaseUtils: copies fields between dynamic objects, references as ids.
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SWCBaseUtils {

    private SWCBaseUtils() {
    }

    /**
     * Copies the fields from the source to the target. A field named "x.id" sets the target's reference
     * "x" to the id of the source's reference "x" (so copying an object onto itself turns its
     * references into ids); any other field is copied as it is.
     */
    public static void copyFieldId(DynamicObject target, DynamicObject source, String... fields) {
        if (target == null || source == null || fields == null) {
            return;
        }
        for (String field : fields) {
            if (field.endsWith(".id")) {
                String reference = field.substring(0, field.length() - ".id".length());
                Object value = source.get(reference);
                target.set(reference, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            } else {
                target.set(field, source.get(field));
            }
        }
    }
}
