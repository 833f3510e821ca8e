/*
 * Configures the project audit bill list's filter panel and F7 lookups. During filter init, the
 * project kind filter is applied to kind.name. The org ids offered by the org.name filter are then
 * saved in the page cache. The proorg.name filter is filled with only those orgs that appear as
 * proorg on audit bills belonging to the saved orgs. The built proorg items are cached under
 * declareOrgCache, so later inits on the same page reuse them instead of querying again. The
 * plugin also registers itself on the filter container, so that selecting a value for kind.id goes
 * through the project kind helper.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.business.helper.ListFilterHelper;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

public class ProjectAuditListPlugin extends AbstractPmasListPlugin implements BeforeFilterF7SelectListener{
    /**
     * Field name the project kind helper uses to set up the kind filter column.
     */
    private static final String KIND_FILTER = "kind.name";
    /**
     * Field name that beforeF7Select routes to the project kind selection helper.
     */
    private static final String KIND_ID = "kind.id";

    @Override public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        // Forms without a filtercontainerap control get no F7 listener, so kind.id selection is
        // left unfiltered.
        if (filterContainer != null){
            filterContainer.addBeforeF7SelectListener(this);
        }
    }

    /**
     * filterContainer初始化事件
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListFilterHelper.projectKindeFilter(args,KIND_FILTER);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName=filterColumn.getFieldName();
            // Only the first org.name column is handled. The break at the end of the loop stops
            // after it whether or not it had items.
            if(!StringUtils.equals("org.name",fieldName)){
                continue;
            }
            CommonFilterColumn  orgFilterColumn = (CommonFilterColumn)filterColumn;
            List<ComboItem> comboItems=orgFilterColumn.getComboItems();
            if(!comboItems.isEmpty()){
                // Each combo value is parsed as a long org id; a value that is not numeric throws
                // NumberFormatException.
                List<Long> auditOrgs = comboItems.stream()
                    .map(o->Long.parseLong(o.getValue()))
                    .collect(Collectors.toList());
                String auditOrgsCache = SerializationUtils.toJsonString(auditOrgs);
                // Saved as a JSON list of ids, for example [100,200], which setOrgComboItems reads
                // back.
                getPageCache().put("auditOrgsCache",auditOrgsCache);
            }
            break;
        }
        // This pass must come after the one above, since setOrgComboItems depends on
        // auditOrgsCache having just been written.
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName=filterColumn.getFieldName();
            if(StringUtils.equals("proorg.name",fieldName)){
                CommonFilterColumn orgFilterColumn = (CommonFilterColumn)filterColumn;
                setOrgComboItems(orgFilterColumn);
                break;
            }
        }
    }

    /**
     * Result order: cached items if present; otherwise items built from the proorg values on audit
     * bills whose org is in auditOrgsCache; otherwise the column is left unchanged.
     */
    protected void setOrgComboItems(CommonFilterColumn orgFilterColumn) {
        // Starts empty so the size check below skips the column when neither cache produces ids.
        List<ComboItem> combos=new ArrayList<>(32);
        String orgsCombosCache = getPageCache().get("declareOrgCache");
        // Once declareOrgCache is set, the proorg list stays fixed for this page even if the org
        // combo changes later.
        if(StringUtils.isNotBlank(orgsCombosCache)) {
            combos = SerializationUtils.fromJsonStringToList(orgsCombosCache,ComboItem.class);
            orgFilterColumn.setComboItems(combos);
            return;
        }
        String auditOrgsCache = getPageCache().get("auditOrgsCache");
        if(StringUtils.isNotBlank(auditOrgsCache)) {
            List<Long> auditOrgs = SerializationUtils.fromJsonStringToList(auditOrgsCache,Long.class);
            // Example: auditOrgsCache [100,200] loads the proorg of every pmas_proj_audit bill
            // whose org is 100 or 200.
            QFilter qFilter = new QFilter("org","in",auditOrgs);
            DynamicObject[] proOrgs = QueryDataServiceUtils.loadDyn("pmas_proj_audit",
                "proorg,proorg.id",
                new QFilter[]{qFilter});
            if(proOrgs != null) {
                // Collects the primary key of each bill's proorg. Several bills sharing a proorg
                // give repeated ids.
                List<Long> proOrgIds = Arrays.stream(proOrgs)
                    .map(o->Long.parseLong(o.getDynamicObject("proorg").getPkValue().toString()))
                    .collect(Collectors.toList());
                qFilter = new QFilter("id","in",proOrgIds);
                // Combo items are built from bos_org rows whose id is in that list.
                combos = BuildCommonFilterList.buildComboItem("bos_org", qFilter);
            }
        }
        // Only a non-empty result is cached, so an empty one is recomputed on the next filter
        // init.
        if(combos.size()>0) {
            orgFilterColumn.setComboItems(combos);
            orgsCombosCache = SerializationUtils.toJsonString(combos);
            getPageCache().put("declareOrgCache",orgsCombosCache);
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieleName = event.getFieldName();
        switch (fieleName){
        // Only kind.id is handled here; other fields keep the default F7 behaviour.
        case KIND_ID:
            ListFilterHelper.beforeProjectKindSelect(event);
        }
    }
}
