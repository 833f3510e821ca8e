/*
 * Checks a form that builds fields at run time from the JSON list in its cache_dynamic_field_info
 * parameter, opened inside an approval form. Each entry's key, type code and value produce one
 * generated field that starts with that value: text, decimal and basedata here. Edits are written
 * back into the entry's fieldvalue and copied to the page cache and to both forms' parameters. The
 * field_enable parameter decides whether the fields can be edited.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ProjectDynamicFieldInContainerPluginTest {

    /**
     * Three entries read back below as a string, a BigDecimal and a basedata object; the third
     * also holds a dynamickey_c_groupId key, and its F7 offers only 41041 and 41042.
     */
    private static final String INFO = "[{\"fieldkey\":\"dynamickey_a\",\"fieldtype\":\"03\",\"fieldvalue\":\"甲\"},"
        + "{\"fieldkey\":\"dynamickey_b\",\"fieldtype\":\"02\",\"fieldvalue\":\"12.5\"},"
        + "{\"fieldkey\":\"dynamickey_c\",\"fieldtype\":\"06\",\"fieldvalue\":\"41041\",\"dynamickey_c_groupId\":\"41040\"}]";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * The field_enable flag is passed as text, and a null value is used at the end to show that a
     * missing flag leaves the fields disabled.
     */
    private static FormView open(FormView parent, String fieldEnable) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_dynamicfield");
        parameter.setCustomParam("cache_dynamic_field_info", INFO);
        parameter.setCustomParam("field_enable", fieldEnable);
        return Host.open(parameter, parent);
    }

    /**
     * Returns null when the entry's fieldvalue is null or absent.
     */
    private static String value(String info, int index) {
        return JSON.parseArray(info).getJSONObject(index).getString("fieldvalue");
    }

    @Test
    void fieldsTakeTheirValuesAndChangesGoBackToCacheAndParent() {
        FormView parent = Host.open("pmas_pro_approval", 4001L);
        FormView view = open(parent, "true");
        // One custom control meta describes the container with all three generated fields, and the
        // server-side container holds the same three items.
        Map<String, Object> meta = view.getCustomControlMetas().get(0);
        assertEquals("dynamicfieldincontainer", meta.get("id"));
        assertEquals(3, ((List<?>) meta.get("items")).size());
        assertEquals(3, ((Container) view.getControl("dynamicfieldincontainer")).getItems().size());
        assertEquals("甲", view.getModel().getValue("dynamickey_a"));
        // compareTo ignores scale, so 12.5 matches whatever scale the model keeps.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) view.getModel().getValue("dynamickey_b")));
        assertEquals(41041L, ((DynamicObject) view.getModel().getValue("dynamickey_c")).getPkValue());
        assertTrue(view.isEnabled("dynamickey_c"));

        // Opens the F7 for row 0 and runs its list filters against the assistant data details to
        // see which entries it offers.
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("dynamickey_c")).openF7(0).getFormShowParameter();
        List<Object> offered = QueryServiceHelper.query("bos_assistantdata_detail", "id",
            f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(List.of(41041L, 41042L), offered);

        view.getModel().setValue("dynamickey_a", "乙");
        view.getModel().setValue("dynamickey_b", new BigDecimal("20"));
        // Clearing the basedata field leaves its entry with a null value instead of removing it,
        // as the size check of 3 below shows.
        view.getModel().setValue("dynamickey_c", null);
        String info = view.getPageCache().get("cache_dynamic_field_info");
        assertEquals("乙", value(info, 0));
        // The BigDecimal 20 is written back as the text "20".
        assertEquals("20", value(info, 1));
        assertNull(value(info, 2));
        assertEquals(info, view.getFormShowParameter().getCustomParam("cache_dynamic_field_info"));
        // The parent's parameter gets the same JSON, so the approval form sees the edits.
        assertEquals(info, parent.getFormShowParameter().getCustomParam("cache_dynamic_field_info"));
        assertEquals(3, ((JSONArray) JSON.parse(info)).size());

        assertFalse(open(parent, null).isEnabled("dynamickey_a"));
    }
}
