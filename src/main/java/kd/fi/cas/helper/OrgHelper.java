/*
 * Resolves the organisations a user may use and reads an organisation's base currency. Permitted
 * org ids come from perm_userorg and are then narrowed in bos_org by an organisation-kind flag:
 * fisbankroll for fund organisations and fisaccounting for accounting organisations. getIdList
 * turns any such result into plain ids. The base currency comes from the cash management init
 * record that PeriodHelper loads.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织权限及本位币
 */
public class OrgHelper {

    private OrgHelper() {
    }

    /**
     * 用户有权限的资金组织（id、number、name）
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(long userId, String appId, String entityNum, String permItem) {
        return getAuthorizedOrg(userId, "fisbankroll");
    }

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityNum, String permItem) {
        return getIdList(getAuthorizedBankOrg(userId, appId, entityNum, permItem));
    }

    /**
     * 用户有权限的核算组织（id、number、name）
     */
    public static DynamicObjectCollection getAuthorizedAcctOrg(long userId, String appId, String entityNum, String permItem) {
        return getAuthorizedOrg(userId, "fisaccounting");
    }

    private static DynamicObjectCollection getAuthorizedOrg(long userId, String orgKind) {
        // Permission rows give the candidate ids, and the second query keeps an org only if it is
        // both in that list and flagged with the requested kind.
        DynamicObjectCollection permitted = QueryServiceHelper.query("perm_userorg", "org",
                new QFilter[]{new QFilter("user", "=", userId)});
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : permitted) {
            orgIds.add(perm.getLong("org"));
        }
        return QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter[]{new QFilter("id", "in", orgIds), new QFilter(orgKind, "=", true)});
    }

    /**
     * 组织的本位币（现金管理初始化）
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
        // An org without an init record yields null instead of a currency.
        return initObj == null ? null : initObj.getDynamicObject("standardcurrency");
    }

    public static List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList<>();
        // A null collection yields an empty list, never null.
        if (coll != null) {
            for (DynamicObject obj : coll) {
                idList.add(obj.getLong("id"));
            }
        }
        return idList;
    }
}
