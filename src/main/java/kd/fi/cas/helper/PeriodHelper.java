/*
 * Reads accounting periods and each organisation's cash management init record, and orders and
 * navigates periods. An org's period type comes from its init record, and the periods of that type
 * come from bd_period sorted by year and number. Neighbour lookups walk that sorted list from a
 * loaded period. Comparisons order periods by periodyear, then periodnumber. Date lookups find the
 * period whose begin and end dates enclose the normalised day.
 */
package kd.fi.cas.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 会计期间及现金管理初始化
 */
public class PeriodHelper {

    /**
     * Shared field list for period queries and loads, so each period object carries the year,
     * number and date range that compare and the date lookups read.
     */
    private static final String PERIOD_FIELDS = "id,number,name,periodyear,periodnumber,begindate,enddate";

    private PeriodHelper() {
    }

    /**
     * 组织的现金管理初始化，没有则为null
     */
    public static DynamicObject getCasInitInfo(Long orgId) {
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit",
                "id,org,periodtype,startperiod,currentperiod,standardcurrency,exratetable",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // When several init records match the org, the first one loaded is used.
        return inits.length == 0 ? null : inits[0];
    }

    /**
     * 组织的期间类型，没有则为0
     */
    public static long getPeriodTypeId(Long orgId) {
        DynamicObject initObj = getCasInitInfo(orgId);
        // 0 stands for no period type; getPeriodByDate then filters on period type 0.
        return initObj == null ? 0L : initObj.getLong("periodtype.id");
    }

    /**
     * 期间类型的所有期间，按年度、期间号排序
     */
    public static DynamicObjectCollection getPeriodList(long periodTypeId) {
        return QueryServiceHelper.query("bd_period", PERIOD_FIELDS,
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId)}, "periodyear,periodnumber");
    }

    public static boolean before(DynamicObject period1, DynamicObject period2) {
        return compare(period1, period2) < 0;
    }

    public static boolean after(DynamicObject period1, DynamicObject period2) {
        return compare(period1, period2) > 0;
    }

    public static boolean equal(DynamicObject period1, DynamicObject period2) {
        return compare(period1, period2) == 0;
    }

    private static int compare(DynamicObject period1, DynamicObject period2) {
        // Years are compared before numbers, so (year 1, number 12) against (year 2, number 1)
        // gives -1 and before returns true even though 12 > 1.
        int byYear = Integer.compare(period1.getInt("periodyear"), period2.getInt("periodyear"));
        return byYear != 0 ? byYear : Integer.compare(period1.getInt("periodnumber"), period2.getInt("periodnumber"));
    }

    public static DynamicObject getNextPeriod(long periodId) {
        return getNeighbourPeriod(periodId, 1);
    }

    public static DynamicObject getPrevPeriod(long periodId) {
        return getNeighbourPeriod(periodId, -1);
    }

    private static DynamicObject getNeighbourPeriod(long periodId, int step) {
        // The period is loaded first only to learn its period type; that type's sorted list is
        // then searched for the id.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        List<DynamicObject> periods = getPeriodList(period.getLong("periodtype.id"));
        for (int i = 0; i < periods.size(); i++) {
            if (periods.get(i).getLong("id") == periodId) {
                // step is +1 or -1; stepping past either end, such as asking for the period after
                // the last one, returns null.
                int at = i + step;
                return at < 0 || at >= periods.size() ? null
                        : BusinessDataServiceHelper.loadSingle(periods.get(at).getLong("id"), "bd_period");
            }
        }
        // An id that is not found in its own type's list also yields null.
        return null;
    }

    /**
     * 组织期间类型下包含该日期的期间，没有则为null
     */
    public static DynamicObject getPeriodByDate(Long orgId, Date date) {
        // Both bounds are inclusive, so a date on the first or last day of a period matches it.
        Date day = DateUtils.getDataFormat(date, true);
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", PERIOD_FIELDS, new QFilter[]{
                new QFilter("periodtype", "=", getPeriodTypeId(orgId)),
                new QFilter("begindate", "<=", day), new QFilter("enddate", ">=", day)});
        // If several periods contain the day, the first one loaded is returned.
        return periods.length == 0 ? null : periods[0];
    }

    /**
     * 组织 -> 日期所在期间的id，没有期间则为null
     */
    public static Map<Long, Long> getBatchPeriodByDate(List<Long> orgIds, Date date) {
        Map<Long, Long> periodMap = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject period = getPeriodByDate(orgId, date);
            // Each org in the input gets a key, mapped to null when no period contains the date; a
            // repeated org id keeps one entry.
            periodMap.put(orgId, period == null ? null : period.getLong("id"));
        }
        return periodMap;
    }
}
