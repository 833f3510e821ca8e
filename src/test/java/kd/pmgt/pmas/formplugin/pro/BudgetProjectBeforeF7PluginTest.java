/*
 * Checks the budget project picker opened from budget project name fields. On an approval it opens
 * a modal tree F7 that carries the approval bill as JSON, and it fills number, name and id from
 * the first picked row. On a project execution status form it opens only for some projects, passes
 * that project's approval, and an empty selection clears the name.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class BudgetProjectBeforeF7PluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Builds a picked row with only an id, a number and a name, the three values the form reads
     * back.
     */
    private static ListSelectedRow row(long id, String number, String name) {
        ListSelectedRow row = new ListSelectedRow(id, null);
        row.setNumber(number);
        row.setName(name);
        return row;
    }

    @Test
    void pickerGetsTheApprovalAndFillsTheFirstPickedBudgetProject() {
        FormView approval = Host.open("pmas_pro_approval", 4001L);
        ((Control) approval.getControl("budgetproname")).click();
        FormShowParameter f7 = approval.getShownForms().get(0);
        assertEquals("eb_singletreef7", f7.getFormId());
        assertEquals(ShowType.Modal, f7.getOpenStyle().getShowType());
        // The dynamicObject param is the approval serialised as JSON; its billno shows which
        // approval the picker got.
        assertEquals("LX-001", JSON.parseObject(f7.getCustomParam("dynamicObject")).getString("billno"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row(41031L, "EB-01", "预算项目一"));
        rows.add(row(41032L, "EB-02", "预算项目二"));
        // Two rows are returned, and only the first, 41031, is copied in.
        approval.closeShownForm(f7, rows);
        assertEquals("EB-01", approval.getModel().getValue("budgetpronumber"));
        assertEquals("预算项目一", approval.getModel().getValue("budgetproname"));
        assertEquals(41031L, approval.getModel().getValue("budgetpro"));

        FormView status = Host.open("pmsc_projectexecstatus");
        status.getModel().setValue("project", 3003L);
        ((Control) status.getControl("budgetproname")).click();
        status.getModel().setValue("project", 80403L);
        ((Control) status.getControl("budgetproname")).click();
        // Neither 3003 nor 80403 opened a picker, so the shown forms are still empty.
        assertTrue(status.getShownForms().isEmpty());
        status.getModel().setValue("project", 3002L);
        ((Control) status.getControl("budgetproname")).click();
        f7 = status.getShownForms().get(0);
        // For 3002 the picker carries that project's approval, LX-002.
        assertEquals("LX-002", JSON.parseObject(f7.getCustomParam("dynamicObject")).getString("billno"));
        status.closeShownForm(f7, new ListSelectedRowCollection());
        // An empty selection sets the name to an empty string, not null.
        assertEquals("", status.getModel().getValue("budgetproname"));
    }
}
