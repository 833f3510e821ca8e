/*
 * Checks two behaviours of the approval amount change list. A click on a row's project name opens
 * the kanban of that project's approval instead of the bill. The kind filter's F7 limits project
 * kinds by the current org. The helper opens a fresh list each time, raises the filter F7 event
 * and loads the kinds its filters let through.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ApprovalAmtModifyListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** AM4: the project name opens the kanban of the project's approval, or nothing without one; the bill never opens. */
    @Test
    void projectNameOpensKanban() {
        ListView list = Host.openList("pmas_approval_amtmodify");
        list.clickHyperLink("project_name", 0);
        list.clickHyperLink("project_name", 1);
        list.clickHyperLink("project_name", 2);
        // Three clicks give only two forms, so one row's project has no approval and opens
        // nothing.
        assertEquals(2, list.getShownForms().size());
        assertEquals("pmba_projectkanban", list.getShownForms().get(0).getFormId());
        assertEquals(70102L, list.getShownForms().get(0).getCustomParams().get("proAppId"));
        // Row order decides kanban order: the first opened kanban gets approval 70102 and the
        // second gets 70101.
        assertEquals(70101L, list.getShownForms().get(1).getCustomParams().get("proAppId"));
    }

    /** AM4: the kind filter offers only the kinds of the current org and its superiors. */
    @Test
    void kindFilterOffersAuthorisedKinds() {
        assertEquals(List.of(80001L, 80002L, 80003L, 80004L), kindChoices());
        RequestContext.get().setOrgId(200L);
        // After the request org becomes 200, a newly opened list lets only kind 80005 through.
        assertEquals(List.of(80005L), kindChoices());
    }

    private static List<Object> kindChoices() {
        BeforeFilterF7SelectEvent event = Host.openList("pmas_approval_amtmodify").openFilterF7("kind.name");
        assertEquals("bd_projectkind", event.getRefEntityId());
        assertEquals("id", event.getRefPropKey());
        // The event's filters are applied by loading the kinds directly, so the result shows what
        // the F7 would offer.
        DynamicObject[] kinds = BusinessDataServiceHelper.load("bd_projectkind", "id", event.getQfilters().toArray(new QFilter[0]));
        return java.util.Arrays.stream(kinds).map(DynamicObject::getPkValue).toList();
    }
}
