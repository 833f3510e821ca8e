/*
 * Repeats the adjust, void and reactivate flow for project programmes. Adjusting the newest
 * version opens a child bill that has the next version, the chain root as its relation, the type
 * and project locked, and the attachments already copied. Voiding goes through the shared cancel
 * dialog. Reactivation is refused for a root that has later versions and for a superseded version.
 */
package kd.pmgt.pmas.formplugin.projprog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.pmgt.pmas.formplugin.projobje.ProjectObjectiveEditPluginTest;

class ProjectProgrammeEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void adjustGivesNextVersionAndVoidKeepsReason() {
        ListView list = Host.openList("pmas_projectprogramme");
        list.select(90014L);
        // 90014 is the newest version in a chain rooted at 90012, so the new bill is version 4 and
        // links to 90012.
        list.invokeOperation("adjustprog");
        FormView bill = list.getChildViews().get(0);
        DynamicObject next = bill.getModel().getDataEntity();
        assertEquals(0, new BigDecimal(4).compareTo(next.getBigDecimal("version")));
        assertEquals("监理方案4", next.getString("billname"));
        assertEquals(90012L, next.getDynamicObject("relationprog").getPkValue());
        assertFalse(bill.isEnabled("programmetype") || bill.isEnabled("project"));
        // Unlike the objective case, the attachment is checked before save, because it is already
        // on the bill when the bill opens.
        assertEquals("监理细则.docx", AttachmentServiceHelper.getAttachments("pmas_projectprogramme",
            next.getPkValue(), "attachmentpanel").get(0).get("name"));
        bill.invokeOperation("save");

        // Once version 4 is saved, 90014 is superseded and its reactivation is refused.
        FormView superseded = Host.open("pmas_projectprogramme", 90014L);
        superseded.invokeOperation("validbar");
        assertEquals("项目方案已调整，请勿反作废。如有需要，请操作最新版本。", superseded.getMessages().get(0));

        // 90011 has no relation, so its type stays editable and its relation field stays hidden.
        FormView view = Host.open("pmas_projectprogramme", 90011L);
        assertTrue(view.isEnabled("programmetype"));
        assertFalse(view.isVisible("relationprog"));
        // No audit step is taken here, yet the dialog opens for 90011, since the helper asserts
        // the dialog's form id.
        view.invokeOperation("invalidbar");
        Date date = DynamicObject.parseDate("2026-05-06");
        ProjectObjectiveEditPluginTest.closeVoidDialog(view, date);
        DynamicObject voided = DataStore.load("pmas_projectprogramme", 90011L);
        assertEquals("B", voided.getString("progstatus"));
        assertEquals(10003L, voided.getDynamicObject("operator").getPkValue());
        assertEquals("目标取消", voided.getString("opinion"));
        assertEquals(date, voided.getDate("operationdate"));
        view.invokeOperation("validbar");
        assertEquals("A", DataStore.load("pmas_projectprogramme", 90011L).getString("progstatus"));
    }

    @Test
    void rootWithAdjustmentAndUnauditedBillAreRefused() {
        // A root that has later adjustments cannot be reactivated either.
        FormView root = Host.open("pmas_projectprogramme", 90012L);
        root.invokeOperation("validbar");
        assertEquals("项目方案已调整，请勿反作废。如有需要，请操作最新版本。", root.getMessages().get(0));
        FormView submitted = Host.open("pmas_projectprogramme", 90015L);
        // 90015 is unaudited, so invalidbar opens no dialog.
        submitted.invokeOperation("invalidbar");
        assertTrue(submitted.getChildViews().isEmpty());
    }
}
