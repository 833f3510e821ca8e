/*
 * Fills a read-only team view for one project with its current internal and external members, plus
 * a newest-first change history for each group, and opens the team or team-adjustment form from
 * its toolbar. beforeBindData reads the project id from the custom parameter "projectId". It then
 * calls loadData and loadOutData, which clear and refill the four entry grids. Each history list
 * is built by merging rows from checked adjustment bills with rows from checked and audited
 * add-member bills. Both sources become maps whose keys match the grid field names, so one loop
 * can write either kind. Internal history rows are highlighted when the member is still on the
 * team, and external rows when they are that member's latest change. beforeDoOperation checks
 * existing pmas_team bills before opening the target form in a new tab.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description 项目团队常规视图
 */
public class ProjTeamViewUIPlugin extends AbstractPmasBillPlugin {

    /**
     * Operation keys compared against FormOperate.getOperateKey() in beforeDoOperation.
     */
    private static final String NEWTEAM_OP = "newteam";
    private static final String ADJUSTTEAM_OP = "adjustteam";
    /**
     * Toolbar item keys; beforeBindData hides exactly one of them so only one entry point is
     * shown.
     */
    private static final String BAR_NEWTEAM = "bar_newteam";
    private static final String BAR_ADJUST = "bar_adjust";

    /**
     * Runs before the model is bound to the view, so rows written to the grids here appear on
     * first display.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object project = this.getView().getFormShowParameter().getCustomParam("projectId");
        // A missing parameter gives null, which both loaders pass on as the value of their project
        // equality filters.
        Long projectPk = (project != null) ? Long.valueOf(project.toString()) : null;
        loadData(projectPk);
        loadOutData(projectPk);
        DynamicObjectCollection members = this.getModel().getDataEntity().getDynamicObjectCollection("nowteamentry");
        DynamicObjectCollection adjustEntries = this.getModel().getDataEntity().getDynamicObjectCollection("chteamentry");
        DynamicObjectCollection outMembers = this.getModel().getDataEntity().getDynamicObjectCollection("outnowteamentry");
        DynamicObjectCollection outAdjustEntries = this.getModel().getDataEntity().getDynamicObjectCollection("outchteamentry");
        // All four grids empty means the project has no team data yet, so only new-team stays
        // visible. Any single row, e.g. one external member and nothing else, hides new-team and
        // leaves adjust visible.
        if (members.size() < 1 && adjustEntries.size() < 1 && outMembers.size() < 1 && outAdjustEntries.size() < 1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_ADJUST});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_NEWTEAM});
        }
    }

    /**
     * 加载外部成员及外部成员调整记录
     *
     * @param project 项目主键
     */
    private void loadOutData(Object project) {
        // Both external grids are cleared first because rows below are appended with
        // createNewEntryRow; without this a reload would stack rows on top of old ones.
        this.getModel().deleteEntryData("outnowteamentry");
        this.getModel().deleteEntryData("outchteamentry");
        QFilter filter = new QFilter("project", "=", project);
        // The stored column is named outbizparter, and its value is copied into the grid field
        // outbizpartner below.
        String fields = String.join(",", "project", "seqno", "member", "role", "telno", "description", "outpartner", "roleobj", "outbizparter"); //查询字段
        // Ordered by seqno so the grid keeps the stored member order.
        DynamicObjectCollection outMembers = QueryServiceHelper.query("pmas_outnowteam", fields,
                new QFilter[]{filter}, "seqno");
        for (DynamicObject member : outMembers) {
            int rowIndex = this.getModel().createNewEntryRow("outnowteamentry");
            this.getModel().setValue("outmember", member.get("member"), rowIndex); // 成员
            this.getModel().setValue("outrole", member.get("role"), rowIndex); // 角色
            this.getModel().setValue("outtelno", member.get("telno"), rowIndex); // 联系方式
            this.getModel().setValue("outnote", member.get("description"), rowIndex); // 备注
            this.getModel().setValue("outroleobj", member.get("roleobj"), rowIndex); // 外部角色
            this.getModel().setValue("outpartner", member.get("outpartner"), rowIndex); // 外部客户
            this.getModel().setValue("outbizpartner", member.get("outbizparter"), rowIndex); // 外部供应商
        }
        // The returned list is already sorted newest first, so rows are appended in that order.
        List<HashMap<String, Object>> outAdjustEntries = getOutAdjustEntries(project);
        // The grid control is fetched once and used only to colour rows whose index is known after
        // createNewEntryRow.
        EntryGrid entryGrid = this.getControl("outchteamentry");
        for (HashMap<String, Object> entry : outAdjustEntries) {
            int rowIndex = this.getModel().createNewEntryRow("outchteamentry");
            String outAdjustMember = (String) entry.get("outchmember");
            this.getModel().setValue("outchmember", outAdjustMember, rowIndex); // 调整后成员
            this.getModel().setValue("outchrole", entry.get("outchrole"), rowIndex); // 调整后角色
            this.getModel().setValue("outchtelno", entry.get("outchtelno"), rowIndex); // 联系方式
            this.getModel().setValue("outchnote", entry.get("outchnote"), rowIndex); // 备注
            this.getModel().setValue("outchchangetype", entry.get("outchchangetype"), rowIndex); // 变更类别
            this.getModel().setValue("outdate", entry.get("outdate"), rowIndex); // 调整时间
            this.getModel().setValue("outprerole", entry.get("outprerole"), rowIndex); // 外部调整前角色
            this.getModel().setValue("outchpartner", entry.get("outchpartner"), rowIndex); // 外部调整后客户
            this.getModel().setValue("outchbizpartner", entry.get("outchbizpartner"), rowIndex); // 外部调整后供应商
            this.getModel().setValue("outchroleobj", entry.get("outchroleobj"), rowIndex); // 外部调整后角色
            this.getModel().setValue("outpreroleobj", entry.get("outpreroleobj"), rowIndex); // 外部调整前角色
            // Passes the queried outMembers collection, not the grid, together with the full
            // history so the latest change per member can be found.
            if (checkIsLastAdjust(outMembers, entry, outAdjustEntries)) {
                entryGrid.setRowBackcolor("#00FFFF", new int[]{rowIndex});
            }
        }
    }

    /**
     * Matches members by the plain outchmember string. It returns false when there are no current
     * external members or this member is not among them. Otherwise it returns true only if this
     * entry's date equals the newest date among all entries for the same member, with a null date
     * counting as 0. Example: member "A" has entries at times 10 and 20, so the 20 entry returns
     * true and the 10 entry false. Two entries sharing the newest time both return true.
     */
    private boolean checkIsLastAdjust(DynamicObjectCollection outMembers, HashMap<String, Object> entryAdjust, List<HashMap<String, Object>> outAdjustEntries) {

        String outAdjustMember = (String) entryAdjust.get("outchmember");
        // When called from loadOutData the narrowed list always contains entryAdjust itself,
        // because StringUtils.equals also treats two nulls as equal. This keeps max() below from
        // being empty.
        outAdjustEntries = outAdjustEntries.stream().filter(item -> StringUtils.equals((String) item.get("outchmember"), outAdjustMember)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(outMembers)) {
            return false;
        }
        boolean exists = outMembers.stream().anyMatch(outManObj ->
                StringUtils.equals(outManObj.getString("member"), outAdjustMember)
        );
        if (!exists) {
            return false;
        }
        long maxOutdata = outAdjustEntries.stream().mapToLong(item -> {
            if (item.get("outdate") == null) {
                return 0L;
            }
            return ((Date) item.get("outdate")).getTime();
        }).max().getAsLong();
        // An entry without a date compares as 0, the same value used for missing dates in the
        // maximum.
        long currentOutDate = entryAdjust.get("outdate") == null ? 0L : ((Date) entryAdjust.get("outdate")).getTime();
        // Comparing the two longs as BigDecimal gives the same result as comparing the long values
        // directly.
        return new BigDecimal(currentOutDate).compareTo(new BigDecimal(maxOutdata)) == 0;
    }

    /**
     * Collects external history from two sources into maps keyed by the outchteamentry grid
     * fields. Rows from add-member bills never get the outprerole and outpreroleobj keys, so
     * loadOutData writes null for those fields.
     */
    private List<HashMap<String, Object>> getOutAdjustEntries(Object project) {
        List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
        String selectors = "id,auditdate,type,description,chteamouterentry,chteamouterentry.id,chteamouterentry.outchmember,chteamouterentry.outchrole,chteamouterentry.outchtelno," +
                "chteamouterentry.outchnote,chteamouterentry.outchangetype,chteamouterentry.outchprerole,"
                + String.join(",",
                "outchpreroleobj",
                "outchroleobj",
                "outchpartner",
                "outchbizpartner"
        );
        //查询已审核的团队调整单中的外部成员
        QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
        QFilter filter1 = new QFilter("project", "=", project);
        QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // The order by auditdate only affects load order, since the merged list is re-sorted
        // before returning.
        DynamicObject[] adjusts = QueryDataServiceUtils.loadDyn("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");
        for (DynamicObject obj : adjusts) {
            // Every row of one bill gets that bill's audit date, so rows from the same bill always
            // sort together and share a date.
            Object auditDate = obj.get("auditdate");
            DynamicObjectCollection outTeamEntries = obj.getDynamicObjectCollection("chteamouterentry");
            for (DynamicObject entry : outTeamEntries) {
                HashMap<String, Object> outMemberMap = new HashMap<>();
                outMemberMap.put("outchrole", entry.getString("outchrole"));//外部角色
                outMemberMap.put("outchmember", entry.getString("outchmember")); //外部成员
                outMemberMap.put("outchtelno", entry.get("outchtelno"));//联系方式
                outMemberMap.put("outchnote", entry.get("outchnote"));//备注
                outMemberMap.put("outchchangetype", entry.get("outchangetype"));//变更类别
                outMemberMap.put("outdate", auditDate);//审核日期

                outMemberMap.put("outprerole", entry.get("outchprerole"));// 外部调整前角色
                outMemberMap.put("outchpartner", entry.get("outchpartner"));// 外部调整后客户
                outMemberMap.put("outpreroleobj", entry.get("outchpreroleobj")); // 外部调整前角色
                outMemberMap.put("outchroleobj", entry.get("outchroleobj"));// 外部调整后角色
                outMemberMap.put("outchbizpartner", entry.get("outchbizpartner"));// 外部调整后供应商
                adjustEntries.add(outMemberMap);
            }
        }
        // Add-member bills count only when billstatus is checked and auditstatus is audited.
        QFilter proFilter = new QFilter("project", "=", project);
        proFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        proFilter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
        String fields = "id,billstatus,auditstatus,auditdate,applytime,project,opinion,outtmemberentry.id,outtmemberentry.outmember,outtmemberentry.outrole,outtmemberentry.outtelno," +
                "outtmemberentry.outnote,"
                + String.join(",",
                "outroleobj",
                "outpartner",
                "outbizparter");
        // No order is requested here; the final sort sets the order of the merged list.
        DynamicObject[] addTeamBills = QueryDataServiceUtils.loadDyn("pmas_addtmemberbill", fields,
                new QFilter[]{proFilter});
        for (DynamicObject addmember : addTeamBills) {
            Object auditDate = addmember.get("auditdate");
            DynamicObjectCollection outMemberEntries = addmember.getDynamicObjectCollection("outtmemberentry");
            for (DynamicObject entry : outMemberEntries) {
                HashMap<String, Object> memberMap = new HashMap<String, Object>();
                memberMap.put("outchmember", entry.get("outmember")); //成员
                memberMap.put("outchrole", entry.get("outrole")); //角色
                memberMap.put("outchtelno", entry.get("outtelno"));  //联系方式
                memberMap.put("outchnote", entry.get("outnote"));  //备注
                // Add-member rows have no stored change type, so each is recorded as APPLY_IN.
                memberMap.put("outchchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());  // 变更类别
                memberMap.put("outdate", auditDate);//审核日期
                memberMap.put("outchroleobj", entry.get("outroleobj"));// 外部调整后角色
                memberMap.put("outchpartner", entry.get("outpartner"));// 外部调整后客户
                memberMap.put("outchbizpartner", entry.get("outbizparter"));// 外部调整后供应商

                adjustEntries.add(memberMap);
            }
        }
        // Sorts newest first by the stored Date. Stream sorting of an ordered list is stable, so
        // on equal dates adjustment-bill rows stay ahead of add-member rows.
        adjustEntries = adjustEntries.stream()
                .sorted(Comparator.comparing(item -> ((Date) item.get("outdate")), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        return adjustEntries;
    }

    /**
     * 加载内部成员及成员调整记录
     *
     * @param project 项目主键
     */
    private void loadData(Object project) {
        // Clears only the internal grids, which reloading the project through propertyChanged also
        // relies on.
        this.getModel().deleteEntryData("chteamentry");
        this.getModel().deleteEntryData("nowteamentry");
        this.getModel().beginInit();
        this.getModel().setValue("project", project);
        this.getModel().endInit();
        // The leader header fields are written only when a current team record is found; otherwise
        // they keep their previous values.
        DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(project);
        if (nowTeamObj != null) {
            this.getModel().setValue("projleader", nowTeamObj.getDynamicObject("member"));
            this.getModel().setValue("proleadertelno", nowTeamObj.getString("telno"));
        }
        QFilter filter = new QFilter("project", "=", project);
        String fields = "id,project,seqno,member,ischarge,role,telno,description"; //查询字段
        // Ordered by seqno so internal members keep their stored order.
        DynamicObject[] members = QueryDataServiceUtils.loadDyn("pmas_nowteam", fields, new QFilter[]{filter}, "seqno");
        for (DynamicObject member : members) {
            int rowIndex = this.getModel().createNewEntryRow("nowteamentry");
            this.getModel().setValue("role", member.get("role"), rowIndex); // 角色
            this.getModel().setValue("member", member.get("member"), rowIndex); // 成员
            this.getModel().setValue("telno", member.get("telno"), rowIndex); // 联系方式
            this.getModel().setValue("ischarge", member.get("ischarge"), rowIndex); // 是否责任人
            this.getModel().setValue("note", member.get("description"), rowIndex); // 备注
            // The organisation is the member's admin org from ProjectTeamHelper, and the company
            // is looked up from that org's primary key; both are skipped when the member or org is
            // missing.
            DynamicObject person = member.getDynamicObject("member");
            if (person != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) person.getPkValue());
                if (mainOrg != null) {
                    this.getModel().setValue("entryorg", mainOrg, rowIndex); // 内部组织
                    this.getModel().setValue("entrycompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex); //内部法人
                }
            }
        }
        // Must run after the nowteamentry grid is filled, because the highlight check below reads
        // that grid from the model.
        List<HashMap<String, Object>> adjustEntries = getAdjustEntries(project);

        EntryGrid entryGrid = this.getControl("chteamentry");
        for (HashMap<String, Object> entry : adjustEntries) {
            int rowIndex = this.getModel().createNewEntryRow("chteamentry");
            DynamicObject member = (DynamicObject) entry.get("chmember");
            DynamicObject role = (DynamicObject) entry.get("chrole");
            this.getModel().setValue("chmember", member, rowIndex); // 调整后成员
            this.getModel().setValue("chrole", role, rowIndex); // 调整后角色
            this.getModel().setValue("chtelno", entry.get("chtelno"), rowIndex); // 联系方式
            this.getModel().setValue("chnote", entry.get("chnote"), rowIndex); // 备注
            this.getModel().setValue("ischargech", entry.get("ischargech"), rowIndex); // 是否责任人
            this.getModel().setValue("chchangetype", entry.get("chchangetype"), rowIndex); // 变更类别
            this.getModel().setValue("date", entry.get("date"), rowIndex); // 调整时间
            this.getModel().setValue("prerole", entry.get("prerole"), rowIndex); // 调整前角色
            // Highlights every history row whose member is currently on the team, not just that
            // member's latest change.
            if (checkIsNowMember(member)) {
                entryGrid.setRowBackcolor("#00FFFF", new int[]{rowIndex});
            }
            // Organisation and company are derived again from the member's current admin org
            // rather than taken from the chorg and chcompany values carried in the map.
            if (member != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    this.getModel().setValue("chorg", mainOrg, rowIndex); // 内部组织
                    this.getModel().setValue("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex); //内部法人
                }
            }
        }
    }

    /**
     * Builds internal history rows from checked adjustment bills and from checked, audited
     * add-member bills, using keys that match the chteamentry grid fields. The list is sorted
     * newest first by the date key and is never null.
     */
    @NotNull
    private List<HashMap<String, Object>> getAdjustEntries(Object project) {
        List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
        String selectors = "id,auditdate,type,description,chteamentry,chteamentry.id,chteamentry.chmember,chteamentry.chrole,chteamentry.ischargech,chteamentry.chtelno," +
                "chteamentry.chnote,chteamentry.changetype,chteamentry.prerole,"
                + String.join(",",
                "chorg",
                "chcompany");
        QFilter filter1 = new QFilter("project", "=", project);
        QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
        QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Results come back ordered by auditdate descending, but the final sort decides the
        // returned order.
        DynamicObject[] adjusts = QueryDataServiceUtils.loadDyn("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");
        for (DynamicObject obj : adjusts) {
            // The bill's audit date becomes the change date of each of its rows.
            Object auditDate = obj.get("auditdate");
            DynamicObjectCollection teamEntries = obj.getDynamicObjectCollection("chteamentry");
            for (DynamicObject entry : teamEntries) {
                DynamicObject member = entry.getDynamicObject("chmember");
                DynamicObject role = entry.getDynamicObject("chrole");
                HashMap<String, Object> memberMap = new HashMap<String, Object>();
                memberMap.put("chrole", role); //调整后角色
                memberMap.put("chmember", member); //调整后成员
                memberMap.put("chtelno", entry.get("chtelno"));  //联系方式
                memberMap.put("chnote", entry.get("chnote"));  //备注
                memberMap.put("ischargech", entry.get("ischargech"));  //是否责任人
                memberMap.put("chchangetype", entry.get("changetype"));  // 变更类别
                memberMap.put("date", auditDate);//审核日期
                memberMap.put("prerole", entry.get("prerole")); // 调整前角色
                memberMap.put("chorg", entry.get("chorg"));  //内部组织
                memberMap.put("chcompany", entry.get("chcompany"));  //内部法人
                adjustEntries.add(memberMap);
            }
        }
        QFilter proFilter = new QFilter("project", "=", project);
        proFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        proFilter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
        String fields = "id,billstatus,auditstatus,auditdate,applytime,project,opinion,tmemberentry.id,tmemberentry.member,tmemberentry.role,tmemberentry.telno," +
                "tmemberentry.note,"
                + String.join(",", "insideorg",
                "insidecompany"
        );
        DynamicObject[] addTeamBills = QueryDataServiceUtils.loadDyn("pmas_addtmemberbill",
                fields, new QFilter[]{proFilter});
        for (DynamicObject addmember : addTeamBills) {
            Object auditDate = addmember.get("auditdate");
            DynamicObjectCollection memberEntries = addmember.getDynamicObjectCollection("tmemberentry");
            for (DynamicObject entry : memberEntries) {
                DynamicObject member = entry.getDynamicObject("member");
                DynamicObject role = entry.getDynamicObject("role");
                HashMap<String, Object> memberMap = new HashMap<String, Object>();
                memberMap.put("chmember", member); //调整后成员
                memberMap.put("chrole", role); //调整后角色
                memberMap.put("chtelno", entry.get("telno"));  //联系方式
                memberMap.put("chnote", entry.get("note"));  //备注
                // Members added through add-member bills are never marked as in charge and have no
                // previous role.
                memberMap.put("ischargech", Boolean.FALSE);  //是否责任人
                // Like the external list, add-member rows are always typed APPLY_IN.
                memberMap.put("chchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());  // 变更类别
                memberMap.put("date", auditDate);//审核日期
                memberMap.put("prerole", null); // 调整前角色
                memberMap.put("chorg", entry.get("insideorg"));  //内部组织
                memberMap.put("chcompany", entry.get("insidecompany"));  //内部法人
                adjustEntries.add(memberMap);
            }
        }
        // Stable reverse sort on the date, so same-day rows keep their source order.
        adjustEntries = adjustEntries.stream()
                .sorted(Comparator.comparing(item -> (Date) item.get("date"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        return adjustEntries;
    }

    /**
     * Returns true when any row of the nowteamentry grid in the model has a member with the same
     * primary key. A null member returns false. The result therefore depends on loadData having
     * filled that grid first.
     */
    private boolean checkIsNowMember(DynamicObject member) {
        if (member == null) {
            return false;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("nowteamentry");
        long count = entries.stream().filter(nowEntry -> member.getPkValue().equals(nowEntry.getDynamicObject("member").getPkValue())).count();
        return count > 0;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The project comes from the model field set in loadData, so it reflects the latest
        // project chosen in the view.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        switch (operateKey) {
            case NEWTEAM_OP:
                if (project == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProjTeamViewUIPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                } else {
                    // Any pmas_team bill for the project, whatever its status, counts as the team
                    // already existing.
                    QFilter filter = new QFilter("project", "=", project.getPkValue());
                    DynamicObjectCollection teams = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter});
                    if (teams.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("项目团队已创建。", "ProjTeamViewUIPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
                        // Cancelling stops the operation so nothing further runs for it.
                        args.setCancel(true);
                    } else {
                        // Opens an empty pmas_team form in a new main tab in add mode, handing
                        // over the project id under the same "projectId" key this view reads.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("formId", "pmas_team");
                        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                        showParameter.setCustomParam("projectId", project.getPkValue());
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        showParameter.setStatus(OperationStatus.ADDNEW);
                        this.getView().showForm(showParameter);
                    }
                }
                break;
            case ADJUSTTEAM_OP:
                if (project == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProjTeamViewUIPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                } else {
                    QFilter filter1 = new QFilter("project", "=", project.getPkValue());
                    DynamicObjectCollection teams1 = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter1});
                    // Adjusting needs at least one team bill for the project; with none, the user
                    // is told to create the team first.
                    if (teams1.size() < 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先创建项目团队。", "ProjTeamViewUIPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else {
                        String statusA = BillStatus.A.name();
                        String statusB = BillStatus.B.name();
                        // Bills whose status is BillStatus A or B are the ones the message below
                        // reports as not yet audited, and any such bill blocks a new adjustment.
                        QFilter filter2 = new QFilter("billstatus", "in", Arrays.asList(new String[]{statusA, statusB}));
                        QFilter filter3 = new QFilter("project", "=", project.getPkValue());
                        DynamicObjectCollection teams2 = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter2, filter3});
                        if (teams2.size() > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先审核已存在的未审核调整团队或团队。", "ProjTeamViewUIPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
                            args.setCancel(true);
                        } else {
                            // Opens pmas_teamadjust in a new main tab in add mode with the project
                            // id passed as "projectId".
                            HashMap<String, Object> map1 = new HashMap<>();
                            map1.put("formId", "pmas_teamadjust");
                            FormShowParameter showParameter1 = FormShowParameter.createFormShowParameter(map1);
                            showParameter1.setCustomParam("projectId", project.getPkValue());
                            showParameter1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            showParameter1.setStatus(OperationStatus.ADDNEW);
                            this.getView().showForm(showParameter1);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the new value is taken from that
        // single change.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        switch (name) {
            // The internal grids and header, and the external grids, are refreshed for the new
            // project.
            case "project":
                DynamicObject project = (DynamicObject) newValue;
                loadOutData(project == null ? null : project.getPkValue());
                if (project != null) {
                    loadData(project.getPkValue());
                } else {
                    // Clearing the project removes both internal grids but leaves the leader
                    // header fields as they were.
                    this.getModel().deleteEntryData("nowteamentry");
                    this.getModel().deleteEntryData("chteamentry");
                }
                break;
        }
    }
}
