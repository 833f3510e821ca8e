/*
 * Adds form fields at runtime from a JSON array of field definitions. Each object's keys, such as
 * fieldkey, fieldtype and fieldvalue, become one string map. The JSON is taken from the page cache
 * or, failing that, from the form's custom parameter. registDynamicProps registers one entity
 * property per usable definition, and embarassDynamicFlexView then loads each stored fieldvalue
 * into its property, skipping keys that have none, so registration must come first.
 * getFieldControl builds the matching edit control. convertDynamicFieldToString turns an entered
 * value back into text for storing in a definition.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;

/**
 * 项目动态字段帮助类
 */
public class ProjectDynamicFieldHelper {

    /**
     * Same key in both the page cache and the show parameter's custom params, holding the
     * definition JSON.
     */
    private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";
    /**
     * Base entity used by assistant-data fields.
     */
    private static final String BOS_ASSISTANT_KEY = "bos_assistantdata_detail";

    /**
     * 按字段定义（fieldkey、fieldtype）创建字段控件元数据，类型不支持时为空
     */
    public static FieldAp createDynamicField(HashMap<String, String> fieldInfo) {
        Field field = createField(fieldInfo.get("fieldtype"));
        String fieldKey = fieldInfo.get("fieldkey");
        // An unsupported type or a missing key yields null, and callers skip that definition.
        if (field == null || StringUtils.isEmpty(fieldKey)) {
            return null;
        }
        // The field and its FieldAp share the key, so the registered property and the control bind
        // to the same name.
        field.setKey(fieldKey);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setField(field);
        return fieldAp;
    }

    private static Field createField(String fieldType) {
        // Text and long-text types both become a plain TextField.
        if (FieldTypeEnum.TEXTTYPE.getValue().equals(fieldType) || FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType)) {
            return new TextField();
        } else if (FieldTypeEnum.DECIMALTYPE.getValue().equals(fieldType)) {
            return new DecimalField();
        } else if (FieldTypeEnum.DATETYPE.getValue().equals(fieldType)) {
            return new DateField();
        } else if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(fieldType)) {
            // Assistant data is a basedata field pointing at the assistant-data detail entity.
            // getFieldControl narrows it further by group.
            BasedataField field = new BasedataField();
            field.setBaseEntityNumber(BOS_ASSISTANT_KEY);
            return field;
        }
        // Any other type string, including null, is unsupported.
        return null;
    }

    /**
     * 在实体上注册界面动态字段的属性
     */
    public static void registDynamicProps(MainEntityType entityType, IFormView view) {
        for (HashMap<String, String> fieldInfo : getFieldInfos(getFieldInfoCache(view, view.getPageCache()))) {
            FieldAp fieldAp = createDynamicField(fieldInfo);
            if (fieldAp != null) {
                // Only the property made from the field is registered on the entity; no control is
                // created here.
                entityType.registerSimpleProperty(fieldAp.getField().createDynamicProperty());
            }
        }
    }

    /**
     * 动态字段的控件，辅助资料按分组过滤
     */
    public static Control getFieldControl(String key, String type, String groupId, IFormView view) {
        Control control = createField(type).createEdit();
        // The group filter applies only to basedata edits with a non-empty groupId. groupId must
        // parse as a long, otherwise Long.valueOf throws.
        if (control instanceof BasedataEdit && StringUtils.isNotEmpty(groupId)) {
            ((BasedataEdit) control).setQFilter(new QFilter("group", "=", Long.valueOf(groupId)));
        }
        // The key ties the control to the property registered under the same fieldkey.
        control.setKey(key);
        control.setView(view);
        return control;
    }

    /**
     * 把字段定义中的值填入界面动态字段
     */
    public static void embarassDynamicFlexView(IFormView view) {
        IDataModel model = view.getModel();
        // The values are set between beginInit and endInit, so they load as initial data rather
        // than as user edits.
        model.beginInit();
        for (HashMap<String, String> fieldInfo : getFieldInfos(getFieldInfoCache(view, view.getPageCache()))) {
            String fieldKey = fieldInfo.get("fieldkey");
            // Keys never registered and definitions without a stored value are skipped, leaving
            // those fields at their defaults.
            if (model.getProperty(fieldKey) != null && StringUtils.isNotEmpty(fieldInfo.get("fieldvalue"))) {
                model.setValue(fieldKey, fieldInfo.get("fieldvalue"));
            }
        }
        model.endInit();
        view.updateView();
    }

    /**
     * 字段定义JSON：页面缓存中的优先，否则取界面参数
     */
    public static String getFieldInfoCache(IFormView view, IPageCache pageCache) {
        String info = pageCache.get(CACHE_DYNAMIC_FIELD_INFO);
        // A null or empty cache entry falls back to the custom parameter, which may itself be
        // absent and give null.
        if (StringUtils.isEmpty(info)) {
            info = (String) view.getFormShowParameter().getCustomParam(CACHE_DYNAMIC_FIELD_INFO);
        }
        return info;
    }

    /**
     * 动态字段值转为保存在字段定义中的文本
     */
    public static String convertDynamicFieldToString(Object value, String fieldType) {
        if (value == null) {
            return null;
        }
        // Basedata values are stored as their primary key text, for example id 1001 becomes
        // "1001".
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            // Only the day is kept: a value of 2 March at 15:30 becomes "yyyy-MM-dd" text with the
            // time dropped.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is stored as
            // "1000" rather than "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    private static List<HashMap<String, String>> getFieldInfos(String info) {
        List<HashMap<String, String>> fieldInfos = new ArrayList<>();
        // A null or empty string gives an empty list. Otherwise every array element must be a JSON
        // object.
        JSONArray array = StringUtils.isEmpty(info) ? new JSONArray() : JSONArray.parseArray(info);
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            HashMap<String, String> fieldInfo = new HashMap<>();
            for (String key : object.keySet()) {
                // Every value is read as a string, so numbers and booleans in the JSON become
                // their text.
                fieldInfo.put(key, object.getString(key));
            }
            fieldInfos.add(fieldInfo);
        }
        return fieldInfos;
    }
}
