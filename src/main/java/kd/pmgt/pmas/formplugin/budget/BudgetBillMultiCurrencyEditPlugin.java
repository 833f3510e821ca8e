/*
 * Keeps a budget bill's original-currency fields in step with its currency settings when
 * multi-currency is on. Before binding, the system parameter is copied into the multicurrency
 * field. New bills then get fresh exchange rates, plus project-based values when opened with an
 * adjustId. After binding, the stored flag decides whether original amounts, the caption and the
 * pre-stage columns are refreshed. Later field edits call the same BudgetCurrencyHelper methods,
 * so rate changes feed amount recalculation.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.pmgt.pmas.business.helper.BudgetCurrencyHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;

/**
 * 预算通用单据(多币表单插件)
 */

public class BudgetBillMultiCurrencyEditPlugin extends AbstractPmasBillPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 设置多币种标识
        boolean multiCurrency = ProjectPermFilterHelper.getMultiCurrencySysParam();
        // The flag is written into the model so that afterBindData can read it back from the data
        // entity rather than querying the parameter again.
        getModel().setValue("multicurrency",multiCurrency);
        if (multiCurrency) {
            // 执行打开是否新增单据判断
            Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId");
            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // Only bills not loaded from the database get their rates recomputed, so a saved bill
            // keeps its stored exchange rate.
            if (!fromDatabase) {
                // 更新汇率参数
                BudgetCurrencyHelper.updateExChangeRate(getModel());
            }
            // Both conditions are needed: an adjustId on a bill that is already saved does not
            // reapply the project values.
            if (adjustId != null && !fromDatabase) {
                // 变更单赋值
                BudgetCurrencyHelper.projectChange(getModel());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        boolean multiCurrency = this.getModel().getDataEntity().getBoolean("multicurrency");
        if (multiCurrency) {
            // 更新原币金额字段
            BudgetCurrencyHelper.updateOriCurrencyAmount(getView());

            // 更新标题
            updateOriPresAmountName();

            // 前置阶段
            Object project = this.getModel().getDataEntity().get("project");
            if(project != null) {
                // With no cached value, visibility is left untouched; any value other than the
                // exact string "true" hides both columns.
                String hasPreBudgetStage = this.getPageCache().get("hasPreBudgetStage");   // 是否勾选项目预算前置阶段
                if(hasPreBudgetStage != null){
                    if(hasPreBudgetStage.equals("true")){
                        this.getView().setVisible(Boolean.TRUE,new String[]{"oripresamount","orischangeamount"});
                    } else {
                        this.getView().setVisible(Boolean.FALSE,new String[]{"oripresamount","orischangeamount"});
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // These cases run whether or not multicurrency is set, unlike the bind-time logic.
        switch (propertyName) {
            case "project":
                // 变更单赋值
                BudgetCurrencyHelper.projectChange(getModel());
                break;
            case "currency":
            case "oricurrency":
            case "exratetable":
            case "exchangedate":
            case "convertmode":
                // 更新汇率参数
                BudgetCurrencyHelper.updateExChangeRate(getModel());
                break;
            case "budgetamount":
            case "exchangerate":
                // 更新原币金额字段
                BudgetCurrencyHelper.updateOriCurrencyAmount(getView());
                break;
            // A stage change refreshes the caption first and then the original amounts.
            case "budgetstage":
                // 更新标题
                updateOriPresAmountName();
                // 更新原币金额字段
                BudgetCurrencyHelper.updateOriCurrencyAmount(getView());
                break;
        }
    }

    /**
     * Copies the cached presAmountCaption text onto the oripresamount control; a null or empty
     * cached value leaves the current caption as it is.
     */
    private void updateOriPresAmountName() {

        AmountEdit presAmountEdit = this.getControl("presamount");
        // 预算金额
        String caption = this.getPageCache().get("presAmountCaption");
        if(caption != null && !caption.isEmpty()){
            AmountEdit oriPresAmountEdit = this.getControl("oripresamount");
            oriPresAmountEdit.setCaption(new LocaleString(caption));
        }
    }
}
