/*
 * Drives the filter panel of the project approval tracking audit list. It fills the "last report
 * org" filter with only those orgs that appear as lastreportorg on audit records of the orgs the
 * user may filter by. filterContainerInit first reads the allowed org ids from the "org.name"
 * column's options and caches them in the page cache under "auditOrgsCache". It then asks
 * setOrgComboItems to build the last-report-org options from them. The two loops must run in this
 * order, because the second reads what the first cached. The built options are cached under
 * "declareOrgCache", so later initialisations reuse them without querying again.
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
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

/**
 * 立项跟踪审计
 * 
 */
public class ApproveAuditBillListPlugin extends AbstractPmasListPlugin implements BeforeFilterF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The filter container may be absent from the page, so the listener is only attached when
		// it exists.
		FilterContainer filterContainer = getView().getControl("filtercontainerap");
		if (filterContainer != null) {
			filterContainer.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		//获取过滤条件中的组织视图信息
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		// Only the first "org.name" column is used; the loop breaks after it whether or not it had
		// options.
		for (FilterColumn filterColumn : filterColumnList) {
			String fieldName = filterColumn.getFieldName();
			if(!StringUtils.equals("org.name", fieldName)) {
				continue;
			}
			CommonFilterColumn orgFilterColumn = (CommonFilterColumn) filterColumn;
			List<ComboItem> comboItems = orgFilterColumn.getComboItems();
			//获取"过滤条件"的组织限制后的组织值,并存入缓存
			if (!comboItems.isEmpty()) {
				// Each option value is parsed as a Long org id, e.g. values "101" and "102" become
				// [101, 102].
				List<Long> auditOrgs = comboItems.stream().map(o -> Long.parseLong(o.getValue()))
						.collect(Collectors.toList());
				String auditOrgsCache = SerializationUtils.toJsonString(auditOrgs);
				// Nothing is cached when the org column has no options, so a first initialisation
				// leaves the last-report-org options unset.
				getPageCache().put("auditOrgsCache", auditOrgsCache);
			}
			break;
		}
		// Second pass, which depends on the org ids cached by the first.
		for(FilterColumn filterColumn : filterColumnList) {
			String fieldName = filterColumn.getFieldName();
			if(StringUtils.equals("lastreportorg.name", fieldName)) {
				CommonFilterColumn orgFilterColumn = (CommonFilterColumn) filterColumn;
				setOrgComboItems(orgFilterColumn);
				break;
			}
		}	
	}

	protected void setOrgComboItems(CommonFilterColumn orgFilterColumn) {
		List<ComboItem> combos = new ArrayList<>(16);
		//接收缓存里面的值，如果不是首次过滤则更新直接取缓存中的值
		String orgsCombosCache = getPageCache().get("declareOrgCache");
		// Once cached, the options are reused for the page's lifetime, so audit records added
		// later do not appear until the page is reopened.
		if (StringUtils.isNotBlank(orgsCombosCache)) {
			combos = SerializationUtils.fromJsonStringToList(orgsCombosCache, ComboItem.class);
			orgFilterColumn.setComboItems(combos);
			return;
		}
		//取"过滤条件"的组织限制后的组织值
		String auditOrgsCache = getPageCache().get("auditOrgsCache");
		if (StringUtils.isNotBlank(auditOrgsCache)) {
			List<Long> auditOrgs = SerializationUtils.fromJsonStringToList(auditOrgsCache, Long.class);
			// Selects audit records whose org is one of the allowed orgs, e.g. [101, 102].
			QFilter qFilter = new QFilter("org", "in", auditOrgs);
			//获取"立项跟踪审计"中组织的立项申报组织
			DynamicObject[] lastReportOrgs = QueryDataServiceUtils.loadDyn("pmas_pro_app_audit",
					"lastreportorg,lastreportorg.id", new QFilter[] { qFilter });
			if (lastReportOrgs != null) {
				// Several audit records can share one last report org, so ids may repeat; the "in"
				// filter on bos_org still returns each org once.
				List<Long> proOrgIds = Arrays.stream(lastReportOrgs)
						.map(o -> Long.parseLong(o.getDynamicObject("lastreportorg").getPkValue().toString()))
						.collect(Collectors.toList());
				qFilter = new QFilter("id", "in", proOrgIds);
				//获取立项申报组织值,以供过滤
				combos = BuildCommonFilterList.buildComboItem("bos_org", qFilter);
			}
		}
		// An empty result is not cached, so the next initialisation queries again.
		if (combos.size() > 0) {
			orgFilterColumn.setComboItems(combos);
			orgsCombosCache = SerializationUtils.toJsonString(combos);
			getPageCache().put("declareOrgCache", orgsCombosCache);
		}
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {

	}

}
