// Stand-in for the host platform's data-entity property contract: a named, typed property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    IDataEntityType getParent();

    default boolean getReadOnly() {
        return false;
    }

    default boolean isDbIgnore() {
        return false;
    }

    default String getAlias() {
        return getName();
    }

    default Object getValueFast(DynamicObject dataEntity) {
        return getValue(dataEntity);
    }
}
