/*
 * Checks the project approval apply form on a new bill opened with a group param. Choosing a
 * proposal copies its name, funding rows and totals, and switching to another proposal asks for a
 * confirmation that can be refused. Funding rows decide whether the total is locked, and they feed
 * the totals and the row scales. Plan dates give the build period and are checked against each
 * other. The org and leader pickers are filtered, and the leader's phone is copied as stored.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ProApprovalApplyEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormView openNew() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmas_approval_apply");
        // group is passed as a string and lands as the group basedata 80002.
        parameter.setCustomParam("group", "80002");
        return Host.open(parameter, null);
    }

    private static String filters(BeforeF7SelectEvent event) {
        return ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().toString();
    }

    /** AP1: defaults, the proposal copied in with its funding rows, a switch confirmed or refused, pickers and the build period. */
    @Test
    void proposalFundingPeriodAndPickers() {
        FormView view = openNew();
        IDataModel model = view.getModel();
        assertEquals(80002L, ((DynamicObject) model.getValue("group")).getPkValue());
        assertEquals(100L, ((DynamicObject) model.getValue("company")).getPkValue());
        assertNotNull(model.getValue("projectapplydate"));
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("proproposal")).openF7(0).getFormShowParameter();
        // Running the F7's filters shows that only proposal 80571 is offered.
        assertEquals("[80571]", QueryServiceHelper.query("pmim_projectproposal", "id",
            f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream().map(o -> o.get("id")).collect(Collectors.toList()).toString());

        model.setValue("proproposal", 80571L);
        assertEquals("厂房建议书", model.getValue("billname"));
        DynamicObjectCollection rows = model.getEntryEntity("sourceentry");
        assertEquals(2, rows.size());
        // Totals are the sums of the copied rows: 900 in all and 300 a year.
        assertEquals(0, new BigDecimal("900").compareTo((BigDecimal) model.getValue("totalamount")));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("annualamount")));
        // A row's scale is its share of the total, so 0.6666666667 of 900 means a 600 row.
        assertEquals(0, new BigDecimal("0.6666666667").compareTo(rows.get(0).getBigDecimal("entryscale")));
        // While funding rows exist, the total is locked.
        assertFalse(view.isEnabled("totalamount"));

        model.setValue("proproposal", 80572L);
        assertEquals("切换项目建议书将会切换部分字段信息和分录信息。", view.getMessages().get(0));
        // Answering No keeps 80571 and its rows.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(80571L, ((DynamicObject) model.getValue("proproposal")).getPkValue());
        model.setValue("proproposal", 80572L);
        // Answering Yes replaces the rows with 80572's single row and sets project currency 7.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, model.getEntryEntity("sourceentry").size());
        assertEquals(7L, ((DynamicObject) model.getValue("projectcurrency")).getPkValue());

        // GregorianCalendar months are zero-based, so this period runs from 10 Nov 2020 to 1 Feb
        // 2022.
        model.setValue("planbegindate", new GregorianCalendar(2020, 10, 10).getTime());
        model.setValue("planenddate", new GregorianCalendar(2022, 1, 1).getTime());
        assertEquals("1年3月", model.getValue("investperiod"));
        // A begin date of 1 Jun 2022 falls after the end date, so a message is posted and the
        // begin date is cleared.
        model.setValue("planbegindate", new GregorianCalendar(2022, 5, 1).getTime());
        assertEquals("计划完成日期不得早于计划开始日期。", view.getMessages().get(2));
        assertNull(model.getValue("planbegindate"));

        // The project org is limited to 100, and the leader to users whose department is 100, 101
        // or 102.
        assertEquals("[id in [100]]", filters(((BasedataEdit) view.getControl("projectorg")).openF7(0)));
        assertEquals("[entryentity.dpt.id in [100, 101, 102]]", filters(((BasedataEdit) view.getControl("proleader")).openF7(0)));
        ((BasedataEdit) view.getControl("proleader")).pick(0, 10003L);
        // Picking user 10003 fills the leader and copies the user's phone into leaderconttype.
        assertEquals("王五", ((DynamicObject) model.getValue("proleader")).getString("name"));
        assertEquals("13800000003", model.getValue("leaderconttype"));
    }

    /** AP1: funding rows the user adds, fills and deletes lock, sum and free the totals; a leader phone with a dash. */
    @Test
    void userFundingRowsAndLeaderPhone() {
        FormView view = openNew();
        IDataModel model = view.getModel();
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        // Empty user rows already lock the total.
        assertFalse(view.isEnabled("totalamount"));
        model.setValue("entrytotalamount", new BigDecimal("300"), 0);
        model.setValue("entrytotalamount", new BigDecimal("100"), 1);
        model.setValue("entryannualamt", new BigDecimal("50"), 0);
        model.setValue("entryannualamt", new BigDecimal("20"), 1);
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) model.getValue("totalamount")));
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) model.getValue("annualamount")));
        // Row 1's scale is 100 / 400 = 0.25.
        assertEquals(0, new BigDecimal("0.25").compareTo(model.getEntryEntity("sourceentry").get(1).getBigDecimal("entryscale")));
        model.setEntryCurrentRowIndex("sourceentry", 0);
        view.invokeOperation("deleteentry");
        // Deleting row 0 leaves 100, and the one remaining row keeps the total locked.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("totalamount")));
        assertFalse(view.isEnabled("totalamount"));
        view.invokeOperation("deleteentry");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("annualamount")));
        // With no rows left, the totals drop to 0 and the field is open again.
        assertTrue(view.isEnabled("totalamount"));

        DynamicObject user = DataStore.load("bos_user", 10003L);
        user.set("phone", "010-66668888");
        DataStore.save(user);
        model.setValue("proleader", 10003L);
        // The phone is copied as stored, dash included.
        assertEquals("010-66668888", model.getValue("leaderconttype"));
    }

    /** AP1: a first proposal without funding rows keeps its approved total and leaves the totals open. */
    @Test
    void proposalWithoutFundingRowsKeepsItsTotal() {
        DynamicObject proposal = DataStore.load("pmim_projectproposal", 80572L);
        proposal.getDynamicObjectCollection("sourceentry").clear();
        // The saved proposal now has no funding rows.
        DataStore.save(proposal);
        FormView view = openNew();
        view.getModel().setValue("proproposal", 80572L);
        // With no rows, the proposal's own total of 500 is kept and the field stays editable.
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) view.getModel().getValue("totalamount")));
        assertTrue(view.isEnabled("totalamount"));
    }
}
