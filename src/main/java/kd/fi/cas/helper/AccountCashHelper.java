/*
 * Reads the distinct currencies of the given cash accounts in cas_accountcash, keeping the order
 * in which they first appear.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金账户
 */
public class AccountCashHelper {

    private AccountCashHelper() {
    }

    /**
     * 现金账户的币别
     */
    public static List<Long> getCurrencys(List<Long> cashAcctIds) {
        List<Long> currencyIds = new ArrayList<>();
        for (DynamicObject cash : QueryServiceHelper.query("cas_accountcash", "currency",
                new QFilter[]{new QFilter("id", "in", cashAcctIds)})) {
            // De-duplication is a linear contains check per row, so accounts sharing a currency
            // add it once; for example, currencies 1, 2, 1 give [1, 2].
            if (!currencyIds.contains(cash.getLong("currency"))) {
                currencyIds.add(cash.getLong("currency"));
            }
        }
        return currencyIds;
    }
}
