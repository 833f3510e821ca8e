/*
 * Drives the project fund source form through the host and checks its exchange rate. Choosing a
 * project fills the currencies and a default rate, and then the exchange date and the convert mode
 * each recompute it. A saved bill reopens with its stored rate.
 */
package kd.pmgt.pmas.formplugin.fund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class FundSourceMultiCurrencyEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static void assertRate(String expected, FormView view) {
        // compareTo ignores scale, unlike BigDecimal.equals, so "7.10" matches a rate held as 7.1
        // or with more decimals.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
    }

    /** FS4: the project brings its currency and the org's rate table; date and convert mode pick the rate; a saved bill keeps its own. */
    @Test
    void ratesFollowProjectDateAndConvertMode() {
        FormView view = Host.open("pmas_projfundsource");
        assertTrue((Boolean) view.getModel().getValue("multicurrency"));
        view.getModel().setValue("project", 60072L);
        assertEquals(7L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("oricurrency")).getPkValue());
        assertRate("7.10", view);
        view.getModel().setValue("exchangedate", DynamicObject.parseDate("2025-06-01"));
        assertRate("6.90", view);
        view.getModel().setValue("convertmode", "1");
        // Convert mode "1" gives the reciprocal: 1 / 6.90 = 0.14492753623..., held to ten
        // decimals.
        assertRate("0.1449275362", view);
        view.getModel().setValue("exchangedate", DynamicObject.parseDate("2024-06-01"));
        // There is no rate for 2024-06-01, so the rate falls to 0 instead of keeping 0.1449275362.
        assertRate("0", view);
        assertRate("7.00", Host.open("pmas_projfundsource", 60103L));
    }
}
