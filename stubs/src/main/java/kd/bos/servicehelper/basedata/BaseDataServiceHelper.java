// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.servicehelper.basedata;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's base data service (not the platform's code): exchange rates. */
public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * The rate of the table's bd_exrate_tree entry from one currency to another with the latest
     * effect date not after the date: {"exchangeRate": excval, "quoteType": quotetype}; an empty
     * map when there is none.
     */
    public static Map<String, Object> getExchangeRateMap(Long fromCurrency, Long toCurrency, Long rateTable, Date date) {
        Map<String, Object> rate = new HashMap<>();
        DynamicObject latest = null;
        for (DynamicObject entry : DataStore.get().load("bd_exrate_tree", new QFilter[]{
                new QFilter("exratetable", "=", rateTable), new QFilter("orgcur", "=", fromCurrency),
                new QFilter("cur", "=", toCurrency), new QFilter("effectdate", "<=", date)})) {
            if (latest == null || Values.compare(entry.getDate("effectdate"), latest.getDate("effectdate")) > 0) {
                latest = entry;
            }
        }
        if (latest != null) {
            rate.put("exchangeRate", latest.getBigDecimal("excval"));
            rate.put("quoteType", latest.getBoolean("quotetype"));
        }
        return rate;
    }
}
