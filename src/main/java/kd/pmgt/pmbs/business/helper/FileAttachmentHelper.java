/*
 * Copies the attachments of one form panel onto another form's panel by reading them from the
 * source record and uploading the same list to the target; an empty source skips the upload.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件帮助类
 */
public class FileAttachmentHelper {

    /**
     * 把A单据附件面板的附件复制到B单据的附件面板
     */
    public static void copyFileFromAToB(String srcFormId, Object srcPkId, String srcPanel, String dstFormId, Object dstPkId,
        String dstPanel) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcPanel);
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload(dstFormId, dstPkId, dstPanel, attachments);
        }
    }
}
