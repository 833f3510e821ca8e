/*
 * Checks the project-team list: its project filter, which projects the filter offers as the orgs
 * change, and the new, adjust, view-team and change-leader operations with their refusals. An
 * accepted operation opens a child view or shown form carrying the project id, and closing a saved
 * child refreshes the list once. Each refusal adds one message and opens nothing, so the message
 * list holds the refusals in order.
 */
package kd.pmgt.pmas.formplugin.projteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ProjTeamListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void projectFilterOffersOpenProjectsOfTheChosenOrgs() {
        ListView list = Host.openList("pmas_team");
        // Filter column 1 is the project combo.
        CommonFilterColumn project = (CommonFilterColumn) list.getFilterColumns().get(1);
        List<String> offered = project.getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList());
        // Before any org search, only 20001 of the three projects is offered.
        assertTrue(offered.contains("20001") && !offered.contains("20002") && !offered.contains("20003"));
        // Searching by these orgs rebuilds the project combo, and one project stays out of it.
        list.search("org.id", List.of("100", "101", "200"));
        List<String> names = project.getComboItems().stream().map(item -> item.getCaption().toString()).collect(Collectors.toList());
        assertTrue(names.containsAll(List.of("智慧园区", "污水处理")) && !names.contains("旧厂拆除"));
        // The project F7 opened from the filter carries filters that, when run against bd_project,
        // admit 20001 and 20002 but not 20003.
        List<Object> picked = QueryServiceHelper.query("bd_project", "id", list.openFilterF7("project.id").getQfilters()
            .toArray(new QFilter[0])).stream().map(row -> row.get("id")).collect(Collectors.toList());
        assertTrue(picked.containsAll(List.of(20001L, 20002L)) && !picked.contains(20003L));
        // The first four list rows come in this bill-number order.
        assertEquals(List.of("TZ-201", "TD-202", "TD-203", "TD-201"), list.getListRows().stream().map(ListSelectedRow::getBillNo).limit(4).collect(Collectors.toList()));
        // The list's new button is hidden.
        assertFalse(list.isVisible("btnnew"));
    }

    @Test
    void adjustsViewsAndChangesLeaderWithTheirChecks() {
        ListView list = Host.openList("pmas_team");
        list.select(20301L);
        // New on a project whose team already exists is refused, while adjust on the same row
        // opens the adjustment with the project id as a String and the org id as a Long.
        list.invokeOperation("new");
        list.invokeOperation("adjust");
        FormView adjust = list.getChildViews().get(0);
        assertEquals("20001", adjust.getFormShowParameter().getCustomParam("projectId"));
        assertEquals(100L, (Long) adjust.getFormShowParameter().getCustomParam("orgId"));
        assertEquals(3, adjust.getModel().getEntryEntity("nowteamentry").size());
        adjust.getModel().setValue("billno", "TZ-202");
        // Saving with bill number TZ-202 leaves an unaudited adjustment, which the next two
        // operations run into.
        adjust.invokeOperation("save");
        adjust.close();
        // Closing the saved adjustment refreshes the list once.
        assertEquals(1, list.getRefreshCount());
        // A second adjust is refused because TZ-202 is unaudited, and change leader is refused
        // while TZ-202 awaits audit.
        list.invokeOperation("adjust");
        list.invokeOperation("callchangeleader");
        list.select(20303L);
        // 20303's project is paused and 20304's project is closed, and each is refused with its
        // own message.
        list.invokeOperation("adjust");
        list.select(20304L);
        list.invokeOperation("callchangeleader");
        // With two rows selected, both adjust and change leader are refused.
        list.select(20302L, 20301L);
        list.invokeOperation("adjust");
        list.invokeOperation("callchangeleader");
        // The seven messages match the seven refusals above, in order.
        assertEquals(List.of("该项目的团队已创建，无法再新建团队。", "请先审核已存在的未审核调整团队或团队。",
            "存在项目团队编制或审核中的单据“TZ-202”，请等待审核通过后再变更项目负责人。", "项目处于“暂停”状态，无法调整。",
            "该项目已“业务关闭”，无法更改负责人。", "请选择项目，或选中列表中的一条记录。", "请选择一个项目，或者选中列表中的一条记录。"), list.getMessages());

        list.select(20303L);
        // On 20303, view team and change leader are accepted and open child views 1 and 2, which
        // both show the same member as the current leader.
        list.invokeOperation("viewteam");
        list.invokeOperation("callchangeleader");
        assertEquals("王五", ((DynamicObject) list.getChildViews().get(1).getModel().getEntryEntity("nowteamentry").get(0).get("member")).getString("name"));
        assertEquals("王五", ((DynamicObject) list.getChildViews().get(2).getModel().getValue("orileader")).getString("name"));
        // The bill-number link on row 1 opens team 20303 with its key passed as a String, and it
        // is the fourth shown form.
        list.clickHyperLink("billno", 1);
        BillShowParameter link = (BillShowParameter) list.getShownForms().get(3);
        assertEquals("pmas_team", link.getFormId());
        assertEquals("20303", link.getPkId());
    }

    /** TM2: new with no row selected opens a new team that saves; closing it refreshes the list; the picked project goes to view team. */
    @Test
    void newTeamOpensAndRefreshesOnClose() {
        ListView list = Host.openList("pmas_team");
        list.invokeOperation("new");
        FormShowParameter team = list.getShownForms().get(0);
        assertEquals("pmas_team", team.getFormId());
        assertEquals(OperationStatus.ADDNEW, team.getStatus());
        // The shown parameter is opened directly to check that the new team saves.
        assertTrue(Host.open(team, null).invokeOperation("save").isSuccess());
        // Closing the shown new form refreshes the list once.
        list.closeShownForm(team, null);
        assertEquals(1, list.getRefreshCount());
        list.search("project.id", List.of("20002"));
        // With no row selected, view team takes the project from the filter search.
        list.invokeOperation("viewteam");
        assertEquals("20002", list.getShownForms().get(1).getCustomParam("projectId"));
    }

    /** TM2: adjust with a project picked in the filter and no row opens the adjustment; change leader with no row, or on a team without a project, is refused. */
    @Test
    void adjustFromFilterAndChangeLeaderNeedOneRowWithProject() {
        ListView list = Host.openList("pmas_team");
        list.search("project.id", List.of("20001"));
        list.invokeOperation("adjust");
        assertEquals("20001", list.getChildViews().get(0).getFormShowParameter().getCustomParam("projectId"));
        // Change leader with no row selected is refused, even with a project in the filter.
        list.invokeOperation("callchangeleader");
        DynamicObject team = DataStore.load("pmas_team", 20303L);
        // The stored team 20303 loses its project, so selecting its row now gives the second
        // refusal.
        team.set("project", null);
        DataStore.save(team);
        list.select(20303L);
        list.invokeOperation("callchangeleader");
        assertEquals(List.of("请选择一个项目，或者选中列表中的一条记录。", "列表选中的一条记录未设置项目。"), list.getMessages());
        // Only the adjustment form was shown, and neither change-leader call opened one.
        assertEquals(1, list.getShownForms().size());
    }
}
