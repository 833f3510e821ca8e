/* Stand-in for the host platform: the type of a data entity or of an entry row, with its properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Cloneable {

    private final String name;
    private Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, true);
    }

    /** The stand-in's: a type without the implicit primary key, such as the rows of a query. */
    public DynamicObjectType(String name, boolean withPrimaryKey) {
        this.name = name;
        if (withPrimaryKey) {
            registerSimpleProperty(new DynamicProperty("id", "pk", null));
        }
    }

    public String getName() {
        return name;
    }

    public void registerSimpleProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Collection<IDataEntityProperty> getProperties() {
        return properties.values();
    }

    /** A copy with its own list of properties, so properties registered on it leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new LinkedHashMap<>(properties);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
