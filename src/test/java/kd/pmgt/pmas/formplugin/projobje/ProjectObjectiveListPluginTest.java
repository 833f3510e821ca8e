/*
 * Runs the project-objective list operations and their hyperlink columns. These are voiding one
 * row, adjusting the newest version of a chain, reactivating, and the refusals for wrong
 * selections. tip selects rows, runs one operation and returns the first message that operation
 * produced, so each refusal is checked by its text. Voiding reuses the dialog helper of the edit
 * test, since the list opens the same cancel dialog.
 */
package kd.pmgt.pmas.formplugin.projobje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class ProjectObjectiveListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** The first message a list operation on these rows showed. */
    public static String tip(ListView list, String operation, Object... pks) {
        list.select(pks);
        // Messages are cleared first so that earlier operations cannot supply the result, and null
        // means the operation showed no message.
        list.getMessages().clear();
        list.invokeOperation(operation);
        return list.getMessages().isEmpty() ? null : list.getMessages().get(0);
    }

    @Test
    void voidOneRowKeepsReasonAndAdjustLinksToChainRoot() {
        ListView list = Host.openList("pmas_projectobjective");
        list.select(90001L);
        list.invokeOperation("invalidlist");
        // The list's void opens the same dialog as the bill does, and the reason ends up on the
        // stored row.
        ProjectObjectiveEditPluginTest.closeVoidDialog(list, DynamicObject.parseDate("2026-05-06"));
        DynamicObject voided = DataStore.load("pmas_projectobjective", 90001L);
        assertEquals("B", voided.getString("objstatus"));
        assertEquals("目标取消", voided.getString("opinion"));
        assertEquals(10003L, voided.getDynamicObject("operator").getPkValue());

        list.select(90003L);
        // 90003 is adjusted into version 3, yet its relation points to 90002, the chain root, not
        // to the selected row.
        list.invokeOperation("adjustobj");
        FormView bill = list.getChildViews().get(list.getChildViews().size() - 1);
        DynamicObject next = bill.getModel().getDataEntity();
        assertEquals(0, new BigDecimal(3).compareTo(next.getBigDecimal("version")));
        assertEquals("质量目标3", next.getString("billname"));
        assertEquals(90002L, next.getDynamicObject("relationobj").getPkValue());
        bill.invokeOperation("save");
        bill.close();
        // Closing the saved child bill refreshes the list once.
        assertEquals(1, list.getRefreshCount());
        // Once version 3 exists, 90003 is no longer the newest, and a second adjustment of it is
        // refused.
        assertEquals("请选取最新的记录进行调整。", tip(list, "adjustobj", 90003L));

        // the voided middle version can't be reactivated beside the newest
        list.select(90003L);
        list.invokeOperation("invalidlist");
        ProjectObjectiveEditPluginTest.closeVoidDialog(list, DynamicObject.parseDate("2026-05-06"));
        // After voiding, 90003 sits beside a newer version, so reactivating it is refused and its
        // status stays B.
        assertEquals("项目目标已调整，请勿反作废。如有需要，请操作最后续版本。", tip(list, "validbar", 90003L));
        assertEquals("B", DataStore.load("pmas_projectobjective", 90003L).getString("objstatus"));
    }

    @Test
    void guardsRefuseWrongSelections() {
        ListView list = Host.openList("pmas_projectobjective");
        // Each guard below is one refused selection: two rows for void, two rows for adjust, an
        // unaudited row, a voided row, and two rows for reactivation.
        assertEquals("不支持批量操作，一次只能作废一条目标。", tip(list, "invalidlist", 90001L, 90003L));
        assertEquals("只能调整一条数据。", tip(list, "adjustobj", 90001L, 90003L));
        assertEquals("当前单据未审核，可直接修改。", tip(list, "adjustobj", 90004L));
        assertEquals("请选择状态为“有效”的数据进行调整。", tip(list, "adjustobj", 90002L));
        assertEquals("项目目标已调整，请勿反作废。如有需要，请操作最后续版本。", tip(list, "validbar", 90003L, 90002L));
        // The refused reactivation leaves 90002 voided.
        assertEquals("B", DataStore.load("pmas_projectobjective", 90002L).getString("objstatus"));
        // None of the refused operations opened a child view.
        assertTrue(list.getChildViews().isEmpty());
    }

    @Test
    void linksOpenProjectAndVoidRecord() {
        ListView list = Host.openList("pmas_projectobjective");
        // Row 3's project link opens the project bill by the project's key.
        list.clickHyperLink("project_name", 3);
        BillShowParameter project = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("bd_project", project.getFormId());
        assertEquals(90105L, project.getPkId());
        // A row with a void record opens the cancel form in view mode and passes the recorded
        // operator and opinion as custom parameters.
        list.clickHyperLink("objstatus", 1);
        FormShowParameter record = list.getShownForms().get(1);
        assertEquals("pmas_cancelinformation", record.getFormId());
        assertEquals(OperationStatus.VIEW, record.getStatus());
        assertEquals(10002L, (Object) record.getCustomParam("formoperator"));
        assertEquals("已按新标准调整", record.getCustomParam("formopinion"));
        // Row 0 has no void record, so only a message is shown.
        list.clickHyperLink("objstatus", 0);
        assertEquals(List.of("当前单据无作废记录，无法查看作废信息。"), list.getMessages());
    }
}
