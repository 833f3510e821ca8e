/*
 * Drives the budget item detail form pmas_budgetdetail, opened by open with a budgetId, and checks
 * the totals, remaining and control amounts and execution rows it shows for item 50301.
 * openWithControl first rewrites probudgetctrl on the stored approval 50101, so the same item is
 * measured under another control type.
 */
package kd.pmgt.pmas.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class BudgetDetailFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    static FormView open(Long budgetId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_budgetdetail");
        parameter.setCustomParam("budgetId", budgetId);
        return Host.open(parameter, null);
    }

    /**
     * compareTo ignores scale, and the field name becomes the failure message.
     */
    static void assertAmount(String expected, FormView view, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) view.getModel().getValue(field)), field);
    }

    /** BU8: totals, thresholds and execution records of a budget item; a bill number opens its bill; no id: an error. */
    @Test
    void budgetItemDetail() {
        FormView view = open(50301L);
        assertEquals("工程费", view.getModel().getValue("name"));
        assertAmount("1000", view, "budgetamount");
        assertAmount("900", view, "viamount");
        assertEquals("总体", view.getModel().getValue("description"));
        // occupyremainamt 650 is the budget 1000 minus the occupied 350.
        assertAmount("350", view, "occupyamt");
        assertAmount("650", view, "occupyremainamt");
        assertAmount("300", view, "performamt");
        // remainamt 500 matches controlamt 800 minus the 300 performed, and remainrate 50 is 500
        // of the 1000 budget, in percent.
        assertAmount("500", view, "remainamt");
        assertAmount("50", view, "remainrate");
        assertEquals("sumyearbudget", view.getModel().getValue("probudgetctrl"));
        assertAmount("400", view, "budgetamt");
        assertAmount("640", view, "remindamt");
        assertAmount("800", view, "controlamt");
        assertEquals(2, view.getModel().getEntryRowCount("performentry"));
        assertEquals("CG-50502", view.getModel().getValue("entrybillno", 0));
        ((EntryGrid) view.getControl("performentry")).hyperLinkClick("entrybillno", 0);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pmas_purchaseplan", shown.getFormId());
        assertEquals(5001L, shown.getPkId());
        // An id of 0 is treated as missing: the form shows an error and loads no project.
        FormView none = open(0L);
        assertEquals("项目预算项传入ID为空，请检查。", none.getMessages().get(0));
        assertNull(none.getModel().getValue("project"));
    }

    /** The detail of budget item 50301 with its project approved under the given control type. */
    static FormView openWithControl(String controlType) {
        // The approval is saved before opening, so the detail opened next sees the new control
        // type.
        DynamicObject approval = DataStore.load("pmas_pro_approval", 50101L);
        approval.set("probudgetctrl", controlType);
        DataStore.save(approval);
        return open(50301L);
    }

    /** BU8: yearly control measures against the year's budget, overall control (remaining, reminder and control) against the item's budget. */
    @Test
    void yearlyAndOverallControl() {
        FormView yearly = openWithControl("yearbudget");
        // Under yearly control, remainamt 100 is the year budget 400 minus the 300 performed, and
        // the control amount is the 400 itself.
        assertAmount("100", yearly, "remainamt");
        assertAmount("360", yearly, "remindamt");
        assertAmount("400", yearly, "controlamt");
        FormView overall = openWithControl("overallbudget");
        // Under overall control, remainamt 700 is the item budget 1000 minus 300, and the control
        // amount is 1000.
        assertAmount("700", overall, "remainamt");
        assertAmount("800", overall, "remindamt");
        assertAmount("1000", overall, "controlamt");
    }
}
