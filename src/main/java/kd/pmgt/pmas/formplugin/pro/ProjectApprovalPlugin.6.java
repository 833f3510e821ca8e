/*
 * Supports the project approval request bill form by narrowing what its F7 pickers offer and
 * opening linked bills for viewing. registerListener must run first; it attaches this plugin to
 * many basedata fields, grids and a tab, so picker and hyperlink events come back here. The
 * private helpers read the form's current kind and org, query related records, and add QFilters or
 * custom parameters to the ListShowParameter of the picker that is about to open. The detail-view
 * hooks cancel the default detail page and open a read-only bill in a new main tab instead.
 * initOperateOption adds a permission flag to operations on bills that already name a project.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.OrgUtil;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * @Description: 立项申请
 */

public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
        UploadListener, TabSelectListener, HyperLinkClickListener {
    /**
     * 预算项目过滤，来源于项目种类
     */
    private void addBudgetFilter(ListShowParameter param, String type) {
        // With no kind chosen the method returns, so no budget-item filter is added and the picker
        // lists every item.
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        if (kind == null) {
            return;
        }
        // The control setting comes from the base class; when it is null no filter is added
        // either.
        DynamicObject projectKindControlSettingCache = this.getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            List entryIds;
            //out 收入
            if (StringUtils.equals(type, "out")) {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("outtreeentryentity");
                // Every entry row must have its budget item set, because getPkValue is called on
                // it directly.
                entryIds = treeEntryEntity.stream().map(o -> ((DynamicObject) o.getDynamicObject("outbudgetitem")).getPkValue()).collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("intreeentryentity");
                entryIds = treeEntryEntity.stream().map(o -> ((DynamicObject) o.getDynamicObject("inbudgetitem")).getPkValue()).collect(Collectors.toList());
            }
            // An empty id list adds no filter, so the picker shows all items rather than none.
            if (entryIds.size() > 0) {
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
            }
        }
    }

    /**
     * 项目名称（立项类型）多选F7(对应)
     *
     * @param param
     */
    private void addBugProNameF7QueryFilter(ListShowParameter param) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Both kind and org must be set; otherwise the picker gets no filter and no custom
        // parameters.
        if (kind != null && org != null) {
            map.put("source", "pmas_pro_approval");
            map.put("kind", kind.getPkValue());
            map.put("org", org.getPkValue());
            // The primary keys are parsed with Long.parseLong, so they must be numeric.
            QFilter qFilter = new QFilter("projectkind", "=", Long.parseLong(kind.getPkValue().toString()));
            qFilter.and("reportorg", "=", Long.parseLong(org.getPkValue().toString()));
            qFilter.and("enable", "=", "1");
            // Many fields are loaded, but only the primary key and the projectname collection are
            // read below.
            DynamicObject[] budgetBaseArr = QueryDataServiceUtils.loadDyn("pmim_budgetbase",
                    "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, year, yearbugamt, yearfiamt, arrearsamt, lastyearbugamt, lastyearfiamt, proproposal, reportorg, replyorg, projectname, investbudgetplan,Projectkind", new QFilter[]{qFilter});
            List<Object> budgetIdList = new ArrayList<>();
            for (DynamicObject budgetBase : budgetBaseArr) {
                // Only budgets whose projectname collection is empty are kept, i.e. budgets not
                // yet tied to a project. Example: 3 budgets load and one lists a project name, so
                // 2 ids remain.
                if (budgetBase.getDynamicObjectCollection("projectname").isEmpty()) {
                    budgetIdList.add(budgetBase.getPkValue());
                }
            }
            // The id filter is added even when no budget qualifies.
            QFilter budgetQFilter = new QFilter("id", "in", budgetIdList);
            // source, kind and org go to the opened list as custom parameters.
            param.setCustomParams(map);
            param.getListFilterParameter().getQFilters().add(budgetQFilter);
        }
    }

    /**
     * 立项负责人F7过滤
     *
     * @param param
     */
    private void addProLeaderF7CallBack(ListShowParameter param) {
        param.setF7Style(3);
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        long currUserId = RequestContext.get().getCurrUserId();
        // An empty range list adds no department filter, so users are not restricted by
        // department.
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
        if (userOrgRanges.size() > 0) {
            qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
        }
        // The close-callback key lets the close-callback handler tell the leader selection apart
        // from other returned selections.
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_proleader");
        param.setCloseCallBack(closeCallBack);
    }

    /**
     * 预算项目计划
     *
     * @param param
     */
    private void addProposalF7QueryFilterAndCallBack(ListShowParameter param, DynamicObject obj) {

        // Values come from the passed bill object, not the model; with no kind the picker gets no
        // filter and no custom parameters.
        DynamicObject kind = obj.getDynamicObject("kind");
        if (kind != null) {
            // 项目种类
            QFilter kindQFilter = new QFilter("projectkind.id", "=", kind.getPkValue());
            // 处于取消状态和审批中的预算计划不能被选中
            List<String> bisStatus = new ArrayList<>();
            bisStatus.add("cancel");
            bisStatus.add("approval");
            // The excluded business statuses and the Checked status are combined into one filter,
            // which is ANDed into kindQFilter below.
            QFilter cancelQFilter = new QFilter("bizstatus", "not in", bisStatus);
            // 只能关联已审核的预算计划
            cancelQFilter.and("status", "=", StatusEnum.Checked);
            // 申报组织
            DynamicObject org = obj.getDynamicObject("org");
            Object orgPK = null;
            // The org condition and the org custom parameter are only added when the bill has an
            // org.
            if (org != null) {
                orgPK = org.getPkValue();
                QFilter orgQFilter = new QFilter("org", "=", orgPK);
                param.setCustomParam("org", orgPK);
                kindQFilter.and(orgQFilter);
            }
            // 是否在预算年度中作为预留项目
            QFilter isReserveQFilter = new QFilter("reportbudget", "=", Boolean.TRUE);
            // 是否作为预留项目,true:预留项目,false:非预留项目
            kindQFilter.and(isReserveQFilter);
            // The final filter is kind AND optional org AND reportbudget true AND not cancelled or
            // in approval AND checked.
            kindQFilter.and(cancelQFilter);

            // 预算计划审批未通过后,不允许再在立项申请中继续选择该预算项目预算计划
            QFilter qFilter = new QFilter("inventry.inventry_approvalcon", "=", "unpass");
            qFilter.and("inventry.projecttype", "=", "pmim_proposalbill_f7");
            DynamicObject[] unPassDeclares = QueryDataServiceUtils.loadDyn("pmim_aunualinvestplan", String.join(",", "inventry", "inventry_approvalcon", "projectno", "projecttype"), new QFilter[]{qFilter});
            Set<Long> unPassProposals = new HashSet<Long>(16);
            if (unPassDeclares.length > 0) {
                for (DynamicObject unPassDeclare : unPassDeclares) {
                    DynamicObjectCollection invEntry = unPassDeclare.getDynamicObjectCollection("inventry");
                    // Only entries that are both of type pmim_proposalbill_f7 and unpass
                    // contribute their projectno id. Example: entries A (unpass) and B (pass) of
                    // that type yield only A's id.
                    Set<Long> unPassIds = invEntry.stream().filter(o2 -> StringUtils.equals(o2.getString("projecttype"), "pmim_proposalbill_f7")).filter(o2 -> StringUtils.equals(o2.getString("inventry_approvalcon"), "unpass")).map(o2 -> Long.parseLong(o2.getDynamicObject("projectno").getPkValue().toString())).collect(Collectors.toSet());
                    if (unPassIds.size() > 0) {
                        unPassProposals.addAll(unPassIds);
                    }
                }
                // Proposals that failed approval in any plan are excluded from the picker.
                if (unPassProposals.size() > 0) {
                    kindQFilter.and(new QFilter("id", "not in", unPassProposals));
                }
            }
            param.getListFilterParameter().getQFilters().add(kindQFilter);
            // This map holds kind and showproject false for the opened list.
            Map<String, Object> customParam = new HashMap<>(16);
            customParam.put("kind", kind.getPkValue());
            customParam.put("showproject", Boolean.FALSE);
            param.setCustomParams(customParam);
        }
    }

    /**
     * 申报组织过滤
     *
     * @param e
     */
    public void addSysCreateOrgQueryFilter(BeforeF7SelectEvent e) {
        // Super users and admin users return before any filter is added, so they see every org.
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (superUser) {
            return;
        }

        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (adminUser) {
            return;
        }
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // Only the first project control view record is used.
        DynamicObject[] proCtrlView = OrgUtil.getProCtrlView();

        // Without any control view, the user gets a tip and the picker is cancelled.
        if (proCtrlView.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请配置系统云项目控制视图。", "ProjectApprovalPlugin_29", "pmgt-pmas-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            // A first view with no ctrlview also cancels the picker; the tip names the bill's org.
            if (proCtrlView[0].getDynamicObject("ctrlview") == null) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请在系统云项目控制视图中配置组织：%s。", "ProjectApprovalPlugin_30", "pmgt-pmas-formplugin", new Object[0]), org.getString("name")));
                e.setCancel(true);
                return;
            }
            // The view's primary key is cast to Long, so it must be stored as a long id.
            long ctrlView = (Long) proCtrlView[0].getDynamicObject("ctrlview").getPkValue();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // When the bill's org has no matching CU in that view, the picker is cancelled with
            // the same tip.
            Long orgCUByCtrlViewIdAndOrgId = OrgUtil.getOrgCUByCtrlViewIdAndOrgId(ctrlView, (Long) org.getPkValue());
            if (orgCUByCtrlViewIdAndOrgId == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请在系统云项目控制视图中配置组织：%s。", "ProjectApprovalPlugin_30", "pmgt-pmas-formplugin", new Object[0]), org.getString("name")));
                e.setCancel(true);
                return;
            }
            // The picker is limited to the ids that getAllOrgCU returns for this view and CU.
            List<Long> allCU = OrgUtil.getAllOrgCU(ctrlView, orgCUByCtrlViewIdAndOrgId);
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", allCU));
        }
    }

    /**
     * 上级项目过滤
     *
     * @param param
     */
    private void addParentProF7QueryFilter(ListShowParameter param) {
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();

        // A parent project must be checked, enabled, and listed below as passed at the proposal
        // stage.
        qFilters.add(new QFilter("status", "=", StatusEnum.Checked));

        qFilters.add(new QFilter("enable", "=", EnableEnum.Enable));

        QFilter filter = new QFilter("projectstage", "=", Long.valueOf(ProjectStageEnum.PROPOSALSTAGE_S.getId()));

        QFilter filter1 = new QFilter("projectstatus", "=", Long.valueOf(ProjectStatusEnum.APPROVAL_SUCC.getId()));

        // Both stage filters apply, so only records at the proposal stage with approval success
        // give a project id.
        DynamicObject[] stagePros = QueryDataServiceUtils.loadDyn("pmas_prostatus",
                "project, projectstage, projectstatus, remarks, stagename, proapproval", new QFilter[]{filter, filter1});

        List<Long> approvePassProIds = new ArrayList<>();

        for (DynamicObject stage : stagePros) {
            if (stage.getDynamicObject("project") != null) {

                approvePassProIds.add(Long.valueOf(stage.getDynamicObject("project").getPkValue().toString()));
            }
        }


        // If no project qualifies, this id filter still goes in with an empty list.
        qFilters.add(new QFilter("id", "in", approvePassProIds));
        // 当前用户的项目
        String userId = RequestContext.get().getUserId();

        QFilter proFilter = new QFilter("member", "=", Long.valueOf(userId));

        // These are the projects where the current user is a current team member.
        DynamicObject[] nowProTeams = QueryDataServiceUtils.loadDyn("pmas_nowteam", "project", new QFilter[]{proFilter});

        Set<Long> proIds = new HashSet<>();

        for (DynamicObject nowProTeam : nowProTeams) {
            DynamicObject project = nowProTeam.getDynamicObject("project");
            if (project != null) {
                proIds.add(Long.valueOf(project.getPkValue().toString()));
            }
        }
        QFilter proFilter2 = new QFilter("id", "in", proIds);

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        QFilter userOrgFilter = new QFilter("pmascreateorg", "=", org.getPkValue());

        // Project team membership and the bill's org are alternatives, and this OR group is ANDed
        // with the earlier filters. Example: an approved project the user is not on still appears
        // when its pmascreateorg equals the bill's org.
        qFilters.add(proFilter2.or(userOrgFilter));
    }

    /**
     * 项目名称过滤
     *
     * @param param
     */
    private void addProF7QueryFilter(ListShowParameter param) {
        // The project picker always requires enabled and checked; with a kind set, the group must
        // be that kind's id or 0.
        Object kind = this.getModel().getValue("kind");
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("enable", "=", EnableEnum.Enable));
        qFilters.add(new QFilter("status", "=", StatusEnum.Checked));
        if (kind != null) {
            // 按照立项种类过滤
            qFilters.add(new QFilter("group", "=", ((DynamicObject) kind).get("id")).
                    or(new QFilter("group", "=", 0)));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The parent registration runs first, then this plugin registers itself on each picker
        // field so their beforeF7Select events reach it.
        super.registerListener(e);

        BasedataEdit teamRole = (BasedataEdit) this.getControl("teamrole");
        teamRole.addBeforeF7SelectListener(this);
        // 系统云项目创建组织
        BasedataEdit sysCreateOrg = (BasedataEdit) this.getControl("syscreateorg");
        sysCreateOrg.addBeforeF7SelectListener(this);
        // 当前项目
        BasedataEdit pro = (BasedataEdit) this.getControl("pro");
        pro.addBeforeF7SelectListener(this);

        BasedataEdit parentPro = this.getControl("parentpro");
        parentPro.addBeforeF7SelectListener(this);

        // Viewing a chosen parent project cancels the default detail page and opens the form that
        // ApproveUnitHelper.viewParentPro builds.
        parentPro.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ApproveUnitHelper.viewParentPro(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit budgetStage = this.getControl("budgetstage");
        budgetStage.addBeforeF7SelectListener(this);

        // Tab switches on tabap are routed to this plugin.
        Tab tabAp = (Tab) this.getControl("tabap");
        tabAp.addTabSelectListener(this);

        BasedataEdit proProposal = this.getControl("proproposal");
        proProposal.addBeforeF7SelectListener(this);

        // Viewing a chosen proposal opens it read-only through buildShowProProposal instead of the
        // default detail page.
        proProposal.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(buildShowProProposal(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit bugProName = this.getControl("bugproname");
        bugProName.addBeforeF7SelectListener(this);

        // 立项负责人
        BasedataEdit proLeader = (BasedataEdit) this.getControl("proleader");
        proLeader.addBeforeF7SelectListener(this);

        BasedataEdit attachType = (BasedataEdit) this.getControl("attachtype");
        attachType.addBeforeF7SelectListener(this);

        // 收入预算科目过滤
        BasedataEdit outItem = (BasedataEdit) this.getControl("outitem");
        outItem.addBeforeF7SelectListener(this);

        // 支出、投资预算科目过滤
        BasedataEdit inItem = (BasedataEdit) this.getControl("initem");
        inItem.addBeforeF7SelectListener(this);

        BasedataEdit teamMember = (BasedataEdit) this.getControl("teamuser");
        teamMember.addBeforeF7SelectListener(this);

        //立项阶段
        BasedataEdit projectStage = (BasedataEdit) this.getControl("projectstage");

        projectStage.addBeforeF7SelectListener(this);

        // Clicks on keypropconfig are routed to this plugin.
        this.addClickListeners("keypropconfig");

        // Hyperlink cells in the work grid and the attachment-type grid both report to this
        // plugin.
        EntryGrid workEntity = this.getControl("workentity");
        workEntity.addHyperClickListener(this);

        // 分录超链事件
        EntryGrid attachEntity = this.getControl("attachtypeentry");
        attachEntity.addHyperClickListener(this);
        /**
         * 经办部门
         */
        BasedataEdit department = (BasedataEdit) this.getControl("department");

        department.addBeforeF7SelectListener(this);

        /**
         * 核算组织
         */
        BasedataEdit accountOrg = (BasedataEdit) this.getControl("accountorg");

        accountOrg.addBeforeF7SelectListener(this);

        BasedataEdit approvalApply = (BasedataEdit) this.getControl("approvalapply");

        approvalApply.addBeforeF7SelectListener(this);
        // Viewing a chosen approval apply bill opens it read-only through buildShowApprovalApply.
        approvalApply.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(buildShowApprovalApply(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit partner = (BasedataEdit) this.getControl("outteampartner");
        partner.addBeforeF7SelectListener(this);

        BasedataEdit inContract = (BasedataEdit) this.getControl("incontract");

        inContract.addBeforeF7SelectListener(this);
    }

    /**
     * Builds a view-only pmas_approval_apply bill for the given id in a new main tab;
     * buildShowProProposal differs only in the form id.
     */
    private FormShowParameter buildShowApprovalApply(Object pkId) {

        BillShowParameter showParameter = new BillShowParameter();

        showParameter.setPkId(pkId);

        showParameter.setFormId("pmas_approval_apply");

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setStatus(OperationStatus.VIEW);

        return showParameter;
    }

    private FormShowParameter buildShowProProposal(Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setFormId("pmim_projectproposal");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * Adds the ishasright flag to bill operations when the project team permission parameter is
     * on.
     */
    @Override
    public void initOperateOption(InitOperateOptionEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // close, refresh and new are left untouched, as are bills with no project set.
        if ("close".equals(operateKey) || "refresh".equals(operateKey) || "new".equals(operateKey)) {
            return;
        }
        Object pro = this.getModel().getValue("pro");
        if (pro == null) {
            return;
        }
        boolean enableProTeamPerm = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        if (enableProTeamPerm) {
            // The option belongs to the same operate object read above, so the operation being run
            // carries the ishasright "true" value.
            OperateOption option = ((FormOperate) e.getSource()).getOption();
            option.setVariableValue("ishasright", String.valueOf(true));
        }
    }

}
