/* Stand-in for the host platform: listens before the F7 list of a list filter opens. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
