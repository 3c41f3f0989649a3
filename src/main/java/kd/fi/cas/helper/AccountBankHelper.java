/*
 * Queries bank accounts in bd_accountbanks by owning organisation or by id, and returns their ids,
 * currencies, banks or owning organisation. The org filters built here feed getAcctBankByOrg,
 * which hands the id rows to OrgHelper.getIdList. The id-based lookups collect their results into
 * insertion-ordered sets, or into a single-element list.
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户
 */
public class AccountBankHelper {

    private AccountBankHelper() {
    }

    /**
     * 使用组织在其中的银行账户
     */
    public static QFilter getAccountBankFilterByOrg(List<Long> orgIds) {
        return new QFilter("org", "in", orgIds);
    }

    public static QFilter getAccountBankFilterByOrg(Long orgId) {
        return new QFilter("org", "=", orgId);
    }

    public static List<Long> getAcctBankByOrg(List<Long> orgIds) {
        // The query selects only id because OrgHelper.getIdList reads nothing but the id column of
        // each row.
        return OrgHelper.getIdList(QueryServiceHelper.query("bd_accountbanks", "id",
                new QFilter[]{getAccountBankFilterByOrg(orgIds)}));
    }

    /**
     * 对账户有使用权的组织：账户的使用组织
     */
    public static List<Long> getUserAuthorityOrgs(long acctId) {
        // queryOne gives null when no account has the id, and that case returns an empty list
        // rather than null.
        DynamicObject acct = QueryServiceHelper.queryOne("bd_accountbanks", "org",
                new QFilter[]{new QFilter("id", "=", acctId)});
        return acct == null ? Collections.emptyList() : Collections.singletonList(acct.getLong("org"));
    }

    public static Set<Long> getCurrencyPks(List<Long> acctIds) {
        // A LinkedHashSet drops currencies repeated across accounts while keeping the order in
        // which they were first seen.
        Set<Long> currencyIds = new LinkedHashSet<>();
        // The alias lets each row be read back by the name currency.
        for (Row row : QueryServiceHelper.queryDataSet(AccountBankHelper.class.getName(), "bd_accountbanks",
                "currency.fbasedataid currency", new QFilter[]{new QFilter("id", "in", acctIds)}, null)) {
            currencyIds.add(row.getLong("currency"));
        }
        return currencyIds;
    }

    /**
     * 账户的开户银行
     */
    public static Set<Long> getBanks(String entityName, List<Long> acctIds) {
        Set<Long> bankIds = new LinkedHashSet<>();
        // entityName chooses which account entity is read; that entity must have id and bank
        // fields.
        for (DynamicObject acct : QueryServiceHelper.query(entityName, "bank",
                new QFilter[]{new QFilter("id", "in", acctIds)})) {
            bankIds.add(acct.getLong("bank"));
        }
        return bankIds;
    }
}
