/* Stand-in for the host platform: listens to file uploads; the host's events are all optional. */
package kd.bos.form.control.events;

public interface UploadListener {
}
