package kd.swc.hcdm.business.domain.salarystandard;

import java.util.ArrayList;
import java.util.List;

/**
 * 标准表图表的配色：由一个基色生成若干由深到浅的色阶
 */
public final class HCDMColorHelper {

    private HCDMColorHelper() {
    }

    /** The base colours (RGB). */
    public enum Color {
        BLUE(0x27, 0x6F, 0xF5);

        private final int r;
        private final int g;
        private final int b;

        Color(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }
    }

    /** What the shades are made for: a name, how many, the base colour and the prefix of each hex code. */
    public static class ColorParam {
        private final String name;
        private final int size;
        private final Color color;
        private final String prefix;

        public ColorParam(String name, int size, Color color, String prefix) {
            this.name = name;
            this.size = size;
            this.color = color;
            this.prefix = prefix;
        }
    }

    /** size shades from the base colour towards white, e.g. "#276FF5" first. */
    public static List<String> getColors(ColorParam param) {
        List<String> colors = new ArrayList<>(param.size);
        for (int i = 0; i < param.size; i++) {
            double t = param.size == 1 ? 0 : 0.7 * i / (param.size - 1);
            colors.add(param.prefix + String.format("%02X%02X%02X", mix(param.color.r, t), mix(param.color.g, t), mix(param.color.b, t)));
        }
        return colors;
    }

    private static int mix(int c, double t) {
        return (int) Math.round(c + (255 - c) * t);
    }
}
