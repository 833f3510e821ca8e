/*
 * Checks how the pmas_projectsupervision list passes its project context to the bills it opens,
 * and when it refuses to open one. The open helper gives the list a project as a String and
 * projectkind "90301". newEntity invokes newentity and returns the last form the list has shown,
 * or null when it has shown none, so null means the operation was refused. One test traces new and
 * newentity through project params, a selected row and a changed latestversion flag; the other
 * checks the warning each blocked project gives.
 */
package kd.pmgt.pmas.formplugin.supervision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class ProjectSupervisionListPluginTest {

    @BeforeEach
    void reset() {
        // Runs before every test; the first test saves record 90401 through DataStore with
        // latestversion set to false.
        Host.reset();
    }

    private static ListView open(String project) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("pmas_projectsupervision");
        parameter.setBillFormId("pmas_projectsupervision");
        parameter.setCustomParam("project", project);
        parameter.setCustomParam("projectkind", "90301");
        // projectkind "90301" is given as a String to every list opened here; the bills those
        // lists open are expected to get it as Long 90301.
        return (ListView) Host.open(parameter, null);
    }

    private static FormShowParameter newEntity(ListView list) {
        list.invokeOperation("newentity");
        // Returns the form shown last, so one opened earlier on the same list by new is passed
        // over; null means newentity showed nothing.
        return list.getShownForms().isEmpty() ? null : list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void projectContextGoesToTheBillItOpens() {
        ListView list = open("90104");
        // new converts both params: the String "90104" arrives as Long 90104, and "90301" as Long
        // 90301.
        list.invokeOperation("new");
        FormShowParameter added = list.getShownForms().get(0);
        assertEquals(90104L, (Object) added.getCustomParam("projectId"));
        assertEquals(90301L, (Object) added.getCustomParam("projectkind"));
        // newentity on project 90104 opens supervision record 90401 by primary key.
        assertEquals(90401L, ((BillShowParameter) newEntity(list)).getPkId());

        FormShowParameter created = newEntity(open("90103"));
        // For project 90103, newentity's form keeps projectId as the String "90103", while
        // projectkind still becomes Long 90301.
        assertEquals("90103", created.getCustomParam("projectId"));
        assertEquals(90301L, (Object) created.getCustomParam("projectkind"));

        // A list opened by form id alone has no project params; newentity then follows the
        // selected row and opens 90403.
        ListView byRow = Host.openList("pmas_projectsupervision");
        byRow.select(90403L);
        assertEquals(90403L, ((BillShowParameter) newEntity(byRow)).getPkId());

        // After 90401 is saved as no longer the latest version, selecting 90402 gives a form for
        // project "90104", as a String, with no projectkind.
        DynamicObject latest = DataStore.load("pmas_projectsupervision", 90401L);
        latest.set("latestversion", false);
        DataStore.save(latest);
        byRow.select(90402L);
        FormShowParameter withoutKind = newEntity(byRow);
        assertEquals("90104", withoutKind.getCustomParam("projectId"));
        assertNull(withoutKind.getCustomParam("projectkind"));
    }

    @Test
    void projectStatusOrOpenAdjustmentWarns() {
        ListView submitted = open("90102");
        ListView failed = open("90101");
        ListView unapproved = open("3003");
        // Because && stops at the first false operand, a later list's newentity runs only when the
        // earlier ones showed nothing; each list's messages are then checked on their own.
        assertTrue(newEntity(submitted) == null && newEntity(failed) == null && newEntity(unapproved) == null);
        // Each list holds exactly one warning: 90102 has an unapproved adjustment, 90101 is in
        // status 项目终止, and 3003 has not passed project approval.
        assertEquals(List.of("当前项目存在未审批的调整记录，请勿重复调整。"), submitted.getMessages());
        assertEquals(List.of("项目“项目终止”无法调整“工作督导”。"), failed.getMessages());
        assertEquals(List.of("项目未立项通过，无法进行“工作督导调整”。"), unapproved.getMessages());
    }
}
