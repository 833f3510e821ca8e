/*
 * Tests that a budget bill in multi-currency mode takes its exchange rate from the chosen rate
 * table and currencies and converts base amounts into original-currency amounts. Each test starts
 * from a reset host that has the pmbs multicurrency parameter set to true, so the bill opens in
 * multi-currency mode.
 */
package kd.pmgt.pmas.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BudgetBillMultiCurrencyEditPluginTest {

    @BeforeEach
    void reset() {
        // Resetting first clears data left by earlier tests before the parameter record is saved.
        Host.reset();
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparam");
        param.set("app", "pmbs");
        param.set("number", "multicurrency");
        param.set("value", "true");
        DataStore.save(param);
    }

    /** BU7: the rate of the original currency from the rate table gives the original amounts; indirect mode multiplies by the inverted rate; a project brings the org's rate table. */
    @Test
    void originalCurrencyAmounts() {
        FormView view = BudgetBillPluginTest.newOutBudget();
        assertEquals(true, view.getModel().getValue("multicurrency"));
        assertFalse(view.isVisible("oripresamount"));
        // Until a rate table and an original currency are chosen, the rate starts at one.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
        view.getModel().setValue("exratetable", 50601L);
        view.getModel().setValue("oricurrency", 7L);
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
        // compareTo ignores scale, so the check passes whether the amount is held as 42.86 or
        // 42.860.
        assertEquals(0, new BigDecimal("42.86").compareTo((BigDecimal) view.getModel().getValue("oritotalamount")));
        view.getModel().setValue("budgetamount", new BigDecimal("270"), 1);
        // 270 / 7 = 38.571…, which rounds half-up to two places as 38.57.
        assertEquals(0, new BigDecimal("38.57").compareTo((BigDecimal) view.getModel().getValue("oribudgetamount", 1)));
        assertEquals(0, new BigDecimal("52.86").compareTo((BigDecimal) view.getModel().getValue("oritotalamount")));
        view.getModel().setValue("convertmode", "1");
        // Indirect mode multiplies by 1/7 instead of dividing by 7, and the results round to the
        // same values, so the total and the row stay unchanged.
        assertEquals(0, new BigDecimal("52.86").compareTo((BigDecimal) view.getModel().getValue("oritotalamount")));
        assertEquals(0, new BigDecimal("38.57").compareTo((BigDecimal) view.getModel().getValue("oribudgetamount", 1)));
        FormView picked = BudgetBillPluginTest.open("pmas_outbudget", null, null);
        picked.getModel().setValue("project", 50001L);
        picked.getModel().setValue("oricurrency", 7L);
        // The project's org supplies the rate table, so the same original currency yields a
        // different rate here than on the first bill.
        assertEquals(0, new BigDecimal("7.10").compareTo((BigDecimal) picked.getModel().getValue("exchangerate")));
    }
}
