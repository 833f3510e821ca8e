/* Stand-in for the host platform: the attachments of a bill's attachment panel, kept in the store as bos_attachment. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    /**
     * Maps carry only these three keys; the platform's attachment maps also carry others, such as
     * uid.
     */
    private static final String[] FIELDS = {"name", "url", "size"};

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", String.valueOf(pkId)).and("attachmentpanel", "=", attachKey);
        for (DynamicObject record : BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter[] {filter}, "id")) {
            Map<String, Object> attachment = new HashMap<>();
            for (String field : FIELDS) {
                attachment.put(field, record.get(field));
            }
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Only stores records; no file is transferred.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            record.set("formid", formId);
            record.set("interid", String.valueOf(pkId));
            record.set("attachmentpanel", attachKey);
            for (String field : FIELDS) {
                record.set(field, attachment.get(field));
            }
            DataStore.save(record);
        }
    }
}
