/* Stand-in for the platform: what an exchange rate is looked up by: the target and source currencies, the date
 * (as time) and the exchange table. */
package kd.swc.hsbp.business.exchangerate;


public class ExchangeRateKey {
    private final long targetCurrency;
    private final long sourceCurrency;
    private final long time;
    private final long exTableId;

    public ExchangeRateKey(long targetCurrency, long sourceCurrency, long time, long exTableId) {
        this.targetCurrency = targetCurrency;
        this.sourceCurrency = sourceCurrency;
        this.time = time;
        this.exTableId = exTableId;
    }

    public long getTargetCurrency() {
        return targetCurrency;
    }

    public long getSourceCurrency() {
        return sourceCurrency;
    }

    public long getTime() {
        return time;
    }

    public long getExTableId() {
        return exTableId;
    }
}
