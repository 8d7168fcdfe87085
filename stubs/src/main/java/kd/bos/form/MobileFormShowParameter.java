/* Stand-in for the platform: what a mobile form is opened with. */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
