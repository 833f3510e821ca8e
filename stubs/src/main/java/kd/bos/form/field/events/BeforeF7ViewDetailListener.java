/* Stand-in for the host platform: listens before the detail of a chosen basedata value opens. */
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
