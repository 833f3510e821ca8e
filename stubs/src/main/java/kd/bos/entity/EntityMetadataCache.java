/*
 * Stand-in for the host platform: builds entity types from metadata/<key>.json. Fields are given
 * as "kind", "kind=default" or "basedata:<entity>"; entries as {"fields": {...}, "entries": {...}};
 * "dbIgnore" lists the bill's fields that are not stored.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMetadata;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        FormMetadata form = FormMetadata.get(entityNumber);
        // a form that shows one kind of another entity's records (its "defaults") has a type of its own over that entity's fields
        String key = form.getJson().containsKey("defaults") ? entityNumber : form.getEntityKey();
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            JSONObject json = FormMetadata.get(form.getEntityKey()).getJson();
            type = "basedata".equals(json.getString("type"))
                ? new BasedataEntityType(key, json.getString("name")) : new MainEntityType(key, json.getString("name"));
            type.setMainOrg(json.getString("mainOrg"));
            addProperties(type, json);
            TYPES.put(key, type);
        }
        return type;
    }

    private static void addProperties(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                DynamicProperty property = createProperty(name, fields.getString(name));
                property.setDbIgnore(json.containsKey("dbIgnore") && json.getJSONArray("dbIgnore").contains(name));
                type.registerSimpleProperty(property);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(name);
                EntryType rowType = new EntryType(name);
                if (entry.getBooleanValue("tree")) {
                    rowType.registerSimpleProperty(new DynamicProperty("pid", "long", null));
                }
                rowType.registerSimpleProperty(new DynamicProperty("seq", "integer", null));
                addProperties(rowType, entry);
                type.registerSimpleProperty(new EntryProp(name, rowType));
            }
        }
    }

    private static DynamicProperty createProperty(String name, String spec) {
        int eq = spec.indexOf('=');
        String kind = eq < 0 ? spec : spec.substring(0, eq);
        String defaultValue = eq < 0 ? null : spec.substring(eq + 1);
        if (kind.startsWith("basedata:")) {
            return new BasedataProp(name, kind.substring("basedata:".length()), defaultValue);
        }
        if ("combo".equals(kind)) {
            return new ComboProp(name, defaultValue);
        }
        return new DynamicProperty(name, kind, defaultValue);
    }
}
