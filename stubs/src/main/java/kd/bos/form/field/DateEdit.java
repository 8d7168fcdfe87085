/* Stand-in for the platform: the editor of a date field. */
package kd.bos.form.field;


public class DateEdit extends FieldEdit {

    public void addTips(kd.bos.entity.Tips tips) {
        state("tips", String.valueOf(tips.getContent()));
    }
}
