/* Stand-in for the host platform: the metadata of a date field. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field {

    public DateField() {
        super("date");
    }
}
