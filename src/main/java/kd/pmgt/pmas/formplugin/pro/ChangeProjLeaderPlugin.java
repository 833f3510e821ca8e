/*
 * Backs the dialog that replaces a project's leader. On opening, it reads the "projectID" custom
 * parameter and fills the original leader and phone from the project's current team leader record.
 * It also sets the project field. Choosing a new leader is limited in the F7 list to users in
 * departments within the current user's org range. The choice copies that user's phone into the
 * new leader phone field. The dialog closes itself only after the "changeleader" operation
 * succeeds.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 变更项目负责人
 *
 */
public class ChangeProjLeaderPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	final static private String OPERATION_CHANGELEADER = "changeleader";

	@Override
	public void registerListener(EventObject e) {
		// Only the new leader field gets the F7 filter.
		BasedataEdit nowLeader = this.getControl("nowleader");
		nowLeader.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Takes the first entry of the change set as the newly selected user.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (name) {
			case "nowleader":
				changeProleader((DynamicObject)newValue);
				break;
		}		
	}
	
    private void changeProleader(DynamicObject user) {
    	// Clearing the new leader leaves the previously copied phone number in place.
    	if(user!=null) {
    		// Reloads the full bos_user record from cache so its "phone" can be read.
    		user = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(), "bos_user");
    		setProLeaderContact(user,this.getModel().getDataEntity());
    	}   	
	}
    
    private void setProLeaderContact(DynamicObject user, DynamicObject changeProjLeaderObj) {
    	// Written straight onto the data entity instead of through setValue, so the whole view is
    	// refreshed afterwards to show the number.
    	changeProjLeaderObj.set("nowleadertelno", user.getString("phone"));
        getView().updateView();
	}

	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object projectID = this.getView().getFormShowParameter().getCustomParam("projectID");	
		DynamicObject nowTeamObj=ProjectApprovalHelper.getNowTeamObj(projectID);
		// Without a current team record the original leader fields stay blank, but the project is
		// still set.
		if(nowTeamObj!=null) {
			loadData(nowTeamObj);
	      }	   
		this.getModel().setValue("project", projectID);
	}
	
	private void loadData(DynamicObject nowTeamObj) {
		getModel().setValue("orileader",nowTeamObj.getDynamicObject("member"));
		getModel().setValue("orileadertelno",nowTeamObj.getString("telno"));
	}
		
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		if(StringUtils.equals(formOperate.getOperateKey(), OPERATION_CHANGELEADER)) {			
			// A failed or missing operation result keeps the dialog open.
			if(args.getOperationResult()!=null && args.getOperationResult().isSuccess())
				this.getView().close();
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();		
		ListShowParameter param=(ListShowParameter)e.getFormShowParameter();
		if("nowleader".equals(key)) {
			param.setF7Style(3);
			List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
			List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(RequestContext.get().getCurrUserId());
			// An empty org range adds no filter, so the list is not limited by department.
			if(userOrgRanges.size() > 0){
                // Keeps users with at least one entry row whose department id is in the current
                // user's org range.
                qFilterList.add(new QFilter("entryentity.dpt.id","in",userOrgRanges));
            }
		}			
	}
	
}
