/*
 * Checks the fund source bill pmas_projfundsource, opened new with Host.open or as an adjustment
 * through adjust, which selects a bill in the list and runs its adjust operation. The tests cover
 * the project picker filter by year and by org, and the rule of one bill per project and year.
 * They also cover currency conversion into the totals, shares and differences of fundentry, and
 * how an adjustment copies the latest version and protects its rows.
 */
package kd.pmgt.pmas.formplugin.fund;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

class FundSourceBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Compares with compareTo and puts both values in the failure message.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    /**
     * The adjusted bill is the first child view the list opened.
     */
    private static FormView adjust(Object pk) {
        ListView list = Host.openList("pmas_projfundsource");
        list.select(pk);
        list.invokeOperation("adjust");
        return list.getChildViews().get(0);
    }

    /** FS1: rows in two currencies give the converted total, the shares and the invested sum; one bill per project and year. */
    @Test
    void entryAmountsGiveTotalsAndSharesOneBillPerYear() {
        FormView view = Host.open("pmas_projfundsource");
        view.getModel().setValue("year", DynamicObject.parseDate("2026-03-01"));
        // With a 2026 year set, the first filter of the project picker holds the offered ids as an
        // array: 60073 is in, while 60071 and 60072 are out.
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("project")).openF7(0).getFormShowParameter();
        List<Object> offered = Arrays.asList((Object[]) f7.getListFilterParameter().getQFilters().get(0).getValue());
        assertTrue(offered.contains(60073L) && !offered.contains(60071L) && !offered.contains(60072L));
        // Clearing the year lets 60072 be picked, which fills projkind. A 2026 year is then
        // refused because the project already has a bill for that year.
        view.getModel().setValue("year", null);
        view.getModel().setValue("project", 60072L);
        assertEquals(60002L, ((DynamicObject) view.getModel().getValue("projkind")).getPkValue());
        view.getModel().setValue("year", DynamicObject.parseDate("2026-05-01"));
        assertNull(view.getModel().getValue("year"));
        view.getModel().setValue("year", DynamicObject.parseDate("2027-01-01"));
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        // The total is computed rather than typed, so it is disabled.
        assertFalse(view.isEnabled("totalamount"));
        view.getModel().setValue("investcurrency", 1L, 0);
        view.getModel().setValue("amount", new BigDecimal("700"), 0);
        view.getModel().setValue("investcurrency", 7L, 1);
        view.getModel().setValue("amount", new BigDecimal("100"), 1);
        // Totals are converted but shares are not. After row 1 is zeroed below, the total is 98,
        // so row 0's 700 counts as 98 and row 1's 100 as 100, giving 198. The shares use the
        // entered amounts: 700/800 = 87.5 and 100/800 = 12.5. A new bill has no old amounts, so
        // totaldiffamount equals the total.
        assertAmount("198", view.getModel().getValue("totalamount"));
        assertAmount("198", view.getModel().getValue("totaldiffamount"));
        assertAmount("87.5", view.getModel().getValue("scale", 0));
        assertAmount("12.5", view.getModel().getValue("scale", 1));
        // currententryamt 300 on row 0 becomes the current investment, and its diffamount is 300
        // minus an old amount of 0.
        view.getModel().setValue("currententryamt", new BigDecimal("300"), 0);
        assertAmount("300", view.getModel().getValue("curinvestamt"));
        assertAmount("300", view.getModel().getValue("diffamount", 0));
        // An amount that pushes the project total over its limit is rejected: row 1 goes back to 0
        // and the total drops to 98.
        view.getModel().setValue("amount", new BigDecimal("10000000000000"), 1);
        assertAmount("0", view.getModel().getValue("amount", 1));
        assertAmount("98", view.getModel().getValue("totalamount"));
        // There are only two messages, so neither the 2026-03-01 year nor the project pick was
        // refused.
        assertEquals(List.of("当前项目下已存在该年度的资金来源，请重新选择年度。", "项目总资金超过限额，请重新填写。"), view.getMessages());
        assertTrue(view.isVisible("fieldsetpanelap2"));
        assertFalse(view.isVisible("bar_unaudit"));
    }

    /** FS2: adjusting from the list gives the next version with the rows and attachments; earlier rows can't be deleted, set to 0 they give minus their old amount. */
    @Test
    void adjustmentCopiesLatestVersionAndKeepsItsRows() {
        // Adjusting 60102 gives version 3.0, with the version in the name. The copied rows total
        // 1200 as old amounts, so the difference starts at 0.
        FormView bill = adjust(60102L);
        assertEquals("ADJUST", bill.getModel().getValue("type"));
        assertAmount("3.0", bill.getModel().getValue("version"));
        assertEquals("科研楼建设-资金来源3.0", bill.getModel().getValue("billname"));
        assertAmount("1200", bill.getModel().getValue("totaloldamount"));
        assertAmount("0", bill.getModel().getValue("totaldiffamount"));
        assertAmount("600", bill.getModel().getValue("oldamount", 0));
        // Copied rows have their amount disabled, shown here for row 2.
        assertFalse(bill.isEnabled("amount#2"));
        // Both attachments of the copied bill come along.
        assertEquals(2, AttachmentServiceHelper.getAttachments("pmas_projfundsource", bill.getModel().getDataEntity().getPkValue(),
            "attachmentpanel").size());
        EntryGrid grid = bill.getControl("fundentry");
        grid.selectRows(2);
        // Deleting a copied row is refused, leaving three rows.
        bill.invokeOperation("deleteentry");
        assertEquals(3, bill.getModel().getEntryRowCount("fundentry"));
        bill.invokeOperation("newentry");
        bill.getModel().setValue("investcurrency", 1L, 3);
        bill.getModel().setValue("amount", new BigDecimal("300"), 3);
        // A new row of 300 is all new money, so the difference becomes 300.
        assertAmount("300", bill.getModel().getValue("totaldiffamount"));
        grid.selectRows(3);
        // The new row can be deleted, so the total falls back to 1200, and the only message is the
        // refusal for row 2.
        bill.invokeOperation("deleteentry");
        assertEquals(3, bill.getModel().getEntryRowCount("fundentry"));
        assertAmount("1200", bill.getModel().getValue("totalamount"));
        assertEquals(List.of("上版本的资金来源不能删除，请将金额设为0。"), bill.getMessages());
        // Row 0 is set to 700 and then to 0, and its difference is then 0 minus its old 600.
        bill.getModel().setValue("currententryamt", new BigDecimal("700"), 0);
        bill.getModel().setValue("currententryamt", BigDecimal.ZERO, 0);
        assertAmount("-600", bill.getModel().getValue("diffamount", 0));
    }

    /** FS2: the previous version is the one of the same year, not another year's bill of the same version. */
    @Test
    void previousVersionIsTakenFromTheSameYear() {
        // Adjusting 60104 leaves one carried row, so only the added row 1 can go, and it goes
        // without any refusal message.
        FormView bill = adjust(60104L);
        bill.invokeOperation("newentry");
        ((EntryGrid) bill.getControl("fundentry")).selectRows(1);
        bill.invokeOperation("deleteentry");
        assertEquals(1, bill.getModel().getEntryRowCount("fundentry"));
        assertEquals(List.of(), bill.getMessages());
    }

    /** FS1: an org with no permitted project offers no project. */
    @Test
    void orgWithoutProjectsOffersNone() {
        FormView view = Host.open("pmas_projfundsource");
        view.getModel().setValue("org", 102L);
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("project")).openF7(0).getFormShowParameter();
        // Org 102 has no permitted project, so the filter's id array is empty rather than absent.
        assertEquals(0, ((Object[]) f7.getListFilterParameter().getQFilters().get(0).getValue()).length);
    }
}
