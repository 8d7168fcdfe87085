/* Stand-in for the platform: builds label metadata. */
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.control.LabelAp;


public class SWCLabelAp {
    public static class Builder {
        private final LabelAp label = new LabelAp();

        public Builder(String key) {
            label.setKey(key);
        }

        public Builder setFontSize(int size) {
            label.setFontSize(size);
            return this;
        }

        public Builder setName(String name) {
            label.setName(name);
            return this;
        }

        public Builder setClickable(boolean clickable) {
            label.setClickable(clickable);
            return this;
        }

        public Builder setForeColor(String color) {
            label.setForeColor(color);
            return this;
        }

        public LabelAp build() {
            return label;
        }
    }
}
