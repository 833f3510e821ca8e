package kd.pmgt.pmas.formplugin.budget;
public class BudgetBillPluginTestAccess {
    public static kd.bos.mvc.form.FormView open(String f, Object p, Object a) { return BudgetBillPluginTest.open(f, p, a); }
}
