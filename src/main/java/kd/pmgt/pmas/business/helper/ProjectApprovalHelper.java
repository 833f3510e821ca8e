/*
 * Static lookups and edits around project approval bills. They find the project-leader record in
 * the current team and the leader role itself, find a project-status record for an approval's
 * project, and test whether a project is referenced by anything other than approval bills. They
 * also delete the project and rebuild the approval form's control-info entry from the newest
 * approved amount modification. The methods do not call one another. The shared role id constant
 * is the only common state.
 */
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
        // The team record must match both the project and the leader role id. Only the listed
        // fields are loaded on the returned record.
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
        // The bills are sorted by descending id, so modifies[0] is the one with the highest id,
        // which is treated as the latest. Only bills with billstatus C for this project are
        // loaded.
        DynamicObject[] modifies = BusinessDataServiceHelper.load("pmas_approval_amtmodify",
            "id,controlinfoentry,controlinfoentry.id,controlinfoentry.ctrloutitem,controlinfoentry.ctrloutitemname,controlinfoentry.undertakeorg,"
            + "controlinfoentry.undertakeperiod,controlinfoentry.entryproid,controlinfoentry.entryproname,controlinfoentry.entrypronumber,"
            + "controlinfoentry.undertakeratio,controlinfoentry.afterundertakeamt", new QFilter[] {
            new QFilter("project", "=", project.getPkValue()), new QFilter("billstatus", "=", "C")}, "id desc");
        // With no matching modification bill, the current entry rows are left untouched.
        if (modifies.length == 0) {
            return;
        }
        // Existing rows are cleared first, so the rebuilt rows replace the entry instead of being
        // appended to it.
        model.deleteEntryData("controlinfoentry");
        for (DynamicObject source : modifies[0].getDynamicObjectCollection("controlinfoentry")) {
            DynamicObject row = model.getEntryEntity("controlinfoentry").addNew();
            ApproveUnitHelper.copySameFields(source, row);
            // The amount column gets the post-change undertaking amount, so each row shows what
            // the project carries after the modification.
            row.set("undertakeamt", source.get("afterundertakeamt"));
        }
    }

    /**
     * 项目负责人角色
     */
    public static DynamicObject getProjLeaderRoleObj() {
        // Loads the role by its fixed primary key from bos_role.
        return BusinessDataServiceHelper.loadSingle(PROJ_LEADER_ROLE_ID, "bos_role");
    }

    /**
     * 立项单所属项目在该阶段、该状态下的项目状态记录，无则为 null
     */
    public static DynamicObject getProStatus(Object approvalId, String stageNumber, String statusNumber) {
        DynamicObject approval = BusinessDataServiceHelper.loadSingle(approvalId, "pmas_pro_approval");
        // Returns null when the approval bill does not exist or has no project.
        if (approval == null || approval.getDynamicObject("pro") == null) {
            return null;
        }
        QFilter filter = new QFilter("project", "=", approval.getDynamicObject("pro").getPkValue());
        // Stage and status are matched by their number codes, not by their ids.
        filter.and("projectstage.number", "=", stageNumber);
        filter.and("projectstatus.number", "=", statusNumber);
        return BusinessDataServiceHelper.loadSingle("pmas_prostatus", "id,project,projectstage,projectstatus", new QFilter[] {filter});
    }

    /**
     * 项目是否被立项单以外的业务单据引用
     */
    public static boolean CheckProIsQuoteByBiz(DynamicObject project) {
        List<BaseDataRefenceKey> refs = new BaseDataCheckRefrence().getAllRefs(
            (BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_project"), project.getPkValue());
        // Any reference from a table other than t_pmas_pro_approval makes this true. No references
        // at all, or references only from approval bills, give false.
        return refs.stream().anyMatch(ref -> !"t_pmas_pro_approval".equals(ref.getRefTable()));
    }

    /**
     * 删除立项单关联的项目
     */
    public static void deleteBDPro(DynamicObject approval, DynamicObject project) {
        // Deletes the bd_project record whose id equals the project's primary key, through the
        // delete service.
        DeleteServiceHelper.delete("bd_project", new QFilter[] {new QFilter("id", "=", project.getPkValue())});
    }
}
