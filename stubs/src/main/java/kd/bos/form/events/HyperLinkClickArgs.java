/* Stand-in for the host platform: a click on a hyperlink cell of a bill list; a cancel stops the default. */
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return (HyperLinkClickEvent) getSource();
    }

    public String getFieldName() {
        return getHyperLinkClickEvent().getFieldName();
    }

    public int getRowIndex() {
        return getHyperLinkClickEvent().getRowIndex();
    }
}
