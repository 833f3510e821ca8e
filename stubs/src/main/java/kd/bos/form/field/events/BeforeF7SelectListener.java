/* Stand-in for the host platform: listens before the F7 list of a basedata field opens. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
