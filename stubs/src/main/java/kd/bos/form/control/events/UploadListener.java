/* Stand-in for the host platform: listens to files uploaded through a control. */
package kd.bos.form.control.events;

public interface UploadListener {
}
