/*
 * Walks the project-objective bill through adjusting, voiding and reactivating. Adjusting from the
 * list opens a child bill for the next version, linked back to the earlier one. Voiding opens the
 * cancel dialog, and its entries end up on the stored record. Reactivating is refused for any
 * version that a later one supersedes. closeVoidDialog is shared with the list and programme
 * tests, which go through the same dialog.
 */
package kd.pmgt.pmas.formplugin.projobje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class ProjectObjectiveEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** The void-reason dialog the view opened, closed with the user's entries. */
    public static void closeVoidDialog(FormView view, Date date) {
        // The dialog is taken as the last child view, so the helper must be called right after the
        // operation that opened it.
        FormView dialog = view.getChildViews().get(view.getChildViews().size() - 1);
        assertEquals("pmas_cancelinformation", dialog.getFormShowParameter().getFormId());
        Map<String, Object> data = new HashMap<>();
        // These three entries are what the tests later read back as the operator, opinion and
        // operation date of the voided record.
        data.put("operator", 10003L);
        data.put("opinion", "目标取消");
        data.put("operationdate", date);
        dialog.returnDataToParent(data);
        // A closed dialog stays in the parent's child views, so later counts of child views still
        // include it.
        dialog.close();
    }

    @Test
    void adjustGivesNextVersionAndVoidKeepsReason() {
        ListView list = Host.openList("pmas_projectobjective");
        // 90001 is the first version, so adjusting it yields version 2, named with that number and
        // linked back to 90001.
        list.select(90001L);
        list.invokeOperation("adjustobj");
        FormView bill = list.getChildViews().get(0);
        DynamicObject next = bill.getModel().getDataEntity();
        assertEquals(0, new BigDecimal(2).compareTo(next.getBigDecimal("version")));
        assertEquals("工期目标2", next.getString("billname"));
        assertEquals(90001L, next.getDynamicObject("relationobj").getPkValue());
        assertEquals("A", next.getString("billstatus"));
        // The new version has its project locked and its relation field shown, the opposite of the
        // first version checked below.
        assertFalse(bill.isEnabled("project"));
        assertTrue(bill.isVisible("relationobj"));
        bill.invokeOperation("save");
        // After save, the source version's attachment is found on the new version.
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("pmas_projectobjective",
            next.getPkValue(), "attachmentpanel");
        assertEquals("工期计划.pdf", files.get(0).get("name"));

        // the superseded version can't be reactivated
        FormView first = Host.open("pmas_projectobjective", 90001L);
        assertTrue(first.isEnabled("project"));
        assertFalse(first.isVisible("relationobj"));
        first.invokeOperation("validbar");
        assertEquals("项目目标已调整，请勿反作废。如有需要，请操作最新版本。", first.getMessages().get(0));

        // the new version, audited, is voided with a reason and reactivated
        FormView saved = Host.open("pmas_projectobjective", next.getPkValue());
        // The audit comes first because an unaudited bill opens no void dialog, as the last test
        // shows.
        saved.invokeOperation("audit");
        saved.invokeOperation("invalidbar");
        Date date = DynamicObject.parseDate("2026-05-06");
        closeVoidDialog(saved, date);
        // The record is reloaded from the store, so these checks see what the dialog wrote rather
        // than the form's model.
        DynamicObject voided = DataStore.load("pmas_projectobjective", next.getPkValue());
        assertEquals("B", voided.getString("objstatus"));
        assertEquals(10003L, voided.getDynamicObject("operator").getPkValue());
        assertEquals("目标取消", voided.getString("opinion"));
        assertEquals(date, voided.getDate("operationdate"));
        // The newest version may be reactivated, and its status goes back from B to A.
        saved.invokeOperation("validbar");
        assertEquals("A", DataStore.load("pmas_projectobjective", next.getPkValue()).getString("objstatus"));
    }

    /** OB1: a version with a later one beside it under the root stays void. */
    @Test
    void middleVersionCantBeReactivated() {
        ListView list = Host.openList("pmas_projectobjective");
        // Saving an adjustment of 90003 creates a later version, so 90003 becomes a middle version
        // of its chain.
        list.select(90003L);
        list.invokeOperation("adjustobj");
        list.getChildViews().get(0).invokeOperation("save");
        FormView middle = Host.open("pmas_projectobjective", 90003L);
        middle.invokeOperation("invalidbar");
        closeVoidDialog(middle, DynamicObject.parseDate("2026-05-06"));
        middle.invokeOperation("validbar");
        assertEquals("项目目标已调整，请勿反作废。如有需要，请操作最新版本。", middle.getMessages().get(0));
        assertEquals("B", DataStore.load("pmas_projectobjective", 90003L).getString("objstatus"));
    }

    @Test
    void unauditedOrVoidedObjectiveOpensNoVoidDialog() {
        // 90004 is unaudited and 90002 is already voided, and the invalid operation on either one
        // opens no child view.
        FormView view = Host.open("pmas_projectobjective", 90004L);
        view.invokeOperation("invalidbar");
        FormView voided = Host.open("pmas_projectobjective", 90002L);
        voided.invokeOperation("invalidbar");
        assertTrue(view.getChildViews().isEmpty() && voided.getChildViews().isEmpty());
    }
}
