/*
 * Prepares the budget allocation entry (controlinfoentry) of an approval amount adjustment form.
 * One method sets the required columns and the date mask of the undertaking period from the
 * allocation type. The other rebuilds the entry from the rows of the project approval that fall in
 * the form's year, copying the approval's undertaken amount into both the before and after
 * columns.
 */
package kd.pmgt.pmas.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;

/**
 * 立项金额调整单帮助类
 */
public class ApprovalAmtModifyHelper {

    /**
     * 按分摊方式设置预算分摊明细的必录列及承担期间的日期格式
     */
    public static void setFieldMustInputAndDateMask(String splitType, IFormView view) {
        boolean totalSplit = SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType);
        boolean itemSplit = SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType) || SplitTypeEnum.SUMSPLIT.getValue().equals(splitType);
        // Allocation types other than these three leave the required flags and the period mask
        // unchanged.
        if (!totalSplit && !itemSplit) {
            return;
        }
        ((FieldEdit) view.getControl("undertakeorg")).setMustInput(true);
        ((FieldEdit) view.getControl("undertakeperiod")).setMustInput(true);
        // 按预算项分摊时预算项必录
        ((FieldEdit) view.getControl("ctrloutitemname")).setMustInput(itemSplit);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The mask is set on the grid column editor through the client proxy, so it affects
        // display and input, not the stored date. Total-amount allocation shows years only (YYYY);
        // the two item-based types show year and month (YYYY-MM).
        proxy.invokeControlMethod("controlinfoentry", "setColEditorProp", new Object[] {"undertakeperiod", "mask", totalSplit ? "YYYY" : "YYYY-MM"});
    }

    /**
     * 按项目立项的预算分摊明细重建本年度的分摊明细，调整前后承担金额均取立项的承担金额
     */
    public static void setControlInfoEntry(DynamicObject approval, IDataModel model, IFormView view) {
        Date year = (Date) model.getValue("year");
        // Existing rows are removed first, so each call replaces the entry instead of appending to
        // it.
        model.deleteEntryData("controlinfoentry");
        // Rows are filled between beginInit and endInit, the model's initialization mode, and the
        // grid is refreshed once with updateView after endInit.
        model.beginInit();
        for (DynamicObject controlInfo : approval.getDynamicObjectCollection("controlinfoentry")) {
            Date period = controlInfo.getDate("undertakeperiod");
            // Only the calendar year is compared. With a form year of 2024, periods 2024-03 and
            // 2024-11 are copied and 2023-12 is skipped. A null form year or a null period keeps
            // the row.
            if (year != null && period != null && getYear(period) != getYear(year)) {
                continue;
            }
            int row = model.createNewEntryRow("controlinfoentry");
            model.setValue("isentryadd", Boolean.FALSE, row);
            model.setValue("ctrloutitem", controlInfo.get("ctrloutitem"), row);
            model.setValue("ctrloutitemname", controlInfo.get("ctrloutitemname"), row);
            model.setValue("undertakeorg", controlInfo.get("undertakeorg"), row);
            model.setValue("undertakeperiod", period, row);
            model.setValue("entryproid", controlInfo.get("entryproid"), row);
            model.setValue("entryproname", controlInfo.get("entryproname"), row);
            model.setValue("entrypronumber", controlInfo.get("entrypronumber"), row);
            model.setValue("undertakeamt", controlInfo.get("undertakeamt"), row);
            // The after-adjustment amount starts equal to the current undertaken amount, so a row
            // nobody edits shows no change.
            model.setValue("afterundertakeamt", controlInfo.get("undertakeamt"), row);
            model.setValue("undertakeratio", controlInfo.get("undertakeratio"), row);
        }
        model.endInit();
        view.updateView("controlinfoentry");
    }

    /**
     * Calendar.getInstance uses the default time zone, so a date near midnight on New Year can
     * fall in a different year than in another zone.
     */
    private static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
