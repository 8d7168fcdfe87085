/* Stand-in for the platform: builds label metadata. */
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.control.LabelAp;

public class SWCLabelAp {
    public static class Builder {
        private final LabelAp ap = new LabelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setFontSize(int size) {
            ap.setFontSize(size);
            return this;
        }

        public Builder setRadius(String radius) {
            ap.setRadius(radius);
            return this;
        }

        public Builder setName(String name) {
            ap.setName(new kd.bos.dataentity.entity.LocaleString(name));
            return this;
        }

        public Builder setClickable(boolean clickable) {
            ap.setClickable(clickable);
            return this;
        }

        public Builder setForeColor(String color) {
            ap.setForeColor(color);
            return this;
        }

        public LabelAp build() {
            return ap;
        }
    }

}
