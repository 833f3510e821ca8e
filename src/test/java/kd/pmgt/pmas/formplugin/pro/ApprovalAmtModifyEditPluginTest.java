/*
 * Covers loading and editing the approval amount change form. Choosing a project and a year copies
 * the approval's code, amounts, fund rows and control rows into the bill, and edits to those rows
 * recompute totals, scales and ratios. Further checks cover the guards that clear the project
 * field, a saved bill keeping its own project, and the custom params that preset project and org.
 * The approval code rule applied on post-back, and the forms opened for kanban, budget balance and
 * project detail, are checked as well.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class ApprovalAmtModifyEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "62.5" matches 62.50; on failure the message prints both
        // values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /** AM1: a project and a year load the approval data; fund and control rows keep totals, scales and ratios. */
    @Test
    void projectAndYearLoadApprovalDataAndRowsKeepTotals() {
        FormView view = Host.open("pmas_approval_amtmodify");
        view.getModel().setValue("project", 70001L);
        view.getModel().setValue("year", DynamicObject.parseDate("2026-06-01"));
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals("LX-701", bill.getString("modifybillno"));
        assertAmount("1200000", bill.get("projectbugamt"));
        assertAmount("340000", bill.get("proyearbudgetamt"));
        assertAmount("800000", bill.get("prooutbudgetsumamt"));
        assertAmount("150000", bill.get("outamount"));
        assertAmount("400000", bill.get("splitedamount"));
        assertEquals(2, view.getModel().getEntryRowCount("fundsourceentry"));
        assertEquals(80581L, ((DynamicObject) view.getModel().getValue("fundsourcetype", 0)).getPkValue());
        assertEquals(100L, bill.getDynamicObject("org").getPkValue());
        assertEquals(2, view.getModel().getEntryRowCount("controlinfoentry"));
        assertFalse(view.isEnabled("afterproamt"));
        // The first client call recorded after the load carries "YYYY" as the third item of its
        // argument array.
        assertEquals("YYYY", ((Object[]) view.getClientCalls().get(0)[2])[2]);

        view.getModel().setValue("fundsumamount", new BigDecimal("900000"), 0);
        view.getModel().setValue("fundamount", new BigDecimal("60000"), 1);
        // 900000 of the new 1400000 total is 64.2857142857...%, held to eight decimals as
        // 64.28571429, which compareTo treats as equal to 64.2857142900.
        assertAmount("64.2857142900", view.getModel().getValue("fundscale", 0));
        // afterproamt sums the fund rows: 900000 plus 500000 from row 1 gives 1400000.
        assertAmount("1400000", bill.get("afterproamt"));
        // afterproyearamt sums the yearly amounts: row 1's new 60000 plus 250000 from row 0 gives
        // 310000.
        assertAmount("310000", bill.get("afterproyearamt"));
        view.getModel().setValue("afterundertakeamt", new BigDecimal("200000"), 0);
        // The difference is after minus before: 200000 - 180000 = 20000.
        assertAmount("20000", view.getModel().getValue("differundertakeamt", 0));
        // Ratios share the rows' after amounts: 200000 / (200000 + 120000) = 62.5%, and 120000 /
        // 320000 = 37.5% for row 1.
        assertAmount("62.5", view.getModel().getValue("undertakeratio", 0));
        assertAmount("37.5", view.getModel().getValue("undertakeratio", 1));

        // Changing the year reloads the yearly figures and control rows, and resets the fund rows'
        // yearly amounts to 0.
        view.getModel().setValue("year", DynamicObject.parseDate("2025-06-01"));
        assertAmount("280000", bill.get("proyearbudgetamt"));
        assertAmount("0", bill.get("outamount"));
        assertAmount("0", view.getModel().getValue("fundamount", 0));
        assertEquals(1, view.getModel().getEntryRowCount("controlinfoentry"));

        view.getModel().setValue("project", 70003L);
        // Project 70003's figures replace those of 70001, and its total out-of-budget amount is 0.
        assertAmount("0", bill.get("prooutbudgetsumamt"));
    }

    /** AM1 mistakes: an open change bill of the project, a project without approval; the own bill and the opening params. */
    @Test
    void openChangeBillOrNoApprovalClearsProject() {
        FormView view = Host.open("pmas_approval_amtmodify");
        // 70002 has an unaudited change bill and 3003 has no approval; each choice is cleared with
        // its message, so the field ends up null.
        view.getModel().setValue("project", 70002L);
        view.getModel().setValue("project", 3003L);
        assertNull(view.getModel().getValue("project"));
        assertEquals(List.of("存在相同项目且未审核的立项金额调整单，请前往处理。", "请选择项目立项的项目。"), view.getMessages());

        FormView own = Host.open("pmas_approval_amtmodify", 70701L);
        own.getModel().setValue("project", 70003L);
        // The open change bill of 70002 is this bill itself, so the project is kept and its split
        // amount loads.
        own.getModel().setValue("project", 70002L);
        assertAmount("600000", own.getModel().getValue("splitamount"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_approval_amtmodify");
        parameter.setCustomParam("projectId", "70003");
        parameter.setCustomParam("orgId", "101");
        // projectId and orgId arrive as strings; the form turns them into org 101 and the approval
        // code of project 70003.
        FormView opened = Host.open(parameter, null);
        assertEquals(101L, ((DynamicObject) opened.getModel().getValue("org")).getPkValue());
        assertEquals("LX-703", opened.getModel().getValue("modifybillno"));
    }

    /** AM2: the approval code check, kanban, budget balance and project detail. */
    @Test
    void approvalCodeCheckAndViews() {
        FormView view = Host.open("pmas_approval_amtmodify");
        // Opening the kanban before any project only posts the first message.
        view.invokeOperation("viewkanban");
        view.getModel().setValue("project", 70001L);
        // Code edits go through postBack. The Chinese code is refused under a controlled budget,
        // P001 and LX-002 already exist, and each refused code reverts to LX-701.
        view.postBack("modifybillno", "科研楼", -1);
        view.postBack("modifybillno", "P001", -1);
        view.postBack("modifybillno", "LX-002", -1);
        assertEquals("LX-701", view.getModel().getValue("modifybillno"));
        view.postBack("modifybillno", "LX-701A", -1);
        assertEquals("LX-701A", view.getModel().getValue("modifybillno"));
        assertEquals(List.of("请先选择项目。", "项目受企业预算控制方式为受控时，立项编码变更不能包含中文。",
            "项目立项单或项目已存在该编码，请重新修改。", "项目立项单或项目已存在该编码，请重新修改。"), view.getMessages());

        view.invokeOperation("viewkanban");
        view.invokeOperation("viewbudgetbalance");
        ((BasedataEdit) view.getControl("project")).viewDetail();
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals("pmba_projectkanban", shown.get(0).getFormId());
        // The kanban receives the approval's id 70101 as proAppId, not the project's id.
        assertEquals(70101L, shown.get(0).getCustomParams().get("proAppId"));
        assertEquals("eb_bgavailbalance", shown.get(1).getFormId());
        // Forms are listed in open order: kanban, then budget balance, then project detail.
        assertEquals("bd_project", shown.get(2).getFormId());
    }
}
