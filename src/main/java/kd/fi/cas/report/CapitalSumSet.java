/*
 * Builds in-memory DataSets of exchange-rate pairs and cash-journal amounts for the capital
 * summary report. Each cash-data method first constructs a Journal, which loads the selected cash
 * accounts and all their journal lines once. The method then loops over periods and accounts,
 * filters those lines in memory by a date window and appends one row per account, per period where
 * periods are given. Windows include their start and exclude their end. A period's end becomes the
 * day after its end date, so the whole last day counts. Year totals start on 1 January of the
 * period's year.
 */
package kd.fi.cas.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 资金汇总表的汇率及现金数据（现金日记账）。各方法取组织的现金账户：限定币别、账户用途，
 * 不显示销户账户时只取未销户的，现金账户不为null时只取其中的账户；每个账户一行。
 * 参数type（"1"/1）保留，不使用。
 */
public class CapitalSumSet {

    /**
     * Column layout shared by the year-total and day-range results; getCashDayDC copies the first
     * seven names and renames the last two, so positions 7 and 8 must stay the two amount columns.
     */
    private static final String[] YEAR_FIELDS = {"d_period", "d_orgid", "d_accountcash", "d_accountbank",
            "d_accountnumber", "d_currencyid", "d_bankid", "d_yeardebit", "d_yearcredit"};
    /**
     * The types line up with YEAR_FIELDS position by position, and both kinds of result reuse
     * them.
     */
    private static final DataType[] YEAR_TYPES = {DataType.LongType, DataType.LongType, DataType.LongType,
            DataType.LongType, DataType.StringType, DataType.LongType, DataType.LongType, DataType.BigDecimalType,
            DataType.BigDecimalType};

    private CapitalSumSet() {
    }

    /**
     * 汇率表中折算为该币别的汇率：原币（orgcurid）、目标币（curid），另加该币别本身（折算汇率为1）
     */
    public static DataSet getCurExr(Long exrateTableId, Long currencyId) {
        // The extra row makes the currency convert to itself even when the table holds no entry
        // for it.
        DataSetBuilder self = builder(new String[]{"orgcurid", "curid"}, new DataType[]{DataType.LongType, DataType.LongType});
        self.append(new Object[]{currencyId, currencyId});
        // Only rates whose target is currencyId are read, aliased to orgcurid and curid so both
        // halves of the union share column names.
        return QueryServiceHelper.queryDataSet(CapitalSumSet.class.getName(), "bd_exrate_tree", "orgcur orgcurid,cur curid",
                new QFilter[]{new QFilter("exratetable", "=", exrateTableId), new QFilter("cur", "=", currencyId)}, null)
                .union(self.build());
    }

    /**
     * 期间的现金数据：年初余额、期初余额、本期借方、本期贷方、期末余额
     */
    public static DataSet getPeriodCash(List<Long> orgIds, List<Long> periodIds, List<Long> currencyIds,
            List<Long> acctpropIds, boolean isShowClose, String type, List<Long> acctIds) {
        DataSetBuilder builder = builder(new String[]{"s_period", "s_orgid", "s_accountcash", "s_currencyid", "s_yearstart",
                "s_monthstart", "s_debitamount", "s_creditamount", "s_monthbalance"}, new DataType[]{DataType.LongType,
                DataType.LongType, DataType.LongType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType,
                DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType});
        // The Journal is built once and reused for every period, so accounts and lines are queried
        // a single time per call.
        Journal journal = new Journal(orgIds, currencyIds, acctpropIds, isShowClose, acctIds);
        for (Long periodId : periodIds) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            Date begin = period.getDate("begindate");
            // The day after the end date serves as an exclusive bound that still takes every line
            // on the last day; a period ending on day 30 takes lines before day 31.
            Date end = dayAfter(period.getDate("enddate"));
            for (DynamicObject acct : journal.accounts) {
                // The opening balance nets every line before the period start, right back to the
                // earliest line.
                BigDecimal monthStart = journal.balance(acct, begin);
                BigDecimal[] amounts = journal.sum(acct, begin, end);
                // The year-start column nets lines before 1 January of the period's year, and the
                // last column is opening plus debit minus credit, for example 500 + 200 - 80 =
                // 620.
                builder.append(new Object[]{periodId, acct.get("org"), acct.get("id"), acct.get("currency"),
                        journal.balance(acct, yearStart(period)), monthStart, amounts[0], amounts[1],
                        monthStart.add(amounts[0]).subtract(amounts[1])});
            }
        }
        return builder.build();
    }

    /**
     * 只启用一个期间时的本年借贷累计（年初至期末）
     */
    public static DataSet getCashYearInit(List<Long> orgIds, List<Long> periodIds, List<Long> currencyIds,
            List<Long> acctpropIds, boolean isShowClose, List<Long> acctIds) {
        // getCashYearInit and getCashYearFinal both delegate to getCashYear, so their rows differ
        // only in the period ids the caller passes.
        return getCashYear(orgIds, periodIds, currencyIds, acctpropIds, isShowClose, acctIds);
    }

    /**
     * 启用期间至当前期间之前的期间的本年借贷累计（年初至期末）
     */
    public static DataSet getCashYearFinal(List<Long> orgIds, List<Long> periodIds, List<Long> currencyIds,
            List<Long> acctpropIds, boolean isShowClose, String type, List<Long> acctIds) {
        return getCashYear(orgIds, periodIds, currencyIds, acctpropIds, isShowClose, acctIds);
    }

    /**
     * 当前期间的本年借贷累计（年初至当前期间期末）
     */
    public static DataSet getCashYearCurrent(List<Long> orgIds, List<Long> prePeriodIds, List<Long> curPeriodIds,
            List<Long> currencyIds, List<Long> acctpropIds, boolean isShowClose, String type, List<Long> acctIds) {
        // Each row spans from 1 January of the period's year through that period's last day.
        return getCashYear(orgIds, curPeriodIds, currencyIds, acctpropIds, isShowClose, acctIds);
    }

    private static DataSet getCashYear(List<Long> orgIds, List<Long> periodIds, List<Long> currencyIds,
            List<Long> acctpropIds, boolean isShowClose, List<Long> acctIds) {
        DataSetBuilder builder = builder(YEAR_FIELDS, YEAR_TYPES);
        Journal journal = new Journal(orgIds, currencyIds, acctpropIds, isShowClose, acctIds);
        for (Long periodId : periodIds) {
            // Each period is loaded again by id to read its year and end date.
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            Date from = yearStart(period);
            Date to = dayAfter(period.getDate("enddate"));
            for (DynamicObject acct : journal.accounts) {
                BigDecimal[] amounts = journal.sum(acct, from, to);
                // The bank and bank id columns are left null because the rows describe cash
                // accounts from cas_accountcash; the account number fills d_accountnumber.
                builder.append(new Object[]{periodId, acct.get("org"), acct.get("id"), null, acct.get("number"),
                        acct.get("currency"), null, amounts[0], amounts[1]});
            }
        }
        return builder.build();
    }

    /**
     * 查询开始日期之前的余额（s_daystart）：期间期初余额加上期间开始至dateFrom（不含）的发生额；
     * dateFrom早于期间开始日期时即为期间期初余额。按日期查询的行不属于某个期间，s_period为空。
     */
    public static DataSet getCashDayStart(List<Long> orgIds, List<Long> periodIds, List<Long> currencyIds, Date startDate,
            Date dateFrom, List<Long> acctpropIds, boolean isShowClose, String type, List<Long> acctIds) {
        DataSetBuilder builder = builder(new String[]{"s_period", "s_orgid", "s_accountcash", "s_accountbank",
                "s_currencyid", "s_daystart"}, new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType,
                DataType.LongType, DataType.LongType, DataType.BigDecimalType});
        // The later of the two dates is the cut-off: with startDate on day 1 and dateFrom on day
        // 10, the balance covers lines before day 10, and a dateFrom before startDate falls back
        // to startDate.
        Date until = dateFrom.after(startDate) ? dateFrom : startDate;
        Journal journal = new Journal(orgIds, currencyIds, acctpropIds, isShowClose, acctIds);
        // Each account gets one row whose period and bank columns are null.
        for (DynamicObject acct : journal.accounts) {
            builder.append(new Object[]{null, acct.get("org"), acct.get("id"), null, acct.get("currency"),
                    journal.balance(acct, until)});
        }
        return builder.build();
    }

    /**
     * dateFrom（含）至dateTo（不含）的借方（d_debitamount）、贷方（d_creditamount）
     */
    public static DataSet getCashDayDC(List<Long> orgIds, List<Long> currencyIds, Date dateFrom, Date dateTo,
            List<Long> acctpropIds, boolean isShowClose, int type, List<Long> acctIds) {
        // The names go into a new array, so renaming the amount columns leaves the shared
        // YEAR_FIELDS unchanged.
        String[] fields = new String[YEAR_FIELDS.length];
        // The first seven names, period through bank id, are kept unchanged.
        System.arraycopy(YEAR_FIELDS, 0, fields, 0, 7);
        fields[7] = "d_debitamount";
        fields[8] = "d_creditamount";
        DataSetBuilder builder = builder(fields, YEAR_TYPES);
        Journal journal = new Journal(orgIds, currencyIds, acctpropIds, isShowClose, acctIds);
        for (DynamicObject acct : journal.accounts) {
            // Unlike the period methods, the bounds are used exactly as given, with no shift to
            // the next day.
            BigDecimal[] amounts = journal.sum(acct, dateFrom, dateTo);
            builder.append(new Object[]{null, acct.get("org"), acct.get("id"), null, acct.get("number"),
                    acct.get("currency"), null, amounts[0], amounts[1]});
        }
        return builder.build();
    }

    /**
     * Each builder comes from a new Algo context named after this class; fields and types must
     * have the same length and order.
     */
    private static DataSetBuilder builder(String[] fields, DataType[] types) {
        return Algo.create(CapitalSumSet.class.getName()).createDataSetBuilder(new RowMeta(fields, types));
    }

    private static Date yearStart(DynamicObject period) {
        // clear() zeroes every field, including the time fields, so the result is midnight at the
        // start of 1 January in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(period.getInt("periodyear"), Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    private static Date dayAfter(Date date) {
        // The date passes through getDataFormat with true, and getNextDay then moves it one day
        // on; callers use the result as an exclusive upper bound.
        return DateUtils.getNextDay(DateUtils.getDataFormat(date, true), 1);
    }

    /**
     * 选中的现金账户及其日记账
     */
    private static final class Journal {
        /**
         * Accounts that match the filters, holding id, number, org and currency; each report row
         * reads those four fields.
         */
        private final DynamicObjectCollection accounts;
        /**
         * Every journal line of those accounts, whatever its date; sum picks them out per account
         * and window, so each call scans the whole list.
         */
        private final List<DynamicObject> lines;

        Journal(List<Long> orgIds, List<Long> currencyIds, List<Long> acctpropIds, boolean isShowClose, List<Long> acctIds) {
            List<QFilter> filters = new ArrayList<>();
            // Orgs, currencies and account properties always get an "in" filter, whereas acctIds
            // filters only when it is not null.
            filters.add(new QFilter("org", "in", orgIds));
            filters.add(new QFilter("currency", "in", currencyIds));
            filters.add(new QFilter("accountproperty", "in", acctpropIds));
            if (!isShowClose) {
                filters.add(new QFilter("closestatus", "<>", "1"));
            }
            if (acctIds != null) {
                filters.add(new QFilter("id", "in", acctIds));
            }
            accounts = QueryServiceHelper.query("cas_accountcash", "id,number,org,currency", filters.toArray(new QFilter[0]));
            List<Long> ids = new ArrayList<>();
            // The ids are collected so the journal query covers exactly the accounts loaded above.
            accounts.forEach(acct -> ids.add(acct.getLong("id")));
            lines = QueryServiceHelper.query("cas_cashjournal", "accountcash,bookdate,debitamount,creditamount",
                    new QFilter[]{new QFilter("accountcash", "in", ids)});
        }

        /**
         * 账户在from（含，null不限）至to（不含）之间的借方合计、贷方合计
         */
        BigDecimal[] sum(DynamicObject acct, Date from, Date to) {
            BigDecimal[] amounts = {BigDecimal.ZERO, BigDecimal.ZERO};
            for (DynamicObject line : lines) {
                Date bookdate = line.getDate("bookdate");
                // All accounts share one line list, so lines of other accounts are skipped here; a
                // null from removes the lower bound, which is how balance sums everything before a
                // date.
                if (line.getLong("accountcash") == acct.getLong("id") && (from == null || !bookdate.before(from))
                        && bookdate.before(to)) {
                    // Example: lines of debit 100, credit 0 and debit 0, credit 40 inside the
                    // window give {100, 40}.
                    amounts[0] = amounts[0].add(line.getBigDecimal("debitamount"));
                    amounts[1] = amounts[1].add(line.getBigDecimal("creditamount"));
                }
            }
            return amounts;
        }

        /**
         * 账户在date之前的余额（借方减贷方）
         */
        BigDecimal balance(DynamicObject acct, Date date) {
            BigDecimal[] amounts = sum(acct, null, date);
            // With sums {100, 40} the balance is 60; a date before every line gives 0.
            return amounts[0].subtract(amounts[1]);
        }
    }
}
