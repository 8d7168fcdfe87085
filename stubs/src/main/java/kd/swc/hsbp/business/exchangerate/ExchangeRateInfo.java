/* Stand-in for the platform: a found exchange rate; an indirect quote (quoteType true) is divided by. */
package kd.swc.hsbp.business.exchangerate;


import java.math.BigDecimal;

public class ExchangeRateInfo {
    private final BigDecimal exchangeRate;
    private final Boolean quoteType;

    public ExchangeRateInfo(BigDecimal exchangeRate, Boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }
}
