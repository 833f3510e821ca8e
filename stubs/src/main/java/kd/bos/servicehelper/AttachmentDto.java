/* Stand-in for the host platform: an attachment's file information. */
package kd.bos.servicehelper;

public class AttachmentDto {

    private String filename;
    private String url;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
