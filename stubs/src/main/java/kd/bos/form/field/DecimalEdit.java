/* Stand-in for the platform: the editor of a number field. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
