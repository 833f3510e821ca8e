/*
 * Fills a read-only detail view for one project budget item, identified by the budgetId show
 * parameter. beforeBindData loads the item and its project, then fetches the overall and
 * current-year control detail records. It passes them to three loaders in order: loadBaseInfo
 * fills amounts from the valid total budget and the control totals; loadMonitorData fills reminder
 * and control thresholds for the project's control type; loadPerformData rebuilds the
 * execution-record grid. In that grid, clicking a bill number calls hyperLinkClick, which uses the
 * row's stored bill type and id to open the source bill.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasFormPlugin;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;

public class BudgetDetailFormPlugin extends AbstractPmasFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the execution-record grid; it is also used to register the hyperlink listener and to
     * refresh the view.
     */
    private static final String ENTRY_PERFORMENTRY = "performentry";

    /**
     * Show-parameter key carrying the project budget item id; beforeBindData reads it as a Long, so
     * it must arrive as one.
     */
    private static final String PARAM_BUDGETID = "budgetId";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryentity = this.getControl(ENTRY_PERFORMENTRY);
        // Without this registration, hyperLinkClick is never called for grid cells.
        entryentity.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long budgetId = this.getView().getFormShowParameter().getCustomParam(PARAM_BUDGETID);
        // A null or zero id shows an error and returns before any field is filled.
        if (budgetId == null || budgetId == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("项目预算项传入ID为空，请检查。", "BudgetDetailFormPlugin_0", "pmgt-pmas-formplugin"));
            return;
        }

        DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(budgetId,"pmas_projectbudget");
        // A null result skips all filling without any message.
        if(proBudget != null) {
            this.getModel().setValue("number",proBudget.get("number"));
            this.getModel().setValue("name",proBudget.get("name"));
            this.getModel().setValue("sourcetype",proBudget.get("sourcetype"));
            DynamicObject project = proBudget.getDynamicObject("project");
            this.getModel().setValue("project",project);
            // The control records and all three loaders depend on the project, so an item without
            // one gets only its number, name and source type.
            if(project != null) {
                // Both lookups are keyed by budget item and project, and the yearly one is also
                // filtered by year; either may be null, and the loaders check for that.
                DynamicObject tBudgetControl = getTotalBudgetControl(project.getPkValue(),budgetId);
                DynamicObject yBudgetControl = getYearBudgetControl(project.getPkValue(),budgetId);

                // Order matters: loadBaseInfo sets budgetamount and siamount, which
                // loadMonitorData then reads from the model.
                loadBaseInfo(budgetId,project,tBudgetControl,yBudgetControl);
                loadMonitorData(tBudgetControl,yBudgetControl);
                loadPerformData(budgetId);
            }
        }
    }

    // 加载基础信息
    protected void loadBaseInfo(Long budgetId,DynamicObject project,DynamicObject tBudgetControl,DynamicObject yBudgetControl) {
        // Copies the stage, currency and per-item amounts from the project's valid total budget,
        // then derives the occupied, performed and remaining figures from the overall control
        // record.
        QFilter qFilter = new QFilter("project", QCP.equals, project.getPkValue());
        qFilter.and(new QFilter("isvalid", QCP.equals, true));
        DynamicObject totalbudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudget", new QFilter[]{qFilter});

        if(totalbudget != null) {
            this.getModel().setValue("budgetstage",totalbudget.get("budgetstage"));
            this.getModel().setValue("currency",totalbudget.get("currency"));

            DynamicObjectCollection budgetEntries = totalbudget.getDynamicObjectCollection("treeentryentity");
            // Every tree entry whose projectbudgetitem key equals budgetId writes its values, so
            // if several match, the last one wins.
            for(DynamicObject budgetEntry : budgetEntries) {
                DynamicObject proBudget = budgetEntry.getDynamicObject("projectbudgetitem");
                if(proBudget != null && budgetId.equals((proBudget.getPkValue()))) {
                    this.getModel().setValue("viamount",budgetEntry.get("viamount"));
                    this.getModel().setValue("budgetamount",budgetEntry.get("budgetamount"));
                    this.getModel().setValue("vichangeamount",budgetEntry.get("vichangeamount"));
                    this.getModel().setValue("budgetitem",budgetEntry.get("budgetitem"));
                    this.getModel().setValue("description",budgetEntry.get("descriptionentry"));
                }
            }
        }

        ProBudgetCtrlEnums budgetControlType = ProBudgetControlHelper.getProjectBudgetControlType(project);
        // Without an overall control record, none of the occupied, performed or remaining fields
        // are set.
        if(tBudgetControl != null) {
            BigDecimal budgetAmount = (BigDecimal) this.getModel().getValue("budgetamount");

            // The occupied amount counts both firm and pre-occupied sums, e.g. 300 + 50 = 350. The
            // remaining occupiable amount is budgetamount minus both, e.g. 1000 - 300 - 50 = 650.
            this.getModel().setValue("occupyamt",tBudgetControl.getBigDecimal("occupyamt").add(tBudgetControl.getBigDecimal("preoccupyamt")));
            this.getModel().setValue("occupyremainamt",budgetAmount.subtract(tBudgetControl.getBigDecimal("occupyamt")).subtract(tBudgetControl.getBigDecimal("preoccupyamt")));
            // The performed amount adds usage to pre-occupied usage; this total is what every
            // remaining-amount branch subtracts.
            BigDecimal finalUseAmt = tBudgetControl.getBigDecimal("usageamt").add(tBudgetControl.getBigDecimal("preoccupyusageamt"));        // 已发生

            this.getModel().setValue("performamt",finalUseAmt);
            this.getModel().setValue("siamount",tBudgetControl.getBigDecimal("sumbudamt"));
            BigDecimal siamount = (BigDecimal) this.getModel().getValue("siamount");

            // Stays zero when the control type matches no branch, or when yearly control has no
            // year record.
            BigDecimal remainAmt = BigDecimal.ZERO;
            // Yearly control measures against this year's budgetamt, overall control against the
            // item's budgetamount, and summed-year control against siamount, the sumbudamt just
            // copied in.
            if(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType.getValue())) {
                if(yBudgetControl != null) {
                    BigDecimal yearBudgetAmt = yBudgetControl.getBigDecimal("budgetamt");
                    remainAmt = yearBudgetAmt.subtract(finalUseAmt);
                }
            } else if (ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(budgetControlType.getValue())) {    // 总预算
                remainAmt = budgetAmount.subtract(finalUseAmt);
            } else if (ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(budgetControlType.getValue())) {
                remainAmt = siamount.subtract(finalUseAmt);
            }

            this.getModel().setValue("remainamt",remainAmt);
            // The rate is set only for a positive budget, which avoids division by zero. For
            // example, 250 remaining of 1000 gives 0.25 at scale 10, and times 100 gives 25.
            if(budgetAmount.compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("remainrate",remainAmt.divide(budgetAmount,10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
        }
    }

    /**
     * Stores the control type, then fills reminder and control rates and amounts from whichever
     * control record that type uses. Each amount is the base times the rate percent, and zero when
     * the rate is not positive.
     */
    protected void loadMonitorData(DynamicObject tBudgetControl,DynamicObject yBudgetControl) {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if(project!= null) {
            ProBudgetCtrlEnums budgetControlType = ProBudgetControlHelper.getProjectBudgetControlType(project);
            this.getModel().setValue("probudgetctrl",budgetControlType.getValue());
            // The year figures are shown whenever a year record exists, whatever the control type.
            if(yBudgetControl != null) {
                this.getModel().setValue("budgetamt",yBudgetControl.getBigDecimal("budgetamt"));
                this.getModel().setValue("yearperformamt",yBudgetControl.getBigDecimal("usageamt"));
            }

            if(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType.getValue())) {  // 年度预算
                if(yBudgetControl != null) {
                    BigDecimal budgetAmt = (BigDecimal)this.getModel().getValue("budgetamt");
                    BigDecimal remindRate = yBudgetControl.getBigDecimal("remindrate");
                    BigDecimal controlRate = yBudgetControl.getBigDecimal("controlrate");

                    this.getModel().setValue("remindrate",remindRate);
                    this.getModel().setValue("controlrate",controlRate);

                    // Example: budgetamt 1000 with remindrate 80 gives 1000 × 0.8 = 800. Dividing
                    // by 100 always terminates, so no scale or rounding mode is needed.
                    this.getModel().setValue("remindamt",remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))) : BigDecimal.ZERO);
                    this.getModel().setValue("controlamt",controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))) : BigDecimal.ZERO);
                }
            } else if (ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(budgetControlType.getValue())) {    // 总预算
                if(tBudgetControl != null) {
                    // Under overall control the base is the item's budgetamount, taken from the
                    // total budget entry, as in loadBaseInfo.
                    BigDecimal budgetAmt = (BigDecimal)this.getModel().getValue("budgetamount");
                    BigDecimal remindRate = tBudgetControl.getBigDecimal("remindrate");
                    BigDecimal controlRate = tBudgetControl.getBigDecimal("controlrate");

                    this.getModel().setValue("remindrate",remindRate);
                    this.getModel().setValue("controlrate",controlRate);

                    this.getModel().setValue("remindamt",remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))) : BigDecimal.ZERO);
                    this.getModel().setValue("controlamt",controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))) : BigDecimal.ZERO);
                }
            } else if (ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(budgetControlType.getValue())) {    // 总年度预算
                if(tBudgetControl != null) {
                    // Under summed-year control the base is siamount, the sumbudamt value copied
                    // in loadBaseInfo.
                    BigDecimal budgetAmt = (BigDecimal)this.getModel().getValue("siamount");
                    BigDecimal remindRate = tBudgetControl.getBigDecimal("remindrate");
                    BigDecimal controlRate = tBudgetControl.getBigDecimal("controlrate");

                    this.getModel().setValue("remindrate",remindRate);
                    this.getModel().setValue("controlrate",controlRate);

                    this.getModel().setValue("remindamt",remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))) : BigDecimal.ZERO);
                    this.getModel().setValue("controlamt",controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))) : BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Clears the grid, then refills it from the effective execution records of this budget item,
     * newest operation time first. Each record maps to one row, and bizbillmark becomes the row's
     * bill type, which is later used as the form id to open.
     */
    protected void loadPerformData(Object budgetId) {
        this.getModel().deleteEntryData(ENTRY_PERFORMENTRY);

        DynamicObjectCollection performEntry = this.getModel().getEntryEntity(ENTRY_PERFORMENTRY);
        QFilter qFilter = new QFilter("probudget", QCP.equals, budgetId);
        qFilter.and(new QFilter("iseffect", QCP.equals, true));
        String selectProperties = String.join(",", "optype", "opaction", "bizbillname", "bizbillmark", "billno", "billname", "oriamount","oricurrency","currency", "amount", "bizuser", "optime", "billid");
        // Only the listed properties are loaded, so any field read below must appear in
        // selectProperties.
        DynamicObject[] performRecords = QueryDataServiceUtils.loadDyn("pmas_budgetexerecord", selectProperties, new QFilter[]{qFilter}, "optime desc");

        for(DynamicObject performRecord : performRecords) {
            DynamicObject newEntry = new DynamicObject(performEntry.getDynamicObjectType());
            newEntry.set("optype", performRecord.getString("optype"));
            newEntry.set("opaction", performRecord.getString("opaction"));
            newEntry.set("entrybilltype", performRecord.getString("bizbillmark"));
            newEntry.set("entrybilltypename", performRecord.getString("bizbillname"));
            newEntry.set("entrybillno", performRecord.getString("billno"));
            newEntry.set("entrybillname", performRecord.getString("billname"));
            newEntry.set("oricurrency",performRecord.getDynamicObject("oricurrency"));
            newEntry.set("oriamount",performRecord.getBigDecimal("oriamount"));
            newEntry.set("entrycurrency",performRecord.getDynamicObject("currency"));
            newEntry.set("entryamount", performRecord.getBigDecimal("amount"));
            newEntry.set("billoperator", performRecord.getDynamicObject("bizuser"));
            newEntry.set("billoperadate", performRecord.getDate("optime"));
            newEntry.set("entrybillid", performRecord.getLong("billid"));
            performEntry.add(newEntry);
        }
        // Rows were added to the collection directly, so the entry cache and the grid view are
        // refreshed explicitly to show them.
        this.getModel().updateEntryCache(performEntry);
        this.getView().updateView(ENTRY_PERFORMENTRY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // refresh only redraws the view from the current model without reloading data; close is
        // passed on to the parent view's close operation.
        if (StringUtils.equals("refresh", operateKey)) {
            this.getView().updateView();

        } else if (StringUtils.equals("close", operateKey)) {
            this.getView().getParentView().invokeOperation("close");
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_PERFORMENTRY);
        int rowIndex = event.getRowIndex();

        // Only the bill number column opens a form. The row's entrybilltype serves as the form id
        // and entrybillid as the primary key, shown modally in view status.
        if("entrybillno".equals(fieldName)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(entryEntity.get(rowIndex).get("entrybillid"));
            showParameter.setFormId(entryEntity.get(rowIndex).getString("entrybilltype"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Loads the overall control detail matching both this budget item and the project.
     */
    private DynamicObject getTotalBudgetControl(Object projectId, Long budgetId) {

        QFilter qFilter = new QFilter("budget", QCP.equals, budgetId);
        qFilter.and("project", QCP.equals, projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[] {qFilter});

    }

    private DynamicObject getYearBudgetControl(Object projectId, Long budgetId) {

        // With no budgetyear value, the current date supplies the year. The formatted yyyy string
        // is parsed to an int and matched against the year part of the record's year field.
        Object year = this.getModel().getValue("budgetyear");
        if(year == null) {
            year = new Date();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        int yearInt = Integer.parseInt(sdf.format(year));
        QFilter yearFilter = new QFilter("YEAR(year)", QCP.equals, yearInt);

        QFilter qFilter = new QFilter("budget", QCP.equals, budgetId);
        qFilter.and("project", QCP.equals, projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[] {qFilter, yearFilter});

    }
}
