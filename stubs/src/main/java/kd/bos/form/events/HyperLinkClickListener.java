/* Stand-in for the platform: hears clicks on hyperlink cells. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
