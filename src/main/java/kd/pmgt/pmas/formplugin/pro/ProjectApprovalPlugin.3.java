/*
 * Keeps a project approval form's derived figures in step with its entries and handles a few user
 * actions. It sums the income budget entry and the fund source entry into header totals, then
 * recomputes overall and annual profit and yield, colouring both red when the profit is negative.
 * A click on the key property button checks the chosen system bill and opens a modal condition
 * form, seeded from the current work row. It also flags work items whose text repeats within a
 * stage, and writes a cleared assist-data dynamic field back into its matching config row.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;

public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
		UploadListener, TabSelectListener, HyperLinkClickListener {


	/**
	 * 初始化时候设置收入金额的权限
	 */
	private void setBudGetInValueAndPermission() {
		// Column state and totals come from the shared budget helper; each total is the column
		// sum, so rows of 100 and 250 in bdinamount put 350 into inamount.
		BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", getView());
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("budgetin");
		BigDecimal totalAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "bdinamount");
		BudgetEntryOperateHelper.setTotalAmount(totalAmount, getView(), "inamount");
		BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetin", "inamount");
		BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount", getView());
		BigDecimal sumAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "inbudsumamount");
		BudgetEntryOperateHelper.setTotalAmount(sumAmount, getView(), "proinbudgetsumamt");
		BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetin", "proinbudgetsumamt");
		// Runs last because it reads the proinbudgetsumamt and inamount values written just above.
		calSummarySum();
	}

	/**
	 * 初始化时候设置资金来源的权限
	 */
	private void setSourceValueAndPermission() {
		// Reads the full data entity so the fund source rows are present.
		DynamicObjectCollection entryEntity = getModel().getDataEntity(true).
				getDynamicObjectCollection("fundsourceentry");
		// Set only inside the loop, so it is true exactly when the entry has rows.
		boolean hasEntryData = false;
		if (!entryEntity.isEmpty()) {
			BigDecimal sourceSum = BigDecimal.ZERO;
			BigDecimal sourceYearSum = BigDecimal.ZERO;
			for (DynamicObject row : entryEntity) {
				BigDecimal yearAmount = row.getBigDecimal("amount");
				sourceYearSum = sourceYearSum.add(yearAmount);
				BigDecimal sumAmount = row.getBigDecimal("sumamount");
				sourceSum = sourceSum.add(sumAmount);
				hasEntryData = true;
			}
			// Each sum goes to two headers. Rows with amount 10 and 20 and sumamount 100 and 200
			// give sourceamount and proyearbudgetamt 30, and sourcesumamount and projcetbugamt
			// 300.
			getModel().setValue("sourcesumamount", sourceSum);
			getModel().setValue("sourceamount", sourceYearSum);
			getModel().setValue("projcetbugamt", sourceSum);
			getModel().setValue("proyearbudgetamt", sourceYearSum);
		}
		if (hasEntryData) {
			// With rows present the totals are derived, so users cannot edit them.
			getView().setEnable(Boolean.FALSE, new String[] { "sourcesumamount" });
			getView().setEnable(Boolean.FALSE, new String[] { "sourceamount" });
		} else {
			// With no rows all four totals reset to zero and become editable, so they can be typed
			// in by hand.
			getModel().setValue("sourcesumamount", BigDecimal.ZERO);
			getModel().setValue("sourceamount", BigDecimal.ZERO);
			getModel().setValue("projcetbugamt", BigDecimal.ZERO);
			getModel().setValue("proyearbudgetamt", BigDecimal.ZERO);
			getView().setEnable(Boolean.TRUE, new String[] { "sourcesumamount", "projcetbugamt" });
			getView().setEnable(Boolean.TRUE, new String[] { "sourceamount", "proyearbudgetamt" });
		}
		getView().updateView("sourcesumamount");
		getView().updateView("sourceamount");
		calSummarySum();
	}

	/**
	 * 计算汇总信息
	 */
	private void calSummarySum() {
		// Missing amounts count as zero; values present must be BigDecimal or the cast fails.
		Object in = getModel().getValue("proinbudgetsumamt");
		Object out = getModel().getValue("prooutbudgetsumamt");
		BigDecimal proInComeAmt = ((
				in == null ? BigDecimal.valueOf(0.0) : (BigDecimal) in))
				.subtract((out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out));
		getModel().setValue("proincome", proInComeAmt);//项目盈利
		BigDecimal proOut = out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out;
		// Yield is profit over outgo as a percent, divided to 4 places with rounding mode 4, half
		// up. In 1200 and out 1000 give profit 200, then 0.2000 times 100 is 20.0000. Zero outgo
		// yields 0 and avoids division by zero.
		if (proOut.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal projectYield = proInComeAmt
					.divide(proOut, 4, 4).multiply(new BigDecimal(100));
			getModel().setValue("projectyield", projectYield);//项目收益率
		} else {
			getModel().setValue("projectyield", BigDecimal.ZERO);
		}

		// The font colour key fc goes red for a negative profit and black otherwise, for both
		// profit and yield.
		Map<String, Object> propMap = new HashMap<>();
		propMap.put("fc",
				proInComeAmt.compareTo(BigDecimal.ZERO) < 0 ? "#FF0000" : "#000000");
		getView().updateControlMetadata("proincome", propMap);
		getView().updateControlMetadata("projectyield", propMap);

		in = getModel().getValue("inamount");
		out = getModel().getValue("outamount");
		BigDecimal proInComeAmount = ((
				in == null ? BigDecimal.valueOf(0.0) : (BigDecimal) in))
				.subtract((out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out));
		getModel().setValue("expincomeamount", proInComeAmount);//年度项目盈利
		BigDecimal yearOut = out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out;
		if (yearOut.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal yearProYield = proInComeAmount
					.divide(yearOut, 4, 4).multiply(new BigDecimal(100));
			getModel().setValue("yearproyield", yearProYield);//年度项目收益率
		} else {
			getModel().setValue("yearproyield", BigDecimal.ZERO);
		}
		propMap = new HashMap<>();
		propMap.put("fc"
				, proInComeAmount.compareTo(BigDecimal.ZERO) < 0 ? "#FF0000" : "#000000");
		getView().updateControlMetadata("expincomeamount", propMap);
		getView().updateControlMetadata("yearproyield", propMap);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Assumes the event source is a Control; only the keypropconfig key is handled.
		String key = ((Control) evt.getSource()).getKey();
		if (StringUtils.equals(key, "keypropconfig")) {
			// 监理关键属性
			showSpvConfigForm(true);
		}
	}


	/**
	 * 展示关键属性配置条件单据
	 *
	 * @param enableUpdate 是否可编辑(为true时显示保存按钮)
	 */
	private void showSpvConfigForm(boolean enableUpdate) {
		// A system bill must be chosen; otherwise a localized business exception stops the action.
		DynamicObject sysBill = (DynamicObject) this.getModel().getValue("sysbill");
		if (sysBill == null) {
			throw new KDBizException(ResManager.loadKDString("请选择系统单据。",
					"ProjectApprovalPlugin_17", "pmgt-pmas-formplugin", new Object[0]));
		}
		// The spvprop record is loaded by the system bill's own primary key. If it is not
		// configurable, a tip names the bill and the form is not opened.
		DynamicObject superViableProp = BusinessDataServiceHelper.loadSingle(sysBill.getPkValue(), "pmbs_spvprop");
		boolean configurable = superViableProp.getBoolean("configurable");
		if (!configurable) {
			String msg = String.format(ResManager.loadKDString("%s单据暂不支持设置关键属性。",
					"ProjectApprovalPlugin_18", "pmgt-pmas-formplugin", new Object[0]), superViableProp.getDynamicObject("sysbill").getString("name"));
			this.getView().showTipNotification(msg);
			return;
		}
		// The current work row supplies the stored property id and config JSON, so the dialog
		// opens on that row's earlier settings.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("workentity");
		DynamicObject currentEntry = this.getModel().getEntryRowEntity("workentity", currentRowIndex);
		String spvPk = currentEntry.getString("keypropertyid");
		String spvJson = currentEntry.getString("keypropconfigjson");

		DynamicObject project = this.getModel().getDataEntity(true).getDynamicObject("pro");
		// With no project chosen an empty id is passed.
		String projectId = "";
		if (project != null) {
			projectId = project.getPkValue().toString();
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pmbs_supervisepropcond");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("spv_prop_bill_pk", sysBill.getPkValue());
		formShowParameter.setCustomParam("spv_prop_pk", spvPk);
		formShowParameter.setCustomParam("spv_prop_json", spvJson);
		formShowParameter.setCustomParam("spv_project_id", projectId);
		// The flag travels as the text "true" or "false".
		formShowParameter.setCustomParam("spv_enable_update", String.valueOf(enableUpdate));

		// The action id supervisionconfig lets the close callback recognise data coming back from
		// this dialog.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "supervisionconfig"));
		this.getView().showForm(formShowParameter);
	}


	/**
	 * 校验工作事项
	 *
	 * @param spvEntryEntities 工作事项分录
	 * @return 校验通过true 否则false
	 */
	private boolean checkWorkItem(DynamicObjectCollection spvEntryEntities) {

		// A one-element array lets the lambda below clear the flag.
		boolean[] workItemOk = {true};
		// 校验工作事项,按页面语言排除空事项，按项目阶段分组后校验是否有相同的事项，提示用户修改
		((Map) spvEntryEntities.stream()
				// 页面语言获取是否为空
				.filter(entry -> StringUtils.isNotBlank(getLocaleStringByLang(entry)))
				// 排除项目阶段不存在的
				.filter(entry -> entry.getDynamicObject("projectstage") != null)
				// 按项目阶段分组
				.collect(Collectors
						.groupingBy(entry -> entry.getDynamicObject("projectstage")
								.getString("name"))))
				.forEach((BiConsumer<String, List>) (projectStageName, spvEntities) -> {
					// Rows with blank text for the page language or no stage were dropped before
					// grouping, and groups are keyed by stage name, so two stages with the same
					// name merge. A stage with texts X, X, Y has size 3 but 2 distinct, so it
					// shows a 3000 ms notice and fails. Every duplicated stage gets its own
					// notice.
					int originalSize = spvEntities.size();
					long distinctCount = spvEntities.stream()
							.map(this::getLocaleStringByLang).filter(Objects::nonNull).distinct().count();
					if (originalSize != distinctCount) {
						this.getView().showTipNotification(
								String.format(
										ResManager.loadKDString("项目阶段“%s”存在同名工作项，请重新输入。",
												"ProjectApprovalPlugin_19", "pmgt-pmas-formplugin", new Object[0])
										, projectStageName), 3000);
						workItemOk[0] = false;
					}
				});
		return workItemOk[0];
	}

	/**
	 * 根据页面语言获取国际化数据中的文本信息
	 *
	 * @param spvEntry 工作事项分录行
	 * @return 当前语言下的工作事项文本
	 */
	private String getLocaleStringByLang(DynamicObject spvEntry) {
		// Picks the Simplified or Traditional Chinese text for those request languages and the
		// English text for any other.
		String workItem;
		ILocaleString workItemLocale = spvEntry.getLocaleString("workitem");
		Lang lang = RequestContext.get().getLang();
		if ("zh_CN".equals(lang.name())) {
			workItem = workItemLocale.getLocaleValue_zh_CN();
		} else if ("zh_TW".equals(lang.name())) {
			workItem = workItemLocale.getLocaleValue_zh_TW();
		} else {
			workItem = workItemLocale.getLocaleValue_en();
		}
		return workItem;
	}


	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change set entry's new value is examined.
		Object newValue = e.getChangeSet()[0].getNewValue();
		// Acts only when a dynamic field is being cleared.
		if (name.startsWith("dynamickey_")
				&& newValue == null) {
			DynamicObjectCollection entryEntityCollects =
					this.getModel().getEntryEntity("entryentity_dynamic");
			if (!entryEntityCollects.isEmpty()) {
				int row = 0;
				String fieldType = "";
				// Finds the config row whose fieldkey equals the property name. If none matches,
				// fieldType stays empty and nothing is written.
				for (int i = 0; i < entryEntityCollects.size(); i++) {
					DynamicObject object = (DynamicObject) entryEntityCollects.get(i);
					if (object.get("fieldkey").equals(name)) {
						row = i;
						fieldType = (String) object.get("fieldtype");
						break;
					}
				}
				// Only the assist data type is converted; the converted text is stored in
				// fieldvalue on the matched row.
				if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
					String targetValue = ApproveUnitHelper
							.convertDynamicFieldToString(newValue, fieldType);
					this.getModel().setValue("fieldvalue", targetValue, row);
				}
			}
		}
	}
}
