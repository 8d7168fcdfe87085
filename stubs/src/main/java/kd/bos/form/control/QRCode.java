/* Stand-in for the platform: a QR code control; its content is recorded in the view. */
package kd.bos.form.control;


public class QRCode extends Control {
    public void setUrl(String url) {
        state("url", url);
    }
}
