/*
 * Opens the quoted-detail form in view mode for one project id and checks the quoteinfo text it
 * builds from the bills that reference that project. 3001 and 3002 each yield one bill name, and
 * 3003 yields an empty string rather than null.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class ProjectQuotedBillViewPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Builds the show parameter as a caller would, with the project id as a String custom
     * parameter, and opens it with no parent view.
     */
    private static FormView open(String projectId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_proquotedetail");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("projectId", projectId);
        return Host.open(parameter, null);
    }

    @Test
    void listsReferencingBillsButTheApproval() {
        assertEquals("项目当前团队", open("3001").getModel().getValue("quoteinfo"));
        assertEquals("项目采购需求计划", open("3002").getModel().getValue("quoteinfo"));
        assertEquals("", open("3003").getModel().getValue("quoteinfo"));
    }
}
