/* Stand-in for the host platform: the rows of an entry, or a list of query rows. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (type.getProperty("pid") != null) {
            row.setPkValue(kd.bos.host.DataStore.newId());
        }
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent instanceof DynamicObject) {
            row.setParent((DynamicObject) parent);
        }
        return super.add(row);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }
}
