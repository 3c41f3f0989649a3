/*
 * Reduces cash or bank journal lines to one balance row per account and currency for a chosen day,
 * through one shared service instance handed out by a static getter. getJournalBalance_ByDate
 * first queries every line booked up to the date. It then folds the lines into an
 * insertion-ordered map keyed by account and currency, and finally writes each map entry out as a
 * row of a new DataSet. Lines dated before the normalised day build the earlier balance, and lines
 * on the day build the day's debit and credit. The closing balance is only derived when the rows
 * are built.
 */
package kd.fi.cas.business.facade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.ComboKey;
import kd.fi.cas.util.DateUtils;

/**
 * 出纳服务入口
 */
public class CasServiceFacadeFactory {

    /**
     * Created once when the class loads and returned by getBankService, so every caller shares
     * this instance; BankService has no fields, so nothing carries over between calls.
     */
    private static final BankService BANK_SERVICE = new BankService();

    /**
     * Private, so the class is reached only through its static getter.
     */
    private CasServiceFacadeFactory() {
    }

    public static BankService getBankService() {
        return BANK_SERVICE;
    }

    /**
     * 日记账服务
     */
    public static class BankService {

        /**
         * 按日期取日记账余额：每个账户、币别一行，含当日之前的余额（monthbalance）、当日借方（debitamount）、
         * 当日贷方（creditamount）和当日余额（endBalance）。账户、币别为null时不限定。
         *
         * @param isCash true取现金日记账（accountcash.id），false取银行日记账（accountbank.id）
         */
        public DataSet getJournalBalance_ByDate(List<Long> orgIds, List<Long> accountIds, List<Long> currencyIds,
                Date date, boolean isCash) {
            // The one field name serves as the account filter, as the query's first column and as
            // the prefix of the output column name, so cash and bank results differ only in that
            // prefix.
            String account = isCash ? "accountcash" : "accountbank";
            // day is compared with each line's bookdate below to split earlier lines from lines on
            // the requested day, while the query bound uses the false-flag form of the same date.
            Date day = DateUtils.getDataFormat(date, true);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "in", orgIds));
            // Lines booked after the requested date are never read, so they cannot reach any
            // balance.
            filters.add(new QFilter("bookdate", "<=", DateUtils.getDataFormat(date, false)));
            // Only a null list skips the restriction on that field; an empty list still adds an
            // "in" filter.
            if (accountIds != null) {
                filters.add(new QFilter(account, "in", accountIds));
            }
            if (currencyIds != null) {
                filters.add(new QFilter("currency", "in", currencyIds));
            }
            // The selected columns are read by position: 0 is the account id, 1 the currency id
            // and 2 the currency name.
            DataSet lines = QueryServiceHelper.queryDataSet(getClass().getName(), isCash ? "cas_cashjournal" : "cas_bankjournal",
                    account + ",currency,currency.name,bookdate,debitamount,creditamount",
                    filters.toArray(new QFilter[0]), null);
            // 账户+币别 -> {账户, 币别, 币别名称, 当日之前余额, 当日借方, 当日贷方}
            Map<ComboKey, Object[]> balances = new LinkedHashMap<>();
            for (Row line : lines) {
                // ComboKey compares its elements with Arrays.equals, so every line of the same
                // account and currency lands in one array; the LinkedHashMap keeps the order in
                // which each pair first appears, and that becomes the row order of the result.
                Object[] balance = balances.computeIfAbsent(new ComboKey(new Object[]{line.getLong(0), line.getLong(1)}),
                        key -> new Object[]{line.getLong(0), line.getLong(1), line.getString(2),
                                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                // Null amounts count as zero, so add and subtract never receive null.
                BigDecimal debit = line.getBigDecimal("debitamount") == null ? BigDecimal.ZERO : line.getBigDecimal("debitamount");
                BigDecimal credit = line.getBigDecimal("creditamount") == null ? BigDecimal.ZERO : line.getBigDecimal("creditamount");
                // Example: an account with debit 100 the day before, and debit 30 and credit 10 on
                // the day, ends with slot 3 at 100, slot 4 at 30 and slot 5 at 10.
                if (line.getDate("bookdate").before(day)) {
                    balance[3] = ((BigDecimal) balance[3]).add(debit).subtract(credit);
                } else {
                    balance[4] = ((BigDecimal) balance[4]).add(debit);
                    balance[5] = ((BigDecimal) balance[5]).add(credit);
                }
            }
            // Column order here must match the order of the values appended below.
            RowMeta rowMeta = new RowMeta(
                    new String[]{account + ".id", "currency.id", "currency", "monthbalance", "debitamount", "creditamount", "endBalance"},
                    new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType, DataType.BigDecimalType,
                            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType});
            DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
            for (Object[] balance : balances.values()) {
                // Earlier balance plus the day's debit minus the day's credit; in the example
                // above, 100 + 30 - 10 = 120.
                BigDecimal endBalance = ((BigDecimal) balance[3]).add((BigDecimal) balance[4]).subtract((BigDecimal) balance[5]);
                builder.append(new Object[]{balance[0], balance[1], balance[2], balance[3], balance[4], balance[5], endBalance});
            }
            return builder.build();
        }
    }
}
