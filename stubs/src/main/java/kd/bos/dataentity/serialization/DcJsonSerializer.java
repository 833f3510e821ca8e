/*
 * Stand-in for the host platform: writes a data entity as JSON, its entries as lists of rows and a
 * basedata field as the referenced record. The stand-in keeps one language and only stored
 * properties, so every property is written and a text as its one value.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;
    private boolean isLocaleValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public DynamicObjectSerializationBinder getBinder() {
        return binder;
    }

    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
        this.isLocaleValueFull = isLocaleValueFull;
    }

    public boolean isLocaleValueFull() {
        return isLocaleValueFull;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return toJson((DynamicObject) dataEntity).toJSONString();
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = toJson((DynamicObject) value);
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            } else if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).toPlainString();
            }
            json.put(property.getName(), value);
        }
        return json;
    }
}
