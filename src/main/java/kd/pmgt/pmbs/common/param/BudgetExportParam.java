/*
 * Carries what the budget Excel export needs: the form view whose model supplies the rows, the
 * entry key, and the name field used to look up parent names. It also holds a flag that limits the
 * output to the header row. These four values are fixed at construction; only currency can change
 * afterwards.
 */
package kd.pmgt.pmbs.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 预算明细导出参数
 */
public class BudgetExportParam {

    private final IFormView view;
    private final String entry;
    private final String nameField;
    private final boolean isTemplate;
    /**
     * Optional currency; null until setCurrency is called.
     */
    private DynamicObject currency;

    public BudgetExportParam(IFormView view, String entry, String nameField, boolean isTemplate) {
        this.view = view;
        this.entry = entry;
        this.nameField = nameField;
        this.isTemplate = isTemplate;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntry() {
        return entry;
    }

    public String getNameField() {
        return nameField;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }
}
