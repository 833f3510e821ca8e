/*
 * Checks the programme list's void, adjust and reactivate guards and its hyperlink columns, using
 * the tip helper of the objective list test. One row is voided through the shared dialog, and then
 * each wrong selection is refused with its own message. The void-record link opens a record only
 * once its row has been voided.
 */
package kd.pmgt.pmas.formplugin.projprog;

import static kd.pmgt.pmas.formplugin.projobje.ProjectObjectiveListPluginTest.tip;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.pmgt.pmas.formplugin.projobje.ProjectObjectiveEditPluginTest;

class ProjectProgrammeListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void voidOneRowThenGuardsRefuseWrongSelections() {
        ListView list = Host.openList("pmas_projectprogramme");
        // Two rows are refused before any dialog opens.
        assertEquals("每次只能作废一条方案，请重新选择。", tip(list, "invalidlist", 90011L, 90012L));
        list.select(90011L);
        list.invokeOperation("invalidlist");
        ProjectObjectiveEditPluginTest.closeVoidDialog(list, DynamicObject.parseDate("2026-05-06"));
        DynamicObject voided = DataStore.load("pmas_projectprogramme", 90011L);
        assertEquals("B", voided.getString("progstatus"));
        assertEquals("目标取消", voided.getString("opinion"));

        assertEquals("只能调整一条数据。", tip(list, "adjustprog", 90012L, 90014L));
        assertEquals("当前单据未审核，可直接修改。", tip(list, "adjustprog", 90015L));
        // 90011, voided above, is no longer valid for adjustment.
        assertEquals("请选择状态为“有效”的数据进行调整。", tip(list, "adjustprog", 90011L));
        // Both 90012 and 90013 have a newer version, so neither may be adjusted.
        assertEquals("请选择最新的记录进行调整。", tip(list, "adjustprog", 90012L));
        assertEquals("请选择最新的记录进行调整。", tip(list, "adjustprog", 90013L));
        assertEquals("项目方案已调整，请勿反作废。如有需要，请操作最新版本。", tip(list, "validbar", 90014L, 90013L));
        // The one child view is the closed void dialog, since closed views stay in the list and no
        // refused operation added one.
        assertEquals(1, list.getChildViews().size());
        list.invokeOperation("new");
        list.getChildViews().get(1).close();
        // Closing the bill opened by new refreshes the list once.
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void linksOpenProjectAndVoidRecord() {
        ListView list = Host.openList("pmas_projectprogramme");
        list.clickHyperLink("project_name", 4);
        assertEquals(90105L, ((BillShowParameter) list.getShownForms().get(0)).getPkId());
        // Before voiding, row 0 has no void record and only a message is shown.
        list.clickHyperLink("progstatus", 0);
        assertEquals(List.of("当前单据无作废记录，无法查看作废信息。"), list.getMessages());
        list.select(90011L);
        list.invokeOperation("invalidlist");
        ProjectObjectiveEditPluginTest.closeVoidDialog(list, DynamicObject.parseDate("2026-05-06"));
        // After 90011 is voided, row 0 opens the record with sign set to view and with the
        // operator just entered.
        list.clickHyperLink("progstatus", 0);
        FormShowParameter record = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("view", record.getCustomParam("sign"));
        assertEquals(10003L, (Object) record.getCustomParam("formoperator"));
    }
}
