/* Stand-in for the platform: the editor of a combo field. */
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
