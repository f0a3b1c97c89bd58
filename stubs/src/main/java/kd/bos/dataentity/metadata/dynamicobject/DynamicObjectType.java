// Stand-in for the host platform's dynamic entity type: a name and an ordered set of properties.
// Types of entities without metadata grow a plain property for each new name that is set on their objects.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private String primaryKeyName = "id";
    private IDataEntityType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : byName.get(propertyName.toLowerCase());
    }

    public synchronized void registerProperty(DynamicProperty property) {
        if (byName.containsKey(property.getName().toLowerCase())) {
            return;
        }
        property.setParent(this);
        properties.add(property);
        byName.put(property.getName().toLowerCase(), property);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        DynamicProperty pk = getProperty(primaryKeyName);
        return pk != null ? pk : new DynamicProperty(primaryKeyName, Long.class);
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
