/* Stand-in for the host platform: listens to a hyperlink cell click. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
