/*
 * Checks the multi-currency part of the approval adjust bill. The rate table, original currency,
 * exchange date and convert mode set the rate, and each budget-out and budget-in amount has an
 * original-currency column derived from it. The first test also saves, reopens the bill and
 * changes the currency field. The second test shows a currency change recomputing original amounts
 * that were entered earlier, before the save.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class ApprovalMultiCurrencyEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "6.4" matches 6.40; on failure the message prints both
        // values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void rateFollowsCurrencyTableDateAndModeAndOriginalAmountsFollowAmounts() {
        FormView view = Host.open("pmas_pro_approvaladjust");
        IDataModel model = view.getModel();
        assertTrue((Boolean) model.getValue("multicurrency"));
        // A new bill starts with rate table 60011; choosing 41001 sets original currency 1 and
        // rate 1.
        assertEquals(60011L, ((DynamicObject) model.getValue("exratetable")).getPkValue());
        model.setValue("exratetable", 41001L);
        assertEquals(1L, ((DynamicObject) model.getValue("oricurrency")).getPkValue());
        assertAmount("1", model.getValue("exchangerate"));

        model.setValue("oricurrency", 7L);
        // Currency 7 under table 41001 gives rate 8.
        assertAmount("8", model.getValue("exchangerate"));
        model.createNewEntryRow("budgetout");
        model.createNewEntryRow("budgetout");
        model.setValue("outbudsumamount", new BigDecimal("800"), 0);
        model.setValue("outbudsumamount", new BigDecimal("1600"), 1);
        model.setValue("bdoutamount", new BigDecimal("400"), 1);
        model.createNewEntryRow("budgetin");
        model.setValue("inbudsumamount", new BigDecimal("240"), 0);
        // Originals are the amounts divided by rate 8: 800 / 8 = 100, 1600 / 8 = 200, 400 / 8 = 50
        // and 240 / 8 = 30.
        assertAmount("100", model.getValue("orioutbudsumamount", 0));
        assertAmount("200", model.getValue("orioutbudsumamount", 1));
        assertAmount("50", model.getValue("oribdoutamount", 1));
        assertAmount("30", model.getValue("oriinbudsumamount", 0));

        // The exchange date is set as a string, and the rate becomes 6.4.
        model.setValue("exchangedate", "2025-06-01");
        assertAmount("6.4", model.getValue("exchangerate"));
        model.setValue("exratetable", 41002L);
        // Under table 41002 the rate is 5; mode "1" then shows 1 / 5 = 0.2.
        assertAmount("5", model.getValue("exchangerate"));
        model.setValue("convertmode", "1");
        assertAmount("0.2", model.getValue("exchangerate"));
        model.setValue("bdinamount", new BigDecimal("60"), 0);
        // With the displayed rate 0.2, the original is 60 × 0.2 = 12, the same as 60 / 5.
        assertAmount("12", model.getValue("oribdinamount", 0));

        view.invokeOperation("save");
        FormView saved = Host.open("pmas_pro_approvaladjust", model.getDataEntity().getPkValue());
        assertAmount("0.2", saved.getModel().getValue("exchangerate"));
        // The save stored row 1 as 1600 × 0.2 = 320, so the earlier 200 was recomputed when the
        // rate changed.
        assertAmount("320", saved.getModel().getValue("orioutbudsumamount", 1));
        saved.getModel().setValue("currencyfield", 7L);
        // currencyfield 7 is the same id as the original currency, and the rate becomes 1.
        assertAmount("1", saved.getModel().getValue("exchangerate"));
    }

    /** PA10: a new rate recalculates the four original-currency columns already entered, and a save stores them. */
    @Test
    void newRateRecalculatesEnteredOriginalAmounts() {
        FormView view = Host.open("pmas_pro_approvaladjust");
        IDataModel model = view.getModel();
        model.setValue("oricurrency", 7L);
        model.createNewEntryRow("budgetout");
        model.setValue("outbudsumamount", new BigDecimal("710"), 0);
        model.setValue("bdoutamount", new BigDecimal("355"), 0);
        model.createNewEntryRow("budgetin");
        model.setValue("inbudsumamount", new BigDecimal("142"), 0);
        model.setValue("bdinamount", new BigDecimal("71"), 0);
        // With currency 7 on the default date, 710 maps to 100, so the rate is 7.1.
        assertAmount("100", model.getValue("orioutbudsumamount", 0));
        // Back on currency 1, the saved values show all four original columns equal to their
        // amounts.
        model.setValue("oricurrency", 1L);
        view.invokeOperation("save");
        DynamicObject saved = DataStore.load("pmas_pro_approvaladjust", model.getDataEntity().getPkValue());
        DynamicObject out = saved.getDynamicObjectCollection("budgetout").get(0);
        DynamicObject in = saved.getDynamicObjectCollection("budgetin").get(0);
        assertAmount("710", out.get("orioutbudsumamount"));
        assertAmount("355", out.get("oribdoutamount"));
        assertAmount("142", in.get("oriinbudsumamount"));
        assertAmount("71", in.get("oribdinamount"));
    }
}
