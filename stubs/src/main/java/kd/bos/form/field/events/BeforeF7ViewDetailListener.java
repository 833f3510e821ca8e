/* Stand-in for the host platform: hears requests to open a basedata field's record. */
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
