// Stand-in for the host platform's field metadata: id, key and input rules of an entity field.
package kd.bos.metadata.entity.commonfield;

public class Field {

    private String id;
    private String key;
    private String fieldName;
    private boolean mustInput;
    private Object defValue;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
