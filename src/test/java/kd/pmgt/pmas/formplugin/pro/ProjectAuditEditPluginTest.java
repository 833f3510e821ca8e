/*
 * Checks the project audit bill form on a host reset before each test. Opening bill 80561 shows
 * its approval form inside the pendingdetails container. Ticking canreport fills the reporting org
 * and makes it required, and the report operation stores reportstatus "1". Bill 80562 instead gets
 * the message about the missing reporting-org setting, and the tick, the org and its required flag
 * are all undone.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class ProjectAuditEditPluginTest {

    @BeforeEach
    void reset() {
        // Every test reopens the same bills, so leftover model or stored state from an earlier
        // test would change what these assertions read.
        Host.reset();
    }

    /** AU2: the approval shown inside, can-report gives the report org, report marks the bill reported; no report setting unticks. */
    @Test
    void approvalInsideReportOrgAndReport() {
        FormView view = Host.open("pmas_proj_audit", 80561L);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pmas_pro_approval", shown.getFormId());
        assertEquals("80501", shown.getPkId());
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("pendingdetails", shown.getOpenStyle().getTargetKey());

        view.getModel().setValue("canreport", true);
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("reportingorg")).getPkValue());
        assertTrue(((BasedataEdit) view.getControl("reportingorg")).isMustInput());
        assertTrue(view.invokeOperation("report").isSuccess());
        // The bill is loaded from the store rather than read from the view, so this proves the
        // report operation saved the status.
        assertEquals("1", DataStore.load("pmas_proj_audit", 80561L).getString("reportstatus"));

        FormView other = Host.open("pmas_proj_audit", 80562L);
        other.getModel().setValue("canreport", true);
        assertEquals("“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。", other.getMessages().get(0));
        // The cast to Boolean means a null canreport would throw here, so the tick must be reset
        // to false, not cleared.
        assertFalse((Boolean) other.getModel().getValue("canreport"));
        assertNull(other.getModel().getValue("reportingorg"));
        assertFalse(((BasedataEdit) other.getControl("reportingorg")).isMustInput());
    }
}
