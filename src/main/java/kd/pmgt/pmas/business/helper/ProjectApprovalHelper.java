package kd.pmgt.pmas.business.helper;

import java.util.List;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 项目立项帮助类
 */
public class ProjectApprovalHelper {

    /** 项目负责人角色 */
    public static final String PROJ_LEADER_ROLE_ID = "05KG88CICWSH";

    public ProjectApprovalHelper() {
    }

    /**
     * 获取项目当前团队中的项目负责人记录
     */
    public static DynamicObject getNowTeamObj(Object projectId) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and(new QFilter("role", "=", PROJ_LEADER_ROLE_ID));
        return BusinessDataServiceHelper.loadSingle("pmas_nowteam", "id,project,member,role,telno", new QFilter[] {filter});
    }

    /**
     * 管控信息分录按项目最新已审核的立项金额调整单的管控信息（变更后承担金额）重建
     */
    public static void setLatestControlInfoEntry(IDataModel model) {
        DynamicObject project = (DynamicObject) model.getValue("pro");
        if (project == null) {
            return;
        }
        DynamicObject[] modifies = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "id", new QFilter[] {
            new QFilter("project", "=", project.getPkValue()), new QFilter("billstatus", "=", "C")}, "id desc");
        if (modifies.length == 0) {
            return;
        }
        model.deleteEntryData("controlinfoentry");
        for (DynamicObject source : modifies[0].getDynamicObjectCollection("controlinfoentry")) {
            DynamicObject row = model.getEntryEntity("controlinfoentry").addNew();
            ApproveUnitHelper.copySameFields(source, row);
            row.set("undertakeamt", source.get("afterundertakeamt"));
        }
    }

    /**
     * 项目是否被立项单以外的单据引用
     */
    public boolean CheckProIsQuoteByBiz(DynamicObject project) {
        List<BaseDataRefenceKey> refs = new BaseDataCheckRefrence().getAllRefs(
            (BasedataEntityType) (Object) EntityMetadataCache.getDataEntityType("bd_project"), project.getPkValue());
        for (BaseDataRefenceKey ref : refs) {
            if (!"pmas_pro_approval".equals(ref.getRefEntityKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除立项单时删除其创建的项目
     */
    public void deleteBDPro(DynamicObject bill, DynamicObject project) {
        DeleteServiceHelper.delete("bd_project", new QFilter[] {new QFilter("id", "=", project.getPkValue())});
    }
}
