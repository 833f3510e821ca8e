package kd.pmgt.pmas.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class BudgetBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    static FormView open(String formId, Object projectId, Object adjustId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("projectId", projectId);
        parameter.setCustomParam("adjustId", adjustId);
        return Host.open(parameter, null);
    }

    static BigDecimal amount(FormView view, String field) {
        return (BigDecimal) view.getModel().getValue(field);
    }

    /** BU1: the next year's expense budget takes the rows of the previous stage; an earlier year is refused. */
    @Test
    void newBudgetFromPreviousStage() {
        FormView view = open("pmas_outbudget", 50001L, null);
        assertEquals("智慧园区-支出预算1.0", view.getModel().getValue("name"));
        assertEquals("OUT", view.getModel().getValue("sourcetype"));
        view.getModel().setValue("year", DynamicObject.parseDate("2025-01-01"));
        assertNull(view.getModel().getValue("year"));
        assertEquals("当前项目已存在2026年的预算编制数据，不允许编制小于该年度的预算，请重新选择项目或年度。", view.getMessages().get(0));
        assertEquals(0, view.getModel().getEntryRowCount("treeentryentity"));
        view.getModel().setValue("year", DynamicObject.parseDate("2027-01-01"));
        assertEquals(0, new BigDecimal("300").compareTo(amount(view, "totalyearamt")));
        view.getModel().setValue("budgetstage", 30601L);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(3, rows.size());
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        assertTrue(rows.get(1).getBoolean("ispres"));
        assertEquals(0, new BigDecimal("200").compareTo(rows.get(1).getBigDecimal("siamount")));
        assertEquals(0, new BigDecimal("300").compareTo(amount(view, "presamount")));
    }
}
