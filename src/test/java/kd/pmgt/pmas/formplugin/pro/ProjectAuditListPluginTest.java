/*
 * Checks the filter values on the project audit bill list, which depend on the org in the request
 * context. Under the starting org, four kinds and project orgs 101 and 102 are offered, and the
 * kind F7 filters match exactly four bd_projectkind rows. Under org 200 each filter narrows to one
 * value.
 */
package kd.pmgt.pmas.formplugin.pro;

import static kd.pmgt.pmas.formplugin.pro.ApproveAuditBillListPluginTest.combo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ProjectAuditListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** AU3: the kind filter offers the authorized kinds, the project-org filter the project orgs of the orgs' audits. */
    @Test
    void kindAndProjectOrgValues() {
        ListView list = Host.openList("pmas_proj_audit");
        assertEquals(List.of("80001", "80002", "80003", "80004"), combo(list, "kind.name"));
        assertEquals(List.of("101", "102"), combo(list, "proorg.name"));
        assertEquals(4, QueryServiceHelper.query("bd_projectkind", "id", list.openFilterF7("kind.id").getQfilters().toArray(
            new QFilter[0])).size());

        // A new list is opened after the switch so that its filter values are built under org 200.
        RequestContext.get().setOrgId(200L);
        ListView branch = Host.openList("pmas_proj_audit");
        assertEquals(List.of("80005"), combo(branch, "kind.name"));
        assertEquals(List.of("201"), combo(branch, "proorg.name"));
    }
}
