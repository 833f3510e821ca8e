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

    /** 保存配置，返回其 id */
    public static Long save(SupervisePropModel model) {
        DynamicObject config = model.getId() == null ? null : BusinessDataServiceHelper.loadSingle(model.getId(), "pmbs_spvpropconfig");
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject("pmbs_spvpropconfig");
        }
        config.set("sysbill", model.getSysBill());
        config.set("propdesc", model.getPropDesc());
        config.set("condition", model.getCondition());
        SaveServiceHelper.save(new DynamicObject[] {config});
        return config.getLong("id");
    }
}
