/*
 * Stand-in for the host platform's database: an in-memory store of records per entity, loaded from
 * data/<entity key>.json (a list of records; a basedata field holds the id, an entry a list of rows).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DataStore {

    private static final Map<String, Map<Object, JSONObject>> TABLES = new LinkedHashMap<>();
    /**
     * Ids here come from one counter inside this process rather than from the platform's id
     * generation, and reset leaves the counter where it was.
     */
    private static final AtomicLong IDS = new AtomicLong(900000000L);

    /** Drops every change, so the next read starts again from the demo database. */
    public static synchronized void reset() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static synchronized Map<Object, JSONObject> table(String entity) {
        entity = FormMetadata.get(entity).getEntityKey();
        Map<Object, JSONObject> table = TABLES.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            try (InputStream in = DataStore.class.getResourceAsStream("/data/" + entity + ".json")) {
                if (in != null) {
                    for (Object record : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                        JSONObject json = (JSONObject) record;
                        table.put(key(json.get("id")), json);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            TABLES.put(entity, table);
        }
        return table;
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (JSONObject json : table(entity).values()) {
            DynamicObject obj = toObject(EntityMetadataCache.getDataEntityType(entity), json);
            obj.getDataEntityState().setFromDatabase(true);
            // a form over another entity's records (such as one kind of them) sees the records of its defaults
            JSONObject defaults = FormMetadata.get(entity).getJson().getJSONObject("defaults");
            if (defaults == null || defaults.keySet().stream().allMatch(k -> String.valueOf(defaults.get(k)).equals(obj.getString(k)))) {
                list.add(obj);
            }
        }
        return list;
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        if (DynamicObject.isEmptyId(id)) {
            return null;
        }
        JSONObject json = table(entity).get(key(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
        if (json == null) {
            return null;
        }
        DynamicObject obj = toObject(EntityMetadataCache.getDataEntityType(entity), json);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** A new record copied from a stored one, as the copy operation gives it: no ids, bill number or bill status. */
    public static synchronized DynamicObject copy(String entity, Object id) {
        JSONObject json = JSON.parseObject(table(entity).get(key(id)).toJSONString());
        json.remove("billno");
        json.remove("billstatus");
        return toObject(EntityMetadataCache.getDataEntityType(entity), withoutIds(json));
    }

    private static JSONObject withoutIds(JSONObject json) {
        json.remove("id");
        for (Object value : json.values()) {
            if (value instanceof JSONArray) {
                ((JSONArray) value).forEach(row -> withoutIds((JSONObject) row));
            }
        }
        return json;
    }

    /** A basedata field's record; a reference to a record that is missing stays a bare id. */
    public static DynamicObject loadReference(String entity, Object id) {
        return load(entity, id);
    }

    public static synchronized boolean exists(String entity, Object id) {
        return table(entity).containsKey(key(id));
    }

    /**
     * Writes straight into the shared in-memory table and opens no transaction, so nothing in this
     * stub undoes a save if a later step of the same operation fails.
     */
    public static synchronized Object save(DynamicObject obj) {
        if (DynamicObject.isEmptyId(obj.getPkValue())) {
            obj.setPkValue(newId());
        }
        JSONObject json = toJson(obj);
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).isDbIgnore()) {
                json.remove(property.getName());
            }
        }
        table(obj.getDynamicObjectType().getName()).put(key(obj.getPkValue()), json);
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(key(id));
    }

    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = json.get(property.getName());
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                JSONArray array = json.getJSONArray(property.getName());
                for (int i = 0; array != null && i < array.size(); i++) {
                    rows.add(toObject(rows.getDynamicObjectType(), array.getJSONObject(i)));
                }
            } else if (value != null) {
                obj.set(property.getName(), "id".equals(property.getName()) ? key(value) : value);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(property.getName());
            if (property instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (DynamicObject.isEmptyId(row.getPkValue())) {
                        row.setPkValue(newId());
                    }
                    row.set("seq", seq++);
                    rows.add(toJson(row));
                }
                json.put(property.getName(), rows);
            } else if (property instanceof BasedataProp) {
                json.put(property.getName(), value == null ? null : ((DynamicObject) value).getPkValue());
            } else if (value instanceof Date) {
                json.put(property.getName(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
            } else if (value instanceof kd.bos.dataentity.entity.ILocaleString) {
                json.put(property.getName(), value.toString());
            } else if (value instanceof BigDecimal) {
                json.put(property.getName(), ((BigDecimal) value).toPlainString());
            } else {
                json.put(property.getName(), value);
            }
        }
        return json;
    }
}
