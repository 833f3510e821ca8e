/*
 * Stand-in for the host platform: the README's example. It does the host's part for one form of
 * this app on the demo database: opens a purchase plan, picks projects as a user would, saves,
 * and prints what the plug-in computed and the messages the form showed.
 */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

public class Example {

    public static void main(String[] args) {
        FormView view = Host.open("pmas_purchaseplan");
        view.getModel().setValue("project", 3003L);
        view.getModel().setValue("project", 3001L);
        view.invokeOperation("save");
        DynamicObject plan = DataStore.load("pmas_purchaseplan", view.getModel().getDataEntity().getPkValue());
        System.out.println("project: " + plan.getDynamicObject("project").getString("name"));
        System.out.println("currency: " + plan.getDynamicObject("currency").getString("name"));
        System.out.println("projectbugamt: " + plan.getBigDecimal("projectbugamt"));
        System.out.println("proyearbudgetamt: " + plan.getBigDecimal("proyearbudgetamt"));
        System.out.println("messages: " + view.getMessages());
    }
}
