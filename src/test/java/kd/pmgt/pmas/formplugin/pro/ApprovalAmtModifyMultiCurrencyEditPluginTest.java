/*
 * Checks the exchange rate of the approval amount change form. The project brings the rate table
 * and base currency, after which the exchange date, the convert mode and the currency each
 * recompute the rate. A saved bill reopens with its stored rate, and a project without an approval
 * leaves the original currency empty.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ApprovalAmtModifyMultiCurrencyEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static void assertRate(String expected, FormView view) {
        // compareTo ignores scale, so "7.0" matches 7.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
    }

    /** AM5: the project gives the rate table and base currency; date, mode and currency recompute the rate. */
    @Test
    void rateFollowsProjectDateModeAndCurrency() {
        FormView view = Host.open("pmas_approval_amtmodify");
        assertTrue((Boolean) view.getModel().getValue("multicurrency"));
        // The date is set before the project, so the first rate appears only once the project
        // supplies the table.
        view.getModel().setValue("exchangedate", DynamicObject.parseDate("2025-06-01"));
        view.getModel().setValue("project", 70001L);
        assertRate("7.0", view);
        view.getModel().setValue("exchangedate", DynamicObject.parseDate("2026-02-01"));
        assertRate("7.1", view);
        view.getModel().setValue("convertmode", "1");
        // Mode "1" gives the reciprocal: 1 / 7.1 = 0.14084507042..., held to ten decimals.
        assertRate("0.1408450704", view);
        view.getModel().setValue("exchangedate", DynamicObject.parseDate("2024-02-01"));
        // There is no table rate for 2024-02-01, so the rate is 0.
        assertRate("0", view);
        view.getModel().setValue("currency", 1L);
        // Switching the currency to id 1 gives rate 1, even on a date without a table rate.
        assertRate("1", view);
    }

    /** AM5: a saved bill keeps its rate on open; a project without approval changes no currency field. */
    @Test
    void savedBillKeepsRateAndProjectWithoutApprovalChangesNothing() {
        FormView view = Host.open("pmas_approval_amtmodify", 70701L);
        assertRate("6.9", view);
        FormView fresh = Host.open("pmas_approval_amtmodify");
        fresh.getModel().setValue("project", 3003L);
        // 3003 has no approval, so oricurrency stays null.
        assertNull(fresh.getModel().getValue("oricurrency"));
    }
}
