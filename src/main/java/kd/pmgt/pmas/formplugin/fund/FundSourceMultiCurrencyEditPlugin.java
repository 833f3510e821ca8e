/*
 * Edit page for fund source currencies: before binding, it copies the multi-currency system
 * parameter into the multicurrency field and recalculates the exchange rate for new bills.
 * Changing the project or any currency-related field then delegates to FundSourceCurrencyHelper.
 */
package kd.pmgt.pmas.formplugin.fund;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.pmgt.pmas.business.helper.FundSourceCurrencyHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;

/**
 * 资金来源 多币种维护 编辑页面插件
 * 
 */
public class FundSourceMultiCurrencyEditPlugin extends AbstractPmasBillPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean multiCurrency = ProjectPermFilterHelper.getMultiCurrencySysParam();
        this.getModel().setValue("multicurrency", multiCurrency);

        // False for a bill just created on this page, so only new bills get a freshly calculated
        // rate and loaded bills keep the stored one.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            FundSourceCurrencyHelper.updateExChangeRate(getModel());
        }
    }

	@Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
    

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // Project change is handled separately from the rate recalculation triggered by the
            // five currency-related fields below.
            case "project":
                FundSourceCurrencyHelper.projectChange(getModel());
                break;
            // Any of these five fields triggers one recalculation over the whole model; other
            // properties are ignored.
            case "currency":
            case "oricurrency":
            case "exratetable":
            case "exchangedate":
            case "convertmode":
                FundSourceCurrencyHelper.updateExChangeRate(getModel());
                break;
            default:
                break;
        }
    }

}
