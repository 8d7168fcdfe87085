/* Stand-in for the platform: the editor of a text field. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
