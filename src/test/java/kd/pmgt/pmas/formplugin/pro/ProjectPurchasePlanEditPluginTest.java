/*
 * Drives the purchase-plan form through its project field and reads back what the form sets. An
 * accepted project fills in the currency and the two budget amounts. A refused project is set back
 * to null and leaves one message. A bill opened by its own key keeps the project it is given and
 * loses its entry rows when the project is cleared. Host.reset before each test gives every test
 * fresh fixture data and an empty message list.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class ProjectPurchasePlanEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void projectWithApprovalCopiesCurrencyAndAmounts() {
        FormView view = Host.open("pmas_purchaseplan");
        view.getModel().setValue("project", 3001L);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        // compareTo is used rather than equals, since BigDecimal.equals also compares scale and
        // 1000000 would not equal 1000000.00.
        assertEquals(0, new BigDecimal("1000000").compareTo((BigDecimal) view.getModel().getValue("projectbugamt")));
        assertEquals(0, new BigDecimal("200000").compareTo((BigDecimal) view.getModel().getValue("proyearbudgetamt")));
    }

    @Test
    void projectWithoutApprovalOrAlreadyPlannedIsCleared() {
        FormView view = Host.open("pmas_purchaseplan");
        view.getModel().setValue("project", 3003L);
        assertNull(view.getModel().getValue("project"));
        view.getModel().setValue("project", 3002L);
        assertNull(view.getModel().getValue("project"));
        // The messages come out in the order of the refusals: first the one for 3003, then the one
        // for 3002.
        assertEquals(List.of("请选择项目立项的项目。", "该项目已存在项目采购需求计划，请前往处理。"), view.getMessages());
    }

    @Test
    void ownPlanKeepsProjectAndClearingItDeletesRows() {
        FormView view = Host.open("pmas_purchaseplan", 5001L);
        view.getModel().setValue("project", 3001L);
        view.getModel().setValue("project", 3002L);
        // 3002, refused on a new bill in the test above, is accepted on bill 5001.
        assertEquals(3002L, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("purchaseplanentry"));
        view.getModel().setValue("project", null);
        // Setting the project to null empties the purchase plan entry, which had one row after the
        // project switch.
        assertEquals(0, view.getModel().getEntryRowCount("purchaseplanentry"));
    }
}
