/* Stand-in for the host platform: the editor of an amount field. */
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {

    private kd.bos.dataentity.entity.LocaleString caption;

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }
}
