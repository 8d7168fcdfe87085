/* Stand-in for the platform: a QR code; its content is recorded in its state "url". */
package kd.bos.form.control;

public class QRCode extends Control {
    public void setUrl(String url) {
        state("url", url);
    }
}
