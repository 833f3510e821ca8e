/*
 * Checks the fund source list plugin through Host.openList. It covers which selections adjust and
 * unaudit accept, what new opens, how the project column link opens the approval, and how the list
 * filters feed new and adjust. Refused operations add their messages in order, and these are
 * asserted together.
 */
package kd.pmgt.pmas.formplugin.fund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class FundSourceListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** FS3: adjust and unaudit guards on the selection, new opens the bill; the project link opens the approval. */
    @Test
    void guardsNewAndProjectLink() {
        ListView list = Host.openList("pmas_projfundsource");
        assertFalse(list.isVisible("btnnew"));
        list.select(60101L, 60102L);
        // Two rows, an older version (60101) and a project with an unaudited bill (60103) are each
        // refused; only 60102 passes.
        assertFalse(list.invokeOperation("adjust").isSuccess());
        list.select(60101L);
        assertFalse(list.invokeOperation("adjust").isSuccess());
        list.select(60103L);
        assertFalse(list.invokeOperation("adjust").isSuccess());
        list.select(60102L);
        assertTrue(list.invokeOperation("adjust").isSuccess());
        // Adjust passes adjustId as a Long but projectId as a String, and opens the bill in ADDNEW
        // status.
        FormShowParameter adjust = list.getShownForms().get(0);
        assertEquals(60102L, (Long) adjust.getCustomParam("adjustId"));
        assertEquals("60071", adjust.getCustomParam("projectId"));
        assertEquals(OperationStatus.ADDNEW, adjust.getStatus());

        list.invokeOperation("new");
        assertEquals(2, list.getShownForms().size());

        list.select();
        assertFalse(list.invokeOperation("unaudit").isSuccess());
        list.select(60104L);
        assertFalse(list.invokeOperation("unaudit").isSuccess());
        list.select(60102L);
        assertTrue(list.invokeOperation("unaudit").isSuccess());
        assertEquals("A", DataStore.load("pmas_projfundsource", 60102L).getString("billstatus"));
        // The five messages are the five refusals above, in the same order.
        assertEquals(List.of("只能选择列表中的一条记录进行调整。", "请选择最新版本的数据进行调整。", "该项目存在未审核的资金来源单据。",
            "只能选择列表中的一条记录进行反审核。", "自动生成的资金来源，不允许反审核。"),
            list.getMessages());

        // Row 2's project link opens approval 60082 in VIEW status, as the third shown form.
        list.clickHyperLink("project_name", 2);
        BillShowParameter approval = (BillShowParameter) list.getShownForms().get(2);
        assertEquals("pmas_pro_approval", approval.getFormId());
        assertEquals(60082L, approval.getPkId());
        assertEquals(OperationStatus.VIEW, approval.getStatus());
    }

    /** FS3: the project and org picked in the filters guard new and go to adjust; a bill the list opened refreshes it on close. */
    @Test
    void filtersGuardNewAndBillRefreshesOnClose() {
        ListView list = Host.openList("pmas_projfundsource");
        // With projects 60073 and 60071 in the filter, new is refused because one of them already
        // has a bill.
        list.search("project.id", List.of("60073", "60071"));
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals(List.of("当前项目已存在资金来源单据，请查看资金来源列表。"), list.getMessages());
        list.search("org.id", List.of("100"));
        list.select(60102L);
        list.invokeOperation("adjust");
        // The org picked in the filter reaches the adjust form as a String orgId.
        assertEquals("100", list.getShownForms().get(0).getCustomParam("orgId"));

        list.search("project.id", List.of("60073"));
        assertTrue(list.invokeOperation("new").isSuccess());
        // The new bill is the second child view, after the adjusted one; saving and closing it
        // refreshes the list once.
        FormView bill = list.getChildViews().get(1);
        bill.getModel().setValue("project", 60073L);
        bill.invokeOperation("save");
        bill.close();
        assertEquals(1, list.getRefreshCount());
    }
}
