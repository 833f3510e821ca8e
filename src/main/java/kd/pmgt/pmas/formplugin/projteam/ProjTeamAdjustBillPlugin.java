/*
 * Backs the form of a project team adjustment bill, for internal staff and for outside partner
 * staff. When the page first binds with a project, the stored internal and outer teams load into
 * the before grids and are copied into the after grids. Toolbar operations, property changes and
 * the member picker add or edit rows in the adjustment grids (chteamentry, chteamouterentry), each
 * checked against the rows already there. Before save, submit or the two refresh operations, each
 * after grid is rebuilt by replaying the adjustment rows, in grid order, over a fresh copy of the
 * before grid. The page cache holds an init flag and the adjustment row that the multi-select
 * member picker returns into.
 */
package kd.pmgt.pmas.formplugin.projteam;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

 /**
  * Registered as its own F7 listener for chrole, chmember and outchpartner, so beforeF7Select
  * below handles all three fields.
  */
 public class ProjTeamAdjustBillPlugin  extends AbstractPmasBillPlugin implements BeforeF7SelectListener {

	private static final Log LOG = LogFactory.getLog(ProjTeamAdjustBillPlugin.class);
	private static final String MEMBEROUT_OP = "memberout";
	private static final String CHANGROLE_OP = "changrole";
	private static final String SETCHARGER_OP = "setcharger";
	private static final String ADDMEMBER_OP = "addmember";
	private static final String DELCHMEMBER_OP = "delchmember";
	private static final String UPDATECHDENTRY_OP = "updatechdentry";
	/**
	 * Field keys of the import/export template, in the order that getHeaders labels them;
	 * FAIL_COLUMNKEY adds the failure-message column that getFailHeaders labels last. A new column
	 * must be added to both the key array and its header array at the same index.
	 */
	private static final String[] COLUMNKEY;
    private static final String[] FAIL_COLUMNKEY;
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    private static final String UPDATEOUTCHDENTRY_OP = "updateoutchdentry";
    private static final String OUTMEMBEROUT_OP = "outmemberout";
    private static final String OUTCHANGEROLE_OP = "outchangerole";
    private static final String BACK_USERF7 = "back_userf7";
    
    /**
     * Page-cache key for the chteamentry row a member picker was opened from; written in
     * beforeF7Select and read back in closedCallBack.
     */
    private static final String SELECTED_MEMBER_CUREENT_ROW_INDEX = "rowindex";
    static {
	    
        COLUMNKEY = new String[] { "member", "role", "telno","empnum", "stafftype", "note" };
        FAIL_COLUMNKEY = new String[] { "member", "role", "telno","empnum", "stafftype", "note", "failmsg" };
    }
	/**
	 * Localized captions for the six COLUMNKEY fields, position i labelling COLUMNKEY[i]; used
	 * only when exporting the blank template.
	 */
	private String[] getHeaders() {
        return new String[]{ResManager.loadKDString("姓名", "ProjTeamAdjustBillPlugin_0", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("角色", "ProjTeamAdjustBillPlugin_1", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("联系电话", "ProjTeamAdjustBillPlugin_2", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("工号", "ProjTeamAdjustBillPlugin_3", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("人员类型", "ProjTeamAdjustBillPlugin_4", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("备注", "ProjTeamAdjustBillPlugin_5", "pmgt-pmas-formplugin", new Object[0])};
    }
    
    /**
     * Same captions as getHeaders plus a seventh for the import failure message, matching
     * FAIL_COLUMNKEY; handed to ImportProjTeamUtils to report rejected rows.
     */
    private String[] getFailHeaders() {
        return new String[]{ResManager.loadKDString("姓名", "ProjTeamAdjustBillPlugin_0", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("角色", "ProjTeamAdjustBillPlugin_1", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("联系电话", "ProjTeamAdjustBillPlugin_2", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("工号", "ProjTeamAdjustBillPlugin_3", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("人员类型", "ProjTeamAdjustBillPlugin_4", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("备注", "ProjTeamAdjustBillPlugin_5", "pmgt-pmas-formplugin", new Object[0]), ResManager.loadKDString("导入失败提示", "ProjTeamAdjustBillPlugin_6", "pmgt-pmas-formplugin", new Object[0])};
    }
    
	/**
	 * The three controls are assumed to be BasedataEdit fields; any other control type throws
	 * ClassCastException while the form registers listeners.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit teamRole = this.getControl("chrole");
		teamRole.addBeforeF7SelectListener(this);
		BasedataEdit teamMember = this.getControl("chmember");
		teamMember.addBeforeF7SelectListener(this);
		BasedataEdit outPartner = this.getControl("outchpartner");
		outPartner.addBeforeF7SelectListener(this);
	}
	
	/**
	 * Builds the before and after grids from the stored team only once per page, and only when the
	 * form was opened with a projectId parameter.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The isInit flag is set only after the grids are filled, so a later run of afterBindData
		// on the same page returns here and does not append the team rows a second time.
		String isInit = this.getPageCache().get("isInit");
		if (isInit != null && isInit.equals("true"))
			return;
		Object project = this.getView().getFormShowParameter().getCustomParam("projectId");
		Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
		Object projectTeamId = this.getView().getFormShowParameter().getCustomParam("projTeamId");
		// A value already present in org is kept; the orgId parameter only fills an empty one.
		Object value = this.getModel().getValue("org");
		if (value == null) {
			this.getModel().setValue("org", orgId);
		}
		if (project != null) {
			this.getModel().setValue("project", project);
			// The parameter is converted through toString to a Long, so a value that is not
			// numeric throws NumberFormatException here.
			QFilter filter = new QFilter("project", "=", Long.valueOf(project.toString()));
			DynamicObject[] teamMembers = QueryDataServiceUtils.loadDyn("pmas_nowteam",
                  "id,project,seqno,member,ischarge,role,telno,description", new QFilter[]{filter});
			// Each stored team record becomes one nowteamentry row; ischarge is copied into
			// ischargepre, and later steps read that flag as whether the member was the manager
			// before the adjustment.
			for (DynamicObject member : teamMembers) {
				int rowIndex = this.getModel().createNewEntryRow("nowteamentry");
				DynamicObject person = member.getDynamicObject("member");
				this.getModel().setValue("member", person, rowIndex);
				this.getModel().setValue("role", member.get("role"), rowIndex);
				this.getModel().setValue("telno", member.get("telno"), rowIndex);
				this.getModel().setValue("ischargepre", member.get("ischarge"), rowIndex);
				this.getModel().setValue("note", member.get("description"), rowIndex);
				// The member's admin org fills entryorg and its parent company fills entrycompany;
				// when no admin org is found both stay empty.
				if (person != null) {
					DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) person.getPkValue());
					if (mainOrg != null) {
						this.getModel().setValue("entryorg", mainOrg, rowIndex);
						this.getModel().setValue("entrycompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex);
					}
				}
			}
			// The same records are written a second time into chdteamentry, so a new bill with no
			// adjustments shows an after team equal to the current one.
			for (DynamicObject member : teamMembers) {
				int rowIndex = this.getModel().createNewEntryRow("chdteamentry");
				DynamicObject person = member.getDynamicObject("member");
				this.getModel().setValue("chdmember", person, rowIndex);
				this.getModel().setValue("chdrole", member.get("role"), rowIndex);
				this.getModel().setValue("chdtelno", member.get("telno"), rowIndex);
				this.getModel().setValue("ischargechd", member.get("ischarge"), rowIndex);
				this.getModel().setValue("chdnote", member.get("description"), rowIndex);
				if (person != null) {
					DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) person.getPkValue());
					if (mainOrg != null) {
						this.getModel().setValue("chdorg", mainOrg, rowIndex);
						this.getModel().setValue("chdcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex);
					}
				}
			}
			                        
	             
			// 加载外部当前团队
			doOuterNowTeamdatas(project);
			// Written only inside the project branch; a page opened without projectId never sets
			// the flag and runs the steps below on every bind.
			this.getPageCache().put("isInit", "true");
		}
		// The bill type is set to ADJUST on every bind, so the check at the end of this method
		// always finds ADJUST and disables createorg.
		this.getModel().setValue("type", BillTypeEnum.ADJUST.getValue());
		
		// Re-derives org and company for every row of the three internal grids, including rows of
		// a bill loaded from storage, from the member's current admin org.
		initTeamOrg();
		 // 传入项目团队时，给创建组织赋值
		if(projectTeamId != null) {
			// Reads the record with the projTeamId parameter from pmas_teamadjust and copies only
			// its createorg onto this bill.
			DynamicObject projectTeam = BusinessDataServiceHelper.loadSingle(projectTeamId,"pmas_teamadjust");
			this.getModel().setValue("createorg", projectTeam.get("createorg"));
		 }
		  // 调整类型单据，设置创建组织不可编辑
		String type = this.getModel().getDataEntity().getString("type");
		if(BillTypeEnum.ADJUST.getValue().equals(type)) {
			this.getView().setEnable(false, new String [] {"createorg"});
		}

	}

	/**
	 * Loads the outer team of the project and copies it into outnowteamentry and outchdteamentry,
	 * in the same way the internal team is loaded in afterBindData; outer members are plain text,
	 * so no org lookup is done.
	 */
	public void doOuterNowTeamdatas(Object project) {
		QFilter filter = new QFilter("project", "=", Long.valueOf(project.toString()));
		// The source entity names the supplier field outbizparter, while the grid field it fills
		// is outbizpartner.
		DynamicObject[] outMembers = QueryDataServiceUtils.loadDyn("pmas_outnowteam",
				String.join(",", "project, seqno, member, role, telno, description,outpartner,roleobj,outbizparter",
								 "outbizparter"),  new QFilter[] { filter });

		for (DynamicObject outMember : outMembers) {
			int rowIndex = this.getModel().createNewEntryRow("outnowteamentry");
			getModel().setValue("outmember", outMember.get("member"), rowIndex);
			getModel().setValue("outrole", outMember.get("role"), rowIndex);
			getModel().setValue("outtelno", outMember.get("telno"), rowIndex);
			getModel().setValue("outnote", outMember.get("description"), rowIndex);
			// 外协单位
			getModel().setValue("outpartner", outMember.get("outpartner"), rowIndex);
			// 供应商
			getModel().setValue("outbizpartner", outMember.get("outbizparter"), rowIndex);
			// 角色
			getModel().setValue("outroleobj", outMember.get("roleobj"), rowIndex);
		}
		// Second pass gives outchdteamentry the same starting rows as outnowteamentry, so the
		// outer after team equals the current one until adjustments are replayed.
		for (DynamicObject outMember : outMembers) {
			int rowIndex = this.getModel().createNewEntryRow("outchdteamentry");
			this.getModel().setValue("outchdmember", outMember.get("member"), rowIndex);
			this.getModel().setValue("outchdrole", outMember.get("role"), rowIndex);
			this.getModel().setValue("outchdtelno", outMember.get("telno"), rowIndex);
			this.getModel().setValue("outchdnote", outMember.get("description"), rowIndex);
			//外协单位
			this.getModel().setValue("outchdpartner", outMember.get("outpartner"), rowIndex);
			//供应商
			this.getModel().setValue("outchdbizpartner", outMember.get("outbizparter"), rowIndex);
			// 角色
			this.getModel().setValue("outchdroleobj", outMember.get("roleobj"), rowIndex);
			
		}
	}

	
	/**
	 * Handles the return from the Excel import page and from the multi-select member picker opened
	 * in beforeF7Select.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "importPageClosed":
			String url = (String) evt.getReturnData();
			// The import page returns the uploaded file URL; a null or blank URL means nothing was
			// uploaded, and the grids stay as they are.
			if (url != null && !"".equals(url.trim())) {
				// The hash of COLUMNKEY tells the parser which column holds which field;
				// finishImport then writes accepted rows and reports rejected ones using the fail
				// headers and keys.
				String colhash = POIHelper.stringArrayToHash(COLUMNKEY);
				JSONArray jsonArray = POIHelper.importProjTeamExcel(url, colhash);
				ImportProjTeamUtils.finishImport(jsonArray, this.getModel(), this.getView(), getFailHeaders(), FAIL_COLUMNKEY);
			}
			break;
		case BACK_USERF7: 
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
	        // A null return means the picker was closed without choosing anyone, so the row stays
	        // as it was.
	        if(returnData == null)
	        	return;
			DynamicObjectCollection teamEntry = getView().getModel().getEntryEntity("chteamentry");
			// The row index was written when the picker opened; Integer.parseInt throws if the
			// cache entry is missing, so this branch relies on beforeF7Select having run for
			// chmember first.
			int selectedRowIndex = Integer.parseInt(getPageCache().get(SELECTED_MEMBER_CUREENT_ROW_INDEX));
			// Replaces the row the picker came from with one new row per chosen user at the same
			// position; for example, opened on row 2 with three users, row 2 is removed, the users
			// land on rows 2, 3 and 4, and later rows move down by two.
			teamEntry.remove(selectedRowIndex);
			// The rows are changed straight on the entry collection, between beginInit and
			// endInit, so the per-field handlers in propertyChanged do not run for them; phone,
			// org and company are filled here instead.
			getView().getModel().beginInit();
			for (int i=0;i<returnData.size();i++){
				//新增团队成员的dto
				DynamicObject rowObject = new DynamicObject(teamEntry.getDynamicObjectType());
				ListSelectedRow selectedRow = returnData.get(i);
				//给成员、电话字段赋值
				DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),"bos_user","id,name,phone");
				// Each chosen user is reloaded from bos_user with only id, name and phone, and the
				// phone becomes the row's contact number.
				rowObject.set("chmember",bos_user);
				rowObject.set("chtelno",bos_user.get("phone"));
				// Picked members are added as moves into the team; the role is left empty for the
				// user to choose.
				rowObject.set("changetype", TeamAdjustTypeEnum.IN);
				DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) bos_user.getPkValue());
				if (mainOrg != null) {
					rowObject.set("chorg", mainOrg);
					rowObject.set("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
				}
				teamEntry.add(i+selectedRowIndex,rowObject);
			}
			getView().getModel().endInit();
			// Because the collection was changed directly rather than through setValue, the model
			// cache, the entry cache and the grid view are refreshed explicitly so the screen and
			// later reads see the new rows.
			getModel().updateCache();
			getModel().updateEntryCache(teamEntry);
			getView().updateView("chteamentry");
		default:
			break;
		}
	}

	/**
	 * Runs before each toolbar operation; the adjustment operations add or convert rows in the
	 * adjustment grids, and save, submit and the refresh operations rebuild both after grids.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Selected rows of both before grids are read once up front; the internal cases use
		// selectRows and the outer cases use outSelectRows.
		EntryGrid nowEntries = this.getView().getControl("nowteamentry");
		int[] selectRows = nowEntries.getSelectRows();
		
		EntryGrid outNowEntries = this.getView().getControl("outnowteamentry");
		int[] outSelectRows = outNowEntries.getSelectRows();
		
		switch (operateKey) {
		// Import needs a chosen project; otherwise a tip is shown and the import page does not
		// open.
		case "importentry": // 导入
			Object project = this.getModel().getValue("project");
			if (project == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择项目再导入Excel。", "ProjTeamAdjustBillPlugin_7", "pmgt-pmas-formplugin", new Object[0]));
				return;
			}
			// The import page is given a file and sheet name, and it returns through the
			// importPageClosed action handled in closedCallBack.
			Map<String, Object> params = new HashMap<>();
			params.put("fileName", ResManager.loadKDString("项目成员模板", "ProjTeamAdjustBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
			params.put("sheetName", ResManager.loadKDString("项目成员模板", "ProjTeamAdjustBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
            ImportProjTeamUtils.openImportExcelPage(this, "pmbs_projteamimportexcel", params, "importPageClosed");
			break;
		case "templateexport": // 模板导出
			String fileName = ResManager.loadKDString("申请项目成员模板", "ProjTeamAdjustBillPlugin_9", "pmgt-pmas-formplugin", new Object[0]);
			String sheetName = ResManager.loadKDString("申请项目成员模板", "ProjTeamAdjustBillPlugin_9", "pmgt-pmas-formplugin", new Object[0]);
			// An empty data array yields a template with headers only, with the must-fill columns
			// from ImportProjTeamUtils marked.
			JSONArray data = new JSONArray();
			String url = POIHelper.exportExcel(fileName, sheetName, getHeaders(), COLUMNKEY,
					ImportProjTeamUtils.getMustFillColumn(), data);
			getView().download(url);
			getView().showSuccessNotification(
					ResManager.loadKDString("模板导出成功。", "ProjTeamAdjustBillPlugin_10", "pmgt-pmas-formplugin", new Object[0]), 3000);
			break;
		// Move-out for each selected internal row; a failed check uses break, which leaves the
		// loop, so selected rows after the first failure are not processed.
		case MEMBEROUT_OP:// 调出
			if (selectRows.length > 0) {
				for (int index : selectRows) {
					DynamicObject nowEntry = getModel().getEntryRowEntity("nowteamentry", index);
					DynamicObject memeber = nowEntry.getDynamicObject("member");
					DynamicObject role = nowEntry.getDynamicObject("role");
					// With isFromPre true, a single adjustment row whose prerole names this member
					// and role blocks the move-out.
					if(isOldRoleChangeExists(memeber, role, true)){
						getView().showTipNotification(ResManager.loadKDString("人员角色调换后无法调出，请先删除“角色调整”。", "ProjTeamAdjustBillPlugin_11", "pmgt-pmas-formplugin", new Object[0]));
						break;
					}
					//判断是否已存在调出
     				int unique = isUnique(memeber,role,TeamAdjustTypeEnum.OUT.getValue());
					// An OUT row already holding this member and role means the move-out was
					// already recorded, so no second one is added.
					if(unique>0){
						getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s。已存在调出。", "ProjTeamAdjustBillPlugin_12", "pmgt-pmas-formplugin", new Object[0]),
								memeber==null?"":memeber.getString("name"),
										role==null?"":role.getString("name")));
						break;
					} else {
						//判断是否存在取消
						int removeChargerIndex = findChRowIndex(memeber, role, TeamAdjustTypeEnum.REMOVECHARGER.getValue());
						// A pending remove-manager row for the same member and role is deleted
						// before the OUT row is added.
						if (removeChargerIndex != -1)
							this.getModel().deleteEntryRow("chteamentry", removeChargerIndex);
						//判断是否已存在设为项目管理员
						int setChargerIndex = findChRowIndex(memeber,role, TeamAdjustTypeEnum.SETCHARGER.getValue());
						// A pending set-manager row for the same member and role blocks the
						// move-out instead.
						if(setChargerIndex !=-1){
							getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已做过设为负责人调整，无法调出。", "ProjTeamAdjustBillPlugin_13", "pmgt-pmas-formplugin", new Object[0]),
									memeber==null?"":memeber.getString("name"),
									role==null?"":role.getString("name")));
							break;
						} else {
							// The new row is filled between beginInit and endInit; otherwise
							// setting chmember would go through propertyChanged, which clears
							// chrole and re-runs the row checks.
							this.getModel().beginInit();
							int row = this.getModel().createNewEntryRow("chteamentry");
							this.getModel().setValue("chmember", nowEntry.get("member"), row);
							this.getModel().setValue("chtelno", nowEntry.get("telno"), row);
							this.getModel().setValue("changetype", TeamAdjustTypeEnum.OUT, row);
							this.getModel().setValue("ischargech", nowEntry.get("ischargepre"), row);
							this.getModel().setValue("chrole", nowEntry.get("role"), row);
							this.getModel().setValue("chorg", nowEntry.get("entryorg"), row);
							this.getModel().setValue("chcompany", nowEntry.get("entrycompany"), row);
							// Member, role, prerole, type and manager flag are locked on the OUT
							// row, so only phone, org and note stay editable.
							this.getView().setEnable(false, row, new String[]{"chmember","chrole","prerole","changetype","ischargech"});
							this.getModel().endInit();
							// The row was filled in init mode, so the grid view is refreshed to
							// show it.
							this.getView().updateView("chteamentry");
						}
					}
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择需要操作的“调整前人员”。", "ProjTeamAdjustBillPlugin_14", "pmgt-pmas-formplugin", new Object[0]));

			}
			break;
		// Outer move-out matches members and roles as text (outmember, outrole) rather than base
		// data, and has no manager handling; the first failed check also ends the loop.
		case OUTMEMBEROUT_OP:// 外协调出
			if (outSelectRows.length > 0) {
				for (int index : outSelectRows) {
					DynamicObject nowEntry = getModel().getEntryRowEntity("outnowteamentry", index);
					String memeber = nowEntry.getString("outmember");
					String role = nowEntry.getString("outrole");
					if(isOutOldRoleChangeExists(memeber, role, true)){
						getView().showTipNotification(ResManager.loadKDString("人员角色调换后无法调出，请先删除“角色调整”。", "ProjTeamAdjustBillPlugin_11", "pmgt-pmas-formplugin", new Object[0]));
						break;
					}
					//判断是否已存在调出
     				int unique = isOutUnique(memeber,role,TeamAdjustTypeEnum.OUT.getValue());
					if(unique>0){
						getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s。已存在调出。", "ProjTeamAdjustBillPlugin_12", "pmgt-pmas-formplugin", new Object[0]),
								memeber,
								role));
						break;
					} else {
					
						// Copies the text fields and the role, partner and supplier objects into a
						// new outer OUT row; unlike the internal case, no beginInit bracket is
						// used.
						int row = this.getModel().createNewEntryRow("chteamouterentry");
						this.getModel().setValue("outchmember", nowEntry.get("outmember"), row);
						this.getModel().setValue("outchtelno", nowEntry.get("outtelno"), row);
						this.getModel().setValue("outchangetype", TeamAdjustTypeEnum.OUT, row);
						this.getModel().setValue("outchrole", nowEntry.get("outrole"), row);
						// 外协单位
						this.getModel().setValue("outchpartner", nowEntry.get("outpartner"), row);
						// 供应商
						this.getModel().setValue("outchbizpartner", nowEntry.get("outbizpartner"), row);
						
						// 角色
						this.getModel().setValue("outchroleobj", nowEntry.get("outroleobj"), row);
						// The member, role text, phone, previous role and type of the outer OUT
						// row are locked.
						this.getView().setEnable(false, row, new String[]{"outchmember","outchrole","outchtelno","outchpreroleobj","outchangetype"});
					}
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择需要操作的“调整前人员”。", "ProjTeamAdjustBillPlugin_14", "pmgt-pmas-formplugin", new Object[0]));

			}
			break;
		// Role change for each selected internal row; it is refused when the member and role
		// already have an OUT row or a role change from this role.
		case CHANGROLE_OP:// 角色调整
			if (selectRows.length > 0) {
				for (int index : selectRows) {
					DynamicObject nowEntry = this.getModel().getEntryRowEntity("nowteamentry", index);
					//调整前人员
					DynamicObject memeber =  nowEntry.getDynamicObject("member");
					//调整前角色
					DynamicObject role = nowEntry.getDynamicObject("role");
					// 判断是否存在“调出”操作
					int unique = isUnique(memeber,role,TeamAdjustTypeEnum.OUT.getValue());
                    if(unique > 0){
	                    getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。已存在调出记录，无法更换角色，请先删除调出。", "ProjTeamAdjustBillPlugin_15", "pmgt-pmas-formplugin", new Object[0]),
			                    memeber==null?" ":memeber.getString("name"),
			                    role==null?" ":role.getString("name")));
		                break;
	                }

					if (isOldRoleChangeExists(memeber, role, true)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，原角色：%2$s，已存在角色变更。", "ProjTeamAdjustBillPlugin_16", "pmgt-pmas-formplugin", new Object[0]),
                        		memeber==null?" ":memeber.getString("name"),
                        		role==null?" ":role.getString("name")));
                        break;
                    }
					int setChargerIndex = findChRowIndex(memeber, role, TeamAdjustTypeEnum.SETCHARGER.getValue());
					int removeChargerIndex = findChRowIndex(memeber, role, TeamAdjustTypeEnum.REMOVECHARGER.getValue());
					// A pending set-manager or remove-manager row for this member and role is
					// turned into the combined RC_ type rather than adding a second row; for
					// example, a SETCHARGER row for A/R1 becomes RC_SETCHARGER with prerole R1 and
					// chrole cleared, and chrole is enabled for the new role.
					if (setChargerIndex != -1) {
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.RC_SETCHARGER,setChargerIndex);
						this.getModel().setValue("chrole", null, setChargerIndex);
						this.getModel().setValue("prerole", role,setChargerIndex);
						this.getView().setEnable(true, setChargerIndex, new String[]{"chrole"});
					} else if (removeChargerIndex != -1) {
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.RC_REMOVECHARGER,removeChargerIndex);
						this.getModel().setValue("chrole", null, removeChargerIndex);
						this.getModel().setValue("prerole", role,removeChargerIndex);
						this.getView().setEnable(true, removeChargerIndex, new String[]{"chrole"});
					} else {
						// With no manager row to merge into, a new ROLECHANGE row is added with
						// prerole set to the current role; chrole stays empty for the user to
						// pick.
						int row = this.getModel().createNewEntryRow("chteamentry");
						this.getModel().setValue("chmember", nowEntry.get("member"), row);
						this.getModel().setValue("chtelno", nowEntry.get("telno"), row);
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.ROLECHANGE, row);
						this.getModel().setValue("prerole", nowEntry.get("role"), row);
						this.getModel().setValue("chorg", nowEntry.get("entryorg"), row);
						this.getModel().setValue("chcompany", nowEntry.get("entrycompany"), row);
						this.getView().setEnable(false, row, new String[]{"chmember","prerole","changetype"});
						// ischargech is set in init mode because in propertyChanged a ticked flag
						// on a ROLECHANGE row would switch its type to RC_SETCHARGER; only that
						// one cell is then refreshed.
						this.getModel().beginInit();
						this.getModel().setValue("ischargech", nowEntry.get("ischargepre"), row);
						this.getModel().endInit();
						this.getView().updateView("ischargech",row);
					}
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择需要操作的“调整前人员”。", "ProjTeamAdjustBillPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
			}
			break;
			
		// Outer role change keeps the old role both as text (outchprerole) and as an object
		// (outchpreroleobj); the new role object is left for the user, and no manager rows are
		// involved.
		case OUTCHANGEROLE_OP:// 外协角色调整
			if (outSelectRows.length > 0) {
				for (int index : outSelectRows) {
					DynamicObject nowEntry = this.getModel().getEntryRowEntity("outnowteamentry", index);
					//调整前人员
					String memeber =  nowEntry.getString("outmember");
					//调整前角色
					String role = nowEntry.getString("outrole");
					// 判断是否存在“调出”操作
					int unique = isOutUnique(memeber,role,TeamAdjustTypeEnum.OUT.getValue());
					if(unique > 0){
						getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。已存在调出记录，无法更换角色，请先删除调出。", "ProjTeamAdjustBillPlugin_15", "pmgt-pmas-formplugin", new Object[0]),
								memeber,
								role));
						break;
					}

					if (isOutOldRoleChangeExists(memeber, role, true)) {
						getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，原角色：%2$s，已存在角色变更。", "ProjTeamAdjustBillPlugin_16", "pmgt-pmas-formplugin", new Object[0]),
								memeber,
								role));
						break;
					}
					
					// The new outer row takes its member, phone, partner and supplier from the
					// selected outer row and locks member, previous role object and type.
					int row = this.getModel().createNewEntryRow("chteamouterentry");
					this.getModel().setValue("outchmember", nowEntry.get("outmember"), row);
					this.getModel().setValue("outchtelno", nowEntry.get("outtelno"), row);
					this.getModel().setValue("outchangetype", TeamAdjustTypeEnum.ROLECHANGE, row);
					
					this.getModel().setValue("outchprerole", nowEntry.get("outrole"), row);
					// 外协单位
					this.getModel().setValue("outchpartner", nowEntry.get("outpartner"), row);
					// 供应商
					this.getModel().setValue("outchbizpartner", nowEntry.get("outbizpartner"), row);
					
					// 角色
					this.getModel().setValue("outchpreroleobj", nowEntry.get("outroleobj"), row);
					this.getView().setEnable(false, row, new String[]{"outchmember","outchpreroleobj","outchangetype"});
					
					
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择需要操作的“调整前人员”。", "ProjTeamAdjustBillPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
			}
			break;
		// These operations rebuild both after grids from the current adjustments before the
		// operation goes on, so what is saved or submitted matches the adjustment rows.
		case UPDATEOUTCHDENTRY_OP:
		case UPDATECHDENTRY_OP:
		case "save":
		case "submit":
			initChdEntry();
			initOutChdEntry();
			break;
		// Toggles manager status for exactly one selected row: a row flagged as manager before the
		// adjustment gets a remove, any other row gets a set.
		case SETCHARGER_OP:
			// 设为或取消项目管理员，项目管理员只能存在一个
			if (selectRows.length == 1) {
				DynamicObject nowEntry = this.getModel().getEntryRowEntity("nowteamentry", selectRows[0]);
				// ischargepre tells which branch applies, and the OUT count for the member and
				// role is taken once for both branches.
				boolean isCharge = nowEntry.getBoolean("ischargepre");
				DynamicObject member = nowEntry.getDynamicObject("member");
				DynamicObject role = nowEntry.getDynamicObject("role");
				int uniqueCount = isUnique(member,role, TeamAdjustTypeEnum.OUT.getValue());
				if (isCharge) {
					if (uniqueCount > 0) {
						this.getView().showTipNotification(ResManager.loadKDString("项目管理员已调出团队，无法取消。", "ProjTeamAdjustBillPlugin_17", "pmgt-pmas-formplugin", new Object[0]));
						return;
					}
					int removeChargerCount = isUnique(member,role,TeamAdjustTypeEnum.REMOVECHARGER.getValue());
					if (removeChargerCount >0 ) {
						this.getView().showTipNotification(ResManager.loadKDString("项目管理员已取消。", "ProjTeamAdjustBillPlugin_18", "pmgt-pmas-formplugin", new Object[0]));
						return;
					}
					// The two-argument lookup matches prerole, so it finds a role-change row that
					// starts from this member and role; that row becomes RC_REMOVECHARGER instead
					// of a new row being added.
					int chRowIndex = findChRowIndex(member, role);
					if (chRowIndex != -1) {
						this.getModel().setValue("ischargech", false, chRowIndex);
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.RC_REMOVECHARGER,chRowIndex);
					} else {
						// Otherwise a locked REMOVECHARGER row is added, with phone taken from the
						// member object and org from the member's admin org.
						int row = this.getModel().createNewEntryRow("chteamentry");
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.REMOVECHARGER, row);
						this.getModel().setValue("ischargech", false, row);
						this.getModel().setValue("chmember", member, row);
						this.getModel().setValue("chrole",role, row);
						this.getModel().setValue("chtelno", member.getString("phone"), row);
						DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
						if (mainOrg != null) {
							this.getModel().setValue("chorg", mainOrg, row);
							this.getModel().setValue("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), row);
						}
						this.getView().setEnable(false, row, new String[]{"changetype","ischargech","chmember","chrole","prerole","ischargech"});
					}
				} else {
					// Setting a manager is refused when the member and role are already being
					// moved out or already have a SETCHARGER row.
					if (uniqueCount > 0) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。已调出团队，设置项目管理员操作无效。", "ProjTeamAdjustBillPlugin_19", "pmgt-pmas-formplugin", new Object[0]),
								member.getString("name"),
								role.getString("name")
								));
						return;
					}
					int setChargerCount = isUnique(member,role,TeamAdjustTypeEnum.SETCHARGER.getValue());
					if (setChargerCount>0) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s。已设为项目管理员。", "ProjTeamAdjustBillPlugin_20", "pmgt-pmas-formplugin", new Object[0]),
								member.getString("name"),
								role.getString("name")
								));
						return;
					}
					// At most one manager may remain after the adjustment: chargerCount counts the
					// current manager unless they are removed or moved out, plus every pending set
					// row, and a new set is allowed only when that total is 0.
					if (chargerCount() < 1l) {
						int chRowIndex = findChRowIndex(member, role);
						// As on the remove side, an existing role-change row from this role is
						// converted to RC_SETCHARGER rather than a new SETCHARGER row being added.
						if (chRowIndex != -1) {
							this.getModel().setValue("ischargech", true, chRowIndex);
							this.getModel().setValue("changetype", TeamAdjustTypeEnum.RC_SETCHARGER,chRowIndex);
						} else {
							int row = this.getModel().createNewEntryRow("chteamentry");
							this.getModel().setValue("changetype", TeamAdjustTypeEnum.SETCHARGER, row);
							this.getModel().setValue("chmember", member, row);
							this.getModel().setValue("chrole", role, row);
							this.getModel().setValue("ischargech", true, row);
							this.getModel().setValue("chtelno", member.getString("phone"), row);
							DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
							if (mainOrg != null) {
								this.getModel().setValue("chorg", mainOrg, row);
								this.getModel().setValue("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), row);
							}
							this.getView().setEnable(false, row, new String[]{"changetype","ischargech","chmember","chrole","prerole","ischargech"});
						}
					} else {
						this.getView().showTipNotification(
								ResManager.loadKDString("先取消当前项目管理员，再进行“设为项目管理员”操作。", "ProjTeamAdjustBillPlugin_21", "pmgt-pmas-formplugin", new Object[0]));
					}
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("选中行后，可进行取消或设为项目管理员操作。", "ProjTeamAdjustBillPlugin_22", "pmgt-pmas-formplugin", new Object[0]));
			}
			break; 
			
		// Delete and any other operation need no work here.
		case DELCHMEMBER_OP:
		default:
		}
	}

    /**
     * After addmember has added a row to chteamentry, the grid's entry state under "row" gives
     * that row; its type and prerole are locked and its manager flag is left editable.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case ADDMEMBER_OP: {
                EntryGrid chEntries = this.getView().getControl("chteamentry");
                int row = (Integer) chEntries.getEntryState().getState().get("row");
                getView().setEnable(false,row  , new String[]{"changetype","prerole"});
                getView().setEnable(true,row  , new String[]{"ischargech"});
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reacts to field edits; only the first ChangeData of the event is read, so its row index
     * stands for the whole change.
     */
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		Object newValue = changeData.getNewValue();
		switch (name) {
			// A change of type, previous role or new role re-runs the row checks, which clear
			// chrole when the row conflicts with another one.
			case "changetype":
			case "prerole":
			case "chrole":
				checkAjustUnique(rowIndex);
				break;
			// A new member re-runs the checks and then clears chrole, since a role picked for the
			// former member no longer applies; phone, org and company follow the new member or are
			// cleared with it.
			case "chmember":
				checkAjustUnique(rowIndex);
				this.getModel().setValue("chrole", null, rowIndex);
				if (newValue == null) {
					this.getModel().setValue("chtelno", null, rowIndex);
					this.getModel().setValue("chorg", null, rowIndex);
					this.getModel().setValue("chcompany", null, rowIndex);
				} else {
					DynamicObject member = (DynamicObject) newValue;
					String phone = member.getString("phone");
					this.getModel().setValue("chtelno", phone, rowIndex);
					DynamicObject mainOrg =
							ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
					if (mainOrg != null) {
						this.getModel().setValue("chorg", mainOrg, rowIndex);
						this.getModel().setValue("chcompany",OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex);
					}
				}
				break;
			// The manager tick drives the change type; when it is ticked with no role chosen,
			// chrole is filled with a fixed role id. The type transitions follow, and OUT,
			// SETCHARGER and REMOVECHARGER rows are left unchanged.
			case "ischargech":
				Boolean isCharger = (Boolean) newValue;
				if(isCharger && this.getModel().getValue("chrole", rowIndex)==null){
					//未选择角色时设置默认角色
					this.getModel().setValue("chrole", "05KG88CICWSH",rowIndex);

				}
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamentry", rowIndex);
				String changeType = rowEntity.getString("changetype");
				if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) { // “调入”：勾选后变为“调入并设为项目管理员”
					if (isCharger)
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.IN_SETCHARGER.getValue(),
								rowIndex);
				} else if (TeamAdjustTypeEnum.IN_SETCHARGER.getValue().equals(changeType)) { // “调入并设为项目管理员”：取消勾选后变回“调入”
					if (!isCharger)
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.IN.getValue(), rowIndex);

				} else if (TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue().equals(changeType)) { // “角色调整并取消项目管理员”：勾选后变为“角色调整”
					if (isCharger)
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.ROLECHANGE.getValue(), rowIndex);

				} else if (TeamAdjustTypeEnum.RC_SETCHARGER.getValue().equals(changeType)) { // “角色调整并设为项目管理员”：取消勾选后变为“角色调整”
					if (!isCharger)
						this.getModel().setValue("changetype", TeamAdjustTypeEnum.ROLECHANGE.getValue(), rowIndex);

				} else if (TeamAdjustTypeEnum.ROLECHANGE.getValue().equals(changeType)) { // “角色调整”：勾选后设为项目管理员，取消勾选且原为项目管理员时取消项目管理员
					if (isCharger) {
						this.getModel().setValue("changetype",
								TeamAdjustTypeEnum.RC_SETCHARGER.getValue(), rowIndex);
					} else {
						// Unticking on a plain role change means removing the manager only if the
						// member held the previous role as manager before; otherwise the row stays
						// ROLECHANGE.
						boolean isOldCharger = isOldCharger(rowEntity.getDynamicObject("chmember"),
								rowEntity.getDynamicObject("prerole"));
						if (isOldCharger) {
							this.getModel().setValue("changetype",
									TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue(), rowIndex);
						}
					}
				}
				break;
            // Choosing a project fills proleader and leaderconttype from the team record that
            // getNowTeamObj returns for it; clearing the project changes nothing.
            case "project":
                DynamicObject projectObj = (DynamicObject) newValue;
                if (projectObj == null) {
                    break;
                }
                DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(projectObj.getPkValue());
                if (nowTeamObj != null) {
                    this.getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
                    this.getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
                }
                break;
            // Choosing an outside partner on an outer adjustment row fills its supplier from
            // ProjectTeamHelper.getBizPartner; clearing the partner leaves the supplier as it was.
            case  "outchpartner":
            	//供应商
                DynamicObject partner = (DynamicObject) newValue;
                if (partner != null) {
                    this.getModel().setValue("outchbizpartner", ProjectTeamHelper.getBizPartner(partner.getPkValue()), rowIndex);
                }
                break;
            default:
                break;
		}
	}

	/**
	 * 根据调整前团队和调整分录重建调整后团队分录
	 */
	private void initChdEntry() {
		// The after grid is emptied and refilled from the before grid, carrying over the
		// before-adjustment manager flag, so the result depends only on the current adjustment
		// rows and never on a previous rebuild.
		this.getModel().deleteEntryData("chdteamentry");
		DynamicObjectCollection members = this.getModel().getEntryEntity("nowteamentry");
		for (DynamicObject member : members) {
			int rowIndex = this.getModel().createNewEntryRow("chdteamentry");
			this.getModel().setValue("chdmember", member.get("member"), rowIndex);
			this.getModel().setValue("chdrole", member.get("role"), rowIndex);
			this.getModel().setValue("ischargechd", member.get("ischargepre"), rowIndex);
			this.getModel().setValue("chdtelno", member.get("telno"), rowIndex);
			this.getModel().setValue("chdnote", member.get("note"), rowIndex);
			this.getModel().setValue("chdorg", member.get("entryorg"), rowIndex);
			this.getModel().setValue("chdcompany", member.get("entrycompany"), rowIndex);
		}
		// Adjustment rows are replayed top to bottom; for example, before [A/R1 manager, B/R2]
		// with rows [OUT B/R2, ROLECHANGE A R1→R3] gives [A/R3 manager]. Rows with no type or no
		// member are skipped.
		int rowCount = this.getModel().getEntryRowCount("chteamentry");
		for (int i = 0; i < rowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamentry", i);
			String changeType = rowEntity.getString("changetype");
			DynamicObject member = rowEntity.getDynamicObject("chmember");
			DynamicObject role = rowEntity.getDynamicObject("chrole");
			DynamicObject preRole = rowEntity.getDynamicObject("prerole");
			if (changeType == null || member == null) {
				continue;
			}
			updateChdEntry(rowEntity, changeType, member, role, preRole);
		}

	}

	/**
	 * Outer counterpart of initChdEntry: empties outchdteamentry, copies outnowteamentry into it
	 * and replays chteamouterentry; the member is text and the roles are objects.
	 */
	private void initOutChdEntry() {
		this.getModel().deleteEntryData("outchdteamentry");
		DynamicObjectCollection members = this.getModel().getEntryEntity("outnowteamentry");
		//新增初始化外部子表
		for (DynamicObject member : members) {
			int rowIndex = this.getModel().createNewEntryRow("outchdteamentry");
			this.getModel().setValue("outchdmember", member.get("outmember"), rowIndex);
			this.getModel().setValue("outchdrole", member.get("outrole"), rowIndex);
			this.getModel().setValue("outchdtelno", member.get("outtelno"), rowIndex);
			this.getModel().setValue("outchdnote", member.get("outnote"), rowIndex);
			// 角色
			this.getModel().setValue("outchdroleobj", member.get("outroleobj"), rowIndex);
			// 外协单位
			this.getModel().setValue("outchdpartner", member.get("outpartner"), rowIndex);
			// 供应商
			this.getModel().setValue("outchdbizpartner", member.get("outbizpartner"), rowIndex);
		}
		int rowCount = this.getModel().getEntryRowCount("chteamouterentry");
		for (int i = 0; i < rowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamouterentry", i);
			String changeType = rowEntity.getString("outchangetype");
			String member = rowEntity.getString("outchmember");
			DynamicObject role = rowEntity.getDynamicObject("outchroleobj");
			DynamicObject preRole = rowEntity.getDynamicObject("outchpreroleobj");
			if (changeType == null || member == null) {
				continue;
			}
			updateOutChdEntry(rowEntity, changeType, member, role, preRole);
		}
	}
	/**
	 * Counts how many managers would exist after the adjustment. When no before row is marked as
	 * manager only the pending set rows are counted.
	 */
	private long chargerCount() {
		long chargerOutCount = 0;
		DynamicObjectCollection nowEntries = this.getModel().getEntryEntity("nowteamentry");
		Optional<DynamicObject> first = nowEntries.stream().filter(o -> o.getBoolean("ischargepre")).findFirst();
		DynamicObject oldCharger = new DynamicObject();
		if (first.isPresent()) {
			oldCharger = first.get();
		}
		// Here member and role are matched by primary key, not by object equality as in the other
		// lookups; the manager row must have both a member and a role.
		Object memberPk = first.isPresent() ? oldCharger.getDynamicObject("member").getPkValue() : null;
		Object rolePk = first.isPresent() ? oldCharger.getDynamicObject("role").getPkValue() : null;
		DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamentry");
		// The current manager drops out of the count if any REMOVECHARGER or OUT row names them
		// with that role, or an RC_REMOVECHARGER row starts from that role.
		long removeChargerCount = entries.stream()
				.filter(o -> o.getDynamicObject("chrole") != null
						&& o.getDynamicObject("chrole").getPkValue().equals(rolePk)
						&& o.getDynamicObject("chmember") != null
						&& o.getDynamicObject("chmember").getPkValue().equals(memberPk)
						&& TeamAdjustTypeEnum.REMOVECHARGER.getValue().equals(o.getString("changetype")))
				.count();
		long outCount = entries.stream()
				.filter(o -> o.getDynamicObject("chrole") != null
						&& o.getDynamicObject("chrole").getPkValue().equals(rolePk)
						&& o.getDynamicObject("chmember") != null
						&& o.getDynamicObject("chmember").getPkValue().equals(memberPk)
						&& TeamAdjustTypeEnum.OUT.getValue().equals(o.getString("changetype")))
				.count();
		// An RC_REMOVECHARGER row is matched on prerole because its chrole already holds the new
		// role.
		long rcRemoveChargerCount = entries.stream()
				.filter(o -> o.getDynamicObject("prerole") != null
						&& o.getDynamicObject("prerole").getPkValue().equals(rolePk)
						&& o.getDynamicObject("chmember") != null
						&& o.getDynamicObject("chmember").getPkValue().equals(memberPk)
						&& TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue().equals(o.getString("changetype")))
				.count();
		// For example, current manager A with no leaving row and one IN_SETCHARGER row gives 1 + 0
		// + 0 + 1 = 2.
		if(first.isPresent() && removeChargerCount+outCount+rcRemoveChargerCount < 1l){
			chargerOutCount = 1l;
		}

		return    (chargerOutCount +
				entries.stream()
						.filter(o -> TeamAdjustTypeEnum.SETCHARGER.getValue().equals(o.getString("changetype")))
						.count()
				+entries.stream()
				.filter(o -> TeamAdjustTypeEnum.RC_SETCHARGER.getValue().equals(o.getString("changetype")))
				.count()
				+entries.stream()
				.filter(o -> TeamAdjustTypeEnum.IN_SETCHARGER.getValue().equals(o.getString("changetype")))
				.count()
		);
	}

	/**
	 * Validates one chteamentry row after an edit; on a conflict it clears that row's chrole and
	 * shows a tip, so the row cannot keep an invalid member and role pair.
	 */
	private void checkAjustUnique(int changeRow) {
		DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamentry", changeRow);
		String changeType = rowEntity.getString("changetype");
		DynamicObject member = rowEntity.getDynamicObject("chmember");
		DynamicObject role = rowEntity.getDynamicObject("chrole");
		DynamicObject preRole = rowEntity.getDynamicObject("prerole");

		// 校验唯一性
		int isUnique = isUnique(member,role,changeType);

		// isUnique counts the row itself: 0 means member, role or type is still empty, so nothing
		// is checked yet; 1 means this row is the only one with the pair and type; 2 or more is a
		// duplicate.
		if(isUnique == 0)
			return;

		if(isUnique != 1){
			this.getModel().setValue("chrole",null,changeRow);
			getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在。", "ProjTeamAdjustBillPlugin_23", "pmgt-pmas-formplugin", new Object[0]),
					member==null?"":member.getString("name"),
					role==null?"":role.getString("name")));
			return;
		}
        // A move-in is refused when the member already holds the role in the current team, or when
        // a role-change row already has this member and target role.
        if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
			// 调入：校验当前团队是否已存在、是否已存在更换角色
			if (isExists(member, role)) {
				this.getModel().setValue("chrole",null,changeRow);
                getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。当前团队已存在，无法新增。", "ProjTeamAdjustBillPlugin_24", "pmgt-pmas-formplugin", new Object[0]),
                        member==null?"":member.getString("name"),role==null?"":role.getString("name")));
                return;
            }
            int unique = isUnique(member,role,TeamAdjustTypeEnum.ROLECHANGE.getValue());
            if(unique != 0){
	            this.getModel().setValue("chrole",null,changeRow);
	            getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在更换角色类型，无法新增。", "ProjTeamAdjustBillPlugin_25", "pmgt-pmas-formplugin", new Object[0]),
			            member==null?"":member.getString("name"),
			            role==null?"":role.getString("name")));
				return;
            }
		} else if (TeamAdjustTypeEnum.OUT.getValue().equals(changeType)) {
			// 调出：校验增加、更换角色、角色变更及当前团队是否存在
            // 判断是否存在增加
			int inCount = isUnique(member,role,TeamAdjustTypeEnum.IN.getValue());
			// A move-out is refused when the same pair is also being moved in or is the target of
			// a role change, or when more than one role change starts from it; it also needs the
			// pair to exist in the current team.
			if(inCount != 0){
				this.getModel().setValue("chrole",null,changeRow);
				getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在增加类型，无法调整。", "ProjTeamAdjustBillPlugin_26", "pmgt-pmas-formplugin", new Object[0]),
						member==null?"":member.getString("name"),
						role==null?"":role.getString("name")));
				return;
			}
			// 判断是否存在更换角色
			int changeCount = isUnique(member,role,TeamAdjustTypeEnum.ROLECHANGE.getValue());
			if(changeCount != 0){
				this.getModel().setValue("chrole",null,changeRow);
				getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在更换角色类型，无法调整。", "ProjTeamAdjustBillPlugin_27", "pmgt-pmas-formplugin", new Object[0]),
						member==null?"":member.getString("name"),
						role==null?"":role.getString("name")));
				return;
			}
            // 判断是否存在角色变更
            if (isOldRoleChangeExists(member, role, false)) {
				this.getModel().setValue("chrole",null,changeRow);
                getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，原角色：%2$s，已存在更换角色类型，无法调整。", "ProjTeamAdjustBillPlugin_28", "pmgt-pmas-formplugin", new Object[0]),
                        member==null?"":member.getString("name"),role==null?"":role.getString("name")));
                return;
            }
			if(!isExists(member,role)){
				this.getModel().setValue("chrole",null,changeRow);
				getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，当前团队不存在，无法调整。", "ProjTeamAdjustBillPlugin_29", "pmgt-pmas-formplugin", new Object[0]),
						member==null?"":member.getString("name"),role==null?"":role.getString("name")));
				return;
			}
			if(isOldRoleChangeExists(member, role, false)){
				this.getModel().setValue("chrole",null,changeRow);
				getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，原角色：%2$s，已存在更换角色类型，无法调整。", "ProjTeamAdjustBillPlugin_28", "pmgt-pmas-formplugin", new Object[0]),
						member==null?"":member.getString("name"),role==null?"":role.getString("name")));
				return;
			}

		} else if (TeamAdjustTypeEnum.ROLECHANGE.getValue().equals(changeType)) {
			// 角色变更：校验增加、调出、当前团队是否存在及重复的角色变更
            // 判断是否存在增加
			int inCount = isUnique(member,role,TeamAdjustTypeEnum.IN.getValue());
			// A role change is refused when its target pair is being moved in or out, or already
			// exists in the current team.
			if(inCount != 0){
				this.getModel().setValue("chrole",null,changeRow);
				getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在增加类型，无法调整。", "ProjTeamAdjustBillPlugin_26", "pmgt-pmas-formplugin", new Object[0]),
						member==null?"":member.getString("name"),
						role==null?"":role.getString("name")));
				return;
			}

			// 判断是否存在调出
			int outCount = isUnique(member,role,TeamAdjustTypeEnum.OUT.getValue());
			if(outCount != 0){
				this.getModel().setValue("chrole",null,changeRow);
				getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在调出类型，无法调整。", "ProjTeamAdjustBillPlugin_30", "pmgt-pmas-formplugin", new Object[0]),
						member==null?"":member.getString("name"),role==null?"":role.getString("name")));
				return;
			}
			if (isExists(member, role)) {
				this.getModel().setValue("chrole",null,changeRow);
                getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，当前团队已存在，无法调整。", "ProjTeamAdjustBillPlugin_31", "pmgt-pmas-formplugin", new Object[0]),
                        member==null?"":member.getString("name"),role==null?"":role.getString("name")));
                return;
            }

            // The member must hold preRole in the current team, and that pair must not be moving
            // out.
            if(!isExists(member,preRole)){
				this.getModel().setValue("chrole",null,changeRow);
				getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，当前团队不存在，无法调整。", "ProjTeamAdjustBillPlugin_29", "pmgt-pmas-formplugin", new Object[0]),
						member==null?"":member.getString("name"),
						preRole==null?"":preRole.getString("name")));
				return;
			}
			// 判断调整前角色是否存在调出
			int count = isUnique(member,preRole,TeamAdjustTypeEnum.OUT.getValue());
			if(count != 0){
				this.getModel().setValue("chrole",null,changeRow);
				getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在调出类型，无法调整。", "ProjTeamAdjustBillPlugin_30", "pmgt-pmas-formplugin", new Object[0]),
						member==null?"":member.getString("name"),preRole==null?"":preRole.getString("name")));
				return;
			}
            // The count includes this row, so a second role change from the same member and
            // previous role makes it 2 and is refused.
            int oldRoleChangeCount = isOldRoleChangeCount(member, preRole);
            if (oldRoleChangeCount > 1) {
				this.getModel().setValue("chrole",null,changeRow);
                getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在角色变更类型，无法调整。", "ProjTeamAdjustBillPlugin_32", "pmgt-pmas-formplugin", new Object[0]),
                        member==null?"":member.getString("name"),role==null?"":role.getString("name")));
                return;
            }
		}
	}

    /**
     * Applies one adjustment row to the after grid. Moves in add a row; the other types find the
     * after row by member and by role, or by previous role for role changes. When no after row
     * matches, the adjustment has no effect; an unknown type only shows a tip.
     */
    private void updateChdEntry(DynamicObject rowEntity, String changeType, DynamicObject member, DynamicObject role, DynamicObject preRole) {
        if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
            int row = this.getModel().createNewEntryRow("chdteamentry");
            this.getModel().setValue("chdmember", member, row);
            this.getModel().setValue("chdrole", role, row);
            updateChdTeamEntryOtherInfo(rowEntity, row);
        } else if (TeamAdjustTypeEnum.OUT.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, role);
            if (rowIndex != -1)
                this.getModel().deleteEntryRow("chdteamentry", rowIndex);
        } else if (TeamAdjustTypeEnum.ROLECHANGE.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, preRole);
            if (rowIndex != -1) {
                this.getModel().setValue("chdrole", role, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else if (TeamAdjustTypeEnum.SETCHARGER.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, role);
            if (rowIndex != -1) {
                this.getModel().setValue("ischargechd", Boolean.TRUE, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else if (TeamAdjustTypeEnum.REMOVECHARGER.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, role);
            if (rowIndex != -1) {
                this.getModel().setValue("ischargechd", Boolean.FALSE, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else if (TeamAdjustTypeEnum.IN_SETCHARGER.getValue().equals(changeType)) {
            int row = this.getModel().createNewEntryRow("chdteamentry");
            this.getModel().setValue("ischargechd", Boolean.TRUE, row);
            this.getModel().setValue("chdmember", member, row);
            this.getModel().setValue("chdrole", role, row);
            updateChdTeamEntryOtherInfo(rowEntity, row);
        } else if (TeamAdjustTypeEnum.RC_SETCHARGER.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, preRole);
            if (rowIndex != -1) {
                this.getModel().setValue("ischargechd", Boolean.TRUE, rowIndex);
                this.getModel().setValue("chdrole", role, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else if (TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, preRole);
            if (rowIndex != -1) {
                this.getModel().setValue("ischargechd", Boolean.FALSE, rowIndex);
                this.getModel().setValue("chdrole", role, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else {
            getView().showTipNotification(String.format(ResManager.loadKDString("未知的调整类型：%s。", "ProjTeamAdjustBillPlugin_33", "pmgt-pmas-formplugin", new Object[0]), changeType));
        }
    }

    /**
     * Copies phone, note, org and company from an adjustment row onto a chosen after row, so the
     * after team shows the values entered on the adjustment.
     */
    protected void updateChdTeamEntryOtherInfo(DynamicObject rowEntity, int rowIndex) {
        this.getModel().setValue("chdtelno", rowEntity.getString("chtelno"), rowIndex);
        this.getModel().setValue("chdnote", rowEntity.get("chnote"), rowIndex);
        this.getModel().setValue("chdorg", rowEntity.get("chorg"), rowIndex);
        this.getModel().setValue("chdcompany", rowEntity.get("chcompany"), rowIndex);
    }

    /**
     * Outer version of updateChdEntry, which handles only move in, move out and role change; rows
     * are matched by member text and role object.
     */
    private void updateOutChdEntry(DynamicObject rowEntity, String changeType, String member, DynamicObject role, DynamicObject preRole) {
        if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
            int row = this.getModel().createNewEntryRow("outchdteamentry");
            this.getModel().setValue("outchdmember", member, row);
            this.getModel().setValue("outchdtelno", rowEntity.getString("outchtelno"), row);
            this.getModel().setValue("outchdnote", rowEntity.get("outchnote"), row);
            //外部单位
            this.getModel().setValue("outchdpartner", rowEntity.get("outchpartner"), row);
             //供应商
            this.getModel().setValue("outchdbizpartner", rowEntity.get("outchbizpartner"), row);
            //角色对象
            this.getModel().setValue("outchdroleobj", role, row);
        } else if (TeamAdjustTypeEnum.OUT.getValue().equals(changeType)) {
            int rowIndex = findOutChdRowIndex(member, role);
            if (rowIndex != -1)
                this.getModel().deleteEntryRow("outchdteamentry", rowIndex);
        } else if (TeamAdjustTypeEnum.ROLECHANGE.getValue().equals(changeType)) {
            int rowIndex = findOutChdRowIndex(member, preRole);
            if (rowIndex != -1) {
                this.getModel().setValue("outchdtelno", rowEntity.getString("outchtelno"), rowIndex);
                this.getModel().setValue("outchdnote", rowEntity.get("outchnote"), rowIndex);
                //外部单位
                this.getModel().setValue("outchdpartner", rowEntity.get("outchpartner"), rowIndex);
                 //供应商
                this.getModel().setValue("outchdbizpartner", rowEntity.get("outchbizpartner"), rowIndex);
                //角色对象
                this.getModel().setValue("outchdroleobj", role, rowIndex);
            }
        } else {
            getView().showTipNotification(String.format(ResManager.loadKDString("未知的调整类型：%s。", "ProjTeamAdjustBillPlugin_33", "pmgt-pmas-formplugin", new Object[0]), changeType));
        }
	}

	/**
	 * True only when a before row has this member and role and is flagged ischargepre; a null
	 * member or role gives false.
	 */
	private boolean isOldCharger(DynamicObject member,DynamicObject role) {
		boolean isOldCharger = false;
		if(member == null || role == null)
			return isOldCharger;
		DynamicObjectCollection entryies = this.getModel().getEntryEntity("nowteamentry");
		long count = entryies.stream()
				.filter(rowEntity -> member.equals(rowEntity.getDynamicObject("member")) && role.equals(rowEntity.getDynamicObject("role")) && rowEntity.getBoolean("ischargepre")).count();
		if(count>0)
			isOldCharger = true;
		return isOldCharger;
	}

	/**
	 * 按人员和调整前角色查找调整分录行
	 *
	 * @param member
	 * @param preRole
	 * @return
	 */
	private int findChRowIndex(DynamicObject member, DynamicObject preRole) {
		// Matches on prerole, not chrole, so it finds only rows that start from this member and
		// role, such as role changes, and returns the first.
		int rowIndex = -1;
		if (member == null || preRole == null)
			return rowIndex;
		int rowCount = this.getModel().getEntryRowCount("chteamentry");
			for (int i = 0; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamentry", i);
				if (member.equals(rowEntity.getDynamicObject("chmember"))
						&& preRole.equals(rowEntity.getDynamicObject("prerole"))) {
					rowIndex = i;
					return rowIndex;
				}
			}
		return rowIndex;
	}

	/**
	 * Matches member, target role and exact change type and returns the first such row, or -1 when
	 * member or role is null or nothing matches.
	 */
	private int findChRowIndex(DynamicObject member, DynamicObject role,String changeType) {
		int rowIndex = -1;
		if (member == null || role == null)
			return rowIndex;
		int rowCount = this.getModel().getEntryRowCount("chteamentry");
			for (int i = 0; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamentry", i);
				if (member.equals(rowEntity.getDynamicObject("chmember"))
						&&role.equals(rowEntity.getDynamicObject("chrole"))
						&& rowEntity.getString("changetype").equals(changeType)) {
					rowIndex = i;
					return rowIndex;
				}
			}
		return rowIndex;
	}

	/**
	 * 按人员和角色查找调整后团队分录行
	 *
	 * @param member
	 * @param role
	 * @return
	 */
	private int findChdRowIndex(DynamicObject member, DynamicObject role) {
		int rowIndex = -1;
		// A null role looks for the member's after row with no role; otherwise both must match.
		// Only the first match is returned, so with duplicate pairs the later rows are never
		// touched.
		if (member == null)
			return rowIndex;
		int rowCount = this.getModel().getEntryRowCount("chdteamentry");
		if (member != null && role == null) {
			for (int i = 0; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("chdteamentry", i);
				if (member.equals(rowEntity.getDynamicObject("chdmember"))
						&& rowEntity.getDynamicObject("chdrole") == null) {
					rowIndex = i;
					return rowIndex;
				}
			}
		}
		if (member != null && role != null) {
			for (int i = 0; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("chdteamentry", i);
				if (member.equals(rowEntity.getDynamicObject("chdmember"))
						&& role.equals(rowEntity.getDynamicObject("chdrole"))) {
					rowIndex = i;
					return rowIndex;
				}
			}
		}
		return rowIndex;
	}

	/**
	 * 按外协人员和角色查找外协调整后团队分录行
	 *
	 * @param member
	 * @param role
	 * @return
	 */
	private int findOutChdRowIndex(String member, DynamicObject role) {
		// Outer members are compared as text and roles through equalsRole by primary key; a null
		// role matches only a row whose role object is empty.
		int rowIndex = -1;
		if (member == null)
			return rowIndex;
		int rowCount = this.getModel().getEntryRowCount("outchdteamentry");
		if (role == null) {
			//role为空，子表中外协角色对象不存在数据
			for (int i = 0; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("outchdteamentry", i);
				if (member.equals(rowEntity.getString("outchdmember"))
						&& rowEntity.getDynamicObject("outchdroleobj") ==  null) {
					rowIndex = i;
					return rowIndex;
				}
			}
		}
		if ( role != null) {
			//role不为空，子表中外协角色对象必须存在且角色必须相同
			for (int i = 0; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("outchdteamentry", i);
				if (member.equals(rowEntity.getString("outchdmember"))
						&& equalsRole(role,rowEntity.getDynamicObject("outchdroleobj"))) {
					rowIndex = i;
					return rowIndex;
				}
			}
		}
		return rowIndex;
	}

 /**
  * Two null roles count as equal, one null does not, and otherwise the primary keys are compared.
  */
 protected boolean equalsRole(DynamicObject role, DynamicObject targetRole) {
	boolean isCompare = true;
	if(role == null && targetRole == null)
		isCompare = true;
	else
		isCompare = (role != null && targetRole != null)
				   && role.getPkValue().equals(targetRole.getPkValue());
	return isCompare;
}

	/**
	 * 人员、角色、调整类型 校验唯一性
	 * @param member
	 * @param role
	 * @param changeType
	 * @return
	 */
	private  int  isUnique(DynamicObject member,DynamicObject role,String changeType){
		// Returns 0 both when any argument is null and when no row matches, so callers cannot tell
		// an incomplete row from a missing one.
		int isUnique = 0;
		if(member == null || role == null || changeType == null)
			return isUnique;
		// 从表中过滤出同人员、同角色、同调整类型数
		DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamentry");
		isUnique = (int) entries.stream()
                .filter(o -> member.equals(o.getDynamicObject("chmember"))
                        && role.equals(o.getDynamicObject("chrole"))
                        && changeType.equals(o.getString("changetype")))
                .count();
		return isUnique;
	}

	/**
	 * 人员、角色、调整类型 校验唯一性
	 * @param member
	 * @param role
	 * @param changeType
	 * @return
	 */
	private  int  isOutUnique(String member,String role,String changeType){
		// Outer version, comparing member and role as the text fields outchmember and outchrole.
		int isUnique = 0;
		if(member == null || role == null || changeType == null)
			return isUnique;
		// 从表中过滤出同人员、同角色、同调整类型数
		DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamouterentry");
		isUnique = (int) entries.stream()
				.filter(o -> member.equals(o.getString("outchmember"))
						&& role.equals(o.getString("outchrole"))
						&& changeType.equals(o.getString("outchangetype")))
				.count();
		return isUnique;
	}

    /**
     * 按人员和调整前角色判断是否已存在角色变更
     * <p>
     * isFromPre：true 存在一条即返回真，false 存在多条才返回真
     *
     * @param member
     * @param prerole
     * @param isFromPre
     * @return
     */
	private boolean isOldRoleChangeExists(DynamicObject member, DynamicObject prerole, boolean isFromPre) {
		// Members are compared by id and roles by their name strings. Every row whose prerole
		// matches is counted, whatever its change type, so RC_ rows count as role changes too.
		boolean isExists = false;
		long count = -1;
		DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamentry");
		// The four null branches cover every case, so count is always set before the checks at the
		// end.
		if (member == null && prerole == null) {
			count = entries.stream().filter(o -> o.getString("chmember") == null && o.getString("prerole") == null).count();
		}
		if (member == null && prerole != null) {
			count = entries.stream()
					.filter(o -> {
						if (o.getDynamicObject("prerole") != null) {
							return o.getString("chmember") == null && prerole.getString("name").equals(o.getDynamicObject("prerole").getString("name"));
						}
						return false;
					})
					.count();
		}
		if (member != null && prerole == null) {
			count = entries.stream().filter(o -> o.getDynamicObject("chmember") != null && member.getPkValue().equals(o.getDynamicObject("chmember").getPkValue()) && o.getString("prerole") == null).count();
		}
		if (member != null && prerole != null) {
			count = entries.stream().filter(o -> {
				if (o.getDynamicObject("prerole") != null) {
					return member.getPkValue().equals(o.getDynamicObject("chmember").getPkValue()) && prerole.getString("name").equals(o.getDynamicObject("prerole").getString("name"));
				}
				return false;
			}).count();
		}
		if (isFromPre && count > 0) {
			isExists = true;
		}
		if (!isFromPre && count > 1) {
			isExists = true;
		}
		return isExists;
	}
	
	 /**
	  * Outer version, matching member and previous role as text on outchmember and outchprerole.
	  */
	 private boolean isOutOldRoleChangeExists(String member, String prerole, boolean isFromPre) {
			boolean isExists = false;
			long count = -1;
			DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamouterentry");
			if (member == null && prerole == null) {
				count = entries.stream().filter(o -> o.getString("outchmember") == null && o.getString("outchprerole") == null).count();
			}
			if (member == null && prerole != null) {
				count = entries.stream()
						.filter(o -> o.getString("outchmember") == null && prerole.equals(o.getString("outchprerole")))
						.count();
			}
			if (member != null && prerole == null) {
				count = entries.stream().filter(o -> member.equals(o.getString("outchmember")) && o.getString("outchprerole") == null).count();
			}
			if (member != null && prerole != null) {
				count = entries.stream().filter(o -> member.equals(o.getString("outchmember")) && prerole.equals(o.getString("outchprerole"))).count();
			}
			if (isFromPre && count > 0) {
				isExists = true;
			}
			if (!isFromPre && count > 1) {
				isExists = true;
			}
			return isExists;
		}

    /**
     * Counts rows whose chmember and prerole equal the given pair by object equality, whatever the
     * change type; 0 when either is null.
     */
    private int isOldRoleChangeCount(DynamicObject member, DynamicObject prerole) {
        int count = 0;
        if (member == null || prerole == null)
			return count;
		DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamentry");
		count = (int) entries.stream().filter(o ->
				member.equals(o.getDynamicObject("chmember")) && prerole.equals(o.getDynamicObject("prerole"))).count();
        return count;
    }

	/**
	 * Returns true when member or role is null, so an incomplete pair counts as present in the
	 * current team.
	 */
	private boolean isExists(DynamicObject member, DynamicObject role) {
		boolean isExists = true;
		if(member == null || role == null)
			return isExists;
		DynamicObjectCollection entries = this.getModel().getEntryEntity("nowteamentry");
		long count = entries.stream().filter(o -> member.equals(o.getDynamicObject("member"))&&role.equals(o.getDynamicObject("role"))).count();
		if(count<1){
			isExists = false;
		}
			return isExists;
	}

	/**
	 * Adjusts the pickers opened from chteamentry and outer rows; the current chteamentry row is
	 * read before the switch and used by the member and role pickers.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		ListShowParameter param = (ListShowParameter) e.getFormShowParameter();

		//调整分录当前行
		int curRowIndex = getModel().getEntryCurrentRowIndex("chteamentry");
		switch (key) {
			// The member picker is multi-select and limited by UserOrgRangeHelper to users in the
			// org range the current user may see for this app and entity.
			case "chmember":
				param.setShowQuickFilter(true);
                //多选
				param.setF7Style(3);
				QFilter qFilter = UserOrgRangeHelper.loadUserOrgRangesByPermOrg(RequestContext.get().getUserId(), getView().getFormShowParameter().getAppId(), getView().getEntityId());
				if (qFilter != null) {
					param.getListFilterParameter().getQFilters().add(qFilter);
				}
				// The row is stored and a close callback is set, so the chosen users go through
				// closedCallBack, which replaces this row, rather than being written into the
				// field.
				getPageCache().put(SELECTED_MEMBER_CUREENT_ROW_INDEX,String.valueOf(curRowIndex));
                e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this,BACK_USERF7));
				break;
            // Opening the role picker before a member is chosen is cancelled with a tip.
            case "chrole":
                DynamicObject member = (DynamicObject) this.getModel().getValue("chmember", curRowIndex);
                if (member == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择人员。",
                            "ProjTeamAdjustBillPlugin_34", "pmgt-pmas-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "outchpartner":
                ProjectTeamHelper.beforeF7OutPartner(e.getFormShowParameter());
                break;
			default: break;
		}

	}

    /**
     * 新增后从最近的调整单或项目团队复制附件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a form opened with projectId copies attachments. The newest ADJUST bill of the
        // project is used, sorted by createtime descending with a limit of 1; when there is none,
        // the pmas_team record given by projTeamId is used.
        super.afterCreateNewData(e);
        Object projectTeamId =  this.getView().getFormShowParameter().getCustomParam("projTeamId");
        Object projectId = this.getView().getFormShowParameter().getCustomParam("projectId");
        if (projectId != null) {
            QFilter filter = new QFilter("project", "=", Long.valueOf(projectId.toString()));
            QFilter billTypeFilter = new QFilter("type", "=", BillTypeEnum.ADJUST.getValue());
            DynamicObject[] teams = QueryDataServiceUtils.loadDyn("pmas_teamadjust","",new QFilter[]{filter, billTypeFilter},"createtime desc",1);
            // The attachments go to this bill's attachmentpanel, keyed by its form id and the
            // primary key the new data entity already holds.
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
			Object destinationBillId = this.getModel().getDataEntity().getPkValue();
			if (teams.length == 1) {
                DynamicObject team = BusinessDataServiceHelper.loadSingle(teams[0].getPkValue(), "pmas_teamadjust");
                String sourceBillFormId = team.getDynamicObjectType().toString();
                Object sourceBillId = team.getPkValue();
                FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
			} else if (teams.length == 0 && projectTeamId!= null) {
                DynamicObject projectTeam = BusinessDataServiceHelper.loadSingle(projectTeamId, "pmas_team");
                String sourceBillFormId = projectTeam.getDynamicObjectType().toString();
                Object sourceBillId = projectTeam.getPkValue();
                FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
			}
		}
	}

	/**
	 *  现团队、调动人员、调动后团队分录新增 员工所在组织、所在公司
	 */
	protected void initTeamOrg() {
		// Writes org and company straight onto the entry objects, one admin-org lookup per row; a
		// row whose member has no admin org keeps its earlier values.
		DynamicObjectCollection teamEntries = this.getView().getModel().getEntryEntity("nowteamentry");
		DynamicObjectCollection chTeamEntries = this.getView().getModel().getEntryEntity("chteamentry");
		DynamicObjectCollection chdTeamEntries = this.getView().getModel().getEntryEntity("chdteamentry");
		for (DynamicObject teamEntry : teamEntries) {
			DynamicObject member = teamEntry.getDynamicObject("member");
			if (member != null) {
				DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
				if (mainOrg != null) {
					teamEntry.set("entryorg", mainOrg);
					teamEntry.set("entrycompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
				}
			}
		}
		for (DynamicObject teamEntry : chTeamEntries) {
			DynamicObject member = teamEntry.getDynamicObject("chmember");
			if (member != null) {
				DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
				if (mainOrg != null) {
					teamEntry.set("chorg", mainOrg);
					teamEntry.set("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
				}
			}
		}
		for (DynamicObject teamEntry : chdTeamEntries) {
			DynamicObject member = teamEntry.getDynamicObject("chdmember");
			if (member != null) {
				DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
				if (mainOrg != null) {
					teamEntry.set("chdorg", mainOrg);
					teamEntry.set("chdcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
				}
			}
		}
		// Because the fields were set on the objects rather than through setValue, the entry
		// caches and the three grid views are refreshed so the model and the screen see the new
		// orgs.
		this.getModel().updateEntryCache(teamEntries);
		this.getModel().updateEntryCache(chTeamEntries);
		this.getModel().updateEntryCache(chdTeamEntries);
		this.getView().updateView("nowteamentry");
		this.getView().updateView("chteamentry");
		this.getView().updateView("chdteamentry");
	}

	@Override
   public void beforeClosed(BeforeClosedEvent e) {
	   super.beforeClosed(e);
	   // With no status nothing changes; for any status other than TEMPSAVE, the data-change check
	   // on close is turned off.
	   if(this.getModel().getValue("billstatus") == null)	return;
       if(!this.getModel().getValue("billstatus").equals(StatusEnum.TEMPSAVE.getValue()))
	   e.setCheckDataChange(false);
   }

}
