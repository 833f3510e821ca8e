/* Stand-in for the host platform: lets list plug-ins set up the filter panel's columns. */
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        super(event);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return (FilterContainerInitEvent) getSource();
    }
}
