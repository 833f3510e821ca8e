/*
 * Stand-in for the host platform: the metadata of a form or entity, read from metadata/<key>.json:
 * its entity, fields and entries, the plug-ins its bill and list run in order, and its operations
 * ("key": "type" or "type:operation plug-in class").
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormMetadata {

    private static final Map<String, FormMetadata> CACHE = new ConcurrentHashMap<>();

    private final String key;
    private final JSONObject json;

    private FormMetadata(String key, JSONObject json) {
        this.key = key;
        this.json = json;
    }

    public static boolean exists(String key) {
        return key != null && (CACHE.containsKey(key) || FormMetadata.class.getResource("/metadata/" + key + ".json") != null);
    }

    public static FormMetadata get(String key) {
        return CACHE.computeIfAbsent(key, k -> {
            try (InputStream in = FormMetadata.class.getResourceAsStream("/metadata/" + k + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for " + k);
                }
                return new FormMetadata(k, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The keys of every form and entity with metadata on the class path. */
    public static List<String> allKeys() {
        List<String> keys = new ArrayList<>();
        try {
            for (URL url : Collections.list(FormMetadata.class.getClassLoader().getResources("metadata"))) {
                File[] files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".json"));
                for (File file : files == null ? new File[0] : files) {
                    keys.add(file.getName().substring(0, file.getName().length() - ".json".length()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(keys);
        return keys;
    }

    public String getKey() {
        return key;
    }

    public JSONObject getJson() {
        return json;
    }

    /** The entity whose records the form shows: its own key unless the metadata names another. */
    public String getEntityKey() {
        return json.getString("entity") == null ? key : json.getString("entity");
    }

    public String getType() {
        return json.getString("type");
    }

    public List<String> getPlugins(boolean list) {
        JSONArray plugins = json.getJSONArray(list ? "listPlugins" : "plugins");
        return plugins == null ? Collections.emptyList() : plugins.toJavaList(String.class);
    }

    /** The operation's type, or null when the form has no such operation. */
    public String getOperationType(String operationKey) {
        String spec = operationSpec(operationKey);
        return spec == null ? null : spec.split(":")[0];
    }

    public String getOperationPlugin(String operationKey) {
        String spec = operationSpec(operationKey);
        return spec == null || !spec.contains(":") ? null : spec.substring(spec.indexOf(':') + 1);
    }

    private String operationSpec(String operationKey) {
        JSONObject operations = json.getJSONObject("operations");
        return operations == null ? null : operations.getString(operationKey);
    }

    /** A control's kind as the metadata gives it under "controls", or null. */
    public String getControlKind(String controlKey) {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? null : controls.getString(controlKey);
    }
}
