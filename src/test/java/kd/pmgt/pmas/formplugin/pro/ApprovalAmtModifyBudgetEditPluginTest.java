/*
 * Exercises the budget split part of the approval amount change form; a helper opens the form with
 * project 70001 and a year. The first test adds a split row and saves, then checks how the
 * actual-undertaking rows are rebuilt. It then fills that same row through the budget item picker
 * and the project picker and saves again. The second test makes one mistake after another and
 * checks the messages in order, that the old control row stays, and that no picker opens.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ApprovalAmtModifyBudgetEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * The year decides which year's amounts and control rows are loaded for the project.
     */
    private static FormView openWithProject(String year) {
        FormView view = Host.open("pmas_approval_amtmodify");
        view.getModel().setValue("project", 70001L);
        view.getModel().setValue("year", DynamicObject.parseDate(year));
        return view;
    }

    private static BigDecimal realAmount(DynamicObjectCollection rows, int row) {
        return rows.get(row).getBigDecimal("realundertakeamt");
    }

    /** AM3: save rebuilds the actual-undertaking rows, merging split rows of one key in the default month; the two pickers fill a split row. */
    @Test
    void saveMergesSplitRowsAndPickersFillTheRow() {
        FormView view = openWithProject("2026-06-01");
        // Appends a control row; with the two loaded rows it is index 2, the row every later
        // setValue targets.
        view.invokeOperation("addcontrolinfoentry");
        view.getModel().setValue("undertakeorg", 101L, 2);
        view.getModel().setValue("undertakeperiod", DynamicObject.parseDate("2026-07-01"), 2);
        view.getModel().setValue("entryproid", 70001L, 2);
        view.getModel().setValue("afterundertakeamt", new BigDecimal("20000"), 2);
        // Row 0 goes from 180000 to 200000, matching row 2's 20000 merged into it, while row 1
        // keeps 120000, so the save yields two rows rather than three.
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObjectCollection real = view.getModel().getEntryEntity("realbudgetentry");
        assertEquals(2, real.size());
        assertEquals(0, new BigDecimal("200000").compareTo(realAmount(real, 0)));
        assertEquals(0, new BigDecimal("120000").compareTo(realAmount(real, 1)));

        ((Control) view.getControl("ctrloutitemname")).click();
        // Shown forms accumulate in open order, so the item picker is index 0 here and the project
        // picker is index 1 below.
        FormShowParameter itemPicker = view.getShownForms().get(0);
        assertEquals("pmas_selectbudgetentry", itemPicker.getFormId());
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("pmas_selectbudgetentry");
        item.set("budgetitem", 70301L);
        item.set("probudgetitemname", "建安工程费");
        // Returning the chosen budget entry fills the item name of row 2.
        view.closeShownForm(itemPicker, item);
        assertEquals("建安工程费", view.getModel().getValue("ctrloutitemname", 2));

        // The project picker needs an org, and its budgetfilter and relation params then carry the
        // codes checked below.
        view.getModel().setValue("org", 100L);
        ((Control) view.getControl("entryproname")).click();
        FormShowParameter projectPicker = view.getShownForms().get(1);
        assertEquals("eb_sharedimensiontreef7", projectPicker.getFormId());
        assertTrue(projectPicker.getCustomParams().get("budgetfilter").toString().contains("HQ-ENG"));
        assertTrue(projectPicker.getCustomParams().get("relation").toString().contains("HQ"));
        ListSelectedRow picked = new ListSelectedRow(70003L, null);
        picked.setNumber("P703");
        picked.setName("绿化提升");
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(picked);
        // The id of the first selected row becomes entryproid of row 2.
        view.closeShownForm(projectPicker, selected);
        assertEquals(70003L, view.getModel().getValue("entryproid", 2));

        view.invokeOperation("save");
        DynamicObject saved = DataStore.load("pmas_approval_amtmodify", view.getModel().getDataEntity().getPkValue());
        real = saved.getDynamicObjectCollection("realbudgetentry");
        // Row 2 now points at project 70003, so it no longer merges: row 0 drops back to 180000
        // and a third row carries the picked project name.
        assertEquals(3, real.size());
        assertEquals(0, new BigDecimal("180000").compareTo(realAmount(real, 0)));
        assertEquals("绿化提升", real.get(2).getString("realproname"));
    }

    /** AM3 mistakes: no split rows, a zero yearly amount, pickers without project or undertaking org; old rows stay. */
    @Test
    void saveAndPickerChecks() {
        // The item picker is clicked on the next line before any project is chosen, so it only
        // posts a message and opens nothing.
        FormView view = Host.open("pmas_approval_amtmodify");
        ((Control) view.getControl("ctrloutitemname")).click();
        view.getModel().setValue("project", 70001L);
        view.getModel().setValue("year", DynamicObject.parseDate("2025-06-01"));
        // Submit fails for 2025 because the project's yearly amount for that year is zero.
        assertFalse(view.invokeOperation("submit").isSuccess());
        // The loaded row may not be deleted, so the single control row stays, as checked below.
        view.invokeOperation("deletecontrolinfoentry");
        view.getModel().setValue("year", DynamicObject.parseDate("2024-06-01"));
        // For 2024 there are no split rows, so the save fails.
        assertFalse(view.invokeOperation("save").isSuccess());
        // The new row has no undertaking org, so clicking the project picker next only posts a
        // message.
        view.invokeOperation("addcontrolinfoentry");
        ((Control) view.getControl("entryproname")).click();
        // The five messages come in the same order as the five failures above.
        assertEquals(List.of("请先选择项目。", "变更后项目立项年度金额不能为0。",
            "只能删除手工增加的行，不能删除老数据，建议将“变更后承担金额”设置为0。", "请填写预算分摊明细。", "请先选择承担组织。"), view.getMessages());
        assertEquals(1, view.getModel().getEntryRowCount("controlinfoentry"));
        assertTrue(view.getShownForms().isEmpty());
    }
}
