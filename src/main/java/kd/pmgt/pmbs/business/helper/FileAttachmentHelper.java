package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件帮助类
 */
public class FileAttachmentHelper {

    /**
     * 把源单据附件面板中的附件复制到目标单据的附件面板
     */
    public static void copyFileFromAToB(String srcFormId, Object srcPk, String srcPanelKey, String dstFormId, Object dstPk, String dstPanelKey) {
        QFilter filter = new QFilter("billtype", "=", srcFormId);
        filter.and("interid", "=", String.valueOf(srcPk));
        filter.and("attachmentpanel", "=", srcPanelKey);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject file : BusinessDataServiceHelper.load("bos_attachment", "id,name,url", new QFilter[] {filter})) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            copy.set("billtype", dstFormId);
            copy.set("interid", String.valueOf(dstPk));
            copy.set("attachmentpanel", dstPanelKey);
            copy.set("name", file.get("name"));
            copy.set("url", file.get("url"));
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
