package kd.pmgt.pmbs.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件帮助类
 */
public class FileAttachmentHelper {

    /**
     * 将源单据附件面板的附件复制到目标单据的附件面板
     */
    public static void copyFileFromAToB(String srcFormId, Object srcPk, String srcPanelKey, String dstFormId,
        Object dstPk, String dstPanelKey) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPk, srcPanelKey);
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload(dstFormId, dstPk, dstPanelKey, attachments);
        }
    }
}
