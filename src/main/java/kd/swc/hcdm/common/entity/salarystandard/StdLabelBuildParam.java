/*
 * Plain bean for building one label: a key and a text, both mutable through setters and both null
 * until they are set.
 */
package kd.swc.hcdm.common.entity.salarystandard;

/**
 * 标准表页面上一个标签的生成参数：控件标识与显示文本
 */
public class StdLabelBuildParam {
    private String key;
    private String text;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
