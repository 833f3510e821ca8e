/*
 * Checks the change-leader form, opened with a projectID custom param. It shows the project's
 * current leader and phone, limits the new-leader F7 to a set of users, and copies the picked
 * user's phone. The changeleader operation then closes the form and records the new leader and
 * phone in the project team. A project without a team shows no leader.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;

class ChangeProjLeaderPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormView open(Object projectId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_changeproleader");
        // The key is projectID, with a capital ID.
        parameter.setCustomParam("projectID", projectId);
        return Host.open(parameter, null);
    }

    @Test
    void changesLeaderToUserPickedInOrgRange() {
        FormView view = open(3001L);
        assertEquals(10002L, ((DynamicObject) view.getModel().getValue("orileader")).getPkValue());
        assertEquals("13800000002", view.getModel().getValue("orileadertelno"));

        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("nowleader")).openF7(0).getFormShowParameter();
        // The F7's filters are run against bos_user directly to get the ids it would offer.
        List<Object> offered = QueryServiceHelper.query("bos_user", "id",
            f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream().map(u -> u.get("id")).collect(Collectors.toList());
        assertEquals(List.of(10001L, 10002L, 10003L, 10004L, 20012L), offered);

        view.getModel().setValue("nowleader", 10003L);
        assertEquals("13800000003", view.getModel().getValue("nowleadertelno"));
        view.invokeOperation("changeleader");
        assertTrue(view.isClosed());
        // The team entry read back must now hold the new member and their phone.
        DynamicObject leader = ProjectApprovalHelper.getNowTeamObj(3001L);
        assertEquals(10003L, leader.getDynamicObject("member").getPkValue());
        assertEquals("13800000003", leader.getString("telno"));
    }

    @Test
    void projectWithoutTeamShowsNoLeader() {
        FormView view = open(3002L);
        // 3002 has no team, so the original leader stays null while the project itself still
        // loads.
        assertNull(view.getModel().getValue("orileader"));
        assertEquals(3002L, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
    }
}
