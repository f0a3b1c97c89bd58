// Stand-in for the sibling module's ImportEntity: one entity of an import or export: its id, app, columns, operation and, for a child entity, its parent link and linkage field.
package kd.sdk.swc.hsas.common.entity;

public class ImportEntity {

    private String entityId;
    private String appId;
    private String[] fieldKey;
    private String parentEntityId;
    private String parentField;
    private String linkageField;
    private String opKey;

    public ImportEntity(String entityId, String appId, String[] fieldKey) {
        this.entityId = entityId;
        this.appId = appId;
        this.fieldKey = fieldKey;
    }

    public ImportEntity(String entityId, String appId, String[] fieldKey, String opKey) {
        this.entityId = entityId;
        this.appId = appId;
        this.fieldKey = fieldKey;
        this.opKey = opKey;
    }

    public ImportEntity(String entityId, String appId, String[] fieldKey, String parentEntityId, String parentField) {
        this.entityId = entityId;
        this.appId = appId;
        this.fieldKey = fieldKey;
        this.parentEntityId = parentEntityId;
        this.parentField = parentField;
    }

    public ImportEntity(String entityId, String appId, String[] fieldKey, String parentEntityId, String parentField, String linkageField, String opKey) {
        this.entityId = entityId;
        this.appId = appId;
        this.fieldKey = fieldKey;
        this.parentEntityId = parentEntityId;
        this.parentField = parentField;
        this.linkageField = linkageField;
        this.opKey = opKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String[] getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String[] fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getParentEntityId() {
        return parentEntityId;
    }

    public String getParentField() {
        return parentField;
    }

    public String getLinkageField() {
        return linkageField;
    }

    public String getOpKey() {
        return opKey;
    }
}
