/* Stand-in for the platform: a currency field (basedata of currencies). */
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
