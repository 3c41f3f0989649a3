/*
 * Builds filters that exclude records flagged isvirtual, and lists the names of the banks that
 * carry that flag.
 */
package kd.fi.cas.business.helper;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 虚拟账户、虚拟银行的过滤
 */
public class VisibleVirtualAcctHelper {

    private VisibleVirtualAcctHelper() {
    }

    /**
     * 非虚拟账户（bd_accountbanks）
     */
    public static QFilter notVirtualAcctQf() {
        // The same isvirtual = false condition serves both account and bank queries; only the
        // entity the caller queries differs.
        return new QFilter("isvirtual", "=", false);
    }

    /**
     * 非虚拟银行（bd_finorginfo）
     */
    public static QFilter notVirtualBankQf() {
        return new QFilter("isvirtual", "=", false);
    }

    /**
     * 虚拟银行的名称，各加单引号后以逗号连接；没有则为空串
     */
    public static String getVirtualBank() {
        // Each name is quoted and then joined, so two virtual banks named X and Y yield 'X','Y'.
        return QueryServiceHelper.query("bd_finorginfo", "name", new QFilter[]{new QFilter("isvirtual", "=", true)})
                .stream().map(bank -> "'" + bank.getString("name") + "'").collect(Collectors.joining(","));
    }
}
