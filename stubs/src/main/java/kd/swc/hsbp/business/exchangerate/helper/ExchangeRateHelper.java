/* Stand-in for the platform: converts an amount at a looked-up rate. */
package kd.swc.hsbp.business.exchangerate.helper;


import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateKey;
import kd.swc.hsbp.business.exchangerate.ExchangeRateManager;

public final class ExchangeRateHelper {
    private ExchangeRateHelper() {
    }

    public static BigDecimal exchangeRateAmount(ExchangeRateManager manager, ExchangeRateKey key, BigDecimal amount,
        int scale, RoundingMode mode) {
        ExchangeRateInfo info = amount == null ? null : manager.getExRate(key);
        if (info == null) {
            return null;
        }
        BigDecimal v = info.getQuoteType() ? amount.divide(info.getExchangeRate(), 10, mode)
            : amount.multiply(info.getExchangeRate());
        return v.setScale(scale, mode);
    }
}
