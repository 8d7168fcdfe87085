/* Stand-in for the platform: exchange rates from the stored rates (bd_exrate: exctable, orgcur, cur, excval,
 * effdate; one orgcur is worth excval cur). The latest rate in force at the date is taken, the direct one
 * (source to target) first, else the indirect one (target to source). */
package kd.swc.hsbp.business.exchangerate;


import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ExchangeRateManager {
    public ExchangeRateInfo getExRate(ExchangeRateKey key) {
        DynamicObject direct = latest(key, key.getSourceCurrency(), key.getTargetCurrency());
        if (direct != null) {
            return new ExchangeRateInfo(direct.getBigDecimal("excval"), Boolean.FALSE);
        }
        DynamicObject indirect = latest(key, key.getTargetCurrency(), key.getSourceCurrency());
        return indirect == null ? null : new ExchangeRateInfo(indirect.getBigDecimal("excval"), Boolean.TRUE);
    }

    private static DynamicObject latest(ExchangeRateKey key, long from, long to) {
        QFilter f = new QFilter("exctable", "=", key.getExTableId()).and("orgcur", "=", from).and("cur", "=", to)
            .and("effdate", "<=", new Date(key.getTime()));
        DynamicObject best = null;
        for (DynamicObject r : Store.load("bd_exrate", f)) {
            if (best == null || r.getDate("effdate").after(best.getDate("effdate"))) {
                best = r;
            }
        }
        return best;
    }
}
