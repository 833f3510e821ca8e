/* Stand-in for the host platform: writes data entities to a string and reads them back. */
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

/**
 * Writes records as a fastjson array through DataStore and reads them back; serialize ignores its
 * type argument.
 */
public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objs, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object obj : objs) {
            array.add(DataStore.toJson((DynamicObject) obj));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        List<Object> objs = new ArrayList<>();
        for (Object json : JSON.parseArray(text)) {
            objs.add(DataStore.toObject(type, (JSONObject) json));
        }
        return objs.toArray();
    }
}
