/*
 * Builds the form editor for a dynamic field of a standard table: the prefix of the type string
 * picks the editor class, then the key and view from the parameter are copied onto it.
 * createMulBaseDataEdit goes through the same path with a fixed "mulbasedata" type, so its cast
 * always holds.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.swc.hcdm.common.entity.salarystandard.FieldEditGenerationParam;

/**
 * 标准表动态字段的编辑器：按字段类型生成
 */
public final class FieldGenerator {

    private FieldGenerator() {
    }

    /** The editor of a dynamic field by its type: text, multi-basedata, else a number editor. */
    public static FieldEdit invokeCreateFieldEdit(FieldEditGenerationParam param, String fieldType) {
        // The prefixes are checked in order: a type starting with "text" gets a text editor, one
        // starting with "mulbasedata" gets a multi-basedata editor, and every other type (for
        // example "decimal") falls through to the decimal editor.
        FieldEdit edit = fieldType.startsWith("text") ? new TextEdit() : fieldType.startsWith("mulbasedata") ? new MulBasedataEdit() : new DecimalEdit();
        edit.setKey(param.getKey());
        edit.setView(param.getView());
        return edit;
    }

    public static MulBasedataEdit createMulBaseDataEdit(FieldEditGenerationParam param) {
        return (MulBasedataEdit) invokeCreateFieldEdit(param, "mulbasedata");
    }
}
