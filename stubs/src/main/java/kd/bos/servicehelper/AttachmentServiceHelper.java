/*
 * Stand-in for the host platform: the files of a form's attachment panels, kept as bos_attachment
 * records (form, record id, panel key, name and url) in the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("interid", "=", String.valueOf(pkId)))
            .and(new QFilter("attachmentpanel", "=", attachmentKey));
        for (DynamicObject file : BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {filter})) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", file.getString("name"));
            attachment.put("url", file.getString("url"));
            attachments.add(attachment);
        }
        return attachments;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            file.set("formid", formId);
            file.set("interid", String.valueOf(pkId));
            file.set("attachmentpanel", attachKey);
            file.set("name", attachment.get("name"));
            file.set("url", attachment.get("url"));
            DataStore.save(file);
        }
    }
}
