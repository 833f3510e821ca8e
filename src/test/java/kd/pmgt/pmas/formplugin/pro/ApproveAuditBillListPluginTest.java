/*
 * Checks the filter combos of the approval audit list. The org filter offers the orgs the user may
 * filter by, and the last-report-org filter offers the report orgs of those orgs' audits.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;

class ApproveAuditBillListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Gathers, in order, the combo values of every filter column for the field; a field with no
     * column gives an empty list.
     */
    static List<String> combo(ListView list, String fieldName) {
        return list.getFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName))
            .flatMap(c -> ((CommonFilterColumn) c).getComboItems().stream()).map(ComboItem::getValue).collect(Collectors.toList());
    }

    /** AU1: the last-report-org filter offers the report orgs of the audits of the orgs the user may filter by. */
    @Test
    void lastReportOrgValues() {
        ListView list = Host.openList("pmas_pro_app_audit");
        assertEquals(List.of("100", "101", "102"), combo(list, "org.name"));
        assertEquals(List.of("100", "200"), combo(list, "lastreportorg.name"));

        RequestContext.get().setOrgId(201L);
        // Under org 201, a freshly opened list offers no last report org.
        assertEquals(List.of(), combo(Host.openList("pmas_pro_app_audit"), "lastreportorg.name"));
    }
}
