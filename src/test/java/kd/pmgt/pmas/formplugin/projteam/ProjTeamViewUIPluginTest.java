/*
 * Drives the pmas_teamview form through Host and checks what its model and controls hold for a
 * project: the leader, the current team, the member and outside-member history, button visibility
 * and the messages its operations give. Each test begins with Host.reset(), opens the form with a
 * projectId custom param and reads entry columns through names, which turns a basedata cell into
 * its name. The first test then switches the project field and runs operations in an order its
 * message assertion depends on. The second first audits a pmas_teamadjust bill that takes a member
 * out, and the third checks the form that newteam shows.
 */
package kd.pmgt.pmas.formplugin.projteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class ProjTeamViewUIPluginTest {

    @BeforeEach
    void reset() {
        // Runs before every test, since the second test audits an adjustment for project 20001 and
        // the first test expects that project's history without its OUT row.
        Host.reset();
    }

    /**
     * Reads one column of an entry in row order: a cell holding a DynamicObject (a basedata value
     * such as member) gives that record's name, e.g. 张三, and any other cell gives getString, e.g.
     * the change type IN.
     */
    private static List<String> names(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field) instanceof DynamicObject
            ? row.getDynamicObject(field).getString("name") : row.getString(field)).collect(Collectors.toList());
    }

    /**
     * The project id goes in as a String custom param, as "20001"; a form opened from here may
     * receive it as another type, as the newteam case shows with a Long.
     */
    private static FormView open(String projectId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_teamview");
        parameter.setCustomParam("projectId", projectId);
        return Host.open(parameter, null);
    }

    @Test
    void showsTeamAndNewestFirstHistoryAndSwitchesProject() {
        FormView view = open("20001");
        assertEquals("张三", ((DynamicObject) view.getModel().getValue("projleader")).getString("name"));
        // Current team rows come in entry order, and the entryorg column lines up with them: 张三 in
        // 总公司, 李四 in 工程部, 钱八 in 分公司工程部.
        assertEquals(List.of("张三", "李四", "钱八"), names(view, "nowteamentry", "member"));
        assertEquals(List.of("总公司", "工程部", "分公司工程部"), names(view, "nowteamentry", "entryorg"));
        // History is newest first: 钱八's IN heads it, then 李四's APPLY_IN, as the change-type column
        // shows row by row.
        assertEquals(List.of("钱八", "李四"), names(view, "chteamentry", "chmember"));
        assertEquals(List.of("IN", "APPLY_IN"), names(view, "chteamentry", "chchangetype"));
        // Row index 1 is 李四's APPLY_IN row, the one expected to carry the #00FFFF background.
        assertEquals("#00FFFF", ((EntryGrid) view.getControl("chteamentry")).getRowBackcolor(1));
        assertEquals(List.of("外协乙", "外协甲"), names(view, "outchteamentry", "outchmember"));
        // subList(1, 2) keeps only the second outside row, 外协甲's, so only its partner is checked.
        assertEquals(List.of("华建监理有限公司"), names(view, "outchteamentry", "outchbizpartner").subList(1, 2));
        // With a team already in place, the new-team button is hidden and the adjust button is
        // shown.
        assertFalse(view.isVisible("bar_newteam"));
        assertTrue(view.isVisible("bar_adjust"));

        // Setting the project field reloads every entry for 20002: one current member and an empty
        // outside team.
        view.getModel().setValue("project", 20002L);
        assertEquals(List.of("王五"), names(view, "nowteamentry", "member"));
        assertEquals(List.of(), names(view, "outnowteamentry", "outmember"));
        // The next three operations are judged by the message list: newteam on 20002, which has a
        // team, gives 项目团队已创建。; adjustteam on 3003, which has none, gives 请先创建项目团队。; adjustteam on
        // 20002 adds no message.
        view.invokeOperation("newteam");
        view.getModel().setValue("project", 3003L);
        view.invokeOperation("adjustteam");
        view.getModel().setValue("project", 20002L);
        view.invokeOperation("adjustteam");
        assertEquals(List.of("项目团队已创建。", "请先创建项目团队。"), view.getMessages());
        // The successful adjustteam opens pmas_teamadjust as child view 0, carrying 20002's single
        // member 王五.
        FormView adjust = view.getChildViews().get(0);
        assertEquals("pmas_teamadjust", adjust.getFormShowParameter().getFormId());
        assertEquals(List.of("王五"), names(adjust, "nowteamentry", "member"));
    }

    /** TM3: an audited adjustment heads the history, dated by its audit. */
    @Test
    void auditedAdjustmentHeadsHistory() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmas_teamadjust");
        parameter.setCustomParam("projectId", "20001");
        FormView adjust = Host.open(parameter, null);
        ((EntryGrid) adjust.getControl("nowteamentry")).selectRows(0);
        adjust.invokeOperation("memberout");
        adjust.invokeOperation("submit");
        adjust.invokeOperation("audit");
        FormView view = open("20001");
        assertEquals(List.of("张三", "钱八", "李四"), names(view, "chteamentry", "chmember"));
        assertEquals(List.of("OUT", "IN", "APPLY_IN"), names(view, "chteamentry", "chchangetype"));
        // The head row's date, formatted to a day, must be today's date, the day of the audit just
        // run.
        assertEquals(LocalDate.now().toString(), new SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("date", 0)));
    }

    /** TM3: a project without a team opens a new team for it. */
    @Test
    void projectWithoutTeamOpensNewTeam() {
        FormView view = open("3003");
        view.invokeOperation("newteam");
        // newteam's form is read from getShownForms; index 0 is the only one expected.
        FormShowParameter team = view.getShownForms().get(0);
        assertEquals("pmas_team", team.getFormId());
        // The cast to Object makes assertEquals compare Long 3003 with the param as held, so the
        // String "3003" given to open must arrive as a Long.
        assertEquals(3003L, (Object) team.getCustomParam("projectId"));
        assertEquals(OperationStatus.ADDNEW, team.getStatus());
    }
}
