/* Stand-in for the platform: a label. */
package kd.bos.form.control;

public class Label extends Control {
}
