/* Stand-in for the host platform: reads attachments (bd_attachment records) of attachment fields. */
package kd.bos.servicehelper.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.AttachmentDto;

/**
 * Fills only filename and url, from the stored bd_attachment record.
 */
public class AttachmentFieldServiceHelper {

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject attachment = DataStore.load("bd_attachment", attPk);
        AttachmentDto dto = new AttachmentDto();
        if (attachment != null) {
            dto.setFilename(attachment.getString("name"));
            dto.setUrl(attachment.getString("url"));
        }
        return dto;
    }
}
