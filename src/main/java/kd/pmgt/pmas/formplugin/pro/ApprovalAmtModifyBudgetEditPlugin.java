/*
 * Keeps the bill's actual-undertaking table "realbudgetentry" in line with the "controlinfoentry"
 * split rows, and drives two pickers that fill in a split row's budget item and project. On save
 * or submit, beforeDoOperation calls validateBudgetEntry and, if it passes, setRealBudgetEntry.
 * setRealBudgetEntry clears the table and rebuilds it row by row, calling checkIsRepeat so that
 * rows with the same budget item, undertaking org, month and project are merged into one row.
 * Button clicks on "ctrloutitemname" or "entryproname" open a modal form tagged with an action id.
 * closedCallBack uses that id to write the picked values back into the current control-info row.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.DimShareType;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.TimeUtils;

public class ApprovalAmtModifyBudgetEditPlugin extends AbstractPmasBillPlugin {

    /**
     * Used only by the project picker branch of click, to log the serialized bill and the filter
     * JSON passed to the picker.
     */
    private static final Log logger = LogFactory.getLog(ApprovalAmtModifyBudgetEditPlugin.class);

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // 变更预算细项
        TextEdit ctrlOutItemName = this.getView().getControl("ctrloutitemname");
        // Each control may be absent from the form layout, so a listener is added only when
        // getControl returns one.
        if (ctrlOutItemName != null) {
            ctrlOutItemName.addButtonClickListener(this);
        }
        // 变更项目
        TextEdit entryProName = this.getView().getControl("entryproname");
        if (entryProName != null) {
            entryProName.addButtonClickListener(this);
        }

        // 变更预算细项
        BasedataEdit ctrlOutItem = this.getControl("ctrloutitem");
        if (ctrlOutItem != null) {
            ctrlOutItem.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = getModel();
        // 保存、提交产生实际承担明细
        if (StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)) {
            DynamicObject dataEntity = model.getDataEntity();
            // 预算控制方式：不控制不产生实际承担明细、校验提示
            String budgetControlMode = dataEntity.getString("budgetcontrolmode");
            // In no-control mode the operation goes ahead with no validation, and realbudgetentry
            // keeps whatever rows it already had.
            if (StringUtils.equals(BudgetCtlModeEnum.NOTCONTROL.getValue(), budgetControlMode)) {
                return;
            }
            // A failed check cancels the save or submit. On success the table is rebuilt and then
            // refreshed in the view, because setRealBudgetEntry changes the model but not the grid
            // on screen.
            if (validateBudgetEntry(model, dataEntity)) {
                setRealBudgetEntry(model, dataEntity);
                getView().updateView("realbudgetentry");
            } else {
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验预算实际承担
     */
    protected boolean validateBudgetEntry(IDataModel model, DynamicObject dataEntity) {
        DynamicObjectCollection controlInfoEntryCol = model.getEntryEntity("controlinfoentry");
        String splitType = dataEntity.getString("splittype");
        // Only total-amount split mode is checked here; every other split type always passes.
        if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
            int entrySize = controlInfoEntryCol.size();
            if (entrySize == 0) {
                getView().showTipNotification(ResManager.loadKDString("请填写预算分摊明细。", "ApprovalAmtModifyBudgetEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                return false;
            }
            BigDecimal outAmount = dataEntity.getBigDecimal("afterproyearamt");
            // compareTo is used instead of equals so that any scale of zero, such as 0.00, is
            // rejected as well.
            if (outAmount.compareTo(BigDecimal.ZERO) == 0) {
                getView().showTipNotification(ResManager.loadKDString("变更后项目立项年度金额不能为0。", "ApprovalAmtModifyBudgetEditPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * 设置实际承担明细
     */
    protected void setRealBudgetEntry(IDataModel model, DynamicObject dataEntity) {
        // The table must be emptied first because checkIsRepeat merges into existing rows. Without
        // this, each repeated save would add the split amounts on top of the totals built last
        // time.
        model.deleteEntryData("realbudgetentry");
        String splitType = dataEntity.getString("splittype");
        // 获取分摊明细
        DynamicObjectCollection controlInfoEntryCol = model.getEntryEntity("controlinfoentry");
        // 获取实际承担明细
        DynamicObjectCollection realBudgetEntry = this.getModel().getEntryEntity("realbudgetentry");
        for (DynamicObject controlInfo : controlInfoEntryCol) {
            DynamicObject budgetitem = controlInfo.getDynamicObject("ctrloutitem");
            String ctrloutItemName = controlInfo.getString("ctrloutitemname");
            DynamicObject undertakeOrg = controlInfo.getDynamicObject("undertakeorg");
            Date undertakePeriod = controlInfo.getDate("undertakeperiod");
            // The property's configured default month is used, not any value stored on the bill.
            // It is read again for every split row.
            ComboProp prop = (ComboProp) this.getModel().getProperty("defmonth");
            Object month = prop.getDefValue();
            // In total-amount split mode the month of the period is replaced while the year and
            // the day are kept. For example, with default month 3, a July period becomes March of
            // the same year: 3 - 1 gives Calendar month index 2. With no default, the month
            // becomes January.
            if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(undertakePeriod);
                if (month != null) {
                    //默认值设置的是1-12，calendar.set(2, （1-12）-1） 1-12对应0-11
                    calendar.set(Calendar.MONTH, Integer.parseInt(month.toString()) - 1);
                } else {
                    calendar.set(Calendar.MONTH, 0);
                }
                undertakePeriod = calendar.getTime();
            }
            long entryproid = controlInfo.getLong("entryproid");
            BigDecimal realundertakeamt = controlInfo.getBigDecimal("afterundertakeamt");
            // 是否重复：预算细项、承担组织、月份、项目一致，则累加实际承担金额
            if (checkIsRepeat(controlInfo, budgetitem, realundertakeamt, undertakePeriod)) {
                continue;
            }
            // A new row takes its type from the table's collection. For a merged key, only
            // realundertakeamt is summed. The before and difference amounts keep the values from
            // the first split row that created the row.
            DynamicObject newEntry = new DynamicObject(realBudgetEntry.getDynamicObjectType());
            newEntry.set("realbudgetitem", budgetitem);
            newEntry.set("realprobudgetname", ctrloutItemName);
            newEntry.set("realundertakeorg", undertakeOrg);
            newEntry.set("realundertakeperiod", undertakePeriod);
            newEntry.set("realproname", controlInfo.get("entryproname"));
            newEntry.set("realpronumber", controlInfo.get("entrypronumber"));
            newEntry.set("realproid", entryproid);
            newEntry.set("realundertakeamt", realundertakeamt);
            newEntry.set("realbeforeamt", controlInfo.get("undertakeamt"));
            newEntry.set("realdifferenceamt", controlInfo.get("differundertakeamt"));
            realBudgetEntry.add(newEntry);
        }
        // Rows were added straight to the entry collection, so the model's entry cache is
        // refreshed to include them.
        this.getModel().updateEntryCache(realBudgetEntry);
    }


    /**
     * Scans every row already in realbudgetentry. If a row has the same budget item PK,
     * undertaking org PK, month of the given period (the one a new row would store, via
     * TimeUtils.isSameMonth) and project id, the given amount is
     * added to that row's realundertakeamt and true is returned. A missing budget item or org
     * counts as 0, so two rows that both lack one are treated as equal. For example, split rows of
     * 100 and 50 with the same key give a single row of 150. Any matching row gets the amount
     * added.
     */
    protected boolean checkIsRepeat(DynamicObject controlInfo, DynamicObject budgetitem, BigDecimal realUndertakeAmt, Date undertakePeriod) {
        boolean isContinue = false;
        int rowCount = this.getModel().getEntryRowCount("realbudgetentry");
        for (int i = 0; i < rowCount; i++) {
            //预算细项
            Object budgetitemPK = budgetitem == null ?
                    Integer.valueOf(0) : budgetitem.getPkValue();
            //承担组织
            Object undertakeOrgPK = controlInfo.getDynamicObject("undertakeorg") == null ?
                    Integer.valueOf(0) : controlInfo.getDynamicObject("undertakeorg").getPkValue();
            //项目
            Long entryproid = controlInfo.getLong("entryproid");

            //判断是否与实际承担中的数据相同
            Object realbudgetitemPK = this.getModel().getValue("realbudgetitem", i) == null ?
                    Integer.valueOf(0) : ((DynamicObject) this.getModel().getValue("realbudgetitem", i)).getPkValue();
            // The stored row values are read through the model by index, so the same null-to-0
            // rule applies to both sides of the comparison.
            Object realundertakeorgPK = this.getModel().getValue("realundertakeorg", i) == null ?
                    Integer.valueOf(0) : ((DynamicObject) this.getModel().getValue("realundertakeorg", i)).getPkValue();
            // The project comparison uses Long.equals, so it matches only when the model returns
            // realproid as a Long.
            if (Objects.equals(budgetitemPK, realbudgetitemPK) && Objects.equals(undertakeOrgPK, realundertakeorgPK)
                    //年月也应该相等
                    && TimeUtils.isSameMonth(undertakePeriod, (Date) this.getModel().getValue("realundertakeperiod", i))
                    && entryproid.equals(this.getModel().getValue("realproid", i))) {
                this.getModel().setValue("realundertakeamt", ((BigDecimal) this.getModel().getValue("realundertakeamt", i)).add(realUndertakeAmt), i);
                isContinue = true;
            }
        }
        return isContinue;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The current control-info row is read before branching. Only the project branch uses it;
        // the callbacks read the row again when the dialog closes.
        Control control = (Control) evt.getSource();
        // The key is lowercased so that it can be compared with the lowercase field keys below.
        String key = control.getKey().toLowerCase();
        int selectRow = control.getModel().getEntryCurrentRowIndex("controlinfoentry");
        // 变更预算细项
        if (StringUtils.equals("ctrloutitemname", key)) {
            // 项目为空
            if (this.getModel().getValue("project") == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "ApprovalAmtModifyBudgetEditPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            // Passes this bill's form id to the picker as the "key_formId" custom parameter.
            showParameter.setCustomParam("key_formId", "pmas_approval_amtmodify");
            // 模态窗口打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 通用预算明细表单
            showParameter.setFormId("pmas_selectbudgetentry");
            // This action id selects the budget item branch in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "ctrloutitemname"));
            // 打开表单
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("entryproname", key)) {
            // 获取承担组织
            DynamicObject undertakeOrg = (DynamicObject) this.getModel().getValue("undertakeorg", selectRow);
            //承担组织为空
            if (undertakeOrg == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择承担组织。", "ApprovalAmtModifyBudgetEditPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
                return;
            }

            //表单参数
            HashMap<String, Object> map = new HashMap<>(16);
            map.put("formId", "eb_sharedimensiontreef7");
            // The full data entity is serialized to JSON and passed as "dynamicObject", so the
            // picker receives the bill's current state. setOnlyDbProperty(false) is applied to the
            // shared binder before serializeToString runs, so non-database properties are included
            // too.
            DynamicObject obj = getModel().getDataEntity(true);
            String formId = obj.getDynamicObjectType().getName();
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(obj.getDynamicObjectType());
            DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(binder);
            dcJsonSerializer.setIsLocaleValueFull(true);
            binder.setOnlyDbProperty(false);
            String serializeObjStr = dcJsonSerializer.serializeToString(obj, null);
            map.put("dynamicObject", serializeObjStr);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setCustomParam("billNumber", formId);
            // The field parameter names the control-info project field, and "isMul" false means
            // only a single selection is requested.
            showParameter.setCustomParam("fieldNumber", "controlinfoentry.entryproname");
            showParameter.setCustomParam("ischeckData", Boolean.TRUE);
            showParameter.setCustomParam("isMul", Boolean.FALSE);
            logger.info("click entryproname  billNumber：{}，dynamicObject：{}，serializeObjStr：{}", formId, obj, serializeObjStr);
            // 组装维度预算相关的过滤条件
            List<Map<String, String>> budgetMapList = new ArrayList<>(10);
            Map<String, String> budgetFilterMap = new HashMap<>(16);
            budgetFilterMap.put("key", "controlinfoentry.undertakeorg");
            budgetFilterMap.put("value", undertakeOrg.getString("number"));
            budgetFilterMap.put("type", DimShareType.BASEDATA.getIndex());
            budgetFilterMap.put("dimtype", DimShareType.BUDGETDIM.getIndex());
            budgetMapList.add(budgetFilterMap);
            String budgetFilterJson = SerializationUtils.toJsonString(budgetMapList);
            showParameter.setCustomParam("budgetfilter", budgetFilterJson);
            logger.info("click entryproname budgetMapList：{}，serializeObjStr：{}", budgetMapList, budgetFilterJson);
            // 组装维度关联关系相关的过滤条件
            List<Map<String, String>> powerMapList = new ArrayList<>(16);
            // A relation filter on "org" is added only when an org value is found. Otherwise
            // powerMapList stays empty.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", selectRow);
            if (org != null) {
                Map<String, String> powerFilterMap = new HashMap<>(16);
                powerFilterMap.put("key", "org");
                powerFilterMap.put("value", org.getString("number"));
                powerFilterMap.put("type", DimShareType.BASEDATA.getIndex());
                powerFilterMap.put("dimtype", DimShareType.BUDGETDIM.getIndex());
                powerMapList.add(powerFilterMap);
            }
            // budgetMapList always holds one entry at this point, so "relation" is always set.
            // When no org was found, it is set to an empty JSON list.
            if (budgetMapList.size() > 0) {
                String powerFilterJson = SerializationUtils.toJsonString(powerMapList);
                showParameter.setCustomParam("relation", powerFilterJson);
                logger.info("click entryproname powerMapList：{}，serializeObjStr：{}", powerMapList, powerFilterJson);
            }
            // This action id selects the project branch in closedCallBack.
            CloseCallBack ccb = new CloseCallBack(this, "selectProject");
            // 模态窗口打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(ccb);
            StyleCss css = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 弹窗关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 变更预算细项
        if (StringUtils.equals("ctrloutitemname", actionId)) {
            // The budget item picker returns a single entity, or null when it is closed without a
            // choice. In that case the row is left unchanged.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The values are written to whichever control-info row is current when the dialog
                // closes, taking "budgetitem" and "probudgetitemname" from the returned entity.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("controlinfoentry");
                // 预算细项明细实体
                DynamicObject entryEntity = (DynamicObject) returnData;
                // 设置变更预算细项
                getModel().setValue("ctrloutitem", entryEntity.get("budgetitem"), entryCurrentRowIndex);
                getModel().setValue("ctrloutitemname", entryEntity.get("probudgetitemname"), entryCurrentRowIndex);
            }
        } else if (StringUtils.equals("selectProject", actionId)) {
            // 获取返回的选择的List
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null or empty selection means the picker was cancelled, so the row keeps its
            // project.
            if (returnData == null || returnData.isEmpty()) {
                // 选择项目之后没有关闭，而是取消
                return;
            }
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("controlinfoentry");
            // Only the first selected row is used, which matches the single-selection request made
            // in click.
            ListSelectedRow row = returnData.get(0);
            this.getModel().setValue("entrypronumber", row.getNumber(), entryCurrentRowIndex);
            this.getModel().setValue("entryproname", row.getName(), entryCurrentRowIndex);
            this.getModel().setValue("entryproid", row.getPrimaryKeyValue(), entryCurrentRowIndex);
        }
    }
}
