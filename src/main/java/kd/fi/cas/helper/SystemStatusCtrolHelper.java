/*
 * Reads an organisation's exchange rate table from its cash management init record, or returns
 * null when the org has no such record.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 现金管理系统参数
 */
public class SystemStatusCtrolHelper {

    private SystemStatusCtrolHelper() {
    }

    /**
     * 组织的汇率表（现金管理初始化）
     */
    public static DynamicObject getExrateTable(Long orgId) {
        DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
        return initObj == null ? null : initObj.getDynamicObject("exratetable");
    }
}
