/*
 * Drives a project budget bill form that serves income, expense and overall budgets, telling them
 * apart by the form id through getBudgetSourceType. New bills get their tree of budget items from
 * a previous stage, an overall or yearly budget, or a project-kind template, chosen in
 * changeProject, changeBudgetStage and checkProIsFirstBudget. Adjustment bills copy a previous
 * version in afterCreateNewData. Edits to amounts flow through propertyChanged, which rolls
 * amounts up the tree, recomputes stage and version differences and refreshes the footer via
 * setBudgetEntrySumRow. Operations that need user consent stash state in the page cache, show a
 * confirm box and finish in confirmCallBack or closedCallBack.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.EnableEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.param.BudgetExportParam;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 预算编制
 */
public class BudgetBillPlugin extends AbstractPmasBillPlugin implements UploadListener, BeforeF7SelectListener {


    /**
     * Result codes of isCurrentRowFromPre, built by adding to -1: adding 2 for an isprev row gives
     * 1, adding 1 for an ispres row gives 0, and adding both gives 2.
     */
    private static final int NOTPREVANDPRES = -1;
    private static final int ISFROMPRESTAGE = 0;
    private static final int ISFROMPREVERSION = 1;
    private static final int ISFROMPRESANDPREV= 2;

    /**
     * Operation keys compared with FormOperate.getOperateKey in beforeDoOperation and
     * afterDoOperation; several are also reused as confirm and close callback ids, so a key and
     * its callback id must stay equal.
     */
    private static final String ADDROW =  "addrow";
    private static final String ADDSUBORDINATE = "addsubordinate";
    private static final String DELETEROW = "deleterow";
    private static final String ADDBUDGET = "addbudget";
    private static final String MOVEENTRYUP =  "moveentryup";
    private static final String MOVEENTRYDOWN =  "moveentrydown";
    private static final String IMPORTEXCEL =  "importexcel";
    private static final String EXPORTEXCEL =  "exportexcel";
    private static final String IMPORTBUDGETITEM =   "importbudgetitem";//引入项目预算项
    private static final String IMPORTPARENTBUDGETITEM = "importparentbudgetitem";//引入上级预算
    private static final String IMPORTFROMTPL = "importfromtpl";//引入模板
    /**
     * Values of the "type" field: NEW marks a first-time bill and ADJUST a new version copied from
     * an existing bill through the adjustId parameter.
     */
    private static final String NEW = "NEW";
    private static final String ADJUST = "ADJUST";
    private static final String UPGRADE = "upgrade";
    private static final String DOWNGRADE = "downgrade";
    private static final String SAVE = "save";
    private static final String NAME =  "name";
    private static final String NUMBER = "number";
    /**
     * Callback id for the confirm box that deletes only the selected rows not carried over from a
     * previous stage, version or the overall budget.
     */
    private static final String DELETEROWCALLBACKID = "deleterowcallbackid";
    private static final String SELECTPARENTBUDGET = "selectparentbudget";
    private static final String BUDEGETNUMS = "budgetnums";

    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";

    /**
     * Filled only when an Excel export runs, listing the entry fields written, in the same order
     * as the headers from getHeader.
     */
    private String[] columnKeys = null;


    /**
     * Key of the attachment panel, used on both the old and the new bill when an adjustment copies
     * attachments across.
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";


    /**
     * Builds localized column headers shared by Excel import and export; the order (number, name,
     * parent name, amount, standard item, remark) must match the column keys those helpers read.
     */
    private String[] getHeader() {
        return new String[] {ResManager.loadKDString("预算项编码","BudgetBillPlugin_49",
                "pmgt-pmas-formplugin",new Object[0]),
                ResManager.loadKDString("预算项名称","BudgetBillPlugin_0",
                "pmgt-pmas-formplugin",new Object[0]),
                ResManager.loadKDString("上级名称","BudgetBillPlugin_1",
                "pmgt-pmas-formplugin",new Object[0]),
                ResManager.loadKDString("本阶段金额","BudgetBillPlugin_2",
                "pmgt-pmas-formplugin",new Object[0]),
                ResManager.loadKDString("标准预算项","BudgetBillPlugin_3",
                "pmgt-pmas-formplugin",new Object[0]),
                ResManager.loadKDString("备注","BudgetBillPlugin_4",
                "pmgt-pmas-formplugin",new Object[0])};
    }

    /**
     * Fills a freshly created bill: sets project, group and name, then either starts a NEW version
     * with a normalised year or, when adjustId is passed, rebuilds an ADJUST version from that
     * bill, copying amounts, dates, entries and attachments.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A non-null adjustId selects the adjustment branch below; the bill's own sourcetype also
        // picks which of the three forms the old bill is loaded from.
        Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId");
        //带出项目字段
        Object projectId = this.getView().getFormShowParameter().getCustomParam("projectId");
        // The model resolves the passed id into a project object, which is read back so later
        // steps can use its name, group and primary key.
        this.getModel().setValue("project",projectId);
        DynamicObject projectObj = (DynamicObject)this.getModel().getValue("project");
        String projectName ="";
        if(projectObj != null){
            // Only expense budgets cache whether the project has a valid overall budget;
            // propertyChanged later reads "existTotal" to decide whether budgetamount is copied
            // into itemtotalamount.
            if(StringUtils.equals(getBudgetSourceType(),BudgetSourceTypeEnum.OUT.getValue())){
                DynamicObject totalBudget = ProBudgetControlHelper.checkExistValidTotalBudget(Long.parseLong(projectObj.getPkValue().toString()));
                boolean existTotal = totalBudget != null;
                this.getView().getPageCache().put("existTotal",String.valueOf(existTotal));
            }

            // The localized project name starts the generated bill name; it stays empty when no
            // project is given.
            projectName = ((OrmLocaleValue)projectObj.get("name")).getLocaleValue();
            this.getModel().setValue("group",projectObj.get("group"));
        }
        // Picks the localized label for expense, income or overall budget; any sourcetype other
        // than OUT or IN falls to the overall label.
        Object sourceType = this.getModel().getValue("sourcetype");
        String formName;
        if(BudgetSourceTypeEnum.OUT.getValue().equals(sourceType)){
            formName = ResManager.loadKDString("支出预算","BudgetBillPlugin_5",
                    "pmgt-pmas-formplugin",new Object[0]);
        } else if(BudgetSourceTypeEnum.IN.getValue().equals(sourceType)){
            formName = ResManager.loadKDString("收入预算","BudgetBillPlugin_6",
                    "pmgt-pmas-formplugin",new Object[0]);
        }else{
            formName = ResManager.loadKDString("总体预算","BudgetBillPlugin_7",
                    "pmgt-pmas-formplugin",new Object[0]);
        }
        // New bill: type NEW and name "<project>-<label><version>". The adjustment branch first
        // assigns a freshly generated id, so the copied attachments have a primary key to attach
        // to.
        if(adjustId == null){
            this.getModel().setValue("type",NEW);
            // setScale(1) without a rounding mode only adds a decimal place; a version of 1
            // becomes "1.0" in the name, and a value with more than one nonzero decimal would
            // throw.
            BigDecimal version = ((BigDecimal)this.getModel().getValue("version")).setScale(1);
            this.getModel().setValue("name",String.format("%s-%s%s",
                    projectName,formName,version.toPlainString()));
            //只有总体预算没有年度
            if(!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)){
                // Snaps any chosen date to 1 January of its year, so two bills in the same year
                // compare equal on the year field.
                Date curBillDate = (Date)this.getModel().getValue("year");
                if(curBillDate != null){
                    LocalDate localDate = curBillDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        this.getModel().setValue("year",sdf.parse(localDate.getYear() + "-01-01"));
                    } catch (ParseException parseException) {
                        this.getView().showErrorNotification(ResManager.loadKDStringExt("日期转换错误，请联系管理员处理。",
                                "BudgetBillPlugin_8",
                                "pmgt-pmas-formplugin",new Object[0]));
                    }
                }
            }
        }else{
            //复制生成本阶段变更预算单
            this.getModel().setValue("id",ORM.create().genLongId(this.getModel().getDataEntityType()));
            this.getModel().setValue("type",ADJUST);
            // The old bill is loaded from the form matching this bill's sourcetype; anything not
            // OUT or IN is loaded as an overall budget.
            DynamicObject adjust;
            if(BudgetSourceTypeEnum.OUT.getValue().equals(sourceType)){
                adjust = BusinessDataServiceHelper.loadSingle(adjustId,"pmas_outbudget");
            }else if(BudgetSourceTypeEnum.IN.getValue().equals(sourceType)){
                adjust = BusinessDataServiceHelper.loadSingle(adjustId,"pmas_inbudget");
            }else{
                adjust = BusinessDataServiceHelper.loadSingle(adjustId,"pmas_totalbudget");
            }
            // The new version is the old one plus one, e.g. 2.0 becomes 3.0, and it is used both
            // for the version field and in the bill name.
            BigDecimal newversion = adjust.getBigDecimal("version").add(BigDecimal.ONE).setScale(1);
            BigDecimal amount = adjust.getBigDecimal("totalamount");
            BigDecimal presamount = adjust.getBigDecimal("presamount");
            // The previous version's total becomes prevamount and the starting totalamount;
            // presamount is carried over unchanged.
            this.getModel().setValue("prevamount", amount);
            this.getModel().setValue("presamount", presamount);
            this.getModel().setValue("totalamount", amount);
            // Stage change starts as old total minus previous-stage total, e.g. 500 - 400 = 100;
            // the totalamount handler keeps it current later.
            this.getModel().setValue("schangeamount", amount.subtract(presamount));
            this.getModel().setValue("budgetstage",adjust.get("budgetstage"));
            this.getModel().setValue("org",adjust.get("org"));
            this.getModel().setValue("version",newversion);
            this.getModel().setValue("name",String.format("%s-%s%s",
                    projectName,formName,newversion.toPlainString()));
            //拷贝年份
            if(!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)){
                // Expense and income bills keep the old year and refresh the year's approved
                // amount from the project investment figures.
                Date budgetYear = adjust.getDate("year");
                this.getModel().setValue("year",budgetYear);
                if(projectObj != null){
                    // The NEW budget type is passed even though this bill is an adjustment;
                    // afterBindData later compares the ADJUST figure with this stored value.
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(budgetYear,
                            Long.parseLong(projectObj.getPkValue().toString()), NEW);
                    this.getModel().setValue("totalyearamt",proInvestBudgetAmtMap.get("yearBudgetAppAmt"));
                }
            } else {
                // Overall budgets have no year, so the approved amount is looked up for the
                // current date and stored in proapprovalamt.
                if(projectObj != null){
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(new Date(),
                            Long.parseLong(projectObj.getPkValue().toString()), NEW);
                    this.getModel().setValue("proapprovalamt",proInvestBudgetAmtMap.get("proBudgetAppAmt"));
                }
                this.getModel().setValue("projectapplydate",adjust.getDate("projectapplydate"));
                Date planBeginDate = adjust.getDate("planbegindate");
                Date planEndDate = adjust.getDate("planenddate");

                // Plan dates from the latest checked project approval adjustment, ordered by
                // version descending, override the dates copied from the old bill.
                if(projectObj != null){
                    QFilter qFilter = new QFilter("pro", "=", Long.parseLong(projectObj.getPkValue().toString()));
                    qFilter.and("billstatus","=", StatusEnum.CHECKED.getValue());
                    DynamicObject[] proAdjustBills = QueryDataServiceUtils.loadDyn("pmas_pro_approvaladjust",String.join(",","planbegindate","planenddate"), new QFilter[]{qFilter}," version desc");
                    if(proAdjustBills.length > 0){
                        planBeginDate = proAdjustBills[0].getDate("planbegindate");
                        planEndDate = proAdjustBills[0].getDate("planenddate");
                    }
                }
                this.getModel().setValue("planbegindate",planBeginDate);
                this.getModel().setValue("planenddate",planEndDate);
            }
            //拷贝上一版本的所有明细
            DynamicObjectCollection entries =
                    adjust.getDynamicObjectCollection("treeentryentity");
            // Existing rows are cleared before the old bill's tree is copied in, so entries are
            // not doubled.
            this.getModel().deleteEntryData("treeentryentity");
            // Under the new budget control mode expense and overall bills refill through
            // fillCurBudgetEntry; income bills and projects under the older mode copy the old tree
            // directly.
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(projectId.toString()));
            if(isNew && !BudgetSourceTypeEnum.IN.getValue().equals(sourceType)){
                BudgetBillHelper.fillCurBudgetEntry(Long.parseLong(projectId.toString()),entries,true,this.getView());
            }else{
                BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(entries, false, true, this.getView(),
                        "treeentryentity", "budgetitemname", "budgetitemnum","descriptionentry","budgetitem");
            }
            // Must run after the tree is filled, because it matches the new rows by
            // projectbudgetitem to carry over parent budget data.
            this.fillParentBudgetByUpVersion();
            // 拷贝上一版本的附件到本版本
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            Object sourceBillId = adjust.getPkValue();
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL,
                    destinationFormId, destinationBillId, ATTACHMENTPANEL);
        }
        // Runs for both new and adjusted bills so amount column and total editability match the
        // rows now in the tree.
        this.setAmountEnable();
        // The currency comes from the project's approval record; if none is found the default
        // currency stays.
        if( projectObj != null) {
            DynamicObject[] pros = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "id,currencyfield",
                    new QFilter[]{new QFilter("pro", "=", projectObj.getPkValue())});
            if (pros != null && pros.length > 0) {
                this.getModel().setValue("currency", pros[0].get("currencyfield"));
            }
        }

    }

    /**
     * Refreshes which budgetamount cells and whether totalamount can be edited, based on the
     * current rows; called after every change that rebuilds the tree.
     */
    private void setAmountEnable(){
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                "budgetamount",this.getView());
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                "treeentryentity","totalamount");
    }

    /**
     * Expands the tree grid before binding and refreshes the model cache so the grid shows every
     * level of the copied or loaded rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeEntryGrid  grid = this.getControl("treeentryentity");
        grid.setCollapse(false);
        this.getModel().updateCache();
    }

    /**
     * Sets visibility, captions and locked amounts for the loaded bill, then refreshes the footer
     * totals; it runs for both new and existing bills.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object sourceType = this.getModel().getValue("sourcetype");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // Bills opened for viewing or editing need their amount editability recomputed, since
        // afterCreateNewData did not run for them.
        if(!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            //编辑状态时
            if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) && project != null){
                // Remembers the project the bill was opened with; isExistNoCheckedBudgets compares
                // against this id in edit status.
                this.getPageCache().put("defaultProjectid",project.getPkValue().toString());
            }
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                    "budgetamount",this.getView());
            BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                    "treeentryentity","totalamount");
        }
        Object value = this.getModel().getValue("type");
        // Adjustments lock stage, project and the version fields and hide template and Excel
        // import; new bills hide the version comparison fields instead.
        if(ADJUST.equals(value.toString())){
            getView().setEnable(Boolean.FALSE, "budgetstage","project","vchangeamount","prevamount"
                    ,"viamount","vichangeamount");
            this.getView().setVisible(Boolean.FALSE,"sichangeamount","fromtpl", "importexcel");
        }else{
            this.getView().setVisible(Boolean.FALSE,"vchangeamount","prevamount","sichangeamount"
                    ,"viamount","vichangeamount");
        }
        if(project != null){
            DynamicObject budgetStage = (DynamicObject)this.getModel().getValue("budgetstage");
            // A checked bill of an earlier stage controls whether previous-stage amounts are
            // shown; "hasPreBudgetStage" records the outcome in the page cache.
            DynamicObject preBudgetStage = this.getPreBudgetStage(project,budgetStage);
            if(preBudgetStage == null){
                this.getView().setVisible(Boolean.FALSE,"presamount","schangeamount","siamount");
                this.getPageCache().put("hasPreBudgetStage","false");
            } else {
                this.setPreBudgetName(preBudgetStage,null);
                this.getView().setVisible(Boolean.FALSE, "fromtpl", "importexcel");
                this.getView().setVisible(Boolean.TRUE, "sichangeamount");
                this.getPageCache().put("hasPreBudgetStage","true");
            }
            //加载项目详情中立项金额
            String budgetType = StringUtils.equals(ADJUST,(String)this.getModel().getValue("type")) ? ADJUST : NEW;
            if(!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)){
                Object year =  this.getModel().getValue("year");
                if(year != null){
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt((Date)year,
                            Long.parseLong(project.getPkValue().toString()), budgetType);
                    BigDecimal yearBudgetAppAmt = proInvestBudgetAmtMap.get("yearBudgetAppAmt");
                    if(StringUtils.equals(ADJUST,budgetType)){
                        //调整控制金额变化
                        BigDecimal totalYearAmt = (BigDecimal)this.getModel().getValue("totalyearamt");
                        // For adjustments a positive approved amount that differs from the stored
                        // totalyearamt triggers a tip that the value was updated automatically.
                        if(yearBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0 && yearBudgetAppAmt.compareTo(totalYearAmt) != 0){
                            this.getView().showTipNotification(ResManager.loadKDString("项目年度立项金额已发生调整，系统已自动更新。","BudgetBillPlugin_9",
                                    "pmgt-pmas-formplugin",new Object[0]));
                        }
                    }
                    // A positive approved amount overwrites totalyearamt and locks it; a zero
                    // amount leaves the field editable for manual entry.
                    if(yearBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0){
                        this.getModel().setValue("totalyearamt",yearBudgetAppAmt);
                        this.getView().setEnable(Boolean.FALSE, "totalyearamt");
                    }
                }
            }else{
                // Overall budgets use project-level approval amounts, again looked up for today's
                // date, with the same notify, overwrite and lock rule.
                Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(new Date(),
                        Long.parseLong(project.getPkValue().toString()),budgetType);
                BigDecimal proBudgetAppAmt = proInvestBudgetAmtMap.get("proBudgetAppAmt");
                if(StringUtils.equals(ADJUST,budgetType)){
                    //调整控制金额变化
                    BigDecimal proApprovalAmt = (BigDecimal)this.getModel().getValue("proapprovalamt");
                    if(proBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0 && proBudgetAppAmt.compareTo(proApprovalAmt) != 0){
                        this.getView().showTipNotification(ResManager.loadKDString("项目立项金额已发生调整，系统已自动更新。","BudgetBillPlugin_10",
                                "pmgt-pmas-formplugin",new Object[0]));
                    }
                    // Overall adjustments hide both stage change columns.
                    this.getView().setVisible(Boolean.FALSE,"sichangeamount","schangeamount");
                }
                if(proBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0){
                    this.getModel().setValue("proapprovalamt",proBudgetAppAmt);
                    this.getView().setEnable(Boolean.FALSE, "proapprovalamt");
                }
            }
            // Loads the parent project's budget figures into the model; only done when a project
            // is selected.
            BudgetBillHelper.setParentBudgetAmount(project,this.getModel());
        }
        // Footer totals are rebuilt last so they reflect any values set above.
        this.setBudgetEntrySumRow();
    }

    /**
     * Reacts to field edits; only the first ChangeData is read, so for multi-row changes rowIndex
     * and the old and new values come from the first entry alone.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // Stage and sourcetype are read before the switch; the "year" and date branches rely on
        // them.
        DynamicObject budgetStage = (DynamicObject)this.getModel().getValue("budgetstage");
        Object sourceType = this.getModel().getValue("sourcetype");
        switch (name) {
            // A chosen budget item fills the row's name and number only when those are blank, so
            // typed-in values are not overwritten.
            case "budgetitem":
                DynamicObject budgetItem = (DynamicObject) this.getModel().getValue("budgetitem", rowIndex);
                if (budgetItem != null) {
                    //修改预算项名称
                    String budgetItemName = (String) this.getModel().getValue("budgetitemname", rowIndex);
                    if (StringUtils.isEmpty(budgetItemName)) {
                        this.getModel().setValue("budgetitemname", budgetItem.getString("name"), rowIndex);
                    }
                    //修改预算项编码
                    String budgetItemNum = (String) this.getModel().getValue("budgetitemnum", rowIndex);
                    if (StringUtils.isEmpty(budgetItemNum)) {
                        this.getModel().setValue("budgetitemnum", budgetItem.getString("number"), rowIndex);
                    }
                }
                break;
            case "budgetitemname":
                // Duplicate names are rejected by writing back the previous value, which fires
                // this handler again with a name that passes the check.
                boolean isRepeat = BudgetEntryOperateHelper.checkNameIsRepeat(rowIndex, "treeentryentity", "budgetitemname", this.getView());
                if (isRepeat) {
                    this.getModel().setValue("budgetitemname",changeData.getOldValue(),rowIndex);
                }
                break;
            // After a total change both rollups are recalculated and the footer is refreshed.
            case "itemtotalamount":
                BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","itemtotalamount");
                BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","budgetamount");
                this.setBudgetEntrySumRow();
                break;
            // A budget amount edit updates parent rollups, the bill total and the stage or version
            // change columns of that row; it does nothing while no project is selected.
            case "budgetamount":
                if (null == this.getModel().getValue("project")) {
                    break;
                }
                DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                BigDecimal amount = (BigDecimal) newValue;
                // For expense bills whose cached "existTotal" is "false", the row's
                // itemtotalamount mirrors budgetamount; a missing cache entry skips this.
                if (StringUtils.equals(getBudgetSourceType(), BudgetSourceTypeEnum.OUT.getValue())) {
                    String existTotalStr = this.getView().getPageCache().get("existTotal");
                    if (StringUtils.isNotEmpty(existTotalStr) && !Boolean.parseBoolean(existTotalStr)) {
                        this.getModel().setValue("itemtotalamount", amount, rowIndex);
                    }
                }
                // Both columns are rolled up before calculateTotalAmt reads budgetamount, so the
                // bill total includes the new value.
                BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(), "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(), "treeentryentity", "itemtotalamount");

                // The header total is set from the tree; setting totalamount in turn fires its own
                // branch below, which recomputes schangeamount and vchangeamount.
                BigDecimal totalAmt = BudgetEntryOperateHelper.calculateTotalAmt(this.getView(), "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmt, this.getView(), "totalamount");
                //修改预算金额之后,联动修改变更金额字段(sichangeamount, vichangeamount)
                BigDecimal siamount = (BigDecimal) getModel().getValue("siamount", rowIndex);
                BigDecimal viamount = (BigDecimal) getModel().getValue("viamount", rowIndex);
                // Decides whether the row, or its nearest flagged ancestor, came from a previous
                // stage or version, which selects which change columns apply.
                int isFromPre = isCurrentRowFromPre(rowIndex);
                Object value = this.getModel().getValue("type");
                if (NEW.equals(value.toString())) {
                    // An unflagged row only gets a stage change when the project already has a
                    // valid budget; e.g. amount 120 against siamount 100 sets sichangeamount to
                    // 20.
                    if (isFromPre == NOTPREVANDPRES) {
                        DynamicObject[] existedProBudgets = isExistBudgetCurProject(project);
                        if (existedProBudgets != null && existedProBudgets.length > 0) {
                            //本阶段金额(预算金额) - 上级阶段金额 siamount
                            this.getModel().setValue("sichangeamount", amount.subtract(siamount), rowIndex);
                            BudgetEntryOperateHelper.calculateBalance(this.getView(), "treeentryentity",
                                    "sichangeamount", "budgetamount", "siamount");
                        }
                    }

                    // Rows carried over from the previous stage, alone or with a previous version,
                    // always get the stage change recomputed.
                    if (isFromPre == ISFROMPRESTAGE || isFromPre == ISFROMPRESANDPREV) {
                        this.getModel().setValue("sichangeamount", amount.subtract(siamount), rowIndex);
                        BudgetEntryOperateHelper.calculateBalance(this.getView(), "treeentryentity",
                                "sichangeamount", "budgetamount", "siamount");
                    }
                }
                // Adjustments update both differences: against the previous version (viamount) and
                // against the previous stage (siamount).
                if (ADJUST.equals(value.toString())) {
                    this.getModel().setValue("vichangeamount", amount.subtract(viamount), rowIndex);
                    BudgetEntryOperateHelper.calculateBalance(this.getView(), "treeentryentity",
                            "vichangeamount", "budgetamount", "viamount");
                    this.getModel().setValue("sichangeamount", amount.subtract(siamount), rowIndex);
                    BudgetEntryOperateHelper.calculateBalance(this.getView(), "treeentryentity",
                            "sichangeamount", "budgetamount", "siamount");
                }
                this.setBudgetEntrySumRow();
                break;
                //修改本阶段总金额，重新设置变更金额
            case "totalamount":
                // Both header differences follow the new total, e.g. total 500, presamount 400 and
                // prevamount 450 give schangeamount 100 and vchangeamount 50.
                BigDecimal total = (BigDecimal)newValue;
                BigDecimal prev = (BigDecimal)this.getModel().getValue("prevamount");
                BigDecimal pres = (BigDecimal)this.getModel().getValue("presamount");
                this.getModel().setValue("schangeamount",total.subtract(pres));
                this.getModel().setValue("vchangeamount",total.subtract(prev));
                break;
            // Changing the project with rows present asks for confirmation first; the new value is
            // already in the model, so the old and new ids are cached for confirmCallBack to apply
            // or revert.
            case "project":
                //查询当前单据已有明细
                int rowCount = this.getModel().getEntryRowCount("treeentryentity");
                if(rowCount > 0){
                    this.getView().showConfirm(ResManager.loadKDString("切换项目将清空所有明细数据，且无法恢复，是否确定切换？","BudgetBillPlugin_11",
                            "pmgt-pmas-formplugin",new Object[0]),
                            MessageBoxOptions.YesNo,ConfirmTypes.Default,
                            new ConfirmCallBackListener("project",this));
                    String newProject = null;
                    String oldProject = null;
                    if(newValue != null){
                        DynamicObject pro = (DynamicObject) newValue;
                        newProject = pro.getPkValue().toString();
                    }
                    if(oldValue != null){
                        DynamicObject pro = (DynamicObject) oldValue;
                        oldProject = pro.getPkValue().toString();
                    }
                    // Ids are stored as strings, null when the side is empty; confirmCallBack
                    // reloads them from bd_project.
                    this.getPageCache().put("newproject",newProject);
                    this.getPageCache().put("oldproject",oldProject);
                } else {
                    // With an empty tree the switch applies at once, and "existTotal" is
                    // recomputed for the new project, or set to false when the project was
                    // cleared.
                    changeProject(newValue);
                    // 自动引入项目预算项控制判断
                    boolean existTotal = false;
                    if (newValue != null) {
                        DynamicObject pro = (DynamicObject) newValue;
                        //判断当前项目是否存在有效的总体预算单据
                        DynamicObject proTotalBudgets = ProBudgetControlHelper.checkExistValidTotalBudget(Long.parseLong(pro.getPkValue().toString()));
                        existTotal = proTotalBudgets != null;
                    }
                    this.getView().getPageCache().put("existTotal", String.valueOf(existTotal));
                }
                break;
            // Changing the stage with rows present follows the same pattern as project: confirm,
            // cache both stage ids, and finish in confirmCallBack.
            case "budgetstage":
                int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
                if(entryRowCount > 0 ){
                    this.getView().showConfirm(ResManager.loadKDString("切换预算阶段将清空预算明细中现有数据且不可恢复，是否确定切换？","BudgetBillPlugin_12",
                            "pmgt-pmas-formplugin",new Object[0]),
                            MessageBoxOptions.YesNo,ConfirmTypes.Default,
                            new ConfirmCallBackListener("budgetstage",this));
                    String oldStage = null;
                    String newStage = null;
                    if(oldValue != null){
                        DynamicObject stage =  (DynamicObject) oldValue;
                        oldStage = stage.getPkValue().toString();
                    }
                    if(newValue != null){
                        DynamicObject stage =  (DynamicObject) newValue;
                        newStage = stage.getPkValue().toString();
                    }
                    this.getPageCache().put("oldstage",oldStage);
                    this.getPageCache().put("newstage",newStage);
                } else {
                    changeBudgetStage(newValue);
                }
                break;
            // A new year is rejected if a valid bill already exists for the same project, stage,
            // year and sourcetype, or if it is earlier than the project's latest valid bill year.
            case "year":
                if (newValue != null){
                    Date budgetYear = (Date)newValue;
                    if(budgetYear == null){
                        return;
                    }
                    DynamicObject projectObj = (DynamicObject)this.getModel().getValue("project");
                    if(projectObj != null){
                        // Clearing the year after the error fires this handler again with null,
                        // which the outer null check ignores.
                        DynamicObject projectBudget = gainIsValidProBudget(projectObj,budgetYear,budgetStage);
                        if(projectBudget != null){
                            this.getView().showErrorNotification(ResManager.loadKDStringExt("当前项目和项目阶段下，已存在该年度的预算编制，请重新选择年度。",
                                    "BudgetBillPlugin_13",
                                    "pmgt-pmas-formplugin",new Object[0]));
                            this.getModel().setValue("year",null);
                            return;
                        }
                        //当前项目不允许编制小于历史年度的预算，前后预算需保持年度连贯
                        String errorMsg = checkHisBudget(projectObj,budgetYear,"changeYear");

                        if(StringUtils.isNotBlank(errorMsg)){
                            this.getView().showErrorNotification(errorMsg);
                            this.getModel().setValue("year",null);
                            return;
                        }
                        Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(budgetYear,
                                Long.parseLong(projectObj.getPkValue().toString()), NEW);
                        this.getModel().setValue("totalyearamt",proInvestBudgetAmtMap.get("yearBudgetAppAmt"));
                        // The approved-amount field stays editable only when the lookup returns
                        // zero; a positive amount is locked in.
                        this.getView().setEnable(proInvestBudgetAmtMap.get("yearBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0,"totalyearamt");
                        if(budgetStage == null){
                            return;
                        } else {
                            //年度变化需要重新引入对应年度上一阶段数据
                            this.checkProIsFirstBudget(budgetStage);
                            this.setAmountEnable();
                        }
                    }
                }
                break;
            // Only overall budgets carry plan dates; a start after the end clears the date just
            // entered.
            case "planbegindate":
                //判断计划开始日期和计划完成日期时间
                if(StringUtils.equals(BudgetSourceTypeEnum.TOTAL.getValue(),sourceType.toString())){
                    Object planEndDateObj = this.getModel().getValue("planenddate");
                    if(newValue != null && planEndDateObj != null){
                        Date planEndDate = (Date)planEndDateObj;
                        Date planBeginDate = (Date)newValue;
                        if(planBeginDate.after(planEndDate)){
                            this.getView().showErrorNotification(ResManager.loadKDStringExt("计划完成日期不得小于计划开始日期。",
                                    "BudgetBillPlugin_14",
                                    "pmgt-pmas-formplugin",new Object[0]));
                            this.getModel().setValue("planbegindate",null);
                        }
                    }
                }
                break;
            // Mirror of the start-date check, clearing the end date instead when it would fall
            // before the start.
            case "planenddate":
                //判断计划开始日期和计划完成日期时间
                if(StringUtils.equals(BudgetSourceTypeEnum.TOTAL.getValue(),sourceType.toString())){
                    Object planBeginDateObj = this.getModel().getValue("planbegindate");
                    if(newValue != null && planBeginDateObj != null){
                        Date planBeginDate = (Date)planBeginDateObj;
                        Date planEndDate = (Date)newValue;
                        if(planBeginDate.after(planEndDate)){
                            this.getView().showErrorNotification(ResManager.loadKDStringExt("计划完成日期不得小于计划开始日期。",
                                    "BudgetBillPlugin_14",
                                    "pmgt-pmas-formplugin",new Object[0]));
                            this.getModel().setValue("planenddate",null);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A selected stage loads previous-stage data or first-budget rows; a cleared stage zeroes the
     * three header amounts, empties the tree and resets captions to the generic label.
     */
    private void changeBudgetStage(Object newValue){
        if(newValue != null){
            DynamicObject budgetStage = (DynamicObject) newValue;
            this.checkProIsFirstBudget(budgetStage);
        }else{
            this.getModel().setValue("prevamount", BigDecimal.ZERO);
            this.getModel().setValue("presamount", BigDecimal.ZERO);
            this.getModel().setValue("totalamount", BigDecimal.ZERO);
            this.getModel().deleteEntryData("treeentryentity");
            this.setPreBudgetName(null,null);
        }
        setAmountEnable();
    }

    /**
     * Initialises the bill for a newly chosen project: year check, approved amounts,
     * unchecked-bill check, default stage with its rows, currency, group and plan dates. A null
     * project resets all of these instead.
     */
    private void changeProject(Object newValue){
        Object sourceType = this.getModel().getValue("sourcetype");
        // 初始化项目部分字段信息
        if(newValue != null){
            DynamicObject projectObj = (DynamicObject) newValue;
            if(!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)){
                //判断当前项目不允许编制小于历史年度的预算
                Date budgetYear = (Date) this.getModel().getValue("year");
                if(budgetYear != null){
                    // An earlier year than existing valid bills clears the project; that change
                    // re-enters propertyChanged with null and resets the form through the branch
                    // below.
                    String errorMsg = checkHisBudget(projectObj,budgetYear,"changeProject");
                    if(StringUtils.isNotBlank(errorMsg)){
                        this.getView().showErrorNotification(errorMsg);
                        this.getModel().setValue("project",null);
                        return;
                    }
                }
                if(budgetYear != null){
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(budgetYear,
                            Long.parseLong(projectObj.getPkValue().toString()), NEW);
                    this.getModel().setValue("totalyearamt",proInvestBudgetAmtMap.get("yearBudgetAppAmt"));
                    this.getView().setEnable(proInvestBudgetAmtMap.get("yearBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0,"totalyearamt");
                }
            }else{
                Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(new Date(),
                        Long.parseLong(projectObj.getPkValue().toString()),NEW);
                this.getModel().setValue("proapprovalamt",proInvestBudgetAmtMap.get("proBudgetAppAmt"));
                this.getView().setEnable(proInvestBudgetAmtMap.get("proBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0,"proapprovalamt");
            }

            // Throws KDBizException, aborting the rest of this method, when the project has
            // unchecked bills of this type and the form is not in edit status.
            this.isExistNoCheckedBudgets(projectObj,this.getView().getFormShowParameter().getStatus());
            // Sets the default stage quietly and then calls changeBudgetStage, which loads the
            // matching rows.
            this.setDefaultBudgetStage(projectObj);
            // Only the first approval record for the project is used to fill currency, group,
            // apply date and plan dates.
            DynamicObject[] pros = QueryDataServiceUtils.loadDyn("pmas_pro_approval",
                    "id,kind,currencyfield,planbegindate,planenddate,projectapplydate",
                    new QFilter[]{new QFilter("pro", "=", projectObj.getPkValue())});
            if(pros != null && pros.length > 0){
                this.getModel().setValue("currency",pros[0].get("currencyfield"));
                this.getModel().setValue("group",pros[0].get("kind"));
                this.getModel().setValue("projectapplydate",pros[0].get("projectapplydate"));
                Object planBeginDate = pros[0].get("planbegindate");
                Object planEndDate = pros[0].get("planenddate");
                QFilter qFilter = new QFilter("pro", "=", Long.parseLong(projectObj.getPkValue().toString()));
                qFilter.and("billstatus","=", StatusEnum.CHECKED.getValue());
                DynamicObject[] proAdjustBills = QueryDataServiceUtils.loadDyn("pmas_pro_approvaladjust",String.join(",","planbegindate","planenddate"), new QFilter[]{qFilter}," version desc");
                if(proAdjustBills.length > 0){
                    planBeginDate = proAdjustBills[0].get("planbegindate");
                    planEndDate = proAdjustBills[0].get("planenddate");
                }
                this.getModel().setValue("planbegindate",planBeginDate);
                this.getModel().setValue("planenddate",planEndDate);
            }
        } else {
            // Clearing the project restores the org's default currency, so org must already be set
            // on the bill.
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            this.getModel().setValue("currency", CurrencyHelper.getCurrency((Long)org.getPkValue()));
            // The stage is cleared in init mode so its own change handler and confirmation are not
            // triggered; updateView then shows the cleared value.
            this.getModel().beginInit();
            this.getModel().setValue("budgetstage",null);
            this.getModel().endInit();
            this.getView().updateView("budgetstage");
            this.getModel().setValue("group",null);
            this.getModel().deleteEntryData("treeentryentity");
            this.getModel().setValue("totalyearamt", BigDecimal.ZERO);
            if(BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)){
                this.getModel().setValue("proapprovalamt",BigDecimal.ZERO);
            }
            this.getModel().setValue("prevamount", BigDecimal.ZERO);
            this.getModel().setValue("presamount", BigDecimal.ZERO);
            this.getModel().setValue("totalamount", BigDecimal.ZERO);
            this.getModel().setValue("projectapplydate",null);
            this.getModel().setValue("planbegindate",null);
            this.getModel().setValue("planenddate",null);
        }

        this.setAmountEnable();

    }

    /**
     * Returns a message when the project's latest valid bill is from a later year than budgetYear,
     * otherwise null; e.g. a latest bill for year Y+1 blocks choosing year Y, while year Y or
     * later passes.
     */
    private String checkHisBudget(DynamicObject projectObj,Date budgetYear,String changeProperty){
        String errorMsg = null;
        // The query is ordered by stage number then year, both descending, and limited to one row,
        // so index 0 is taken as the latest bill; changeProperty is not used in the check.
        DynamicObject[] existBudgets = isExistBudgetCurProject(projectObj);
        if (existBudgets.length > 0) {
            //最大年度
            DynamicObject existBudget = existBudgets[0];
            Date validDate = existBudget.getDate("year");
            if (validDate != null) {
                LocalDate localDate =
                        validDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate budgeDate =
                        budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                int validYear = localDate.getYear();
                int selectYear = budgeDate.getYear();
                if(validYear > selectYear){
                    errorMsg = String.format(
                            ResManager.loadKDStringExt("当前项目已存在%1$s年的预算编制数据，不允许编制小于该年度的预算，请重新选择项目或年度。",
                            "BudgetBillPlugin_15",
                            "pmgt-pmas-formplugin",new Object[0]),validYear);
                }

            }
        }
        return errorMsg;
    }

    /**
     * 获取项目是否存在有效的预算单据
     * @param projectObj
     * @param budgetYear
     * @param budgetStage
     * @return
     */
    private DynamicObject gainIsValidProBudget(DynamicObject projectObj, Date budgetYear,DynamicObject budgetStage){
        // Returns the first valid bill for the same project, year, stage and sourcetype, fully
        // loaded; it returns null when either year or stage is missing.
        DynamicObject budget = null;
        if(budgetYear != null && budgetStage != null){
            DynamicObject[] budgetBills = null;
            QFilter filter = new QFilter("project", "=", Long.parseLong(projectObj.getPkValue().toString()));
            LocalDate localDate = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // Filters on the year part of the stored date, so any date in the same calendar year
            // matches.
            filter.and("YEAR(year)","=", localDate.getYear());
            filter.and("budgetstage", "=", Long.parseLong(budgetStage.getPkValue().toString()));
            filter.and("isvalid", "=", true);
            filter.and("sourcetype","=",this.getBudgetSourceType());
            budgetBills = QueryDataServiceUtils.loadDyn("pmas_budget", "id",
                    new QFilter[] { filter });
            if(budgetBills.length > 0){
                budget = BusinessDataServiceHelper.loadSingle(budgetBills[0].getPkValue(),"pmas_budget");
            }
        }
        return budget;
    }
    /**
     * Looks for bills of this project and sourcetype whose status is not checked; finding any
     * blocks the selection unless the form is in edit status.
     */
    private void isExistNoCheckedBudgets(DynamicObject projectObj,OperationStatus operationStatus){
        //判断当前选中项目是否已存在未审核的预算单据
        QFilter proFilter = new QFilter("project","=",projectObj.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype","=",this.getBudgetSourceType());
        QFilter statusFilter = new QFilter("billstatus","!=",StatusEnum.CHECKED.getValue());
        DynamicObject[] noCheckedProBudgets = QueryDataServiceUtils.loadDyn("pmas_budget","id",
                new QFilter[] {proFilter,typeFilter,statusFilter});
        if(noCheckedProBudgets != null && noCheckedProBudgets.length > 0){
            //非修改状态下不允许选择存在未审核预算的项目
            if(!OperationStatus.EDIT.equals(operationStatus)){
                throw new KDBizException(String.format(ResManager.loadKDString("项目“%1$s”存在未审核的预算数据，请重新选择。",
                        "BudgetBillPlugin_17", "pmgt-pmas-formplugin", new Object[0]), projectObj.getString("name")));
            }else{
                String defaultProjectid = this.getPageCache().get("defaultProjectid");
                if(StringUtils.equals(defaultProjectid,projectObj.getString("id"))){
                    return;
                }
            }

        }
    }
    /**
     * 判断当前项目当前所选预算阶段是否需要引入上一阶段预算
     * 支出项目/收入项目
     * 1、判断当前项目是否已存在有效的单据，如果不存在则为首次编制不需要引入上一阶段预算
     * 2、是否是首期编制：是，不显示上一阶段金额信息
     * 3、根据所选阶段的序号信息，查询项目预算中当前阶段的上一阶段的数据
     * 4、是则按照上一阶段预算初始化填写预算单据明细信息
     * @param budgetStage 当前选中预算阶段
     */
    private void checkProIsFirstBudget(DynamicObject budgetStage) {

        // Adjustments keep the rows copied from the previous version, so stage-based loading is
        // skipped.
        Object value = this.getModel().getValue("type");
        if(ADJUST.equals(value.toString())){
            return;
        }
        DynamicObject pro = (DynamicObject) this.getModel().getValue("project");
        // With an existing valid bill the latest one is the reference: template and Excel import
        // are hidden and its rows are copied into this bill.
        DynamicObject[] existedProBudgets = isExistBudgetCurProject(pro);
        if(existedProBudgets != null && existedProBudgets.length > 0){
            this.getView().setVisible(Boolean.FALSE,"fromtpl","importexcel");
            DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(existedProBudgets[0].getPkValue(),"pmas_budget");
            DynamicObject preBudgetStage = preBudget.getDynamicObject("budgetstage");
            if(preBudgetStage != null){
                // Stage order is compared through seqno, the stage's sequence number.
                long preBudgetStageNo = preBudgetStage.getLong("seqno");
                long budgetStageNo = budgetStage.getLong("seqno");

                // Overall budgets must pick a stage strictly after the reference, e.g. reference
                // seqno 3 rejects 3 and accepts 4.
                if(BudgetSourceTypeEnum.TOTAL.getValue().equals(this.getBudgetSourceType())){
                    //总体预算不判断年度信息和上一阶段是否在同一个年度
                    if(budgetStageNo <= preBudgetStageNo){
                        throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                "BudgetBillPlugin_18", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                    }
                }else{
                    //支出和收入预算判断年份信息
                    Date budgetYear = (Date)this.getModel().getValue("year");
                    Date validDate = preBudget.getDate("year");
                    // For yearly bills in the reference year the stage must be strictly later; in
                    // a later year the same stage is allowed but not an earlier one, e.g.
                    // reference 3 accepts 3 next year but rejects 2.
                    if(validDate != null && budgetYear != null){
                        int selectYear = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        int validYear = validDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        if(selectYear == validYear){
                            if(budgetStageNo <= preBudgetStageNo){
                                throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                        "BudgetBillPlugin_18", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                            }
                        }else if(selectYear > validYear){
                            if(budgetStageNo < preBudgetStageNo){
                                throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                        "BudgetBillPlugin_18", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                            }
                        }

                    }
                }

                // Copies the reference bill's rows into the grid; only reached when no exception
                // was thrown above.
                EntryGrid budgetOutEntry = this.getControl("treeentryentity");
                BudgetBillHelper.setBudgetEntryByPreStage(preBudget, this.getView(),
                        budgetOutEntry);
                // Overall budgets set captions without a year; yearly ones pass the reference year
                // so setPreBudgetName can hide the columns when years differ.
                if(BudgetSourceTypeEnum.TOTAL.getValue().equals(this.getBudgetSourceType())){
                    this.setPreBudgetName(preBudgetStage,null);
                } else {
                    this.setPreBudgetName(preBudgetStage,preBudget.getDate("year"));
                }

            }
        }else{
            // No valid bill exists yet, so this is the first bill and the rows come from control
            // data, another budget or the template.
            this.setFirstBudgetEntry(pro);
        }
    }

    /**
     * Returns at most one valid bill of this project and sourcetype, the one with the highest
     * stage number and, for yearly bills, the latest year.
     */
    private DynamicObject[] isExistBudgetCurProject(DynamicObject project){
        //判断当前项目是否已存在其他年份或者预算阶段的预算单据
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype","=",this.getBudgetSourceType());
        // The "1" string of DefaultEnum.YES is compared against the boolean isvalid field.
        QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
        if(BudgetSourceTypeEnum.TOTAL.getValue().equals(this.getBudgetSourceType())){
            return QueryDataServiceUtils.loadDyn("pmas_budget", "id",
                    new QFilter[] { proFilter,typeFilter,validFilter },"budgetstage.seqno desc",1);
        }else{
            return QueryDataServiceUtils.loadDyn("pmas_budget", "id,year",
                    new QFilter[] { proFilter,typeFilter,validFilter },"budgetstage.seqno desc,year desc",1);
        }
    }

    /**
     * 首次编制时填充预算明细
     * @param project
     */
    private void setFirstBudgetEntry(DynamicObject project) {
        // Previous-stage columns are hidden and the tree cleared before any source is tried, so a
        // failed lookup leaves an empty tree.
        this.getView().setVisible(Boolean.FALSE,"presamount","schangeamount","siamount");
        this.getView().setVisible(Boolean.FALSE, "sichangeamount");
        this.getModel().deleteEntryData("treeentryentity");
        if(project == null){
            return;
        }
        // Under the new control mode rows come from fillCurBudgetEntry and the total is the sum of
        // top-level rows, e.g. roots of 100 and 50 give 150.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
        if(isNew){
            BudgetBillHelper.fillCurBudgetEntry(Long.parseLong(project.getPkValue().toString()), null,
                    false,this.getView());
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                    "budgetamount", this.getView());

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            BigDecimal totalAmt = BigDecimal.ZERO;
            if (!entryEntity.isEmpty()) {
                totalAmt = entryEntity.stream()
                        .filter(o -> o.getLong("pid") == 0L)
                        .map(o -> o.getBigDecimal("budgetamount")).reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
            }
            BudgetEntryOperateHelper.setTotalAmount(totalAmt, this.getView(), "totalamount");
            BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                    "treeentryentity", "totalamount");

            setBudgetEntrySumRow();
        }else{
            // Older control mode: expense bills start from the overall budget, overall bills from
            // the latest yearly expense budget, and income bills from the project-kind template.
            if(BudgetSourceTypeEnum.OUT.getValue().equals(this.getBudgetSourceType())){
                fillEntryByTotalBudget(project);
            }else if(BudgetSourceTypeEnum.TOTAL.getValue().equals(this.getBudgetSourceType())){
                fillEntryByYearBudget(project);
            }else{
                this.fillEntryByProTemplate(project);
            }
        }

    }

    /**
     * 根据当前项目最新的有效支出预算带出明细
     * @param projectObj
     */
    private void fillEntryByYearBudget(DynamicObject projectObj) {
        // Copies the tree of the project's latest valid expense budget, ordered by stage number
        // then year, falling back to the template when none exists.
        if(projectObj != null){
            //查询项目年度预算
            QFilter qFilter = new QFilter("project","=",Long.parseLong(projectObj.getPkValue().toString()));
            qFilter.and("sourcetype","=", BudgetSourceTypeEnum.OUT.getValue());
            QFilter statusQFilter = new QFilter("isvalid","=", DefaultEnum.YES.getValue());
            DynamicObject[] yearBudgets = QueryDataServiceUtils.loadDyn("pmas_outbudget","id",
                    new QFilter[]{qFilter,statusQFilter},"budgetstage.seqno desc,year desc",1);
            if(yearBudgets.length != 0){
                DynamicObject yearBudget = BusinessDataServiceHelper.loadSingle(yearBudgets[0].getPkValue(), "pmas_outbudget");
                DynamicObjectCollection budgetEntry =
                        yearBudget.getDynamicObjectCollection("treeentryentity");
                BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(budgetEntry, false, false,
                        this.getView(), "treeentryentity", "budgetitemname", "budgetitemnum",
                        "descriptionentry","budgetitem");

                DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(
                        "treeentryentity");
                if (entryEntity.size() > 0) {
                    // Every copied row is flagged as from both the previous stage and version,
                    // which blocks deleting, upgrading and downgrading it.
                    for (DynamicObject entry : entryEntity) {
                        entry.set("ispres", true);
                        entry.set("isprev", true);
                    }
                }
                // Flags were set directly on entry objects, so the entry cache and view must be
                // refreshed for the grid to show and keep them.
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView("treeentryentity");
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                        "budgetamount", this.getView());

                // The bill total is taken from the source bill's header rather than recomputed
                // from rows.
                BudgetEntryOperateHelper.setTotalAmount(yearBudget.getBigDecimal("totalamount"), this.getView(), "totalamount");
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                        "treeentryentity","totalamount");

                setBudgetEntrySumRow();
            } else {
                this.fillEntryByProTemplate(projectObj);
            }
        }

    }

    /**
     * 根据当前项目的总体预算带出明细
     * @param projectObj
     */
    private void fillEntryByTotalBudget(DynamicObject projectObj) {
        // Copies rows from the project's overall budget, preferring a valid one, then an unchecked
        // one, then a temp-saved one; the first hit in that order wins.
        if(projectObj != null){
            //查询项目总体预算
            QFilter qFilter = new QFilter("project","=",Long.parseLong(projectObj.getPkValue().toString()));
            qFilter.and("sourcetype","=", BudgetSourceTypeEnum.TOTAL.getValue());
            QFilter statusQFilter = new QFilter("isvalid","=",DefaultEnum.YES.getValue());
            DynamicObject[] totalBudgets = QueryDataServiceUtils.loadDyn("pmas_totalbudget","id",
                    new QFilter[]{qFilter,statusQFilter});
            // Each fallback replaces only the status filter, so project and sourcetype still
            // apply.
            if(totalBudgets.length == 0){
                statusQFilter = new QFilter("billstatus","=", StatusEnum.UNCHECKED.getValue());
                totalBudgets = QueryDataServiceUtils.loadDyn("pmas_totalbudget","id",
                        new QFilter[]{qFilter,statusQFilter});
            }
            if(totalBudgets.length == 0){
                statusQFilter = new QFilter("billstatus","=",StatusEnum.TEMPSAVE.getValue());
                totalBudgets = QueryDataServiceUtils.loadDyn("pmas_totalbudget","id",
                        new QFilter[]{qFilter,statusQFilter});
            }
            if(totalBudgets.length > 0){
                DynamicObject totalBudget = BusinessDataServiceHelper.loadSingle(totalBudgets[0].getPkValue(), "pmas_totalbudget");

                DynamicObjectCollection budgetEntry =
                        totalBudget.getDynamicObjectCollection("treeentryentity");
                BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(budgetEntry, false, false,
                        this.getView(), "treeentryentity", "budgetitemname", "budgetitemnum",
                        "descriptionentry","budgetitem");

                DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(
                        "treeentryentity");
                if (entryEntity.size() > 0) {
                    for (DynamicObject entry : entryEntity) {
                        entry.set("ispres", true);
                        entry.set("isprev", true);
                    }
                }
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView("treeentryentity");
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                        "budgetamount", this.getView());

                BudgetEntryOperateHelper.setTotalAmount(totalBudget.getBigDecimal("totalamount"), this.getView(), "totalamount");
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                        "treeentryentity","totalamount");

                setBudgetEntrySumRow();
            } else {
                this.fillEntryByProTemplate(projectObj);
            }
        }

    }

    /**
     * 将参照阶段金额列标题和阶段总金额标题改为参照阶段名称+金额
     */
    private void setPreBudgetName(DynamicObject preBud,Date preBudgetYear) {
        // Renames the previous-stage column and total caption to "<stage> amount"; when the
        // reference year differs from the bill's year both columns are hidden and captions are
        // left unchanged.
        if(preBudgetYear != null && preBud != null){
            Date budgetDate = (Date)this.getModel().getValue("year");
            if(budgetDate != null){
                int selectYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                int preYear = preBudgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                if(selectYear != preYear){
                    this.getView().setVisible(false,"presamount");
                    this.getView().setVisible(false,"siamount");
                    return;
                }
            }
        }
        // With no reference stage the generic localized label is used.
        String budgetStageName = ResManager.loadKDString("参照","BudgetBillPlugin_19",
                "pmgt-pmas-formplugin",new Object[0]);
        if(preBud != null){
            budgetStageName = preBud.getString("name");
        }
        AmountEdit presAmount = this.getControl("presamount");
        TreeEntryGrid treeGrid = this.getControl("treeentryentity");
        treeGrid.getFieldEdits();
        // Captions are built only in the zh_CN locale.
        LocaleString stageName = new LocaleString("zh_CN",String.format(ResManager
                .loadKDString("%1$s阶段金额","BudgetBillPlugin_20",
                        "pmgt-pmas-formplugin",new Object[0]),budgetStageName));
        treeGrid.setColumnProperty("siamount","header",stageName);
        LocaleString presAmountCaption = new LocaleString("zh_CN",String.format(ResManager
                .loadKDString("%1$s阶段总金额","BudgetBillPlugin_21",
                        "pmgt-pmas-formplugin",new Object[0]),budgetStageName));
        presAmount.setCaption(presAmountCaption);
        // The caption text is kept in the page cache.
        this.getPageCache().put("presAmountCaption",presAmountCaption.toString());
    }

    /**
     * 判断当前选中所有行中是否有总体预算带来的明细
     * @param selectRows
     * @return
     */
    private List<Integer> isTotal(int[] selectRows){
        // Collects the indexes of selected rows whose istotal flag is set.
        List<Integer> isTotalIndex = new ArrayList<>();
        for (int i = 0;i<selectRows.length;i++){
            Boolean isTotal = (Boolean) this.getModel().getValue("istotal",selectRows[i]);
            if(isTotal){
                isTotalIndex.add(selectRows[i]);
            }
        }
        return isTotalIndex;
    }

    /**
     * 判断当前选中所有行中是否有参考上一版本或参考上一阶段预算带来的明细
     * @param selectRows
     * @return
     */
    private List<Integer> isPresOrIsPrev(int[] selectRows){
        // Adjustments protect rows carried from the previous version (isprev); new bills protect
        // rows carried from the previous stage (ispres). Missing flags count as false.
        Object value = this.getModel().getValue("type");
        boolean isAdjust = false;
        if(ADJUST.equals(value)){
            isAdjust = true;
        }
        List<Integer> presPrevIndexs = new ArrayList<>();
        for (int i = 0;i<selectRows.length;i++){
            Boolean isPres = (Boolean) this.getModel().getValue("ispres",selectRows[i]);
            Boolean isPrev = (Boolean) this.getModel().getValue("isprev",selectRows[i]);
            if(isPres == null){
                isPres = Boolean.FALSE;
            }
            if(isPrev == null){
                isPrev = Boolean.FALSE;
            }
            if(isAdjust){
                if(isPrev){
                    presPrevIndexs.add(selectRows[i]);
                }
            }else{
                if(isPres){
                    presPrevIndexs.add(selectRows[i]);
                }
            }
        }
        return presPrevIndexs;
    }


    /**
     * Validates and runs operations before the framework executes them; cancelling args stops the
     * operation, and several cases complete their work here or in a confirm callback.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        Object sourceType = this.getModel().getValue("sourcetype");
        Object number = this.getModel().getValue("billno");
        Object templateName = this.getModel().getValue("name");
        String name = "";
        if(templateName != null){
            name = templateName.toString();
        }
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        // Import, add and level-change operations require a project; others such as save and
        // delete proceed without one.
        if(project == null && (StringUtils.equals(operateKey,IMPORTFROMTPL) || StringUtils.equals(operateKey,IMPORTEXCEL) ||
                StringUtils.equals(operateKey,ADDBUDGET) ||
                StringUtils.equals(operateKey,ADDROW) || StringUtils.equals(operateKey,UPGRADE) || StringUtils.equals(operateKey,DOWNGRADE))){
            this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择项目。","BudgetBillPlugin_24",
                            "pmgt-pmas-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }
        // The control mode is looked up once here and used by the upgrade and downgrade rules.
        boolean isNew = false;
        if(project != null){
            isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
        }
        // Protected rows are found before the switch because delete, upgrade and downgrade all
        // refuse them.
        List<Integer> presOrIsPrevIndex = isPresOrIsPrev(selectRows);
        switch (operateKey){
            case SAVE:
                beforeDoSave(args,number);
                break;
            case "submit":
                beforeDoSubmit(args);
                break;
            // After the row is added parent rollups run before the total is recalculated, so the
            // header total includes the new row.
            case ADDROW:
                BudgetEntryOperateHelper.addRow(this.getView(),"treeentryentity","budgetamount",true,ADDROW);
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                        "treeentryentity","totalamount");
                BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","budgetamount");
                BigDecimal totalAmount = BudgetEntryOperateHelper.calculateTotalAmt(this.getView(), "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
                break;
            case ADDSUBORDINATE:
                addRow(selectRows);
                break;
            case DELETEROW:
                deleteRow(args,selectRows,presOrIsPrevIndex);
                break;
            // Several selected rows need a confirmation first; the list then opens from
            // confirmCallBack through the same callback id.
            case ADDBUDGET:
                if(selectRows.length > 1){
                    this.getView().showConfirm(ResManager
                                    .loadKDString("将同时为多个预算项添加子级，请确认是否继续？","BudgetBillPlugin_25",
                                            "pmgt-pmas-formplugin",new Object[0]),
                            MessageBoxOptions.YesNo,ConfirmTypes.Default,new ConfirmCallBackListener(ADDBUDGET,this));
                    return;
                }
                importBudgetItem();
                break;
            // Moving rows is limited to a single selection; afterDoOperation refreshes editability
            // and the footer after the move.
            case MOVEENTRYUP:
                if(selectRows.length > 1){
                    this.getView().showTipNotification(ResManager
                                    .loadKDString("上移操作仅支持单选。","BudgetBillPlugin_26",
                                            "pmgt-pmas-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case MOVEENTRYDOWN:
                if(selectRows.length > 1){
                    this.getView().showTipNotification(ResManager
                                    .loadKDString("下移操作仅支持单选。","BudgetBillPlugin_27",
                                            "pmgt-pmas-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            // The import template's sheet name is the bill name, or a default label when the name
            // is blank.
            case IMPORTEXCEL:
                String tplSheetName = name;
                if("".equals(name.trim())){
                    //如果模板名称没有填写则默认预算导入模板
                    tplSheetName = ResManager
                            .loadKDString("预算导入模板","BudgetBillPlugin_28",
                                    "pmgt-pmas-formplugin",new Object[0]);
                }
                BudgetEntryOperateHelper.importExcel(this, tplSheetName,
                        this.getHeader(),IMPORTEXCEL);
                break;
            // Exports only the listed columns with getHeader's labels, formatted in the bill's
            // currency.
            case EXPORTEXCEL:
                String sheetName = name;
                if("".equals(name.trim())){
                    //如果模板名称没有填写则默认预算
                    sheetName = ResManager
                            .loadKDString("预算","BudgetBillPlugin_29",
                                    "pmgt-pmas-formplugin",new Object[0]);
                }
                columnKeys = new String[] {"budgetitemnum","budgetitemname","budgetamount","budgetitem", "descriptionentry"};
                BudgetExportParam budgetExportParam = new BudgetExportParam(this.getView(), "treeentryentity",
                        "budgetitemname",false);
                budgetExportParam.setCurrency((DynamicObject)this.getModel().getValue("currency"));
                BudgetEntryOperateHelper.exportExcel(budgetExportParam,sheetName,
                        columnKeys,getHeader());
                break;
            // Upgrading is refused for protected rows, rows from the overall budget under the new
            // mode, or rows whose budget item is already in use.
            case UPGRADE:
                if(!presOrIsPrevIndex.isEmpty()){
                    // Indexes are shown 1-based, e.g. rows 0 and 2 appear as "1,3".
                    String indexs = presOrIsPrevIndex.stream().map(i -> String.valueOf((i + 1))).collect(Collectors.joining(","));
                    String tip = String.format(ResManager
                                    .loadKDString("第%1$s行明细来自“%2$s”，不允许升级降级。","BudgetBillPlugin_30",
                                            "pmgt-pmas-formplugin",new Object[0] )
                            ,indexs,BudgetBillHelper.getIsPrevOrIsPrevTip(this.getModel()));
                    this.getView().showTipNotification(tip);
                    args.setCancel(true);
                    return;
                }
                if(selectRows.length > 0){
                    DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("treeentryentity");
                    for (int selectRow : selectRows) {
                        DynamicObject selectDyn = treeEntryEntity.get(selectRow);
                        DynamicObject budgetItem = selectDyn.getDynamicObject("projectbudgetitem");
                        // New mode checks usage through ProBudgetControlHelper; the first failing
                        // row stops the loop with a tip.
                        if (isNew) {
                            String tip = "";
                            //选中行明细来自总体预算时,禁止升级降级
                            boolean isTotal = selectDyn.getBoolean("istotal");
                            if (isTotal) {
                                tip = String.format(ResManager
                                                .loadKDString("第%1$s行明细来自总体预算，不允许升级降级。","BudgetBillPlugin_31",
                                                        "pmgt-pmas-formplugin",new Object[0]), selectRow + 1);
                            } else {
                                boolean isUsage = ProBudgetControlHelper.checkBudgetItemIsUsage(budgetItem);
                                if (isUsage) {
                                    tip = String.format(ResManager
                                                    .loadKDString("第%1$s行预算项已被使用，不允许升级。","BudgetBillPlugin_32",
                                                            "pmgt-pmas-formplugin",new Object[0]), selectRow + 1);
                                }
                            }
                            if (!StringUtils.isEmpty(tip)) {
                                this.getView().showTipNotification(tip);
                                args.setCancel(true);
                                return;
                            }

                        } else if (budgetItem != null) {
                            // Older mode loads the perform record for the item; any row in its
                            // perform entry means the item is in use.
                            budgetItem = BusinessDataServiceHelper.loadSingle(Long.parseLong(budgetItem.getPkValue().toString()),"pmas_projectbudgetperform");
                            DynamicObjectCollection performEntry = budgetItem.getDynamicObjectCollection("performentry");

                            if (performEntry != null && performEntry.size() > 0) {
                                // 当前预算行已被使用，不允许升级
                                String tip = String.format(ResManager
                                                .loadKDString("第%1$s行预算项已被使用，不允许升级。","BudgetBillPlugin_32",
                                                        "pmgt-pmas-formplugin",new Object[0]),
                                        (selectRow + 1));

                                this.getView().showTipNotification(tip);
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                // Each check above returns on failure, so the upgrade runs only when every
                // selected row passed.
                BudgetEntryOperateHelper.upgrade(this.getView(),"treeentryentity",
                        "budgetitem","budgetitemname",
                        "budgetamount","totalamount","budgetitemnum","descriptionentry",true);
                this.setBudgetEntrySumRow();
                break;
            // Downgrading refuses protected rows and then whatever BudgetBillHelper.checkParent
            // reports before moving the rows.
            case DOWNGRADE:
                if(!presOrIsPrevIndex.isEmpty()){
                    String indexs = presOrIsPrevIndex.stream().map(i -> String.valueOf((i + 1))).collect(Collectors.joining(","));
                    String tip = String.format(ResManager
                                    .loadKDString("第%1$s行明细来自“%2$s”，不允许升级降级。","BudgetBillPlugin_30",
                                            "pmgt-pmas-formplugin",new Object[0] )
                            ,indexs,BudgetBillHelper.getIsPrevOrIsPrevTip(this.getModel()));
                    this.getView().showTipNotification(tip);
                    args.setCancel(true);
                    return;
                }

                String errorTip = BudgetBillHelper.checkParent(getView(), isNew);
                if (StringUtils.isNotBlank(errorTip)) {
                    this.getView().showTipNotification(errorTip);
                    args.setCancel(true);
                    return;
                }
                BudgetEntryOperateHelper.downgrade(this.getView(),"treeentryentity","budgetitem",
                        "budgetitemname","budgetamount",
                        "totalamount","budgetitemnum","descriptionentry",true);
                this.setBudgetEntrySumRow();
                break;

            // A non-empty tree needs confirmation because the template replaces the rows; the
            // confirmCallBack IMPORTFROMTPL case then runs the import.
            case IMPORTFROMTPL:
                //在填写明细的情况下,引入模板会弹窗确认是否覆盖
                int rowCount = this.getModel().getEntryRowCount("treeentryentity");
                if(rowCount > 0 ){
                    this.getView().showConfirm(ResManager.loadKDString("引入模板将覆盖当前预算明细内容，是否继续？","BudgetBillPlugin_33",
                            "pmgt-pmas-formplugin",new Object[0]),
                            MessageBoxOptions.YesNo,new ConfirmCallBackListener(IMPORTFROMTPL,this));
                }else{
                    BudgetEntryOperateHelper.importTemplate(this, sourceType, IMPORTFROMTPL);
                }
                break;
            // Cancelled when the project has no parent project; the import itself runs in
            // afterDoOperation.
            case SELECTPARENTBUDGET:
                if (project != null) {
                    DynamicObject parentProject = project.getDynamicObject("parent");
                    if(parentProject == null){
                        this.getView().showTipNotification(ResManager
                                .loadKDString("上级项目不可为空。","BudgetBillPlugin_48",
                                        "pmgt-pmas-formplugin",new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除明细行
     * @param args
     * @param selectRows
     * @param presOrIsPrevIndex
     */
    private void deleteRow(BeforeDoOperationEventArgs args, int[] selectRows,
                           List<Integer> presOrIsPrevIndex) {
        // Rows carried from the previous stage or version are checked first, then rows from the
        // overall budget; if all selected rows are protected only a tip is shown, otherwise a
        // confirm offers to delete the rest.
        if(selectRows.length > 0){
            if( presOrIsPrevIndex.size() > 0){
                if(presOrIsPrevIndex.size() == selectRows.length ){
                    this.getView().showTipNotification(String
                            .format(ResManager
                                            .loadKDString("选中的行均为“%1$s”带入的明细，不可删除，请将金额设为0。","BudgetBillPlugin_50",
                                                    "pmgt-pmas-formplugin",new Object[0] )
                                    , BudgetBillHelper.getIsPrevOrIsPrevTip(getModel())));
                }else{
                    String indexs = presOrIsPrevIndex.stream().map(i -> String.valueOf((i + 1))).collect(Collectors.joining(","));
                    String tip = String.format(ResManager
                            .loadKDString("第%1$s行明细来自“%2$s”，不可删除，请将金额设为0。系统将删除其余明细，是否继续？","BudgetBillPlugin_51",
                                    "pmgt-pmas-formplugin",new Object[0] ),
                            indexs,BudgetBillHelper.getIsPrevOrIsPrevTip(getModel()));
                    ConfirmCallBackListener deleteCallback = new ConfirmCallBackListener(DELETEROWCALLBACKID, this);
                    this.getView().showConfirm(tip,
                            MessageBoxOptions.OKCancel,ConfirmTypes.Delete,
                            deleteCallback);
                }
                // The operation is always cancelled here; the partial delete happens in
                // confirmCallBack under DELETEROWCALLBACKID.
                args.setCancel(true);
                return;
            }
            //选中行含有总体预算带入的明细时禁止删除
            List<Integer> isTotalIndex = isTotal(selectRows);
            if(isTotalIndex.size() > 0){
                if(isTotalIndex.size() == selectRows.length ){
                    this.getView().showTipNotification(ResManager
                            .loadKDString("选中的行均为总体预算带入的明细，不可删除，请将金额设为0。","BudgetBillPlugin_38",
                                    "pmgt-pmas-formplugin",new Object[0] ));
                }else{
                    String index = isTotalIndex.stream().map(i -> String.valueOf((i + 1))).collect(Collectors.joining(","));
                    String tip = String.format(ResManager
                            .loadKDString("第%1$s行明细来自“总体预算”，不可删除，请将金额设为0。系统将删除其他明细，是否继续？","BudgetBillPlugin_39",
                                    "pmgt-pmas-formplugin",new Object[0] ),index);
                    ConfirmCallBackListener delCallback = new ConfirmCallBackListener(DELETEROWCALLBACKID, this);
                    this.getView().showConfirm(tip,
                            MessageBoxOptions.OKCancel,ConfirmTypes.Delete,
                            delCallback);
                }
                args.setCancel(true);
                return;
            }
        }
        // Only reached when no protected row is selected; after deleting, the remaining change and
        // total columns are rolled up again.
        BudgetEntryOperateHelper.deleteRow(this, "treeentryentity",
                "budgetamount", "totalamount",DELETEROW, true);
        BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","itemtotalamount");
        BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","sichangeamount");
        BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","vichangeamount");
    }

    /**
     * 添加子级
     * @param selectRows
     */
    private void addRow(int[] selectRows) {
        //单选时添加子级需要做预算项占用判断
        if(selectRows.length == 1){
            // With one row selected whose budget item exists, adding a child is refused when that
            // item is already used or has occupied budget; multiple or empty selections skip these
            // checks.
            Object projectObj = this.getModel().getValue("project");
            int selectRowIndex = selectRows[0];
            DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("treeentryentity");
            DynamicObject entry = treeEntryEntity.get(selectRowIndex);
            DynamicObject budgetItem = entry.getDynamicObject("projectbudgetitem");
            if(budgetItem != null){
                if(projectObj == null){
                    return;
                }
                DynamicObject project = (DynamicObject) projectObj;
                boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
                // Older control mode checks the item's perform record; new mode checks the
                // occupancy recorded in the budget control data.
                if(!isNew){
                    //非新预算控制方式时判断预算项是否已被使用
                    budgetItem = BusinessDataServiceHelper.loadSingle(Long.parseLong(budgetItem.getPkValue().toString()),"pmas_projectbudgetperform");
                    DynamicObjectCollection performEntry = budgetItem.getDynamicObjectCollection("performentry");
                    if(performEntry != null && performEntry.size() > 0){
                        throw new KDBizException(ResManager
                                .loadKDString("该预算项已被使用，无法添加下级预算项。","BudgetBillPlugin_35",
                                        "pmgt-pmas-formplugin",new Object[0]));
                    }
                }else{
                    //判断当前预算项是否已经占用预算
                    Object sourceTypeObj = this.getModel().getValue("sourcetype");
                    if (sourceTypeObj != null) {
                        DynamicObjectCollection details = null;
                        // The control data stores only IN or OUT, so expense and overall bills
                        // both look up OUT control data.
                        String sourceType = StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), sourceTypeObj.toString()) ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
                        // Overall bills read the project's total control record; others read the
                        // yearly record, narrowed by the bill's year when it is set.
                        if (StringUtils.equals(BudgetSourceTypeEnum.TOTAL.getValue(), sourceTypeObj.toString())) {
                            QFilter qFilter = new QFilter("tbudgettype", "=", sourceType);
                            qFilter.and("tproject", "=", Long.parseLong(project.getPkValue().toString()));
                            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
                            if (totalBudgetCtrl != null) {
                                details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                            }
                        } else {
                            QFilter qFilter = new QFilter("ybudgettype", "=", sourceType);
                            qFilter.and("yproject", "=", Long.parseLong(project.getPkValue().toString()));
                            //年度
                            Object yearObj = this.getModel().getValue("year");
                            if (yearObj != null) {
                                qFilter.and("yyear", "=", yearObj);
                            }
                            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
                            if (yearBudgetCtrl != null) {
                                details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                            }
                        }
                        if(details != null && !details.isEmpty()){
                            long budgetItemId = Long.parseLong(budgetItem.getPkValue().toString());
                            // Finds the control detail row for this budget item by comparing
                            // primary keys as longs, skipping details without a budget.
                            Optional<DynamicObject> first = details.stream().filter(o -> o.getDynamicObject("budget") != null)
                                    .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == budgetItemId)
                                    .findFirst();
                            if(first.isPresent()){
                                DynamicObject entryCtrl = first.get();
                                // Overall bills check occupyamt and yearly bills
                                // preoccupyusageamt; any positive amount throws and blocks the
                                // add.
                                String amountId = StringUtils.equals(BudgetSourceTypeEnum.TOTAL.getValue(),sourceTypeObj.toString()) ? "occupyamt" : "preoccupyusageamt";
                                BigDecimal occupyAmt = entryCtrl.getBigDecimal(amountId);
                                if(occupyAmt.compareTo(BigDecimal.ZERO) > 0){
                                    throw new KDBizException(ResManager
                                            .loadKDString("该预算项已发生预算占用，无法添加下级预算项。","BudgetBillPlugin_41",
                                                    "pmgt-pmas-formplugin",new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when all checks pass; the new child row triggers rollups of every amount column
        // and a fresh bill total.
        BudgetEntryOperateHelper.addRow(this.getView(),"treeentryentity","budgetamount",true,ADDSUBORDINATE);
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                "treeentryentity","totalamount");
        BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","budgetamount");
        BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","itemtotalamount");
        BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","sichangeamount");
        BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","vichangeamount");
        BigDecimal totalAmount = BudgetEntryOperateHelper.calculateTotalAmt(this.getView(), "treeentryentity", "budgetamount");
        BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
    }

    /**
     * 提交判断预算阶段是否为空、版本号是否重复
     * @param args
     */
    private void beforeDoSubmit(BeforeDoOperationEventArgs args) {
        // Submission requires a stage and a version not already used by another bill matching the
        // rules in isProjectAndVersionRepeat.
        Object budgetStage = this.getModel().getValue("budgetstage");
        if (budgetStage == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“预算阶段”。","BudgetBillPlugin_42",
                    "pmgt-pmas-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }
        //提交时，如已存在相同版本的单据，阻止提交
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        if(isProjectAndVersionRepeat(version)){
            this.getView().showTipNotification(String
                    .format(ResManager
                                    .loadKDString("当前项目已存在%1$s版本的单据。","BudgetBillPlugin_43",
                                            "pmgt-pmas-formplugin",new Object[0] )
                            , version.setScale(1).toString()));
            args.setCancel(true);
            return;
        }
    }

    /**
     * 保存之前判断编号、版本号是否重复、预算阶段是否为空
     * @param args
     * @param number
     */
    private void beforeDoSave(BeforeDoOperationEventArgs args, Object number) {
        //保存时，编号一定要有
        if (number == null || "".equals(number.toString().trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“单据编号”。","BudgetBillPlugin_44",
                    "pmgt-pmas-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        } else {
            Object budgetStage = this.getModel().getValue("budgetstage");
            if (budgetStage == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“预算阶段”。","BudgetBillPlugin_42",
                        "pmgt-pmas-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            //保存时，如已存在相同版本的单据，阻止保存
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            if(isProjectAndVersionRepeat(version)){
                this.getView().showTipNotification(String
                        .format(ResManager
                                        .loadKDString("保存失败。当前项目已存在%1$s版本的单据。","BudgetBillPlugin_45",
                                                "pmgt-pmas-formplugin",new Object[0] )
                                , version.setScale(1).toString()));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 判断当前行是否是参考上一阶段或上一版本
     * @param selectRowIndex
     * @return
     */
    private int isCurrentRowFromPre(int selectRowIndex) {
        // Returns -1 when neither the row nor any ancestor is flagged; otherwise the code of the
        // first flagged level, e.g. isprev alone gives -1 + 2 = 1, both flags give 2.
        int isFromPre = NOTPREVANDPRES;
        Boolean isPrev = (Boolean)this.getModel().getValue("isprev",selectRowIndex);
        Boolean isPres = (Boolean)this.getModel().getValue("ispres",selectRowIndex);
        //优先是上一版本
        if(isPrev){
            isFromPre = isFromPre + 2;
        }
        if(isPres){
            isFromPre = isFromPre + 1;
        }
        if(isPres || isPrev){
            return isFromPre;
        } else {
            //逐级向上查找父级行
            String pid = this.getModel().getEntryRowEntity("treeentryentity",selectRowIndex).getString("pid");
            while(!"0".equals(pid) && pid != null){
                DynamicObject entry = getEntryById(pid);
                if(entry != null){
                    isPres = entry.getBoolean("ispres");
                }
                if(entry != null){
                    isPrev = entry.getBoolean("isprev");
                }
                if(isPrev){
                    isFromPre = isFromPre + 2;
                }
                if(isPres){
                    isFromPre = isFromPre + 1;
                }
                if(isPrev || isPres){
                    return isFromPre;
                }
                if(entry != null){
                    pid = entry.getString("pid");
                }
            }
        }
        return isFromPre;
    }


    /**
     * Linear search of the tree by id string; returns null when id is null or no row matches.
     */
    private DynamicObject getEntryById(String id) {
        DynamicObject parent = null;
        if (id == null) return parent;
        DynamicObjectCollection entries = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject ob : entries) {
            if (id.equals(ob.getString("id"))) {
                parent = ob;
                break;
            }
        }
        return parent;
    }


    /**
     * Post-operation refreshes: moves recompute editability and footer, adds and deletes only the
     * footer, and parent selection imports the parent project's budget items.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case MOVEENTRYUP:
            case MOVEENTRYDOWN:
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                        "budgetamount",this.getView());
                setBudgetEntrySumRow();
                break;
            case ADDROW:
            case ADDSUBORDINATE:
            case DELETEROW:
                setBudgetEntrySumRow();
                break;
            case SELECTPARENTBUDGET:
                DynamicObject project = (DynamicObject)this.getModel().getValue("project");
                if(project != null){
                    DynamicObject parentProject = project.getDynamicObject("parent");
                    if(parentProject != null){
                        BudgetBillHelper.importParentBudgetItem(parentProject, this.getView(), this);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registers F7 filters for stage, project and budget item, and replaces the project detail
     * view with the project's own detail form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit budgetStage = this.getControl("budgetstage");
        budgetStage.addBeforeF7SelectListener(this);
        BasedataEdit projectEdit = this.getControl("project");
        projectEdit.addBeforeF7SelectListener(this);
        // The default detail popup is cancelled so the form from ProjectHelper opens instead.
        projectEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        BasedataEdit budgetitem = this.getControl("budgetitem");
        budgetitem.addBeforeF7SelectListener(this);
    }

    /**
     * Finishes operations that waited for a confirm box, using the callback id set when the box
     * was shown.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId){
            case IMPORTFROMTPL:
                if (MessageBoxResult.Yes.equals(result)) {
                    Object sourceType = this.getModel().getValue("sourcetype");
                    BudgetEntryOperateHelper.importTemplate(this, sourceType, IMPORTFROMTPL);
                }
                break;
            case DELETEROW:
                deleteRowConfirm( result);
                break;
            // Deletes only the selected rows not in the protected lists, then reselects them so
            // the shared delete helper acts on exactly those rows.
            case DELETEROWCALLBACKID:
                if (MessageBoxResult.Yes.equals(result)) {
                    TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
                    int[] selectRows = treeEntryGrid.getSelectRows();
                    List<Integer> presOrIsPrev = isPresOrIsPrev(selectRows);
                    List<Integer> isTotal = isTotal(selectRows);
                    ArrayList<Integer> deletes = new ArrayList<>();
                    for (int i = 0; i < selectRows.length; i++) {
                        // A row is added when it is in neither protected list.
                        if(!presOrIsPrev.contains(selectRows[i]) && !isTotal.contains(selectRows[i])){
                            deletes.add(selectRows[i]);
                        }
                    }
                    if(deletes.size() == 0){
                        return;
                    }
                    // Existing grid selection is cleared before the remaining rows are selected,
                    // since deleteRow acts on the grid's selection.
                    int[] dels = deletes.stream().mapToInt(Integer::valueOf).toArray();
                    treeEntryGrid.clearEntryState();
                    treeEntryGrid.selectRows(dels, 0);
                    BudgetEntryOperateHelper.deleteRow(this, "treeentryentity",
                            "budgetamount", "totalamount", DELETEROW, true);
                    this.setBudgetEntrySumRow();
                }
                break;
            case ADDBUDGET:
                if (MessageBoxResult.Yes.equals(result)) {
                    importBudgetItem();
                }
                break;
            // Yes applies the cached new project through changeProject and recomputes "existTotal"
            // for it; No restores the old one in init mode so the restore does not trigger another
            // confirmation.
            case "project":
                String newProject = this.getPageCache().get("newproject");
                String oldProject = this.getPageCache().get("oldproject");
                if(MessageBoxResult.Yes.equals(result)){
                    DynamicObject project = StringUtils.isBlank(newProject) ? null : BusinessDataServiceHelper.loadSingle(newProject, "bd_project");
                    changeProject(project);
                    this.getView().getPageCache().put("existTotal", String.valueOf(project != null
                            && ProBudgetControlHelper.checkExistValidTotalBudget(Long.parseLong(newProject)) != null));
                }else{
                    this.getModel().beginInit();
                    DynamicObject project = StringUtils.isBlank(oldProject) ? null : BusinessDataServiceHelper.loadSingle(oldProject, "bd_project");
                    this.getModel().setValue("project",project);
                    this.getModel().endInit();
                    this.getView().updateView("project");
                }
                break;
            // Same apply or revert pattern for stages, reloading from pmbs_budgetstage by the
            // cached id.
            case "budgetstage":
                String oldStage = this.getPageCache().get("oldstage");
                String newStage = this.getPageCache().get("newstage");
                if(MessageBoxResult.Yes.equals(result)){
                    DynamicObject stage = StringUtils.isBlank(newStage) ? null : BusinessDataServiceHelper.loadSingle(newStage, "pmbs_budgetstage");
                    changeBudgetStage(stage);
                }else{
                    this.getModel().beginInit();
                    DynamicObject stage = StringUtils.isBlank(oldStage) ? null : BusinessDataServiceHelper.loadSingle(oldStage, "pmbs_budgetstage");
                    this.getModel().setValue("budgetstage",stage);
                    this.getModel().endInit();
                    this.getView().updateView("budgetstage");
                }
            default:
                break;
        }
    }

    /**
     * Deletes the cached selected rows and all their descendants, then recomputes editability,
     * rollups, bill total and footer; a blank cache entry ends early.
     */
    private void deleteRowConfirm(
            MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
            // The cache holds comma-separated indexes, e.g. "0,3" becomes rows 0 and 3.
            String rowsStr = this.getPageCache().get("selectRows");
            if(rowsStr.isEmpty()){
                return;
            }
            int[] selectRows = Arrays.stream(rowsStr.split(",")).mapToInt(Integer::parseInt).toArray();
            // Children are gathered through BudgetEntryOperateHelper, so deleting a parent takes
            // its whole subtree.
            Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows,
                    this.getModel().getEntryEntity("treeentryentity"));
            int i = 0;
            int[] deleteRows = new int[allChildRowIndex.size()];
            for(int rowIndex : allChildRowIndex){
                deleteRows[i] = rowIndex;
                i++;
            }
            this.getModel().deleteEntryRows("treeentryentity",deleteRows);
            this.getModel().updateCache();
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                    "budgetamount",this.getView());
            BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","budgetamount");
            BigDecimal totalAmount = BudgetEntryOperateHelper.calculateTotalAmt(this.getView(), "treeentryentity", "budgetamount");
            BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
            BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                    "treeentryentity","totalamount");
            setBudgetEntrySumRow();
        }
    }


    /**
     * Applies the result of popup forms opened by earlier operations, keyed by the action id given
     * to their CloseCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            // Chosen budget items are inserted into the tree, then totals are rolled up and the
            // header total reset.
            case IMPORTBUDGETITEM:
                TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
                BudgetBillHelper.importBudgetItemCloseCallBack(e, this.getView(), treeEntryGrid);
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                        "treeentryentity","totalamount");
                BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(this.getView(),"treeentryentity","budgetamount");
                BigDecimal totalAmount = BudgetEntryOperateHelper.calculateTotalAmt(this.getView(), "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "totalamount");
                break;
            //引入模板
            case IMPORTFROMTPL:
                BudgetBillHelper.importFromTplCloseCallBack(e, this.getView());
                break;
            case IMPORTEXCEL:
                BudgetBillHelper.importExcelCloseCallBack(e, this.getView());
                this.setBudgetEntrySumRow();
                break;
            case IMPORTPARENTBUDGETITEM:
                BudgetBillHelper.importParentBudget(e,this.getView(),this.getModel());
                break;
            default:
                break;
        }

    }

    /**
     * 设置底层求和栏
     */
    protected void setBudgetEntrySumRow() {
        // Sums five amount columns over rows with pid 0 only, so the footer equals the total of
        // the top-level rows; e.g. two roots of 100 and 50 show 150 regardless of their children.
        EntryGrid budgetOutEntry = this.getControl("treeentryentity");
        DynamicObjectCollection details = this.getModel().getEntryEntity("treeentryentity");
        if(details.isEmpty()){
            return;
        }
        BigDecimal itemTotalAmount = details.stream()
                .filter(o -> o.getLong("pid") == 0L)
                .map(o -> o.getBigDecimal("itemtotalamount")).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal totalAmount = details.stream()
                .filter(o -> o.getLong("pid") == 0L)
                .map(o -> o.getBigDecimal("budgetamount")).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal vChangeAmount = details.stream()
                .filter(o -> o.getLong("pid") == 0L)
                .map(o -> o.getBigDecimal("vichangeamount")).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal preVAmount = details.stream()
                .filter(o -> o.getLong("pid") == 0L)
                .map(o -> o.getBigDecimal("viamount")).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal presAmount = details.stream()
                .filter(o -> o.getLong("pid") == 0L)
                .map(o -> o.getBigDecimal("siamount")).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);

        // Values are formatted with the bill currency before being put in the grid's footer.
        Map<String, String> floatBottomData = new HashMap<>();
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        floatBottomData.put("itemtotalamount", CurrencyFormatUtil.getAfterFormatString(currency, itemTotalAmount));
        floatBottomData.put("budgetamount", CurrencyFormatUtil.getAfterFormatString(currency, totalAmount));
        floatBottomData.put("vichangeamount", CurrencyFormatUtil.getAfterFormatString(currency, vChangeAmount));
        floatBottomData.put("viamount", CurrencyFormatUtil.getAfterFormatString(currency, preVAmount));
        floatBottomData.put("siamount", CurrencyFormatUtil.getAfterFormatString(currency, presAmount));

        budgetOutEntry.setFloatButtomData(floatBottomData);
    }

    /**
     * Fills the tree from the budget template of the project's kind and resets the total to zero;
     * nothing happens when the project has no group or no template is found.
     */
    private void fillEntryByProTemplate(DynamicObject projectObj) {

        if(projectObj.getDynamicObject("group") != null){
            Object projectKindId = projectObj.getDynamicObject("group").getPkValue();
            Object sourceType = this.getModel().getValue("sourcetype");
            DynamicObject tpl = BudgetEntryOperateHelper.getBudgetTemplateByKindId(sourceType, projectKindId);
            if (tpl != null) {
                BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, "treeentryentity", this.getView(),
                        "budgetitemname", "budgetitemnum", "descriptionentry","budgetitem");

                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                        "budgetamount", this.getView());
                BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), "totalamount");
                BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(),
                        "treeentryentity","totalamount");

            }
        }
    }


    /**
     * 设置默认预算阶段和带入预算明细
     * @param project
     */
    private void setDefaultBudgetStage(DynamicObject project) {
        // A default stage is chosen only when the project has no valid bill of this type;
        // otherwise the stage is cleared and changeBudgetStage resets the amounts and rows.
        DynamicObject[] existedProBudgets = isExistBudgetCurProject(project);
        DynamicObject defaultBudgetStage = null;
        if(existedProBudgets == null || existedProBudgets.length == 0){
            defaultBudgetStage = this.getDefaultBudgetStage(project);
        }
        // Setting the stage in init mode avoids the stage change confirmation; changeBudgetStage
        // then runs the loading explicitly.
        this.getModel().beginInit();
        this.getModel().setValue("budgetstage",defaultBudgetStage);
        this.getModel().endInit();
        this.getView().updateView("budgetstage");
        changeBudgetStage(defaultBudgetStage);
    }

    /**
     * 获取项目立项单据中第一个预算阶段
     * @param project
     * @return
     */
    private DynamicObject getDefaultBudgetStage(DynamicObject project) {
        // Takes the first stage listed on the project's approval; when the approval lists none,
        // the enabled, checked stage with the lowest seqno is used.
        DynamicObject defaultBudgetStage = null;
        if(project != null){
            QFilter filter = new QFilter("pro","in",project.getPkValue());
            DynamicObject[] projectApproval =  QueryDataServiceUtils.loadDyn("pmas_pro_approval",
                            "id,budgetentry,budgetentry.budgetstages,budgetentry.budgetstages.seqno,pro,pro.id",
                    new QFilter[]{filter});
            if(projectApproval != null && projectApproval.length > 0){
                DynamicObjectCollection entries = projectApproval[0].getDynamicObjectCollection("budgetentry");
                if(entries != null && entries.size() > 0){
                    defaultBudgetStage = (DynamicObject) entries.get(0).get("budgetstages");
                }else{
                    //如果还没有设置预算阶段,则取序号最小的那个
                    QFilter filter1 = new QFilter("enable","=", EnableEnum.Enable);
                    QFilter filter2 = new QFilter("status","=", kd.bos.org.model.StatusEnum.Checked);
                    DynamicObject[] budgetstages = QueryDataServiceUtils.loadDyn("pmbs_budgetstage","id,seqno",
                            new QFilter[]{filter1,filter2},"seqno");
                    defaultBudgetStage = budgetstages[0];
                }
            }
        }
        return defaultBudgetStage;
    }


    /**
     * 获取项目前序预算阶段
     * @param project
     * @param budgetStage
     * @return
     */
    private DynamicObject getPreBudgetStage(DynamicObject project,DynamicObject budgetStage) {
        DynamicObject preBudgetStage = null;
        if(budgetStage == null){
            return null;
        }
        if(project != null){
            //带出上一个阶段当前项目已审核的预算单据的阶段
            QFilter proFilter = new QFilter("project","=",project.getPkValue());
            QFilter typeFilter = new QFilter("sourcetype","=",this.getBudgetSourceType());
            QFilter statusFilter = new QFilter("billstatus","=",StatusEnum.CHECKED.getValue());
            // Only checked bills of earlier stages count; ordering descending and taking one gives
            // the nearest earlier stage, e.g. current seqno 3 with checked bills at 1 and 2 gives
            // stage 2.
            QFilter seqnoFilter = new QFilter("budgetstage.seqno","<",budgetStage.get("seqno"));
            DynamicObject[] preBudgets = QueryDataServiceUtils.loadDyn("pmas_budget","id",
                    new QFilter[] {proFilter,typeFilter,statusFilter,seqnoFilter},"budgetstage.seqno desc",1);
            if(preBudgets != null && preBudgets.length > 0){
                DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(preBudgets[0].getPkValue(),"pmas_budget");
                preBudgetStage = (DynamicObject) preBudget.get("budgetstage");

            }
        }
        return preBudgetStage;
    }


    /**
     * 相同项目下不允许版本号相同
     * @param version
     * @return
     */
    private boolean isProjectAndVersionRepeat(BigDecimal version) {
        // Checks whether another bill of the same project, version, sourcetype, stage and, for
        // yearly bills, year exists; returns false when no project is set.
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        if(project != null){
            QFilter qFilter = new QFilter("project", "=", project.getPkValue());
            qFilter.and(new QFilter("version","=",version));
            if(!BudgetSourceTypeEnum.TOTAL.getValue().equals(this.getBudgetSourceType())){
                Date curYear = (Date)this.getModel().getValue("year");
                qFilter.and(new QFilter("year","=",curYear));
            }
            DynamicObject budgetstage = (DynamicObject)this.getModel().getValue("budgetstage");
            if(budgetstage != null){
                qFilter.and("budgetstage","=",budgetstage.getPkValue());
            }

            // An unsaved bill has pk 0 or null, so the self-exclusion filter is added only for
            // stored bills.
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if(pkValue != null && !"0".equals(pkValue.toString())){
                qFilter.and(new QFilter("id","!=",pkValue));
            }
            qFilter.and(new QFilter("sourcetype","=",this.getBudgetSourceType()));
            return QueryServiceHelper.exists("pmas_budget", new QFilter[] {qFilter});
        }
        return false;
    }



    /**
     * 不同预算预算金额来源
     * @return
     */
    private String getBudgetSourceType(){
        // Maps the form id to the budget source type; other form ids keep the initial value.
        String type = "";
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (formId){
            case "pmas_inbudget":
                type = BudgetSourceTypeEnum.IN.getValue();
                break;
            case "pmas_outbudget":
                type = BudgetSourceTypeEnum.OUT.getValue();
                break;
            case "pmas_totalbudget":
                type = BudgetSourceTypeEnum.TOTAL.getValue();
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Narrows F7 lists: stages to those on the project's approval, budget items to those
        // allowed for the project's kind.
        String name = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        switch (name){
            case "budgetstage":
                //预算阶段只能选择项目立项中维护的阶段
                if(project != null){
                    // Stages are limited to those listed in the project's approval budget entry.
                    DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                            "id,budgetentry,budgetentry.budgetstages,budgetentry.budgetstages.seqno,pro",
                            new QFilter[]{new QFilter("pro","=",project.getPkValue())});
                    if(projectApproval != null){
                        DynamicObjectCollection entries = projectApproval.getDynamicObjectCollection("budgetentry");
                        Set<Object> ids = entries.stream().filter(o -> o.getDynamicObject("budgetstages") != null)
                                .map(o -> o.getDynamicObject("budgetstages").getPkValue()).collect(Collectors.toSet());
                        param.getListFilterParameter().getQFilters().add(new QFilter("id","in",ids));
                    }
                }else{
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择项目。","BudgetBillPlugin_24",
                                    "pmgt-pmas-formplugin",new Object[0]));
                    e.setCancel(true);
                }
                // Yearly bills also need a year before a stage can be picked, since stage rules
                // depend on the year.
                if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(this.getBudgetSourceType())) {
                    Date budgetYear = (Date)this.getModel().getValue("year");
                    if(budgetYear == null){
                        this.getView().showTipNotification(ResManager
                                .loadKDString("请选择年度。","BudgetBillPlugin_47",
                                        "pmgt-pmas-formplugin",new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            // Income forms take items from the kind setting's income tree and other forms from its
            // expense tree; no filter is added when the setting lists none.
            case "budgetitem":
                //预算项按项目分类控制设置过滤：收入预算取收入预算项，其余取支出预算项
                if(project != null){
                    DynamicObject[] settings = null;
                    DynamicObject projectKind = project.getDynamicObject("group");
                    if(projectKind != null){
                        settings = QueryDataServiceUtils.loadDyn("pmbs_prokindctrlsetting",
                                "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem"
                                ,new QFilter[]{new QFilter("projectkind","=",projectKind.getPkValue())});
                    }
                    if(settings != null && settings.length > 0){
                        List<Object> entryIds;
                        if(StringUtils.equals(this.getView().getEntityId(),"pmas_inbudget")){
                            DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("intreeentryentity");
                            entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("inbudgetitem").getPkValue())
                                    .collect(Collectors.toList());
                        }else{
                            DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("outtreeentryentity");
                            entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue())
                                    .collect(Collectors.toList());
                        }
                        if(entryIds.size() > 0){
                            param.getListFilterParameter().getQFilters().add(new QFilter("id","in",entryIds));
                        }
                    }
                }
            default:
                break;
        }
    }


    /**
     * 引入项目预算项目明细
     */
    private void importBudgetItem() {
        // Opens a multi-select budget item list whose selection returns to closedCallBack under
        // IMPORTBUDGETITEM.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmbs_budgetitem",
                true, 3,true);
        //按项目分类控制设置过滤可选预算项
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        DynamicObject[] settings = null;
        if(project != null){
            DynamicObject projectKind = project.getDynamicObject("group");
            if(projectKind != null){
                settings = QueryDataServiceUtils.loadDyn("pmbs_prokindctrlsetting",
                        "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem"
                        ,new QFilter[]{new QFilter("projectkind","=",projectKind.getPkValue())});
            }
        }
        // With a kind setting, the list is limited to allowed and enabled items; without one,
        // every item is offered.
        if(settings != null && settings.length > 0){
            List<Object> entryIds;
            if(StringUtils.equals(this.getView().getEntityId(),"pmas_inbudget")){
                DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("intreeentryentity");
                entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("inbudgetitem").getPkValue())
                        .collect(Collectors.toList());
            }else{
                DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("outtreeentryentity");
                entryIds = treeentryentity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue())
                        .collect(Collectors.toList());
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, IMPORTBUDGETITEM);
            listShowParameter.setCloseCallBack(closeCallBack);
            if(entryIds.size() > 0){
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",entryIds));
            }
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable","=","1"));
            this.getView().showForm(listShowParameter);
        }else{
            CloseCallBack closeCallBack = new CloseCallBack(this, IMPORTBUDGETITEM);
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }



    /**
     * Copies parent budget links from the current valid bill of the same type onto rows sharing
     * its budget item, and sets each row's splittable amount from the parent project's figures.
     */
    protected void fillParentBudgetByUpVersion() {
        // 从当前有效的同类预算单据中带入上级预算信息
        String sourceType = (String) this.getModel().getValue("sourcetype");
        Map<Object, DynamicObject> budgetMap = new HashMap<>(10);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if(project == null){
            return;
        }
        //查询与当前单据同源类型的有效预算单据
        if (sourceType.equalsIgnoreCase(BudgetSourceTypeEnum.TOTAL.getValue())) {
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
            QFilter isValidFilter = new QFilter("isvalid", "=", true);
            DynamicObject totalBudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudget",
                    new QFilter[]{proFilter,sourceTypeFilter,isValidFilter});
            if (totalBudget != null) {
                DynamicObjectCollection entries = totalBudget.getDynamicObjectCollection("treeentryentity");
                // Entries are keyed by their project budget item; Collectors.toMap throws
                // IllegalStateException if two entries share the same project budget item.
                budgetMap = entries.stream().filter(k -> k.getDynamicObject("parentprobudget") != null)
                        .collect(Collectors.toMap(k -> k.getDynamicObject("projectbudgetitem").getPkValue(), v -> v));
            }
        } else if (sourceType.equalsIgnoreCase(BudgetSourceTypeEnum.OUT.getValue())) {
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            QFilter isValidFilter = new QFilter("isvalid", "=", true);
            DynamicObject outBudget = BusinessDataServiceHelper.loadSingle("pmas_outbudget",
                    new QFilter[]{proFilter,sourceTypeFilter,isValidFilter});
            if (outBudget != null) {
                DynamicObjectCollection entries =
                        outBudget.getDynamicObjectCollection("treeentryentity");
                budgetMap = entries.stream().filter(k -> k.getDynamicObject("parentprobudget") != null)
                        .collect(Collectors.toMap(k -> k.getDynamicObject("projectbudgetitem").getPkValue(), v -> v));
            }
        }
        // Income bills and bills without a valid predecessor leave the map empty and return here.
        if (budgetMap.isEmpty()) {
            return;
        }
        Date year = (Date) this.getModel().getValue("year");
        // 获取上级项目对象
        DynamicObject parentProject = project.getDynamicObject("parent");
        // Overall bills use the parent's total splittable amounts, yearly bills those for the
        // bill's year.
        Map<Long, BigDecimal> canSplitAmtMap;
        if (sourceType.equalsIgnoreCase(BudgetSourceTypeEnum.TOTAL.getValue())) {
            // 获取上级项目的可分解的总体预算总金额
            canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetTotalCanSplitAmt(parentProject);
        } else {
            // 获取上级项目的可分解的年度预算总金额
            canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetYearCanSplitAmt(parentProject, year);
        }
        // 根据预算项设置上级预算编制、上级预算金额、已分解后金额
        DynamicObjectCollection treeEntries = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject tree : treeEntries) {
            if (tree.getDynamicObject("projectbudgetitem") != null && budgetMap.containsKey(tree.getDynamicObject(
                    "projectbudgetitem").getPkValue())) {
                DynamicObject oldBudgetEntry = budgetMap.get(tree.getDynamicObject("projectbudgetitem").getPkValue());
                if (oldBudgetEntry != null) {
                    //带入字段
                    tree.set("parentprobudget", oldBudgetEntry.get("parentprobudget"));
                    tree.set("parentbugamt", oldBudgetEntry.get("parentbugamt"));
                    // Rows whose parent budget has no splittable amount get zero.
                    tree.set("splitsumamt", canSplitAmtMap.getOrDefault(oldBudgetEntry.getDynamicObject("parentprobudget").getLong("id"), BigDecimal.ZERO));
                }
            }
        }
        // 刷新模型和界面
        this.getModel().updateEntryCache(treeEntries);
        this.getView().updateView("treeentryentity");
    }
}
