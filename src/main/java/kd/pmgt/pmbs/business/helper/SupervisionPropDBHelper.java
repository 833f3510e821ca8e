/*
 * Maps supervision key-property configuration records to and from SupervisePropModel. Reads look
 * up a record by id, while writes always insert a new record rather than updating an existing one.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;

/**
 * 监理关键属性配置存取帮助类（pmbs_spvpropconfig）
 */
public class SupervisionPropDBHelper {

    public static SupervisePropModel getById(Long id) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(id, "pmbs_spvpropconfig");
        // A missing record yields an empty model instead of null, so callers need no null check.
        if (config == null) {
            return new SupervisePropModel();
        }
        SupervisePropModel model = new SupervisePropModel();
        model.setId(config.getLong("id"));
        model.setSysBill(config.getString("sysbill"));
        model.setPropDesc(config.getString("propdesc"));
        model.setCondition(config.getString("condition"));
        return model;
    }

    /** 保存为一条新配置，返回其 id（原配置可能为项目分类等其他单据共用，不改动） */
    public static Long save(SupervisePropModel model) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pmbs_spvpropconfig");
        config.set("sysbill", model.getSysBill());
        config.set("propdesc", model.getPropDesc());
        config.set("condition", model.getCondition());
        SaveServiceHelper.save(new DynamicObject[] {config});
        // The id is read after the save and belongs to the new record; the model's own id is never
        // copied into it.
        return config.getLong("id");
    }
}
