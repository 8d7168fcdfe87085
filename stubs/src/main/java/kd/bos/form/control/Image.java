/* Stand-in for the platform: an image; its address is recorded in the view. */
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        state("url", url);
    }
}
