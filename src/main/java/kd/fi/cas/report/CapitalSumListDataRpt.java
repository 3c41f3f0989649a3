/*
 * Builds the rows of a capital summary report for bank deposits, cash, or both, queried either
 * over a date range or over a span of accounting periods. query reads the filter into a
 * CapitalSumParam and picks a branch: bank rows are assembled from cas_accountbalance records
 * joined with account, financial-institution and purpose data, while cash rows come from
 * CapitalSumSet helpers keyed by cash account. Both kinds pass through queryResultDataSet, which
 * converts amounts into the chosen calculation currency, then through purpose and bank filters and
 * through subtotal and total builders that tag rows with sumlevel and order_str. query then drops
 * zero rows on request, divides amounts by the statistic unit and appends a grand total per
 * calculation currency. Helpers share mutable state: QFilter arrays are rewritten in place by
 * index, and the param's periodFrom is moved forward while period sets are built, so callers that
 * need the first period save or reset it.
 */
package kd.fi.cas.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.SelDimensionEnum;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.ComboKey;
import kd.fi.cas.util.DataSetUtil;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 资金汇总表单据列表
 */
public class CapitalSumListDataRpt extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(CapitalSumListDataRpt.class);

    // 账户开户银行分组过滤
    private static final String[] GROUPBY_FIELD =
            new String[]{"org", "bankaccountnumber", "currency"};

    /**
     * Keys for summing credit and debit per period in getAcctBankPeriodSet, giving one row per
     * org, account number, currency and period.
     */
    private static final String[] GROUPBY_FIELD01 =
            new String[]{"org", "bankaccountnumber", "currency","period"};

    /**
     * Used in getDayBalanceSet with no aggregate, so the grouping only collapses identical rows;
     * the column order fixes the positions that getDayBalanceSet later reads with getString(0),
     * getBigDecimal(1) and getBigDecimal(2).
     */
    private static final String[] GROUPBY_FIELD02 =
            new String[]{"bankaccountnumber", "amount", "currency2", "org","bookdate"};
    /**
     * Same role as GROUPBY_FIELD02 for opening balances in getDayStartSet: positions 0 to 2 are
     * read by index afterwards, so reordering these names changes which values land in the built
     * rows.
     */
    private static final String[] GROUPBY_FIELD03 =
            new String[]{"bankaccountnumber", "currency1","daybalance","org","bookdate"};
    /**
     * Keys for the last grouping in getAcctBankPeriodSet, where max() collapses the rows that the
     * left joins with year totals and month balances may have multiplied.
     */
    private static final String[] GROUPBY_FIELD04 =
            new String[]{"period","org", "bankaccountnumber", "currency"};
    /**
     * Grouping for getMonthBalanceSet; its five positions are copied one to one into the built
     * rows, so position 2 must stay org and position 4 currency1 to match the getLong, getDate and
     * get calls there.
     */
    private static final String[] GROUPBY_FIELD05 =
            new String[]{"bankaccountnumber", "monthbalance","org","bookdate","currency1"};
    /**
     * Dimension columns of the final grouping in queryResultDataSet; a column that is neither
     * listed here nor aggregated by max is dropped there, which is why callers add capitaltype and
     * the subtotal markers only after conversion.
     */
    private static final String[] GROUPBY_FIELD06 =
            new String[]{"period","orgid","accountcash", "accountbank","acctname","acctpurpose","acctstyle","accttype","accountnumber","bankid","currencyid","calccurrency1","unit"};

    // 账户开户银行分组过滤
    private static final String[] GROUPBY_FIELD1 =
            new String[]{"org", "bankaccountnumber", "currency2"};

    // 汇总表单据列表查询字段
    private static final String[] SELECT_FIELD0 =
            new String[]{"org", "bankaccount", "currency"};
    /**
     * Left-side columns for the join in getPeriodAcctBankSet; the account id keeps the name
     * bankaccount and the period id rides along so each placeholder row keeps its period.
     */
    private static final String[] SELECT_FIELD02 =
            new String[]{"org", "bankaccount","period", "currency"};
    /**
     * Right-side columns of that join: only the transaction amounts come from cas_accountbalance,
     * so the placeholder row's zeros are replaced, or left null when the account had no
     * transaction in the period.
     */
    private static final String[] SELECT_FIELD01 =
            new String[]{" creditamount" , " debitamount "};

    /**
     * The same right-side amounts for the date variant in getDateAcctBankSet.
     */
    private static final String[] SELECT_FIELD04 =
            new String[]{" creditamount" , " debitamount "};
    /**
     * Left columns kept when getAcctBankDateSet attaches account numbers to the summed transaction
     * rows; the account id is dropped, so the account number is the join key from then on.
     */
    private static final String[] SELECT_FIELD =
            new String[]{"org", "currency", "creditamount", "debitamount"};
    /**
     * Left columns kept after the opening balances are joined; the right side supplies daybalance
     * and currency1 through SELECT_FIELD18.
     */
    private static final String[] SELECT_FIELD001 =
            new String[]{"org", "currency", "creditamount", "debitamount",  "bankaccountnumber"};
    /**
     * Left columns after the closing balances are joined; daybalance here already holds the
     * opening balance, while amount and currency2 come from SELECT_FIELD20.
     */
    private static final String[] SELECT_FIELD002 =
            new String[]{"org", "currency", "creditamount", "debitamount" , "bankaccountnumber", "daybalance"};
    /**
     * Columns taken from the period transaction rows into the account-number join, keeping period
     * so the later grouping separates months.
     */
    private static final String[] SELECT_FIELD03=
                    new String[]{"org", "currency", "creditamount", "debitamount" ,"period"};
    /**
     * Year-to-date credit and debit with the account id and currency2, carried forward when year
     * totals are matched to account numbers.
     */
    private static final String[] SELECT_FIELD1 =
            new String[]{"org",  "yeardebit",  "bankaccount",  "yearcredit","currency2"};

    /**
     * Account number taken from am_accountbank in most joins; once it is added, joins and
     * groupings key on the number instead of the account id.
     */
    private static final String[] SELECT_FIELD2 =
            new String[]{"bankaccountnumber"};
    /**
     * Amount and balance columns carried into the account-information join of the date path.
     */
    private static final String[] SELECT_FIELD3 =
            new String[]{ "org", "currency", "creditamount", "debitamount","amount" ,"daybalance","bankaccountnumber"};

    /**
     * Descriptive columns read from am_accountbank: name, account name, purpose id, institution
     * id, style and type; bank and acctproperty are ids that the next joins resolve to names.
     */
    private static final String[] SELECT_FIELD4 =
            new String[]{ "name","acctname","acctproperty","bank","acctstyle","accttype"};

    /**
     * Date-path columns kept when the financial institution is joined; bank is left out because
     * the institution name arrives as name1.
     */
    private static final String[] SELECT_FIELD5 =
            new String[]{"org", "currency", "creditamount",  "debitamount","amount" ,"daybalance","bankaccountnumber","name" ,"acctname","acctproperty","acctstyle","accttype"};

    /**
     * Institution name from bd_finorginfo, later renamed to bankid, so in bank rows bankid holds a
     * name rather than an id.
     */
    private static final String[] SELECT_FIELD6 =
            new String[]{"name1 "};

    /**
     * Date-path columns kept when the purpose is joined; acctproperty is left out because name2
     * replaces it.
     */
    private static final String[] SELECT_FIELD7 =
            new String[]{"org", "currency", "creditamount", "debitamount","amount","daybalance","bankaccountnumber","name" ,"acctname","acctproperty","name1","acctstyle","accttype"};

    /**
     * Purpose name from bd_acctpurpose, later renamed to acctpurpose, which is why the purpose
     * filter compares names.
     */
    private static final String[] SELECT_FIELD8 =
            new String[]{"name2"};

    /**
     * Period-path columns kept when year totals are joined; yeardebit, yearcredit and currency2
     * come from SELECT_FIELD10.
     */
    private static final String[] SELECT_FIELD9 =
            new String[]{"org", "currency", "creditamount", "debitamount","bankaccountnumber","period"};
    /**
     * Right-side year totals; currency2 is kept so SELECT_FIELD26 can fill a zero currency from
     * it.
     */
    private static final String[] SELECT_FIELD10 =
            new String[]{ "yeardebit","yearcredit","currency2"};

    /**
     * Period-path columns kept when month balances are joined.
     */
    private static final String[] SELECT_FIELD11 =
            new String[]{"org", "currency", "creditamount", "debitamount","bankaccountnumber", "yeardebit","yearcredit" ,"period"};
    /**
     * Period-path columns kept when the institution is joined, with bank dropped in favour of
     * name1.
     */
    private static final String[] SELECT_FIELD12 =
            new String[]{"acctname","org", "currency", "creditamount", "debitamount","bankaccountnumber","yeardebit","yearcredit","period","monthbalance","name","acctproperty","bank","acctstyle","accttype"};
    /**
     * Period-path columns kept when the purpose is joined; name1 is carried through and name2 is
     * added.
     */
    private static final String[] SELECT_FIELD13 =
            new String[]{"acctname","org", "currency", "creditamount", "debitamount","bankaccountnumber","yeardebit","yearcredit","period","monthbalance","name","acctproperty","bank","acctstyle","accttype","name1"};

    /**
     * Opening-balance source columns; the case expression turns a null daybalance into 0 before
     * grouping.
     */
    private static final String[] SELECT_FIELD17=
            new String[]{ "org","bankaccount","case when daybalance = null then 0 else daybalance end as daybalance", "bookdate","currency1"};

    /**
     * Opening balance and its currency taken from the day-start set into the date path.
     */
    private static final String[] SELECT_FIELD18=
            new String[]{ "daybalance","currency1"};
    /**
     * Closing-balance source columns joined with account numbers in getDayBalanceSet.
     */
    private static final String[] SELECT_FIELD19=
            new String[]{ "org","bankaccount","amount","bookdate","currency2"};

    /**
     * Month-balance source columns; nulls in monthbalance and currency1 become 0 before grouping.
     */
    private static final String[] SELECT_FIELD21=
            new String[]{ "org","bankaccount","case when monthbalance= null then 0 else monthbalance end as monthbalance","bookdate","case when currency1 =null then 0 else currency1 end as currency1"};

    /**
     * Month balance and its currency taken from the month-balance set into the period path.
     */
    private static final String[] SELECT_FIELD22=
            new String[]{ "monthbalance","currency1"};
    /**
     * Closing balance and its currency taken from the day-balance set into the date path.
     */
    private static final String[] SELECT_FIELD20=
            new String[]{ "amount","currency2"};

    /**
     * Period-path columns kept when account information is joined.
     */
    private static final String[] SELECT_FIELD23=
            new String[]{ "org", "currency", "creditamount", "debitamount","bankaccountnumber","yeardebit","yearcredit","period","monthbalance"};

    /**
     * After the opening-balance left join, a currency of 0 is replaced by currency1 from the
     * balance row.
     */
    private static final String[] SELECT_FIELD24=
            new String[]{ "org","case when currency = 0 then currency1 else currency end as currency", "creditamount", "debitamount","bankaccountnumber","daybalance"};

    /**
     * The same fallback after the closing-balance join, using currency2.
     */
    private static final String[] SELECT_FIELD25=
            new String[]{ "org","case when currency = 0 then currency2 else currency end as currency", "creditamount", "debitamount","bankaccountnumber","daybalance","amount"};
    /**
     * The same fallback after the year-total join, again from currency2.
     */
    private static final String[] SELECT_FIELD26=
            new String[]{ "org","case when currency = 0 then currency2 else currency end as currency ", "creditamount", "debitamount","bankaccountnumber","period","yeardebit","yearcredit"};
    /**
     * After the month-balance join, a null currency is replaced by currency1.
     */
    private static final String[] SELECT_FIELD27=
            new String[]{ "org","case when currency = null then currency1 else currency end as currency", "creditamount", "debitamount","bankaccountnumber","yeardebit","yearcredit","period","monthbalance"};

    /**
     * Turns nulls from the transaction left join into 0, so an account with no transaction in
     * range still yields a row with zero credit and debit.
     */
    private static final String[] SELECT_FIELD28=
            new String[]{ "org","bankaccount","case when currency = null then 0 else currency end as currency ", "case when creditamount = null then 0 else creditamount end as  creditamount ", "case when debitamount = null then 0 else debitamount end as debitamount"};
    /**
     * Period counterpart of SELECT_FIELD28, keeping the period column.
     */
    private static final String[] SELECT_FIELD29=
            new String[]{ "org","bankaccount","period", "case when currency = null then 0 else currency end as currency ", "case when creditamount = null then 0 else creditamount end as  creditamount ", "case when debitamount = null then 0 else debitamount end as debitamount"};
    /**
     * Final projection for the combined cash-and-bank report: each amount and its
     * calculation-currency copy is divided by unit. Example: unit 10000 and daybalance 25000 give
     * 2.5. order_str and exratetable1 are not listed, so they are absent from the returned rows
     * and from the grand total.
     */
    private static final String[] SELECT_FIELD30 =
            new String[]{"period","orgid","accountcash", "accountbank","acctname","capitaltype","acctpurpose","acctstyle","accttype","accountnumber","currencyid","bankid","calccurrency1","daystart / unit as daystart","daydebitamount / unit as daydebitamount","daycreditamount / unit as daycreditamount", "daybalance / unit as daybalance", "yearstart / unit as yearstart","monthstart / unit as monthstart","debitamount / unit as debitamount","creditamount / unit as creditamount","yeardebit / unit as yeardebit","yearcredit / unit as yearcredit","monthbalance / unit as monthbalance","daystartcalc / unit as daystartcalc", "daydebitamountcalc / unit as daydebitamountcalc", "daycreditamountcalc / unit as daycreditamountcalc", "daybalancecalc /unit as daybalancecalc", "yearstartcalc / unit as yearstartcalc","monthstartcalc / unit as monthstartcalc","debitamountcalc / unit debitamountcalc","creditamountcalc / unit as creditamountcalc","yeardebitcalc / unit as yeardebitcalc","yearcreditcalc / unit as yearcreditcalc","monthbalancecalc / unit as monthbalancecalc","level","sumlevel"};

    /**
     * Left columns kept in the exchange-rate join of queryResultDataSet, so any DataSet passed to
     * that method has to carry all of these columns, including currencyid, the join key.
     */
    private static final String[] SELECT_FIELD31 =
            new String[]{"period","orgid","accountcash", "accountbank","acctname","acctpurpose","acctstyle","accttype","accountnumber","bankid","daystart", "daystartcalc", "daydebitamount", "daydebitamountcalc", "daycreditamount", "daycreditamountcalc", "daybalance", "daybalancecalc", "yearstart", "yearstartcalc","monthstart","monthstartcalc","debitamount","debitamountcalc","creditamount","creditamountcalc","yeardebit","yeardebitcalc","yearcredit","yearcreditcalc","monthbalance","monthbalancecalc","currencyid","calccurrency1","unit"};

    /**
     * Final projection for the bank-only and cash-only reports; it lists the same columns and unit
     * divisions as SELECT_FIELD30.
     */
    private static final String[] SELECT_FIELD32 =
            new String[]{"period","orgid","accountcash", "accountbank","acctname","capitaltype","acctpurpose","acctstyle","accttype","accountnumber","currencyid","bankid","calccurrency1","daystart / unit as daystart","daydebitamount / unit as daydebitamount","daycreditamount / unit as daycreditamount", "daybalance / unit as daybalance", "yearstart / unit as yearstart","monthstart / unit as monthstart","debitamount / unit as debitamount","creditamount / unit as creditamount","yeardebit / unit as yeardebit","yearcredit / unit as yearcredit","monthbalance / unit as monthbalance","daystartcalc / unit as daystartcalc", "daydebitamountcalc / unit as daydebitamountcalc", "daycreditamountcalc / unit as daycreditamountcalc", "daybalancecalc /unit as daybalancecalc", "yearstartcalc / unit as yearstartcalc","monthstartcalc / unit as monthstartcalc","debitamountcalc / unit debitamountcalc","creditamountcalc / unit as creditamountcalc","yeardebitcalc / unit as yeardebitcalc","yearcreditcalc / unit as yearcreditcalc","monthbalancecalc / unit as monthbalancecalc","level","sumlevel"};


    /**
     * Returns the report rows for the filter. The category selects bank only, cash only, or both;
     * the time type selects day columns or period columns. Each branch yields detail rows with
     * subtotals and totals, after which this method applies the zero filter, unit scaling and the
     * grand total. An invalid period range, or a branch that yields null, gives an empty dataset
     * built from getRowMeta.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object info)
            throws Throwable {

        // getCapitalSumParam returns null when periodTo is before periodFrom in period mode; then
        // no branch runs and the empty dataset below is returned.
        CapitalSumParam param = getCapitalSumParam(reportQueryParam);
        DataSet dataSet = null;
        if (param != null) {

            //按资金类型分别查询：银行存款、现金、现金和银行存款
            DynamicObject initPeriodFrom=param.getPeriodFrom();
            // Bank only. periodFrom is saved on the previous line because period queries move it
            // forward; this branch does not put it back, since its later steps read periodTo
            // instead.
            if(CategoryEnum.BANK.getValue().intValue() == param.getCategory())
            {
                //为按日期查询时
                if (TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType()) {
                    // Date mode: one row per org, account and currency with opening balance,
                    // movements and closing balance.
                    dataSet = getAcctBankDateSet(param);
                }
                //为按期间查询时
                else {
                    // Period mode: one query per month between the two periods, leaving param's
                    // periodFrom on the last month.
                    dataSet = getAcctBankPeriodSetMethods(param);
                }

                if (dataSet != null) {
                    // Conversion runs before capitaltype is added because the grouping inside
                    // queryResultDataSet drops any column not in GROUPBY_FIELD06.
                    dataSet = queryResultDataSet(dataSet, param);
                    //添加【资金类型】
                    String acctCashCapitalType =ResManager.loadKDString("'银行存款'", "CapitalSumOrgPrintPlugin_1", "fi-cas-report", new Object[0]);
                    // The localized text already contains single quotes, so addField evaluates it
                    // as a string literal rather than as a column name.
                    dataSet = dataSet.addField(acctCashCapitalType, "capitaltype");
                    dataSet.print(true);
                    // Purpose and bank filters run before subtotals so subtotal and total rows
                    // only sum rows that survive; the filter lists also include subtotal labels so
                    // rows labelled that way would pass.
                    dataSet = getAcctpurposeFilterResult(dataSet, param);
                    dataSet = getBankFilterResult(dataSet, param);
                    dataSet = getSubtotalAndSumResult(dataSet, param);
                }
            }

            else if(CategoryEnum.CASH.getValue().intValue() == param.getCategory())
            {
                // Cash account id, name and number used to label cash rows, restricted to the
                // chosen cash accounts when any were picked.
                DataSet accountCashSet=null;
                if (param.getAccountcashs() != null) {
                    DynamicObjectCollection coll = param.getAccountcashs();
                    QFilter accountcashFilter = new QFilter("id", "in", coll.stream().map(DataEntityBase::getPkValue).toArray());
                    accountCashSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountcash",
                            "id,name, number ", new QFilter[] { accountcashFilter }, "");

                } else {
                    //全查询账户现金并获取到名称
                    accountCashSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountcash",
                            "id,name,number", null, "");
                }
                // Cash detail rows by date or by period; null when no org produces data.
                dataSet = getRptListDataSet(param);
                if (dataSet != null) {
                    String acctCashCapitalType =ResManager.loadKDString("'现金'", "CapitalSumOrgPrintPlugin_0", "fi-cas-report", new Object[0]);
                    //合入结果集字段(当中含有名称,现金账户名称都为账户名称 )
                    String[] select = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).filter(field -> !Objects.equals(field, "acctname")).toArray(String[]::new);
                    // With acctname removed on the previous line and accountnumber here, the join
                    // can supply both from the cash account's name and number without two columns
                    // of the same alias.
                    select = Arrays.stream(select).filter(o -> !Objects.equals(o, "accountnumber")).toArray(String[]::new);
                    dataSet = dataSet.join(accountCashSet, JoinType.LEFT).on("accountcash", "id")
                            .select(select, new String[]{"name as acctname","number as accountnumber"}).finish();
                    // Keeps the first row for each org, cash account, currency and, in period
                    // mode, period.
                    dataSet = removeDuplicate(dataSet, param);
                    dataSet = queryResultDataSet(dataSet, param);
                    //添加【资金类型】
                    dataSet = dataSet.addField(acctCashCapitalType, "capitaltype");
                    // capitaltype is added after conversion for the same reason as in the bank
                    // branch.
                    dataSet = getSubtotalAndSumResult(dataSet, param);
                }

            }
            //为收支汇总表时
            else if(CategoryEnum.CASHANDBANK.getValue().intValue() == param.getCategory())
            {
                //按日期查询处理
                if (TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType()) {
                    // Bank rows by date; cash rows are fetched and merged inside
                    // getAcctBankAndAcctCashSumSet.
                    DataSet acctBankDateSet = getAcctBankDateSet(param);
                    if (acctBankDateSet != null) {
                        //查询账户现金，并查到并循环拼接结果集
                        dataSet =getAcctBankAndAcctCashSumSet(acctBankDateSet,param);
                    }

                }
                //按期间查询时处理
                else {
                    //获取银行存款的查询结果集合
                    DataSet acctBankDateSet  = getAcctBankPeriodSetMethods(param);
                    // Puts back the first period that getAcctBankPeriodSetMethods moved forward;
                    // getRptListDataSet compares every period against periodFrom, so without this
                    // reset only periods from the last month onward would be taken for cash.
                    param.setPeriodFrom(initPeriodFrom);
                    if (acctBankDateSet != null) {
                        dataSet =getAcctBankAndAcctCashSumSet(acctBankDateSet,param);
                    }
                }
            }
        }

        // Empty result with the getRowMeta columns; it is returned before the zero filter and
        // scaling, whose expressions name columns such as sumlevel that getRowMeta does not
        // define.
        if (dataSet == null) {
            dataSet = Algo.create(getAlgoKey("query")).createDataSet(new ArrayList(), getRowMeta());
            dataSet.print(true);
            return dataSet;
        }

        // The zero filter checks the raw amounts of detail rows for the chosen time type, and it
        // runs before scaling by unit and before the grand total. Subtotal and total rows
        // (sumlevel not 0) carry no raw amounts and are kept.
        if (param.getNotShowZero()) {
            if (TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType()) {
                dataSet=dataSet.filter(" sumlevel <> 0 or daystart <> 0 or daydebitamount <> 0 or daycreditamount <> 0 or daybalance <> 0 ");
            }
            else
            {
                dataSet=dataSet.filter(" sumlevel <> 0 or yearstart <> 0 or monthstart <> 0 or debitamount <> 0 or creditamount <> 0 or yeardebit <> 0 or yearcredit <> 0 or monthbalance <> 0 ");
            }
        }
                // Divides amounts by the statistic unit through SELECT_FIELD30 or SELECT_FIELD32;
                // order_str is dropped at this step.
                dataSet=getUnitSet(dataSet,param);
                // The grand total sums only sumlevel 0 rows of the already scaled set, so it
                // matches the scaled detail rows; a copy is passed so dataSet itself can still be
                // unioned.
                DataSet total = addAllTotalDataSet(dataSet.copy(), param);
                // Grand total rows carry sumlevel 3 and are appended after every other row.
                return dataSet.union(total);
    }
    //根据字段获取收支汇总表数据
    private DataSet getAcctBankAndAcctCashSumSet(DataSet acctBankSet,CapitalSumParam param) {
        // Builds the combined cash and bank rows. Without cash data an empty cash set with the
        // bank rows' columns stands in, so the bank rows are still summed and returned.
        DataSet dataSet=null;
        // Cash rows for the same filter; null when no org yields cash data.
        DataSet acctCashDataSet=getRptListDataSet(param);
        if (acctCashDataSet == null) {
            acctCashDataSet = Algo.create(getAlgoKey("query")).createDataSet(new ArrayList(), acctBankSet.getRowMeta());
        }
        // The merge runs only when EmptyUtil reports the cash set as non-empty; otherwise this
        // method returns null.
        if (!EmptyUtil.isEmpty(acctCashDataSet)) {
            DataSet accountCashSet=null;
            // Name and number lookup for cash accounts, restricted when cash accounts were chosen.
            if (param.getAccountcashs() != null) {
                DynamicObjectCollection coll = param.getAccountcashs();
                QFilter accountcashFilter = new QFilter("id", "in", coll.stream().map(DataEntityBase::getPkValue).toArray());
                accountCashSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountcash",
                        "id,name,number", new QFilter[] { accountcashFilter }, "");

            } else {
                //全查询账户现金并获取到名称
                accountCashSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountcash",
                        "id,name,number", null, "");
            }
            //因为现金对于所有字段的维度都一样,所以去重后在与收支汇总表进行合并
            acctCashDataSet = removeDuplicate(acctCashDataSet, param);
            //合入结果集字段(当中含有名称,现金账户名称都为账户名称 )
            acctCashDataSet = acctCashDataSet.join(accountCashSet, JoinType.LEFT).on("accountcash", "id")
                    .select(new String[] {"period", "orgid", "accountcash","currencyid","null as acctpurpose","null as acctstyle","null as accttype","bankid",
                                    "daystart", "daydebitamount", "daycreditamount", "daybalance", "yearstart",
                                     "monthstart", "debitamount", "creditamount", "yeardebit", "yearcredit", "monthbalance",
                                     "daystartcalc", "daydebitamountcalc", "daycreditamountcalc", "daybalancecalc",  "yearstartcalc",
                                    "monthstartcalc", "debitamountcalc", "creditamountcalc", "yeardebitcalc", "yearcreditcalc", "monthbalancecalc",  "unit","calccurrency1"},
                            new String[] { "name as accountbank","name as acctname","number as accountnumber"})
                    .finish();
            // Label for cash rows; the quoted resource text makes addField treat it as a literal.
            String acctCashCapitalType =ResManager.loadKDString("'现金'", "CapitalSumOrgPrintPlugin_0", "fi-cas-report", new Object[0]);
            // Puts cash columns in a fixed order, turns null amounts into 0 and adds a null
            // exratetable1, giving cash rows the names queryResultDataSet expects. The join just
            // above fills both accountbank and acctname with the cash account's name and leaves
            // purpose, style and type null.
            acctCashDataSet=acctCashDataSet.select(new String[]{"orgid","accountbank","acctname","accountnumber","acctpurpose",
                    "bankid","currencyid","acctstyle","accttype",
                    "case when daydebitamount = null then 0 else daydebitamount end as  daydebitamount ","case when daycreditamount = null then 0 else daycreditamount end as daycreditamount ","case when daybalance = null then 0 else daybalance end as daybalance ","case when daystart = null then 0 else daystart end as daystart" ,
                    "period","accountcash","case when yearstart = null then 0 else yearstart end as yearstart","case when yearstartcalc = null then 0 else yearstartcalc end as yearstartcalc","case when monthstart = null then 0 else monthstart end as monthstart",
                    "case when monthstartcalc =null then 0 else monthstartcalc end as monthstartcalc","case when debitamount = null then 0 else debitamount end as debitamount","case when debitamountcalc = null then 0 else debitamountcalc end as debitamountcalc","case when creditamount =null then 0 else creditamount end as creditamount","case when creditamountcalc = null then 0 else creditamountcalc end as creditamountcalc",
                    "case when yeardebit =null then 0 else yeardebit end as yeardebit", "case when yeardebitcalc = null then 0 else yeardebitcalc end yeardebitcalc","case when daystartcalc = null then 0 else daystartcalc end as daystartcalc", "case when daydebitamountcalc = null then 0 else daydebitamountcalc end as daydebitamountcalc", "case when daycreditamountcalc = null then 0 else daycreditamountcalc end as daycreditamountcalc", "case when daybalancecalc = null then 0 else daybalancecalc end as daybalancecalc",
                    "case when yearcredit = null then 0 else yearcredit end as yearcredit","case when yearcreditcalc = null then 0 else yearcreditcalc end as yearcreditcalc","case when monthbalance = null then 0 else monthbalance end as monthbalance","case when monthbalancecalc = null then 0 else monthbalancecalc end as monthbalancecalc","unit","calccurrency1","null as exratetable1"});

            // Converts cash amounts into the calculation currency and groups them by
            // GROUPBY_FIELD06.
            acctCashDataSet=queryResultDataSet(acctCashDataSet,param);
            //添加小计合计排序字段
            acctCashDataSet=acctCashDataSet.addField("0", "level").addField("'2'", "order_str")
                    .addField("0", "sumlevel").addField(acctCashCapitalType,"capitaltype");
            // Cash rows got level 0, order_str '2', sumlevel 0 and capitaltype just above without
            // going through a subtotal builder, so they get no bank, purpose or account subtotal;
            // only the capital-type subtotal in getAllSubtotalAndSumResult covers them.
            DataSet acctBankDateSet=acctBankSet;
            String acctBankCapitalType =ResManager.loadKDString("'银行存款'", "CapitalSumOrgPrintPlugin_1", "fi-cas-report", new Object[0]);
            // Same column names as the cash select so both sets can later be unioned after
            // conversion; monthstart and yearstart are listed last.
            acctBankDateSet=acctBankDateSet.select(new String[]{"orgid", "accountbank", "acctname","period","accountnumber","acctpurpose","acctstyle","accttype", "bankid", "currencyid", "debitamount", "creditamount", "monthbalance","accountcash",
                    "daystart", "daystartcalc", "daybalance", "daybalancecalc",
                    "daycreditamount", "daycreditamountcalc", "daydebitamount", "daydebitamountcalc", "debitamountcalc",
                    "creditamountcalc", "monthbalancecalc", "yearstartcalc", "yeardebit", "yeardebitcalc","yearcredit", "monthstartcalc", "yearcreditcalc", "unit","calccurrency1","exratetable1","monthstart","yearstart"});
            // Converts bank amounts; the rate join and grouping drop exratetable1 here.
            acctBankDateSet=queryResultDataSet(acctBankDateSet,param);
            //获取现金的账户用途过滤和银行过滤
            acctCashDataSet=getAcctpurposeFilterResult(acctCashDataSet,param);
            // Both filters are applied to each set separately, before any subtotal row exists in
            // either.
            acctCashDataSet=getBankFilterResult(acctCashDataSet,param);
            //获取银行存款的账户用途过滤和银行过滤
            acctBankDateSet=getAcctpurposeFilterResult(acctBankDateSet,param);
            acctBankDateSet=getBankFilterResult(acctBankDateSet,param);
            //根据维度分组得到小计,收支汇总表和银行存款
            acctBankDateSet=getAcctBankSubtotalResult(acctBankDateSet,param);
            // Bank rows received dimension subtotals (by bank or purpose, none for the account
            // dimension) before capitaltype is added here, so those subtotal rows carry the bank
            // label too.
            acctBankDateSet=acctBankDateSet.addField(acctBankCapitalType,"capitaltype");


            // Detail and dimension-subtotal rows of both kinds in one set; the next call rebuilds
            // the result from the two sets and adds the capital-type subtotals and the total.
            dataSet = acctBankDateSet.union(acctCashDataSet);

            //根据维度分组得到小计求小计,求总计

            dataSet = getAllSubtotalAndSumResult(acctBankDateSet,acctCashDataSet,dataSet, param);
        }
        // Null when the cash set was judged empty at the check above.
        return dataSet;
    }


    /**
     * Collects bank rows for each month from periodFrom to periodTo. The month count comes from
     * the two begin dates. Example: month 11 of one year to month 2 of the next gives apartYear 1
     * and apartMonth 2 - 11 + 12 = 3, so the loop runs four times. Each later pass moves param's
     * periodFrom to the next period, which qFilterPeriod reads inside getAcctBankPeriodSet.
     */
    private DataSet getAcctBankPeriodSetMethods(CapitalSumParam param) {
        DataSet dataSet = null;
        Date begindate=param.getPeriodFrom().getDate("begindate");
        Date enddate=param.getPeriodTo().getDate("begindate");
        int startYear =DateUtils.getYear(begindate);
        int endYear =DateUtils.getYear(enddate);
        int apartYear=endYear-startYear;

        int startMonth= DateUtils.getMonth(begindate);
        int endMonth=DateUtils.getMonth(enddate);
        int apartMonth=  (endMonth-startMonth);

        // Years are added only when the end year is later; otherwise apartMonth stays the raw
        // month difference.
        if(endYear-startYear>0) {
            apartMonth = apartMonth + 12 * apartYear;
        }

        // A zero or negative month gap queries just the starting period.
        if(apartMonth>0) {

            for (int i = 0; i <= apartMonth; i++) {
                if (i == 0) {
                    dataSet = getAcctBankPeriodSet(param);
                } else {
                    // The loop assumes one period per month: each pass steps exactly one period
                    // forward regardless of calendar.
                    param.setPeriodFrom(PeriodHelper.getNextPeriod(param.getPeriodFrom().getLong("id")));
                    // When the first month yields null, later months are not added, although
                    // periodFrom still moves forward.
                    if(dataSet!=null) {
                        dataSet = dataSet.union(getAcctBankPeriodSet(param));
                    }
                }
            }
        }
        else
        {
            dataSet = getAcctBankPeriodSet(param);
        }
        return dataSet;
    }

    /**
     * Bank rows for a date range: per org, zero rows for each account and currency with credits
     * and debits summed over the range, the opening balance from the last balance record before
     * dateFrom, the closing balance from the last one up to dateTo, then account names,
     * institution and purpose. Movements land in the day columns and every period column is null.
     */
    private DataSet getAcctBankDateSet(CapitalSumParam param) {

        DataSet dataSet = null;
        DataSet dayStartSet = null;
        DataSet dayBalanceSet = null;
        //查询条件
        QFilter[] qFilters = qFilterAcctBank(param);
        // Filter layout from qFilterAcctBank: index 0 bookdate from, 1 bookdate to, 2 org, 3
        // currency, 4 optional account. The three calls here overwrite indexes 0 to 2 in place, so
        // their order matters: getDateAcctBankSet must run while 0 and 1 still hold the requested
        // range, getDayStartSet then sets the before-dateFrom range, and getDayBalanceSet reuses
        // its org filter at index 2.
        DataSet acctBankSumSet = getDateAcctBankSet(qFilters, param);
        dayStartSet = getDayStartSet(qFilters,param);
        dayBalanceSet= getDayBalanceSet(qFilters,param);
        //账户基本信息
        DataSet acctBankInfoSet = QueryServiceHelper.queryDataSet(getClass().getName(), "am_accountbank",
                "id,name,acctname,bankaccountnumber,currency.fbasedataid,acctproperty,bank,acctstyle,accttype", qFilterAccs(param,null).toArray(new QFilter[0]), "");
        //金融机构基本信息
        DataSet finorgInfoSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_finorginfo",
                "id,name as name1", null, "");

        // Purpose id to name lookup, not filtered.
        DataSet acctpurposeSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_acctpurpose",
                "id,name as name2", null, "");

        // One row per account and currency through the multi-valued currency field, used to attach
        // the account number to each summed row.
        DataSet acctBankCurrencySet = QueryServiceHelper.queryDataSet(getClass().getName(), "am_accountbank",
                "id,bankaccountnumber,currency.fbasedataid as currency", qFilterAccs(param,null).toArray(new QFilter[0]), "");

        // Null when no org was selected, because getDateAcctBankSet then never assigns a result.
        if (acctBankSumSet != null) {
            //首先获取每日的所有本币发生额
            //增加币别（按日期查询）
            dataSet = acctBankSumSet.join(acctBankCurrencySet, JoinType.LEFT).on("bankaccount","id")
                    .on("currency","currency")
                    .select(SELECT_FIELD,SELECT_FIELD2).finish();
            //获取每日的按照组织，银行账号分组的借贷汇总
            dataSet = dataSet.groupBy(GROUPBY_FIELD).sum("creditamount").sum("debitamount").finish();
            // Opening balances join on account number, currency and org after credits and debits
            // were summed by GROUPBY_FIELD, so each account-currency pair has one row to match.
            dataSet= dataSet.join(dayStartSet, JoinType.LEFT).on("bankaccountnumber","bankaccountnumber").on("currency","currency1").on("org","org")
                    .select( SELECT_FIELD001,SELECT_FIELD18).finish();
            // Falls back to the balance row's currency where the left row's currency is 0.
            dataSet=dataSet.select(SELECT_FIELD24);


            // Closing balances join on the same three keys, with the balance currency under
            // currency2.
            dataSet= dataSet.join(dayBalanceSet, JoinType.LEFT).on("bankaccountnumber","bankaccountnumber").on("currency","currency2").on("org","org")
                    .select( SELECT_FIELD002,SELECT_FIELD20).finish();

            // Same currency fallback, now from currency2.
            dataSet=dataSet.select(SELECT_FIELD25);


            //获取银行存款基本信息
            dataSet = dataSet.join(acctBankInfoSet, JoinType.LEFT).on("bankaccountnumber","bankaccountnumber")
                    .select(SELECT_FIELD3,SELECT_FIELD4).finish();
            //获取开户银行基本信息
            dataSet = dataSet.join(finorgInfoSet, JoinType.LEFT).on("bank","id")
                    .select(SELECT_FIELD5,SELECT_FIELD6).finish();

            // These are left joins, so rows without a matching institution or purpose are kept
            // with null names.
            dataSet = dataSet.join(acctpurposeSet, JoinType.LEFT).on("acctproperty","id")
                    .select(SELECT_FIELD7,SELECT_FIELD8).finish();
            // Renames to report column names: the closing amount becomes daybalance and the
            // opening daybalance becomes daystart, with nulls turned into 0. Unit, calculation
            // currency id and rate table id are added as constants from the filter.
            dataSet = dataSet.select("org as orgid,name as accountbank , acctname,bankaccountnumber as accountnumber ,name2 as acctpurpose,name1 as bankid ,currency as currencyid,acctstyle,accttype,case when debitamount = null then 0 else debitamount end  as daydebitamount,case when creditamount = null then 0 else creditamount end  as daycreditamount,case when amount = null then 0 else amount end  as daybalance,case when daybalance = null then 0 else daybalance end  as daystart,null as period,null as accountcash,null as yearstart,null as yearstartcalc,null as monthstart,null as monthstartcalc,null as debitamount,null as debitamountcalc,null as creditamount,null as creditamountcalc,null as yeardebit,null as yeardebitcalc,null as daystartcalc,null as daydebitamountcalc,null as daycreditamountcalc,null as daybalancecalc,null as yearcredit,null as yearcreditcalc,null as monthbalance,null as monthbalancecalc")
                    .addField(param.getStatisticUnit(), "unit").addField(param.getCalcCurrency().getString("id"), "calccurrency1").addField(param.getExrateTable().getString("id"), "exratetable1");

        }
        // Null only when acctBankSumSet was null.
        return dataSet;
    }

    /**
     * Latest balance per account number, currency and org with bookdate up to the end of the
     * range. It overwrites qFilters indexes 0 and 1 and keeps index 2 as getDayStartSet left it.
     */
    private DataSet getDayBalanceSet(QFilter[] qFilters, CapitalSumParam param) {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";

        List<QFilter> filters =qFilterAccs(param,null);
        DataSet  acctBankSet = QueryServiceHelper.queryDataSet(getClass().getName(), "am_accountbank",
                "id,bankaccountnumber", filters.toArray(new QFilter[0]), "");

        //bookdate从2000-01-01 00:00:00起至查询结束日期
        String startDateStr ="2000-01-01 00:00:00";
        Date startDate = DateUtils.stringToDate(startDateStr, dateFormat);
        // The lower bound is a fixed early constant so all earlier history is searched for the
        // latest balance.
        qFilters[0] = new QFilter("bookdate", ">=", startDate);

        // Upper bound matching the one in qFilterAcctBank, so a balance booked on the last day
        // counts.
        qFilters[1] = new QFilter("bookdate", "<=", DateUtils.getNextDay(param.getDateTo(), 0));

        DataSet accountBalanceSet= QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountbalance","org,bankaccount,currency as currency2 , amount,  bookdate ", qFilters, null );
        // Inner join keeps only visible non-virtual accounts of the selected orgs and supplies
        // their account numbers.
        accountBalanceSet=accountBalanceSet.join(acctBankSet).on("bankaccount","id").select(SELECT_FIELD19,SELECT_FIELD2).finish();
        // No aggregate is given, so this grouping only collapses rows that agree on all five
        // columns.
        accountBalanceSet=accountBalanceSet.groupBy(GROUPBY_FIELD02).finish();

        //按发生时间降序排列
        accountBalanceSet=accountBalanceSet.orderBy(new String[]{"bookdate desc"});
        // Rows are sorted newest first on the line above, so the loop keeps the first row it meets
        // per key, which is the latest balance. Example: two balances for one account, currency
        // and org keep the later one's amount.
        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(accountBalanceSet.getRowMeta());
        // Keys are strings joined from the hash codes of account number, currency and org; the
        // contains and add expressions build the same string.
        List<String> pickedKeys = new ArrayList<>(10);
        while (accountBalanceSet.hasNext()) {
            //清空数组值：为初始值并放在循环内实例化
            Object[] rowData = new Object[4];
            Row row = accountBalanceSet.next();
            if (pickedKeys.contains(row.getString("bankaccountnumber").hashCode()+String.valueOf(row.getString("currency2").hashCode())+String.valueOf(row.getString("org").hashCode()))) {
                continue;
            }
            pickedKeys.add(row.getString("bankaccountnumber").hashCode()+String.valueOf(row.getString("currency2").hashCode()+String.valueOf(row.getString("org").hashCode())));
            // Copies by position from GROUPBY_FIELD02: account number, amount and currency2, then
            // org by name.
            rowData[0] = row.getString(0);
            rowData[1] = row.getBigDecimal(1);
            rowData[2] = row.getBigDecimal(2);
            rowData[3] = row.getString("org");
            datasetBuilder.append(rowData);
        }
        // One row per account number, currency and org; empty when no balance record exists.
        DataSet dayBalanceSet = datasetBuilder.build();
        return dayBalanceSet;
    }

    /**
     * Opening balance per account number, currency and org: the latest balance record booked
     * before dateFrom. It rewrites qFilters indexes 0 to 2 in place.
     */
    private DataSet getDayStartSet(QFilter[] qFilters, CapitalSumParam param) {

        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        List<Long> orgLists = OrgHelper.getIdList(param.getOrgs());

        List<QFilter> filters=qFilterAccs(param,null);
        DataSet  acctBankSet = QueryServiceHelper.queryDataSet(getClass().getName(), "am_accountbank",
                "id,bankaccountnumber", filters.toArray(new QFilter[0]), "");

        //日期bookdate大于2000-01-01 00:00:00
        String startDateStr ="2000-01-01 00:00:00";
        Date startDate = DateUtils.stringToDate(startDateStr, dateFormat);
        // Fixed early lower bound, so the latest balance before the range is found however old it
        // is.
        qFilters[0] = new QFilter("bookdate", ">=", startDate);

        // Strictly before dateFrom, so a record on dateFrom itself counts toward the closing
        // balance rather than the opening one.
        qFilters[1] = new QFilter("bookdate", "<", param.getDateFrom());

        //org in orgLists

        qFilters[2] = new QFilter("org", "in", orgLists);
        // The org filter set just above takes all selected orgs again, replacing the single org
        // that getDateAcctBankSet left at index 2.
        DataSet accountBalanceSet= QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountbalance","org,bankaccount,currency as currency1,amount as daybalance,  bookdate ", qFilters, null );
        accountBalanceSet=accountBalanceSet.join(acctBankSet).on("bankaccount","id").select(SELECT_FIELD17,SELECT_FIELD2).finish();
        // No aggregate, so this only collapses identical rows.
        accountBalanceSet=accountBalanceSet.groupBy(GROUPBY_FIELD03).finish();

        //按发生时间降序排列
        accountBalanceSet=accountBalanceSet.orderBy(new String[]{"bookdate desc"});
        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(accountBalanceSet.getRowMeta());
        // Same newest-first dedupe as getDayBalanceSet, keyed on account number, currency1 and org
        // hash codes.
        List<String> pickedKeys = new ArrayList<>(10);
        while (accountBalanceSet.hasNext()) {
            //清空数组值：为初始值并放在循环内实例化
            Object[] rowData = new Object[4];
            Row row = accountBalanceSet.next();
            if (pickedKeys.contains(row.getString("bankaccountnumber").hashCode()+String.valueOf(row.getString("currency1").hashCode())+String.valueOf(row.getString("org").hashCode()))) {
                continue;
            }
            pickedKeys.add(row.getString("bankaccountnumber").hashCode()+String.valueOf(row.getString("currency1").hashCode()+String.valueOf(row.getString("org").hashCode())));
            // Positions follow GROUPBY_FIELD03: account number, currency1 and daybalance, then org
            // by name.
            rowData[0] = row.getString(0);
            rowData[1] = row.getBigDecimal(1);
            rowData[2] = row.getBigDecimal(2);
            rowData[3] = row.getString("org");
            datasetBuilder.append(rowData);
        }
        DataSet dayStartSet = datasetBuilder.build();
        return dayStartSet;
    }

    /**
     * Filters for account master data: org ownership (one org when orgId is given, else every
     * selected org), a non-virtual-account filter, and an id filter when accounts were chosen.
     * Used by both the date and the period paths and by the balance lookups.
     */
    public static List<QFilter> qFilterAccs(CapitalSumParam param,Long orgId) {
        List<QFilter> filters = new ArrayList<>(10);

        List<Long> orgList = OrgHelper.getIdList(param.getOrgs());
        if(orgId != null){
            filters.add(AccountBankHelper.getAccountBankFilterByOrg(orgId));
        } else {
            filters.add(AccountBankHelper.getAccountBankFilterByOrg(orgList));
        }
        filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        // 如果有账户，则增加账户过滤
        DynamicObjectCollection accts = param.getBankaccounts();
        // An empty or missing account selection adds no id filter, so every account of the orgs is
        // allowed.
        if (accts != null && accts.size() > 0) {
            QFilter qFilter =
                    new QFilter("id", "in", accts.stream().map(DataEntityBase::getPkValue).toArray());
            filters.add(qFilter);
        }
        return filters;
    }

    /**
     * Per-org transaction rows for the date range. For each org it builds one zero row for every
     * allowed account and currency, then left-joins that org's cas_accountbalance records in
     * range, so accounts with no movement still appear with zero amounts. Results of all orgs are
     * unioned; with no org the result is null.
     */
    private DataSet getDateAcctBankSet( QFilter[] qFilters, CapitalSumParam param)  {
        DataSet acctBankSumSet = null;
        DataSet orgBalanceSet =null;
        // Unfiltered query used only for its seven-column row meta, which each builder below
        // takes; rowData matches it by position and the set is closed at the end.
        DataSet accountBalanceSet=QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountbalance","org,bankaccount,currency,creditamount ,debitamount,amount,daybalance",null,"");
        //获取多个组织

        List<Long> orgLists = OrgHelper.getIdList(param.getOrgs());
        // Account statuses kept when closed accounts are hidden.
        List<String> acctStatus = Arrays.asList(new String[]{"normal", "freeze", "closing"});

        //循环组织
        for (int i = 0; i < orgLists.size(); i++) {
            Algo algo = Algo.create(getClass().getName());
            DataSetBuilder datasetBuilder = algo.createDataSetBuilder(accountBalanceSet.getRowMeta());

            List<QFilter> filters = qFilterAccs(param,orgLists.get(i));
            // Loads the accounts of this one org with the shared account filters.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_accountbanks","id,company,acctstatus,",filters.toArray(new QFilter[0]));
            //循环账户
            List<Long>  acctList = new ArrayList<>();
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                // When closed accounts are shown every loaded account is kept; otherwise only
                // those whose status is in acctStatus.
                if (param.getShowCloseAcct()) {
                    // 如果不排除封存账户，则包含封存账户
                    acctList =
                            Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                } else {
                    acctList =
                            Arrays.stream(dynamicObjects).filter(dynamicObject -> acctStatus.contains(dynamicObject.getString("acctstatus")))
                                    .collect(Collectors.toList()).stream().map(dynamicObject -> dynamicObject.getLong("id"))
                                    .collect(Collectors.toList());
                }
            }

            List<Long> curList =null;
            // With no currency selection curList stays null and every currency of the account is
            // kept.
            if (param.getCurrencys()!=null&&param.getCurrencys().size() != 0)
            {
                curList =param.getCurrencys().stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            }
            //循环账户根据账户字段获取账户对应币别
            for (Long bankid : acctList) {
                // Each account is loaded again to read its currency collection, one load per
                // account.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bankid, "bd_accountbanks");
                DynamicObjectCollection currencyColl = dynamicObject.getDynamicObjectCollection("currency");
                //获取币别
                for (DynamicObject d : currencyColl) {
                    //清空数组值：为初始值并放在循环内实例化
                    Object[] rowData = new Object[7];
                    // Positions follow the row meta: org, bankaccount and currency, then credit,
                    // debit, amount and daybalance as zero.
                    rowData[0] = orgLists.get(i);
                    rowData[1] = bankid;
                    rowData[2] = d.getLong("fbasedataid.id");
                    // The check runs after rowData[2] is set but before appending, so skipped
                    // currencies add no row.
                    if (curList!=null&&!curList.contains(rowData[2])){
                        continue;
                    }
                    rowData[3] = BigDecimal.ZERO;
                    rowData[4] = BigDecimal.ZERO;
                    rowData[5] = BigDecimal.ZERO;
                    rowData[6]= BigDecimal.ZERO;
                    //不单独置空是因为此时的值位初始值上一次循环还占用着内存
                    //分别对应org,currency
                    datasetBuilder.append(rowData);
                }

            }
            orgBalanceSet = datasetBuilder.build();
            // Replaces index 2 of the caller's array with this org; after the loop it holds the
            // last org until the caller overwrites it.
            qFilters[2] = new QFilter("org", "=", orgLists.get(i));
            // This org's transactions within the requested range and currencies.
            DataSet orgAccountBalanceSet=QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountbalance","org,currency ,bankaccount,creditamount ,debitamount",qFilters,"");
            // Left join on account, currency and org; an account with several transactions yields
            // several rows, which the caller sums by GROUPBY_FIELD.
            orgBalanceSet=orgBalanceSet.join(orgAccountBalanceSet, JoinType.LEFT).on("bankaccount","bankaccount").on("currency","currency").on("org","org").select(SELECT_FIELD0,SELECT_FIELD04).finish();
            // Nulls from accounts without transactions become 0.
            orgBalanceSet=orgBalanceSet.select(SELECT_FIELD28);
            // The first org starts the result and later orgs are unioned onto it.
            if (i==0)
            {
                acctBankSumSet=orgBalanceSet;
            }
            else
            {
                acctBankSumSet=acctBankSumSet.union(orgBalanceSet);
            }
        }
        accountBalanceSet.close();
        return acctBankSumSet;
    }

    //添加总计行

    protected DataSet addAllTotalDataSet(DataSet rowSet, CapitalSumParam param) {
        // Grand total: groups detail rows (sumlevel 0) by calccurrency1 and sums only the
        // calculation-currency columns of the current time type; subtotal and total rows are
        // excluded so nothing is counted twice. Example: details 10 and 20 with a subtotal of 30
        // give a total of 30.
        DataSet dsTemp = rowSet.copy();
        List<String> sumFields = new ArrayList(10);
        if(TimeTypeEnum.BYPERIOD.getValue().intValue() == param.getTimeType())
        {
            sumFields.add("debitamountcalc");
            sumFields.add("creditamountcalc");
            sumFields.add("monthbalancecalc");
            sumFields.add("monthstartcalc");
            sumFields.add("yeardebitcalc");
            sumFields.add("yearcreditcalc");
            sumFields.add("yearstartcalc");
        }
        else
        {
            sumFields.add("daystartcalc");
            sumFields.add("daydebitamountcalc");
            sumFields.add("daycreditamountcalc");
            sumFields.add("daybalancecalc");
        }

        // Only detail rows; sumlevel 1 and 2 rows hold sums of these already.
        DataSet gdsTempSet = dsTemp.filter("sumlevel = 0");
        //按照计算币别进行分组
        GroupbyDataSet gdsTemp = gdsTempSet.groupBy(new String[] {"calccurrency1"});

        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();
        // Builds the select list in the row set's own column order so the union in query lines up
        // column by column.
        for (Field field : fields) {
            // acctname gets the localized total label, sumlevel becomes 3, the summed columns and
            // calccurrency1 keep their values, and every other column is NULL.
            if("acctname".equals(field.getName())){
                selectField.add(String.format(ResManager.loadKDString("'总计' as %s", "CapitalSumListDataRpt_1", "fi-cas-report", new Object[0]),field.getName()));
            } else if (field.getName().equals("sumlevel")) {
                selectField.add("3 as sumlevel");
            }else {
                if (sumFields.contains(field.getName()) || "calccurrency1".equals(field.getName())) {
                    selectField.add(field.getName());
                } else {
                    selectField.add("NULL as " + field.getName());
                }
            }
        }

        DataSet total = ds.select(String.join(",", selectField));
        return total;

    }

    /**
     * Adds dimension subtotals and a total per org to single-category rows. Detail rows get level
     * 0, order_str '2' and sumlevel 0. The account dimension adds no subtotals; the bank and
     * purpose dimensions group by that column with org, unit, calculation currency, order_str and,
     * in period mode, period.
     */
    private DataSet getSubtotalAndSumResult(DataSet dataSet, CapitalSumParam param) {
        String accordingMark = null;

        List<String> sumFields = new ArrayList(10);
        List<String> groupFields = new ArrayList(10);

        //合计行求和字段
        if(TimeTypeEnum.BYPERIOD.getValue().intValue() == param.getTimeType())
        {
            sumFields.add("debitamountcalc");
            sumFields.add("creditamountcalc");
            sumFields.add("monthbalancecalc");
            sumFields.add("monthstartcalc");
            sumFields.add("yeardebitcalc");
            sumFields.add("yearcreditcalc");
            sumFields.add("yearstartcalc");
        }
        else
        {
            sumFields.add("daystartcalc");
            sumFields.add("daydebitamountcalc");
            sumFields.add("daycreditamountcalc");
            sumFields.add("daybalancecalc");
        }

        //添加小计合计排序字段
        dataSet=dataSet.addField("0", "level").addField("'2'", "order_str")
                .addField("0", "sumlevel");


        //按不同维度对小计字段进行处理
        if(SelDimensionEnum.ACCOUNT.getValue().intValue() == param.getSelDimension()){
            // The account dimension only sets the label column for the total row.
            accordingMark="accountnumber";
        }
        else if(SelDimensionEnum.BANK.getValue().intValue() == param.getSelDimension()){

            accordingMark="bankid";
            if(TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType())
            {
                // order_str is a group field, so subtotal rows keep '2' instead of the CONCAT form
                // built in addSubTotalDataSet.
                groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "unit","calccurrency1","order_str"});
            }
            else
                groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "period","unit","calccurrency1","order_str"});

            //根据维度、组织、汇率表进行分组，并汇总求和
            DataSet subTotalSet = addSubTotalDataSet(dataSet, groupFields,sumFields , accordingMark);

            // Subtotals are unioned in and sorted by org and then the dimension column.
            dataSet = dataSet.union(subTotalSet).orderBy(new String[]{"orgid", accordingMark});

        }else if(SelDimensionEnum.ACCOUNTUSE.getValue().intValue()==param.getSelDimension()){

            accordingMark="acctpurpose";
            if(TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType())
            {
                groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "unit","calccurrency1","order_str"});
            }
            else
                groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "period","unit","calccurrency1","order_str"});

            //根据维度、组织、汇率表进行分组，并汇总求和
            DataSet subTotalSet = addSubTotalDataSet(dataSet, groupFields,sumFields , accordingMark);
            // Same subtotal step for the purpose dimension, grouping by the purpose name.
            dataSet = dataSet.union(subTotalSet).orderBy(new String[]{"orgid", accordingMark});
        }

        //总计行处理
        DataSet sumSet = addTotalDataSet(dataSet, sumFields,accordingMark);

        // Total rows carry order_str '33' and sort after the details and subtotals of their org,
        // since '2' is less than '33' as strings; period mode sorts by period first. When the
        // dimension matches none of the three, accordingMark stays null and no column gets the
        // total label.
        if(TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType())
        {
            dataSet = dataSet.union(sumSet).orderBy(new String[]{"orgid", "order_str"});
        }
        else
            dataSet = dataSet.union(sumSet).orderBy(new String[]{"period","orgid", "order_str"});

        return dataSet;
    }

    /**
     * Same steps as getSubtotalAndSumResult without the total, for bank rows of the combined
     * report; the total is built later over bank and cash together.
     */
    private DataSet getAcctBankSubtotalResult(DataSet dataSet, CapitalSumParam param) {
        String accordingMark = null;

        List<String> sumFields = new ArrayList(10);
        List<String> groupFields = new ArrayList(10);

        //合计行求和字段
        if(TimeTypeEnum.BYPERIOD.getValue().intValue() == param.getTimeType())
        {
            sumFields.add("debitamountcalc");
            sumFields.add("creditamountcalc");
            sumFields.add("monthbalancecalc");
            sumFields.add("monthstartcalc");
            sumFields.add("yeardebitcalc");
            sumFields.add("yearcreditcalc");
            sumFields.add("yearstartcalc");
        }
        else
        {
            sumFields.add("daystartcalc");
            sumFields.add("daydebitamountcalc");
            sumFields.add("daycreditamountcalc");
            sumFields.add("daybalancecalc");
        }

        //添加小计合计排序字段
        dataSet=dataSet.addField("0", "level").addField("'2'", "order_str")
                .addField("0", "sumlevel");


        //按不同维度对小计字段进行处理
        if(SelDimensionEnum.ACCOUNT.getValue().intValue() == param.getSelDimension()){
            // The account dimension adds no subtotal rows here.
            accordingMark="accountnumber";
        }
        else if(SelDimensionEnum.BANK.getValue().intValue() == param.getSelDimension()){

            accordingMark="bankid";
            if(TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType())
            {
                groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "unit","calccurrency1","order_str"});
            }
            else
                groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "period","unit","calccurrency1","order_str"});

            //根据维度、组织、汇率表进行分组，并汇总求和
            DataSet subTotalSet = addSubTotalDataSet(dataSet, groupFields,sumFields , accordingMark);

            dataSet = dataSet.union(subTotalSet).orderBy(new String[]{"orgid", accordingMark});

        }
        else if(SelDimensionEnum.ACCOUNTUSE.getValue().intValue()==param.getSelDimension()){

            accordingMark="acctpurpose";
            if(TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType())
            {
                groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "unit","calccurrency1","order_str"});
            }
            else
                groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "period","unit","calccurrency1","order_str"});

            //根据维度、组织、汇率表进行分组，并汇总求和
            DataSet subTotalSet = addSubTotalDataSet(dataSet, groupFields,sumFields , accordingMark);
            dataSet = dataSet.union(subTotalSet).orderBy(new String[]{"orgid", accordingMark});
        }

        // Detail rows plus any dimension subtotals, all tagged with level, order_str and sumlevel.
        return dataSet;
    }
    //收支汇总表小计根据账户还是现金
    private DataSet getAllSubtotalAndSumResult(DataSet acctBankDateSet,DataSet acctCashSet,DataSet dataSet, CapitalSumParam param) {
        // Combined report subtotals grouped by capitaltype, so bank and cash each get one subtotal
        // per org (and per period in period mode), labelled with the capital type plus the
        // subtotal suffix. Each set is subtotalled separately and only from sumlevel 0 rows, so
        // bank-dimension subtotals added earlier are not summed again. The incoming dataSet is
        // replaced by the union of the two results before the total is added.
        String accordingMark = null;

        List<String> sumFields = new ArrayList(10);
        List<String> groupFields = new ArrayList(10);

        //合计行求和字段
        if(TimeTypeEnum.BYPERIOD.getValue().intValue() == param.getTimeType())
        {
            sumFields.add("debitamountcalc");
            sumFields.add("creditamountcalc");
            sumFields.add("monthbalancecalc");
            sumFields.add("monthstartcalc");
            sumFields.add("yeardebitcalc");
            sumFields.add("yearcreditcalc");
            sumFields.add("yearstartcalc");
        }
        else
        {
            sumFields.add("daystartcalc");
            sumFields.add("daydebitamountcalc");
            sumFields.add("daycreditamountcalc");
            sumFields.add("daybalancecalc");
        }

        accordingMark="capitaltype";
        if(TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType())
        {
            groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "unit","calccurrency1","order_str"});
        }
        else
            groupFields = Arrays.asList(new String[]{accordingMark, "orgid", "period","unit","calccurrency1","order_str"});

        // Bank capital-type subtotal from the bank set alone.
        DataSet  bankSubTotalSet= addSubTotalDataSet(acctBankDateSet, groupFields,sumFields , accordingMark);
        acctBankDateSet = acctBankDateSet.union(bankSubTotalSet).orderBy(new String[]{"orgid", accordingMark});
        // Cash capital-type subtotal from the cash set alone.
        DataSet  cashSubTotalSet= addSubTotalDataSet(acctCashSet, groupFields,sumFields , accordingMark);
        acctCashSet = acctCashSet.union(cashSubTotalSet).orderBy(new String[]{"orgid", accordingMark});

        dataSet = acctBankDateSet.union(acctCashSet);
        // One total per org, unit, calculation currency and period across both capital types,
        // labelled in the capitaltype column.
        DataSet sumSet = addTotalDataSet(dataSet, sumFields,accordingMark);
        if(TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType())
        {
            dataSet = dataSet.union(sumSet).orderBy(new String[]{"orgid", "order_str"});
        }
        else
            dataSet = dataSet.union(sumSet).orderBy(new String[]{"period","orgid", "order_str"});

        return dataSet;
    }
    /**
     * Filters on cas_accountbalance for the date range. Positions matter: index 0 from, 1 to, 2
     * org, 3 currency, 4 account when chosen, and helpers overwrite 0 to 2 by index.
     * getCapitalSumParam fills every currency when none is chosen, so the currency list is the
     * full set in that case.
     */
    public static QFilter[] qFilterAcctBank(CapitalSumParam param) {
        List<QFilter> filters = new ArrayList<>(10);
        List<Long> orgList = OrgHelper.getIdList(param.getOrgs());
        QFilter orgidFilter = new QFilter("org", "in", orgList);
        QFilter bookdateFromFilter = new QFilter("bookdate", ">=", param.getDateFrom());
        QFilter bookdateToFilter = new QFilter("bookdate", "<=", DateUtils.getNextDay(param.getDateTo(), 0));
        filters.add(bookdateFromFilter);
        filters.add(bookdateToFilter);
        QFilter currencyFilter = new QFilter("currency","in", OrgHelper.getIdList(param.getCurrencys()));
        filters.add(orgidFilter);
        filters.add(currencyFilter);
        // 如果有账户，则增加账户过滤

        DynamicObjectCollection accts = param.getBankaccounts();
        if (accts != null && accts.size() > 0) {
            QFilter qFilter =
                    new QFilter("bankaccount", "in", accts.stream().map(DataEntityBase::getPkValue).toArray());
            filters.add(qFilter);
        }
        QFilter[] qFilters = new QFilter[filters.size()];
        return filters.toArray(qFilters);
    }
    /**
     * Same layout as qFilterAcctBank, with the range taken from periodFrom's begin and end dates
     * only; the month loop moves periodFrom so each call covers one month.
     */
    public static QFilter[] qFilterPeriod(CapitalSumParam param) {
        List<QFilter> filters = new ArrayList<>(10);

        List<Long> orgList = OrgHelper.getIdList(param.getOrgs());
        QFilter orgidFilter = new QFilter("org", "in", orgList);
        QFilter bookdateFromFilter = new QFilter("bookdate", ">=", param.getPeriodFrom().getDate("begindate"));
        QFilter bookdateToFilter = new QFilter("bookdate", "<=", DateUtils.getNextDay(param.getPeriodFrom().getDate("enddate"), 0));
        filters.add(bookdateFromFilter);
        filters.add(bookdateToFilter);
        QFilter currencyFilter = new QFilter("currency","in", OrgHelper.getIdList(param.getCurrencys()));
        filters.add(orgidFilter);
        filters.add(currencyFilter);
        // 如果有账户，则增加账户过滤

        DynamicObjectCollection accts = param.getBankaccounts();
        if (accts != null && accts.size() > 0) {
            QFilter qFilter =
                    new QFilter("bankaccount", "in", accts.stream().map(DataEntityBase::getPkValue).toArray());
            filters.add(qFilter);
        }
        QFilter[] qFilters = new QFilter[filters.size()];
        return filters.toArray(qFilters);
    }

    /**
     * Bank rows for the single period held in periodFrom: summed credits and debits of that
     * period, the latest balance up to the period end, and year-to-date credits and debits from
     * the start of the year to the period end, joined with account details. monthstart and
     * yearstart are derived at the end.
     */
    private DataSet getAcctBankPeriodSet(CapitalSumParam param) {
        DataSet dataSet = null;
        QFilter[] qFilters = null;
        DataSet monthBalanceSet = null;
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        qFilters = qFilterPeriod(param);
        // The year is read back from the value of filter index 0, the period's begin date.
        QFilter bookdateFromFilter = qFilters[0];
        Date value = (Date) bookdateFromFilter.getValue();

        // 取查询期间所在年度的年初与年末
        int year = DateUtils.getYear(value);
        String startDate = year+"-01-01 00:00:00";
        String endDate = year+"-12-31 23:59:59";

        Date yearStart = DateUtils.stringToDate(startDate, dateFormat);
        Date yearEnd = DateUtils.stringToDate(endDate, dateFormat);


        // Upper bound of the year-to-date range, the end of the current period.
        Date periodEnd = DateUtils.getNextDay(param.getPeriodFrom().getDate("enddate"), 0);

        // getPeriodAcctBankSet sets index 2 per org; getMonthBalanceSet next resets indexes 0 and
        // 2 and keeps index 1, the period end, as its upper bound.
        DataSet acctBankSumSet = getPeriodAcctBankSet(qFilters,param);

        //期末余额
        monthBalanceSet=getMonthBalanceSet(qFilters,param);
        List<Long> orgLists = OrgHelper.getIdList(param.getOrgs());

        // Year-to-date range starts here: all selected orgs, from year start to period end.
        qFilters[2] = new QFilter("org", "in", orgLists);

        qFilters[0] = new QFilter("bookdate", ">=", yearStart);

        qFilters[1] = new QFilter("bookdate", "<=", periodEnd);
        // Credits and debits are read as yearcredit and yeardebit for the year-to-date sums.
        DataSet accountBalanceSet=QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountbalance","org,bankaccount,currency as currency2, creditamount as yearcredit, debitamount as yeardebit",qFilters,"");
        // With no year records, placeholder rows with zero yearcredit and yeardebit are built from
        // the period rows' org, currency and account, so later joins still produce one row per
        // account; acctBankSumSet is copied because iteration consumes it.
        if(!accountBalanceSet.copy().hasNext())
        {
            Algo algo = Algo.create(getClass().getName());
            DataSetBuilder datasetBuilder = algo.createDataSetBuilder(accountBalanceSet.getRowMeta());
            List<String> pickedKeys = new ArrayList<>(10);
            DataSet acctBankSumCopy=acctBankSumSet.copy();
            while (acctBankSumCopy.hasNext()) {
                //清空数组值：为初始值并放在循环内实例化
                Object[] rowData = new Object[5];
                Row row = acctBankSumCopy.next();
                if (pickedKeys.contains(row.getString("org").hashCode()+String.valueOf(row.getString("currency").hashCode())+String.valueOf(row.getString("bankaccount").hashCode()))) {
                    continue;
                }

                pickedKeys.add(row.getString("org").hashCode()+String.valueOf(row.getString("currency").hashCode()+String.valueOf(row.getString("bankaccount").hashCode())));
                // Positions match the meta: org, bankaccount, currency2, yearcredit, yeardebit.
                rowData[0] = row.getLong("org");
                rowData[1] = row.getLong("bankaccount");
                rowData[2] = row.getLong("currency");
                rowData[3] = BigDecimal.ZERO;
                rowData[4] = BigDecimal.ZERO;

                datasetBuilder.append(rowData);
            }
            accountBalanceSet = datasetBuilder.build();
        }


        DataSet acctBankNumberSet = QueryServiceHelper.queryDataSet(getClass().getName(), "am_accountbank",
                "id,bankaccountnumber", qFilterAccs(param,null).toArray(new QFilter[0]), "");
        DataSet acctBankInfoSet = QueryServiceHelper.queryDataSet(getClass().getName(), "am_accountbank",
                "id,name,acctname,bankaccountnumber,acctproperty,bank,acctstyle,accttype", qFilterAccs(param,null).toArray(new QFilter[0]), "");
        //金融机构基本信息
        DataSet finorgInfoSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_finorginfo",
                "id,name as name1", null, "");
        //用途基本信息
        DataSet acctpurposeSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_acctpurpose",
                "id,name as name2", null, "");
        // Inner join maps account ids to numbers and drops accounts outside the visible set.
        accountBalanceSet=accountBalanceSet.join(acctBankNumberSet).on("bankaccount","id").select(SELECT_FIELD1,SELECT_FIELD2).finish();
        // Year-to-date sums per org, account number and currency.
        accountBalanceSet=accountBalanceSet.groupBy(GROUPBY_FIELD1).sum("yearcredit").sum("yeardebit").finish();
        // Year bounds of the previous year are written into the shared filter array after the
        // year-to-date query has already run.
        startDate = year-1+"-01-01 00:00:00";
        endDate = year-1+"-12-31 23:59:59";
        yearStart = DateUtils.stringToDate(startDate, dateFormat);
        yearEnd = DateUtils.stringToDate(endDate, dateFormat);
        qFilters[0] = new QFilter("bookdate", ">=", yearStart);
        qFilters[1] = new QFilter("bookdate", "<=", yearEnd);
        if (acctBankSumSet != null) {
            // Period transactions get account numbers through an inner join.
            dataSet = acctBankSumSet.join(acctBankNumberSet).on("bankaccount","id").select(SELECT_FIELD03,SELECT_FIELD2).finish();
            // One row per org, account number, currency and period with summed credit and debit.
            dataSet = dataSet.groupBy(GROUPBY_FIELD01).sum("creditamount").sum("debitamount").finish();
            // Left join keeps accounts without year totals, which then show null, later 0.
            dataSet = dataSet.join(accountBalanceSet, JoinType.LEFT).on("bankaccountnumber","bankaccountnumber").on("org","org").on("currency","currency2")
                    .select(SELECT_FIELD9,SELECT_FIELD10).finish();

            dataSet=dataSet.select(SELECT_FIELD26);


            // Latest balance up to the period end, matched on account number, currency and org.
            dataSet = dataSet.join(monthBalanceSet, JoinType.LEFT).on("bankaccountnumber","bankaccountnumber").on("currency","currency1").on("org","org")
                    .select(SELECT_FIELD11,SELECT_FIELD22).finish();

            dataSet=dataSet.select(SELECT_FIELD27);
            // max collapses rows multiplied by the joins; for one key the joined values are
            // expected to agree.
            dataSet = dataSet.groupBy(GROUPBY_FIELD04).max("creditamount")
                    .max("debitamount").max("yeardebit").max("yearcredit").max("monthbalance").finish();
            //获取银行存款基本信息
            dataSet = dataSet.join(acctBankInfoSet).on("bankaccountnumber","bankaccountnumber")
                    .select(SELECT_FIELD23,SELECT_FIELD4).finish();
            // These are inner joins, so accounts lacking an institution or a purpose drop out,
            // unlike the left joins of the date path.
            dataSet=dataSet.join(finorgInfoSet).on("bank","id").select(SELECT_FIELD12,SELECT_FIELD6).finish();
            dataSet=dataSet.join(acctpurposeSet).on("acctproperty","id").select(SELECT_FIELD13,SELECT_FIELD8).finish();
            // Derived columns: monthstart = monthbalance - debit + credit and yearstart =
            // monthbalance + yearcredit - yeardebit. Example: balance 500, debit 200, credit 50
            // gives monthstart 350; year credit 80 and year debit 300 give yearstart 280.
            dataSet = dataSet.select("org as orgid,name as accountbank , acctname, period,bankaccountnumber as accountnumber ,name2 as acctpurpose,acctstyle,accttype,name1 as bankid ,currency as currencyid,case when debitamount = null then 0 else debitamount end  as debitamount,case when creditamount = null then 0 else creditamount  end  as creditamount,case when monthbalance = null then 0 else monthbalance end as monthbalance,null as accountcash,null as daystart,null as daystartcalc,null as daybalance,null as daybalancecalc,null as daycreditamount,null as daycreditamountcalc,null as daydebitamount,null as daydebitamountcalc,null as debitamountcalc,null as creditamountcalc,null as monthbalancecalc,null as yearstartcalc,case when yeardebit = null then 0 else yeardebit end  as yeardebit,null as yeardebitcalc,case when yearcredit = null then 0 else yearcredit end  as yearcredit,null as monthstartcalc,null as yearcreditcalc")
                    .addField(param.getStatisticUnit(), "unit").addField(param.getCalcCurrency().getString("id"), "calccurrency1").addField(param.getExrateTable().getString("id"), "exratetable1")
                    .addField("monthbalance-debitamount+creditamount", "monthstart").addField("monthbalance+yearcredit-yeardebit", "yearstart");
                     return dataSet;
            }
        return dataSet;
    }

    /**
     * Latest balance per account number, currency and org up to the period end kept in filter
     * index 1, found by the same newest-first dedupe as the date helpers.
     */
    private DataSet getMonthBalanceSet(QFilter[] qFilters,CapitalSumParam param) {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        List<Long> orgLists = OrgHelper.getIdList(param.getOrgs());

        List<QFilter> filters =qFilterAccs(param,null);
        DataSet  acctBankSet = QueryServiceHelper.queryDataSet(getClass().getName(), "am_accountbank",
                "id,bankaccountnumber", filters.toArray(new QFilter[0]), "");
        //org in orgLists
        qFilters[2] = new QFilter("org", "in", orgLists);

        //bookdate大于2000-01-01 00:00:00
        String startDateStr ="2000-01-01 00:00:00";
        Date startDate = DateUtils.stringToDate(startDateStr, dateFormat);
        // Fixed early lower bound, so the balance is found however long ago it was booked.
        qFilters[0] = new QFilter("bookdate", ">=", startDate);

        DataSet accountBalanceSet= QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountbalance","org,bankaccount,currency as currency1 ,amount as monthbalance, bookdate ", qFilters, null );
        accountBalanceSet=accountBalanceSet.join(acctBankSet).on("bankaccount","id").select(SELECT_FIELD21,SELECT_FIELD2).finish();
        // No aggregate, so this only collapses identical rows.
        accountBalanceSet=accountBalanceSet.groupBy(GROUPBY_FIELD05).finish();
        //按发生时间降序排列
        accountBalanceSet=accountBalanceSet.orderBy(new String[]{"bookdate desc"});
        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(accountBalanceSet.getRowMeta());
        List<String> pickedKeys = new ArrayList<>(10);
        while (accountBalanceSet.hasNext()) {
            //清空数组值：为初始值并放在循环内实例化
            Object[] rowData = new Object[5];
            Row row = accountBalanceSet.next();
            if (pickedKeys.contains(row.getString("bankaccountnumber").hashCode()+String.valueOf(row.getString("currency1").hashCode())+String.valueOf(row.getString("org").hashCode()))) {
                continue;
            }
            pickedKeys.add(row.getString("bankaccountnumber").hashCode()+String.valueOf(row.getString("currency1").hashCode()+String.valueOf(row.getString("org").hashCode())));
            // Positions follow GROUPBY_FIELD05: account number, monthbalance, org, bookdate and
            // currency1, all five copied.
            rowData[0] = row.getString(0);
            rowData[1] = row.getBigDecimal(1);
            rowData[2] = row.getLong(2);
            rowData[3] = row.getDate(3);
            rowData[4] = row.get(4);
            datasetBuilder.append(rowData);
        }
        DataSet monthBalanceSet = datasetBuilder.build();
        return monthBalanceSet;
    }
    /**
     * Period counterpart of getDateAcctBankSet: zero rows per org, allowed account and currency,
     * tagged with periodFrom's id, left-joined with that org's transactions of the period and
     * unioned across orgs.
     */
    private DataSet getPeriodAcctBankSet(QFilter[] qFilters,CapitalSumParam param) {

        DataSet acctBankSumSet = null;
        List<Long> orgLists = OrgHelper.getIdList(param.getOrgs());
        DataSet orgBalanceSet =null;

        List<String> acctStatus = Arrays.asList(new String[]{"normal", "freeze", "closing"});
        // Queried only for its row meta, with the period column added so rowData has eight slots.
        DataSet accountBalanceSet=QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountbalance",
                        "org,bankaccount,currency,creditamount ,debitamount,amount,daybalance",null,"")
        .addField(param.getPeriodFrom().getString("id"), "period");


        for (int i = 0; i < orgLists.size(); i++) {
                    Algo algo = Algo.create(getClass().getName());
                    DataSetBuilder datasetBuilder = algo.createDataSetBuilder(accountBalanceSet.getRowMeta());

                    List<QFilter> filters = qFilterAccs(param,orgLists.get(i));
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_accountbanks","id,company,acctstatus,currency",filters.toArray(new QFilter[0]));
                    //循环账户
                    List<Long>  acctList = new ArrayList<>(10);
                    if (dynamicObjects != null && dynamicObjects.length > 0) {
                        // Same account status rule as the date path.
                        if (param.getShowCloseAcct()) {
                            // 如果不排除封存账户，则包含封存账户
                            acctList =
                                    Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                        } else {
                            acctList =
                                Arrays.stream(dynamicObjects).filter(dynamicObject -> acctStatus.contains(dynamicObject.getString("acctstatus")))
                                    .collect(Collectors.toList()).stream().map(dynamicObject -> dynamicObject.getLong("id"))
                                        .collect(Collectors.toList());
                }
            }

            List<Long> curList =null;
            if (param.getCurrencys()!=null&&param.getCurrencys().size() != 0)
            {
                curList =param.getCurrencys().stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        }
            //循环账户根据账户字段获取账户对应币别
            for (Long bankid : acctList) {
                // One extra load per account to read its currencies.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bankid, "bd_accountbanks");
                DynamicObjectCollection currencyColl = dynamicObject.getDynamicObjectCollection("currency");
                //获取币别
                for (DynamicObject d : currencyColl) {
                    //清空数组值：为初始值并放在循环内实例化
                    Object[] rowData = new Object[8];
                    rowData[0] = orgLists.get(i);
                    rowData[1] = bankid;
                    rowData[2] = d.getLong("fbasedataid.id");
                    if (curList!=null&&!curList.contains(rowData[2])){
                        continue;
                    }
                    rowData[3] = BigDecimal.ZERO;
                    rowData[4] = BigDecimal.ZERO;
                    rowData[5] = BigDecimal.ZERO;
                    rowData[6] = BigDecimal.ZERO;
                    // Every row carries the id of the period being queried.
                    rowData[7] = param.getPeriodFrom().getString("id");
                    //不单独置空是因为此时的值位初始值上一次循环还占用着内存
                    //分别对应org,currency
                    datasetBuilder.append(rowData);
        }

    }

            orgBalanceSet = datasetBuilder.build();
            // Overwrites index 2 of the caller's array with this org.
            qFilters[2] = new QFilter("org", "=", orgLists.get(i));
            DataSet orgAccountBalanceSet=QueryServiceHelper.queryDataSet(getClass().getName(), "cas_accountbalance","org,bankaccount,currency,creditamount ,debitamount",qFilters,"")
                    .addField(param.getPeriodFrom().getString("id"), "period");
            // Left join on account, currency and org; each transaction of the org in the period
            // becomes one row.
            orgBalanceSet=orgBalanceSet.join(orgAccountBalanceSet, JoinType.LEFT).on("bankaccount","bankaccount").on("currency","currency").on("org","org").select(SELECT_FIELD02,SELECT_FIELD01).finish();
            // Nulls from accounts without transactions become 0.
            orgBalanceSet=orgBalanceSet.select(SELECT_FIELD29);
            if (i==0)
            {
                acctBankSumSet=orgBalanceSet;
            }
            else
            {
                acctBankSumSet=acctBankSumSet.union(orgBalanceSet);
            }
        }
        accountBalanceSet.close();
        return acctBankSumSet;
    }

    //账户用途过滤
    private DataSet getAcctpurposeFilterResult(DataSet dataSet, CapitalSumParam param) {
        // Each selected purpose name is listed twice, once plain and once with the localized
        // subtotal suffix, so subtotal rows survive the filter. Example: names A and B give
        // 'A','A小计','B','B小计'.
        if (!CasHelper.isEmpty(param.getAccountPropertys())) {
            StringBuilder acctpurposeFilter = new StringBuilder();
            for (int i = 0; i < param.getAccountPropertys().size(); i++) {
                // Only the last name omits the trailing comma, so the IN list is well formed.
                if (i == param.getAccountPropertys().size() - 1) {
                    acctpurposeFilter.append('\'')
                            .append(param.getAccountPropertys().get(i).getString("name")).append('\'').append(',');
                    acctpurposeFilter.append('\'')
                            .append(param.getAccountPropertys().get(i).getString("name"))
                            .append(ResManager.loadKDString("小计", "CapitalDayDataListPlugin_9", "fi-cas-report", new Object[0])).append('\'');
                } else {
                    acctpurposeFilter.append('\'')
                            .append(param.getAccountPropertys().get(i).getString("name")).append('\'').append(',');
                    acctpurposeFilter.append('\'')
                            .append(param.getAccountPropertys().get(i).getString("name"))
                            .append(ResManager.loadKDString("小计", "CapitalDayDataListPlugin_9", "fi-cas-report", new Object[0])).append('\'').append(',');
                }
            }
            // Names are compared because acctpurpose holds the purpose name joined from
            // bd_acctpurpose.
            dataSet = dataSet.where("acctpurpose in (" + acctpurposeFilter + ")");
        }

        return dataSet;
    }
    //银行的过滤

    private DataSet getBankFilterResult(DataSet dataSet, CapitalSumParam param) {
        // Names are compared because bankid holds the institution name in bank rows; each name is
        // listed with its subtotal form, as in the purpose filter.
        if (!CasHelper.isEmpty(param.getBanks())) {
            StringBuilder bankFilter = new StringBuilder();
            for (int i = 0; i < param.getBanks().size(); i++) {
                if (i == param.getBanks().size() - 1) {
                    bankFilter.append('\'')
                            .append(param.getBanks().get(i).getString("name")).append('\'').append(',');
                    bankFilter.append('\'')
                            .append(param.getBanks().get(i).getString("name"))
                            .append(ResManager.loadKDString("小计", "CapitalDayDataListPlugin_9", "fi-cas-report", new Object[0])).append('\'');
                } else {
                    bankFilter.append('\'')
                            .append(param.getBanks().get(i).getString("name")).append('\'').append(',');
                    bankFilter.append('\'')
                            .append(param.getBanks().get(i).getString("name"))
                            .append(ResManager.loadKDString("小计", "CapitalDayDataListPlugin_9", "fi-cas-report", new Object[0])).append('\'').append(',');
                }
            }
            dataSet = dataSet.where("bankid in (" + bankFilter + ")");
        }
        // Virtual banks are excluded even when no bank was chosen; the helper's string is inserted
        // into the NOT IN list as it is.
        String virtualBank = VisibleVirtualAcctHelper.getVirtualBank();
        if (CasHelper.isNotEmpty(virtualBank)) {
            dataSet = dataSet.where("bankid not in (" + virtualBank + ")");
        }

        return dataSet;
    }
    /**
     * Converts amounts into the calculation currency. For each selected currency it builds a rate
     * row, left-joins it on currencyid, computes rounded calc columns for the current time type,
     * and groups by GROUPBY_FIELD06 with max to collapse duplicate rows.
     */
    private DataSet queryResultDataSet(DataSet dataSet, CapitalSumParam param) {

        dataSet.print(true);
        DynamicObjectCollection currencys = param.getCurrencys();
        // Queried only for its two-column meta, currency id and rate; it is closed once the loop
        // is done.
        DataSet exrateTreeSet=QueryServiceHelper.queryDataSet(getClass().getName(), "bd_exrate_tree","orgcur,excval",null,"");
        //汇率转换
        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(exrateTreeSet.getRowMeta());
        //获取计算币别的金额精度
        int round = param.getCalcCurrency().getInt("amtprecision");

        logger.info("round：{}",round);
        // The rate is looked up as of the report's end for each selected currency; currencies
        // outside this list find no rate row.
        for (DynamicObject currency : currencys) {
            // The rate is looked up as of the report's end: dateTo, or periodTo's end date.
            Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"),param.getCalcCurrency().getLong("id"),param.getExrateTable().getLong("id"), isByPeriod(param) ? param.getPeriodTo().getDate("enddate") : param.getDateTo());

            logger.info("exchangeRateByRules :{}", JSONObject.toJSONString(exchangeRateByRules));
            //表中查询不到对应币别汇率默认1（汇率表）
            BigDecimal exchangeRate = BigDecimal.ONE.setScale(10);
            boolean quoteType = false;
            // With no rate found the rate stays 1, so amounts pass through unchanged.
            if (exchangeRateByRules.get("exchangeRate") != null) {
                exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
            }
            if (exchangeRateByRules.get("quoteType") != null) {
                quoteType = (boolean) exchangeRateByRules.get("quoteType");
            }
            BigDecimal rate;
            // An indirect quote is inverted. Example: rate 7 gives 1 / 7 = 0.1428571429 at 10
            // places rounded up; 100 then converts to 14.29 with precision 2.
            if (quoteType) {
                rate = BigDecimal.ONE.divide(exchangeRate, 10, BigDecimal.ROUND_UP);
            } else {
                rate = exchangeRate.setScale(10, BigDecimal.ROUND_UP);
            }
            Object[] rowData = new Object[2];
            rowData[0] = currency.getLong("id");
            rowData[1] = rate;
            datasetBuilder.append(rowData);
            logger.info("rate：{}", rate.floatValue());
        }

        exrateTreeSet.close();
        DataSet exrateSet = datasetBuilder.build();
        // Rows whose currency has no rate row get a null excval, so their calc columns are null.
        dataSet=dataSet.join(exrateSet,JoinType.LEFT).on("currencyid","orgcur").select(SELECT_FIELD31,new String[]{"excval"}).finish();

        // Only the columns of the current time type get calc values; the others keep their null
        // calc columns.
        if(TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType())
        {
            dataSet =dataSet.addField("round(daydebitamount * excval   ,"+round+")", "daydebitamountcalc")
                    .addField("round(daycreditamount* excval   ,"+round+")", "daycreditamountcalc")
                    .addField("round(daybalance* excval   ,"+round+")", "daybalancecalc")
                    .addField("round(daystart* excval   ,"+round+")", "daystartcalc")
            ;
        }
        else
        {dataSet =dataSet.addField("round(yearstart * excval   ,"+round+")", "yearstartcalc")
                .addField("round(monthstart * excval   ,"+round+")", "monthstartcalc")
                .addField("round(debitamount * excval   ,"+round+")", "debitamountcalc")
                .addField("round(creditamount * excval   ,"+round+")", "creditamountcalc")
                .addField("round(yeardebit * excval   ,"+round+")", "yeardebitcalc")
                .addField("round(yearcredit * excval   ,"+round+")", "yearcreditcalc")
                .addField("round(monthbalance * excval   ,"+round+")", "monthbalancecalc");
        }
        // Fixed column order for the grouping; any column not listed here is dropped.
        DataSet resultDataSet=dataSet.select(new String[] {"period","orgid",
                "accountcash", "accountbank","acctname","acctpurpose","acctstyle","accttype","accountnumber","bankid",
                "daystart", "daystartcalc", "daydebitamount", "daydebitamountcalc", "daycreditamount",
                "daycreditamountcalc", "daybalance", "daybalancecalc", "yearstart", "yearstartcalc",
                "monthstart","monthstartcalc", "debitamount", "debitamountcalc", "creditamount",
                "creditamountcalc", "yeardebit", "yeardebitcalc","yearcredit","yearcreditcalc","monthbalance","monthbalancecalc","currencyid","calccurrency1","unit"});

        // max keeps one row per dimension key; callers add capitaltype and markers afterwards.
        resultDataSet=resultDataSet.groupBy(GROUPBY_FIELD06).max("daystart")
                .max("daystartcalc")
                .max("daydebitamount")
                .max("daydebitamountcalc")
                .max("daycreditamount")
                .max("daycreditamountcalc")
                .max("daybalance")
                .max("daybalancecalc")
                .max("yearstart")
                .max("yearstartcalc")
                .max("monthstart")
                .max("monthstartcalc")
                .max("debitamount")
                .max("debitamountcalc")
                .max("creditamount")
                .max("creditamountcalc")
                .max("yeardebit")
                .max("yeardebitcalc")
                .max("yearcredit")
                .max("yearcreditcalc")
                .max("monthbalance")
                .max("monthbalancecalc")
                .finish();
        resultDataSet.print(true);
        return resultDataSet;
    }

    /**
     * Subtotal rows: groups sumlevel 0 rows by groupFields and sums sumFields. In the output,
     * accordingMark holds the group value plus the localized subtotal suffix, sumlevel is 1, group
     * fields, sum fields and orgid keep their values, order_str gets '2' appended only when it is
     * not a group field, and every other column is NULL. Example: bankid X with details 10 and 15
     * gives one row labelled X plus the suffix with 25.
     */
    protected DataSet addSubTotalDataSet(
            DataSet rowSet, List<String> groupFields, List<String> sumFields, String accordingMark) {
        DataSet dsTemp = rowSet.copy();
        GroupbyDataSet gdsTemp = dsTemp.filter("sumlevel = 0")
                .groupBy(groupFields.toArray(new String[groupFields.size()]));
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();
        for (Field field : fields) {

            // Checked first, so the label is applied even though accordingMark is also a group
            // field.
            if (field.getName().equals(accordingMark)) {
                selectField.add(String.format(ResManager.loadKDString("CONCAT(%1$s,'小计') as %2$s", "CapitalSumListDataRpt_2", "fi-cas-report", new Object[0]), field.getName(), field.getName()));
            }
            else
            {
                if(!groupFields.contains(field.getName())&&!sumFields.contains(field.getName())&&!field.getName().equals("orgid")){
                    // 合计列不需要做处理，用空值占位
                    if (field.getName().equals("sumlevel")) {
                        selectField.add("1 as sumlevel");
                    }
                    else if(field.getName().equals("order_str"))
                    {
                        selectField.add("CONCAT(" + field.getName() + ",'2') as " + field.getName());
                    }
                    else {
                        selectField.add("NULL as " + field.getName());
                    }
                }else{
                    selectField.add(field.getName());
                }
            }
        }
        return ds.select(String.join(",", selectField));
    }
    /**
     * Total rows per org, unit, calculation currency and period, summed from sumlevel 0 rows.
     * accordingMark gets the localized total label, sumlevel becomes 2, order_str becomes '33',
     * key and sum columns keep their values and the rest are NULL; in date mode the period key is
     * null in bank rows.
     */
    protected DataSet addTotalDataSet(DataSet rowSet, List<String> sumFields, String accordingMark) {
        DataSet dsTemp = rowSet.copy();

        //按照组织、统计单位、计算币别、期间进行分组
        GroupbyDataSet gdsTemp = dsTemp.filter("sumlevel = 0").groupBy(new String[] {"orgid", "unit","calccurrency1","period"});

        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();
        for (Field field : fields) {
            if (field.getName().equals(accordingMark)) {
                selectField.add(String.format(ResManager.loadKDString("'合计' as %s", "CapitalSumListDataRpt_0", "fi-cas-report", new Object[0]),field.getName()));
            } else{
                if(!sumFields.contains(field.getName())&&!field.getName().equals("orgid")&&!field.getName().equals("unit")&&
                        !field.getName().equals("calccurrency1")&&!field.getName().equals("period")){
                    // 合计列不需要做处理，用空值占位
                    if (field.getName().equals("sumlevel")) {
                        selectField.add("2 as sumlevel");
                    }
                    else if(field.getName().equals("order_str"))
                    {
                        // '33' sorts after the '2' used by detail and subtotal rows in the final
                        // orderBy.
                        selectField.add( "'33' as order_str");

                    } else
                    {
                        selectField.add("NULL as " + field.getName());
                    }
                }else{
                    selectField.add(field.getName());
                }
            }
        }
        return ds.select(String.join(",", selectField));
    }

    /**
     * Final projection that divides amounts by unit; the combined category uses SELECT_FIELD30 and
     * the others SELECT_FIELD32.
     */
    private DataSet getUnitSet(DataSet dataset, CapitalSumParam param) {

        if(CategoryEnum.CASHANDBANK.getValue().intValue() == param.getCategory())
        {
            dataset=dataset.select(SELECT_FIELD30);
        }
        else
        {
            dataset=dataset.select(SELECT_FIELD32);
        }
        return dataset;
    }

    /**
     * Null for a null or empty org list, so the caller then adds no bank ids.
     */
    private List<Long> getAcctIdsByOrgs(List<Long> orgs) {
        // 组织为空时返回null
        if (orgs != null && orgs.size() > 0) {
            return AccountBankHelper.getAcctBankByOrg(orgs);
        }
        return null;
    }

    /**
     * Cash rows for the CASH and CASHANDBANK categories; null for bank only. In period mode it
     * collects the periods of the chosen type from periodFrom to periodTo, inclusive at both ends,
     * and keeps orgs whose period type matches; date mode keeps every org.
     */
    private DataSet getRptListDataSet(CapitalSumParam param) {


        List<Long> orgLists = OrgHelper.getIdList(param.getOrgs());
        List<Long> orgList = new ArrayList<>();
        List<Long> periodParamList = new ArrayList<>();
        List<DynamicObject> prdObjectList = new ArrayList<>();

        // periodType is set only in period mode by getCapitalSumParam.
        if(param.getPeriodType()!=null)
        {
            long periodTypeId = param.getPeriodType().getLong("id");
            DynamicObjectCollection periodList = PeriodHelper.getPeriodList(periodTypeId);
            for (int k = 0; k < periodList.size(); k++) {
            // Compared against param's current periodFrom, which is why query resets it before the
            // combined period merge.
            if((PeriodHelper.after(periodList.get(k), param.getPeriodFrom())
                          || PeriodHelper.equal(periodList.get(k), param.getPeriodFrom()))
                  && (PeriodHelper.before(periodList.get(k), param.getPeriodTo())
                             || PeriodHelper.equal(periodList.get(k), param.getPeriodTo()))){
                periodParamList.add(periodList.get(k).getLong("id"));
                prdObjectList.add(periodList.get(k));
            }
            }
            // Orgs whose period type differs from the chosen one are left out of period queries.
            for(int i = 0; i < orgLists.size(); i++){
                long prdTypeId = PeriodHelper.getPeriodTypeId(orgLists.get(i));
                if(prdTypeId == periodTypeId){
                    orgList.add(orgLists.get(i));
                }
            }
        }
        else
        {
            orgList=orgLists;
        }

        Date dateFrom = param.getDateFrom();
        Date dateTo = param.getDateTo();
        List<Long> currencyList = OrgHelper.getIdList(param.getCurrencys());
        List<Long> bankList = new ArrayList<>();
        // Bank ids from the selection, or the banks of the orgs' accounts when no bank was chosen.
        if (param.getBanks() != null) {
            bankList = OrgHelper.getIdList(param.getBanks());
        } else {

            // 如果银行为空，则查询账户所属银行的数据
            List<Long> acctList = getAcctIdsByOrgs(orgList);
            if (acctList != null && acctList.size() > 0) {
                Set<Long> bankIdSet = AccountBankHelper.getBanks("bd_accountbanks",acctList);
                bankList.addAll(bankIdSet);
            }
        }
        List<Long> acctpropList = new ArrayList<>();
        // With no purpose selection, every purpose id is used.
        if (param.getAccountPropertys() != null) {
            acctpropList = OrgHelper.getIdList(param.getAccountPropertys());
        } else {
            // 如果账户用途数据为空，则查询其所有账户用途数据
            DynamicObjectCollection acctPurposes = QueryServiceHelper.query("bd_acctpurpose", "id", null);
            for (DynamicObject acctPurpose : acctPurposes) {
                acctpropList.add(acctPurpose.getLong("id"));
            }
        }
        boolean iscloseshow = param.getShowCloseAcct();
        String unit = param.getStatisticUnit();

        //仅现金/收支汇总查询现金数据
        if (CategoryEnum.CASH.getValue().intValue() != param.getCategory() && CategoryEnum.CASHANDBANK.getValue().intValue() != param.getCategory()) {
            return null;
        }
        //按天查询
        if (TimeTypeEnum.BYDATE.getValue().intValue() == param.getTimeType()) {
            // Date mode uses the full org list; it matches orgList since periodType is null in
            // date mode.
            DataSet daySet = getDaySet(orgLists, dateFrom, dateTo, currencyList, acctpropList, bankList,
                    "cashacct", iscloseshow, unit,param);
            return daySet;
        }
        //按期间查询
        DataSet cashDataSet = getPeriodSet(orgList, periodParamList,prdObjectList, currencyList, acctpropList, bankList,
                "cashacct", iscloseshow, unit,param);
        return cashDataSet;
    }

    /**
     * Day cash rows per org. For each org it picks the period whose opening balance applies, reads
     * opening balances and movements per cash account and currency, full-joins them and computes
     * daybalance. Orgs without a start period, or whose range ends before it, add no rows.
     */
    private DataSet getDaySet(List<Long> orgList, Date dateFrom, Date dateTo, List<Long> currencyIds,
            List<Long> acctpropIds, List<Long> bankIds, String acctType, boolean iscloseshow, String unit,CapitalSumParam param) {
        DataSet daySet = null;

        // 因不同组织启用帐期不一致，需按组织循环查询
        for (int i = 0; i < orgList.size(); i++) {
            List<Long> orgId = new ArrayList<Long>();
            orgId.add(orgList.get(i));
            // Init info per org; start and current periods can differ between orgs, hence the
            // loop.
            DynamicObject initObj = PeriodHelper.getCasInitInfo(orgList.get(i));
            DynamicObject beginPeriod = initObj.getDynamicObject("startperiod");
            DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
            DynamicObject startPeriod = PeriodHelper.getPeriodByDate(orgList.get(i), dateFrom);
            DynamicObject findPeriod = null;
            boolean dateFromChg = false;

            // 1.查询日期都小于启用帐期开始日期
            if (beginPeriod != null) {
                Date initDate = beginPeriod.getDate("begindate");
                Date curEndDate = currentPeriod.getDate("enddate");
                // An org is skipped when dateTo is before its start period begins. Otherwise the
                // opening period is the current one when dateFrom is past its end, the period
                // containing dateFrom when dateFrom is after the start period's begin date, or the
                // start period itself, with dateFromChg set, when dateFrom is on or before that
                // date.
                if (DateUtils.getDataFormat(dateTo, true).compareTo(initDate) >= 0) {
                    // 2.查询日期大于当前期间
                    if (DateUtils.getDataFormat(dateFrom, true).compareTo(curEndDate) > 0) {
                        findPeriod = currentPeriod;
                        dateFromChg = false;
                    } else if ((DateUtils.getDataFormat(dateFrom, true).compareTo(initDate) >= 0
                            && (DateUtils.getDataFormat(dateFrom, true).compareTo(initDate)) != 0)
                            || (DateUtils.getDataFormat(dateTo, true).compareTo(initDate) <= 0
                                    && DateUtils.getDataFormat(dateTo, true).compareTo(initDate) != 0)) {
                        // 3.查询日期都大于启用帐期开始日期 ||查询日期都小于前期间结束日期
                        if (DateUtils.getDataFormat(dateFrom, true).compareTo(initDate) > 0
                                || DateUtils.getDataFormat(dateFrom, true).compareTo(initDate) == 0) {
                            findPeriod = startPeriod;
                            dateFromChg = false;
                        }
                    } else {
                        // 4.查询日期的开始日期小于启用帐期开始日期
                        findPeriod = beginPeriod;
                        dateFromChg = true;
                    }
                }
                DataSet dayAgainSet = null;
                if (findPeriod != null) {
                    // 期间的开始时间
                    QFilter[] periodFilters = {new QFilter("id", "=", findPeriod.get("id"))};
                    DynamicObject periodObj = QueryServiceHelper.queryOne("bd_period", "id, periodyear, periodnumber, begindate, enddate",
                            periodFilters);
                    // Falls back to the current time when the period cannot be read.
                    Date startDate = new Date();
                    if (periodObj != null) {
                        startDate = periodObj.getDate("begindate");
                    }
                    startDate = DateUtils.getDataFormat(startDate, true);
                    dateFrom = DateUtils.getDataFormat(dateFrom, true);

                    // 如果取期初，则查询期间的期初金额到查询结束日期的数据；否则，查询查询日期之间的数据
                    Date dateFromDC = new Date();
                    // When dateFromChg is set, movements are taken from the start period's begin
                    // date, because dateFrom lies before it.
                    if (dateFromChg) {
                        dateFromDC = DateUtils.getDataFormat(startDate, true);
                    } else {
                        dateFromDC = DateUtils.getDataFormat(dateFrom, true);
                    }
                    // Movement end bound computed with getNextDay and 1, where the bank filters
                    // use 0.
                    Date dateToDC = DateUtils.getDataFormat(DateUtils.getNextDay(dateTo, 1), true);

                    // 期间的查询需要先获取期间的信息
                    List<Long> periodIds = new ArrayList<Long>();
                    periodIds.add(findPeriod.getLong("id"));

                    DataSet dayStartSet = null;
                    DataSet dayDCSet = null;
                    List<Long> acctIds = param.getAccountcashs()==null?null: OrgHelper.getIdList(param.getAccountcashs());
                    // Only "cashacct" is handled; for other types dayStartSet stays null and the
                    // org adds no rows.
                    if (acctType.trim().equals("cashacct")) {
                        // 现金期初是按现金账户、币别查询
                        dayStartSet =
                                CapitalSumSet.getCashDayStart(orgId, periodIds, currencyIds, startDate, dateFrom, acctpropIds, iscloseshow, "1", acctIds);

                        // 获取区间的借贷数据
                        dayDCSet = CapitalSumSet.getCashDayDC(orgId, currencyIds, dateFromDC, dateToDC, acctpropIds, iscloseshow, 1, acctIds);
                    }
                    if (dayStartSet != null) {
                        // Full join so accounts with only an opening balance or only movements
                        // still appear.
                        DataSet dayPreSet = dayStartSet.join(dayDCSet, JoinType.FULL)
                                .on("s_orgid", "d_orgid")
                                .on("s_accountcash", "d_accountcash")
                                .on("s_accountbank", "d_accountbank")
                                .on("s_currencyid", "d_currencyid")
                                .select(new String[] {"s_period", "s_orgid", "s_accountcash","s_accountbank","s_currencyid", "s_daystart"},
                                        new String[] {"d_debitamount", "d_creditamount", "d_period", "d_orgid", "d_accountcash","d_accountbank", "d_accountnumber", "d_currencyid", "d_bankid"})
                                .finish();
                        // Nulls become 0 before the balance arithmetic below.
                        dayPreSet = dayPreSet.select(new String[] {"s_period", "s_orgid", "s_accountcash","s_accountbank","s_currencyid", "case when s_daystart = null then 0 else s_daystart end as s_daystart",
                                "case when d_debitamount = null then 0 else d_debitamount end as d_debitamount","case when d_creditamount = null then 0 else d_creditamount end as d_creditamount",
                                "d_period", "d_orgid","d_accountcash", "d_accountbank", "d_accountnumber", "d_currencyid", "d_bankid"});


                        // Coalesces s_ and d_ keys and computes daybalance = daystart + debit -
                        // credit. Example: opening 1000, debit 300, credit 120 give 1180. acctname
                        // takes the account id here and is replaced by the cash account name
                        // later.
                        dayAgainSet = dayPreSet.select(
                                new String[] {"case when s_period = null then d_period else s_period end as period","case when s_orgid = null then d_orgid else s_orgid end as orgid", "case when s_accountcash = null then d_accountcash else s_accountcash end as accountcash"
                                ,"case when s_accountbank = null then d_accountbank else s_accountbank end as accountbank"
                                ,"case when s_accountbank = null then d_accountbank else s_accountbank end as acctname"
                                ,"d_accountnumber as accountnumber"
                                , "case when s_currencyid = null then d_currencyid else s_currencyid end as currencyid"
                                , "d_bankid as bankid","s_daystart as daystart"
                                ,"d_debitamount as daydebitamount"
                                ,"d_creditamount as daycreditamount"
                                , "(s_daystart + d_debitamount - d_creditamount) as daybalance"})
                                .addNullField(new String[] {"yearstart", "yearstartcalc", "monthstart","monthstartcalc",
                                        "debitamount", "debitamountcalc", "creditamount", "creditamountcalc","yeardebit"
                                        ,"yearcredit","monthbalance",
                                        "daystartcalc", "daydebitamountcalc", "daycreditamountcalc", "daybalancecalc"
                                        ,"yearstartcalc","monthstartcalc",
                                        "debitamountcalc", "creditamountcalc", "yeardebitcalc" ,"yearcreditcalc"
                                        ,"monthbalancecalc"})
                                .addField(unit, "unit");
                        // Fixed column order with nulls as 0 and the calculation currency id
                        // appended, matching what queryResultDataSet reads.
                        dayAgainSet=dayAgainSet.select(new String[]{"period", "orgid", "accountcash","accountbank","acctname","accountnumber","currencyid", "null as acctpurpose","null as acctstyle","null as accttype",
                                        "bankid","case when daystart = null then 0 else daystart end as daystart" , "case when daydebitamount = null then 0 else daydebitamount end as daydebitamount", "case when daycreditamount = null then 0 else daycreditamount end as daycreditamount",
                                  "case when daybalance = null then 0 else daybalance end as daybalance","case when yearstart = null then 0 else yearstart end as yearstart","case when monthstart = null then 0 else monthstart end as monthstart","case when debitamount = null then 0 else debitamount end as debitamount","case when creditamount = null then 0 else creditamount end as creditamount","case when yeardebit = null then 0 else yeardebit end as yeardebit","case when yearcredit = null then 0 else yearcredit end as yearcredit",
                                        "case when monthbalance = null then 0 else monthbalance end as monthbalance","daystartcalc",
                                        "daydebitamountcalc", "daycreditamountcalc",
                                        "daybalancecalc",  "yearstartcalc","monthstartcalc",  "debitamountcalc","creditamountcalc","yeardebitcalc","yearcreditcalc", "monthbalancecalc", "unit"})
                                .addField(param.getCalcCurrency().getString("id"), "calccurrency1");
                    }
                }
                // The first org with rows starts the result and later orgs are unioned onto it.
                if (daySet == null && dayAgainSet != null) {
                    daySet = dayAgainSet;
                } else if (dayAgainSet != null) {
                    daySet = daySet.union(dayAgainSet);
                }
            }
        }
        return daySet;
    }

    /**
     * Period cash rows per org and selected period. For each period it reads period amounts per
     * cash account and currency, picks a year-total helper by where the period stands against the
     * org's start and current periods, left-joins the year totals, and tags rows with that period.
     * Periods matching no case add no rows.
     */
    private DataSet getPeriodSet(List<Long> orgList, List<Long> periodIds,List<DynamicObject> prdObjectList, List<Long> currencyIds,
            List<Long> acctpropIds, List<Long> bankIds, String acctType, boolean iscloseshow, String unit,CapitalSumParam param) {
        DataSet periodCashSet = null;
        DynamicObject firstPeriod=null;
        for (int i = 0; i < orgList.size(); i++) {
            DynamicObject initObj = PeriodHelper.getCasInitInfo(orgList.get(i));
            List<Long> orgId = new ArrayList<Long>();
            orgId.add(orgList.get(i));
            DynamicObject beginPeriod = initObj.getDynamicObject("startperiod");
            DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
            List<Long> curPrdIds = new ArrayList<Long>();
            curPrdIds.add(currentPeriod.getLong("id"));
            DynamicObject prePeriod = null;
            List<Long> prePrdIds = new ArrayList<Long>();
            // A previous period exists only when the start and current periods differ.
            if(beginPeriod.getLong("id") != currentPeriod.getLong("id")){
                prePeriod = PeriodHelper.getPrevPeriod(currentPeriod.getLong("id"));
                prePrdIds.add(prePeriod.getLong("id"));
            }

            DataSet cashDataSet = null;
            List<Long> acctIds = param.getAccountcashs()==null?null:OrgHelper.getIdList(param.getAccountcashs());
            // Remembered so periodFrom can be restored after the loop sets it to each period.
            firstPeriod=prdObjectList.get(0);
            for(int j=0; j < prdObjectList.size(); j++){
                DataSet yearDataSet = null;
                List<Long> prdIds = new ArrayList<Long>();
                prdIds.add(prdObjectList.get(j).getLong("id"));
                // Period amounts for this one period, with cash accounts as rows.
                if (acctType.trim().equals("cashacct")) {
                    // 因现金期初按现金账户、币别查询，所以期初直接使用按现金账户、币别分组的年累计方法
                    cashDataSet = CapitalSumSet.getPeriodCash(orgId, prdIds, currencyIds, acctpropIds, iscloseshow,"1",acctIds);
                }
                // 开始期间、结束期间只有一个，即只有一个期间启用，则查询此期间的期初数据
                if ((PeriodHelper.equal(prdObjectList.get(j) , beginPeriod) && PeriodHelper.equal(beginPeriod, currentPeriod))) {

                    // Start and current period are the same one and equal this period: the year
                    // data comes from the initial values.
                    if (acctType.trim().equals("cashacct")) {
                        yearDataSet = CapitalSumSet.getCashYearInit(orgId, prdIds, currencyIds, acctpropIds, iscloseshow,acctIds);
                    }
                } else if ((!PeriodHelper.equal(beginPeriod, currentPeriod)) && (PeriodHelper.equal(prdObjectList.get(j), beginPeriod) || PeriodHelper.after(prdObjectList.get(j), beginPeriod))  && PeriodHelper.before(prdObjectList.get(j), currentPeriod)) {
                    // A closed period from the start up to before the current one: year data from
                    // final figures.
                    if (acctType.trim().equals("cashacct")) {
                        yearDataSet = CapitalSumSet.getCashYearFinal(orgId, prdIds, currencyIds, acctpropIds, iscloseshow,"1",acctIds);
                    }
                } else if(PeriodHelper.equal(prdObjectList.get(j) , currentPeriod) && !PeriodHelper.equal(beginPeriod, currentPeriod)){

                    // 按期间时，如果需要查询今年以前的数据，1期间的期初应为上年末期间的期末，所以上年末期间也应在prePrdIds中
                    if(prdObjectList.get(j).getInt("periodnumber") == 1){
                        // For period number 1 the previous-period entry is replaced by this period
                        // itself.
                        prePrdIds.remove(0);
                        prePrdIds.add(0, prdObjectList.get(j).getLong("id"));
                    }
                    if (acctType.trim().equals("cashacct")) {
                        // The current period, when it differs from the start one, uses the
                        // previous and current period ids.
                        yearDataSet = CapitalSumSet.getCashYearCurrent(orgId,prePrdIds, curPrdIds, currencyIds, acctpropIds,iscloseshow,"1",acctIds);
                    }
                }


                // Rows without a period in the year data take this period's id.
                String prdStr = "case when d_period = null then "+prdObjectList.get(j).getLong("id")+" else d_period end as d_period ";
                DataSet periodSet = null;
                if (yearDataSet != null) {
                    yearDataSet = yearDataSet.select(new String[]{prdStr, "d_yeardebit", "d_yearcredit", "d_orgid","d_accountcash", "d_accountbank", "d_accountnumber", "d_currencyid", "d_bankid"});
                    DataSet yearDataSetCopy=yearDataSet.copy();
                    yearDataSetCopy.print(true);
                    // Left join keeps cash rows without year data; their year totals become 0
                    // below.
                    periodSet = cashDataSet.join(yearDataSet, JoinType.LEFT)
                            .on("s_accountcash", "d_accountcash")
                            .on("s_orgid", "d_orgid")
                            .on("s_currencyid", "d_currencyid")
                            .select(new String[]{"s_period", "s_yearstart", "s_monthstart", "s_debitamount", "s_creditamount", "s_monthbalance", "s_orgid", "s_currencyid","s_accountcash"},
                                    new String[]{"d_period", "d_yeardebit", "d_yearcredit", "d_orgid", "d_accountcash", "d_currencyid"}).finish();
                    DataSet periodSetCopy=periodSet.copy();
                    periodSetCopy.print(true);
                    // Sets periodFrom to this period so the addField below tags rows with its id.
                    param.setPeriodFrom(prdObjectList.get(j));
                    periodSet = periodSet.select(new String[]{"case when s_orgid = null then d_orgid else s_orgid end as orgid","case when s_accountcash = null then d_accountcash else s_accountcash end as accountcash"
                            ,"null as accountbank","null as accountnumber"
                            ,"case when s_currencyid = null then d_currencyid else s_currencyid end as currencyid","null as bankid","null as daystart","null as daydebitamount","null as daycreditamount",
                            "null as daybalance","case when s_yearstart = null then 0 else s_yearstart end as yearstart","case when s_monthstart = null then 0 else s_monthstart end as monthstart",
                            "case when s_debitamount = null then 0 else s_debitamount end as debitamount","case when s_creditamount = null then 0 else s_creditamount end as creditamount",
                            "case when d_yeardebit = null then 0 else d_yeardebit end as yeardebit","case when d_yearcredit = null then 0 else d_yearcredit end as yearcredit",
                            "case when s_monthbalance = null then 0 else s_monthbalance end as monthbalance","null as daystartcalc",
                            "null as daydebitamountcalc", "null as daycreditamountcalc", "null as daybalancecalc",
                            "null as yearstartcalc","null as monthstartcalc", "null as debitamountcalc", "null as creditamountcalc", "null as yeardebitcalc" ,"null as yearcreditcalc", "null as monthbalancecalc","null as acctpurpose"
                    ,"null as acctstyle","null as accttype"}).addField(param.getStatisticUnit(), "unit").addField(param.getCalcCurrency().getString("id"), "calccurrency1").addField(param.getPeriodFrom().getString("id"), "period");
                    // The first period with rows starts the result and later ones are unioned onto
                    // it.
                    if(periodCashSet==null)
                    {
                        periodCashSet=periodSet;
                    }
                    else {
                        if (yearDataSet != null) {
                            periodCashSet = periodCashSet.union(periodSet);
                        }
                    }
                }
            }
        }
        // Restores the first selected period so later readers of periodFrom see the start of the
        // span.
        param.setPeriodFrom(firstPeriod);
        return periodCashSet;
    }

    /**
     * Keeps the first row for each org, account, currency and, in period mode, period; the key set
     * lives only for this call.
     */
    private DataSet removeDuplicate(DataSet ds, CapitalSumParam param) {
        HashSet<ComboKey> comboKeySet = new HashSet<>();
        return DataSetUtil.filterDataSet(ds, row -> {
            Long orgId = row.getLong("orgid");
            Long accountId = null;
            // Cash and combined categories key on accountcash, bank only on accountbank.
            if (isQueryCash(param)) {
                accountId = row.getLong("accountcash");
            } else {
                accountId = row.getLong("accountbank");
            }
            Long periodId = null;
            if (isByPeriod(param)) {
                periodId = row.getLong("period");
            }
            Long currencyId = row.getLong("currencyid");
            ComboKey comboKey = new ComboKey(new Object[]{orgId, periodId, accountId, currencyId});

            // A repeated key drops the row; the first occurrence wins.
            if (comboKeySet.contains(comboKey)) {
                return Boolean.FALSE;
            }
            comboKeySet.add(comboKey);
            return Boolean.TRUE;
        });
    }

    /**
     * True for cash and for the combined category, so both dedupe on cash accounts.
     */
    private boolean isQueryCash(CapitalSumParam queryParam) {
        if (CategoryEnum.CASH.getValue().intValue() == queryParam.getCategory()) {
            return true;
        }
        if (CategoryEnum.CASHANDBANK.getValue().intValue() == queryParam.getCategory()) {
            return true;
        }
        return false;
    }


    private boolean isByPeriod(CapitalSumParam queryParam) {
        return TimeTypeEnum.BYPERIOD.getValue().intValue() == queryParam.getTimeType();
    }

    /**
     * Reads the report filter into a CapitalSumParam. Currencies default to every bd_currency row
     * when none is chosen. Period fields are set only in period mode, and a periodTo before
     * periodFrom returns null so query yields an empty result.
     */
    public static CapitalSumParam getCapitalSumParam(ReportQueryParam queryParam) {
        // 查询条件
        FilterInfo filterInfo = queryParam.getFilter();
        // 查询参数条件
        CapitalSumParam param = new CapitalSumParam();

        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("org");
        param.setAccountcashs(filterInfo.getDynamicObjectCollection("filter_accountcash"));
        param.setBankaccounts(filterInfo.getDynamicObjectCollection("filter_bankaccountnumber"));
        int category = filterInfo.getInt("category");
        Date dateFrom = filterInfo.getDate("datefrom");
        Date dateTo = filterInfo.getDate("dateto");
        int timeType = filterInfo.getInt("timetype"); // 时间类型
        DynamicObjectCollection banks = filterInfo.getDynamicObjectCollection("bank");
        DynamicObjectCollection accountPropertys = filterInfo.getDynamicObjectCollection("accountproperty");
        DynamicObjectCollection currencys = filterInfo.getDynamicObjectCollection("currency");
        // An empty currency choice is replaced by all currencies, so the currency filters are
        // never given an empty list from here.
        if (EmptyUtil.isEmpty(currencys)) {
            currencys = QueryServiceHelper.query("bd_currency", "id", null);
        }
        int selDimension = filterInfo.getInt("seldimension");
        String statisticUnit = filterInfo.getString("statisticunit"); // 统计单位
        DynamicObject exrateTable = filterInfo.getDynamicObject("exratetable"); // 汇率表
        DynamicObject calcCurrency = filterInfo.getDynamicObject("calccurrency"); // 计算币别
        boolean notShowZero = filterInfo.getBoolean("notshowzero");
        boolean showCloseAcct = filterInfo.getBoolean("showcloseacct");
        //转换为参数实体
        param.setOrgs(orgs);
        //资金类型
        param.setCategory(category);
        //查询类型
        param.setTimeType(timeType);
        //为按期间查询
        if(TimeTypeEnum.BYPERIOD.getValue().intValue() == param.getTimeType())
        {
            DynamicObject prdType = filterInfo.getDynamicObject("periodtype");
            DynamicObject prdFrom = filterInfo.getDynamicObject("periodfrom");
            DynamicObject prdTo   = filterInfo.getDynamicObject("periodto");
            // An inverted period range stops here before any other field is set.
            if(PeriodHelper.before(prdTo, prdFrom)){
                return null;
            }
            param.setPeriodType(prdType);
            param.setPeriodFrom(prdFrom);
            param.setPeriodTo(prdTo);
        }
        param.setDateFrom(dateFrom);
        param.setDateTo(dateTo);
        param.setBanks(banks);
        param.setAccountPropertys(accountPropertys);
        param.setCurrencys(currencys);
        // 维度
        param.setSelDimension(selDimension);
        //统计单位
        param.setStatisticUnit(statisticUnit);
        //汇率表
        param.setExrateTable(exrateTable);
        //计算币别
        param.setCalcCurrency(calcCurrency);
        //不显示零发生额
        param.setNotShowZero(notShowZero);
        //包含停用账号
        param.setShowCloseAcct(showCloseAcct);
        return param;
    }

    /**
     * Row meta for the empty result returned by query.
     */
    protected RowMeta getRowMeta() {
        List<Field> field = getRowMetaField();
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Algo key of class name, a dot and the method name, for example the class name followed by
     * ".query".
     */
    protected String getAlgoKey(String methodName) {
        return getClass().getName() + "." + methodName;
    }

    /**
     * Thirty-one columns for the empty result; sumlevel, capitaltype and period are not among
     * them, which is why query returns the empty set before filtering.
     */
    protected List<Field> getRowMetaField() {
        List<Field> field = new ArrayList<>(34);
        field.add(new Field("orgid", DataType.LongType));
        field.add(new Field("accountcash", DataType.LongType));
        field.add(new Field("accountbank", DataType.LongType));
        field.add(new Field("accountnumber", DataType.StringType));
        field.add(new Field("currencyid", DataType.LongType));
        field.add(new Field("calccurrency", DataType.LongType));
        field.add(new Field("bankid", DataType.LongType));
        field.add(new Field("daystart", DataType.BigDecimalType));
        field.add(new Field("daydebitamount", DataType.BigDecimalType));
        field.add(new Field("daycreditamount", DataType.BigDecimalType));
        field.add(new Field("daybalance", DataType.BigDecimalType));
        field.add(new Field("yearstart", DataType.BigDecimalType));
        field.add(new Field("monthstart",DataType.BigDecimalType));
        field.add(new Field("debitamount", DataType.BigDecimalType));
        field.add(new Field("creditamount", DataType.BigDecimalType));
        field.add(new Field("yeardebit", DataType.BigDecimalType));
        field.add(new Field("yearcredit",DataType.BigDecimalType));
        field.add(new Field("monthbalance",DataType.BigDecimalType));
        field.add(new Field("daystartcalc", DataType.BigDecimalType));
        field.add(new Field("daydebitamountcalc", DataType.BigDecimalType));
        field.add(new Field("daycreditamountcalc", DataType.BigDecimalType));
        field.add(new Field("daybalancecalc", DataType.BigDecimalType));
        field.add(new Field("yearstartcalc", DataType.BigDecimalType));
        field.add(new Field("monthstartcalc", DataType.BigDecimalType));
        field.add(new Field("debitamountcalc", DataType.BigDecimalType));
        field.add(new Field("creditamountcalc", DataType.BigDecimalType));
        field.add(new Field("yeardebitcalc", DataType.BigDecimalType));
        field.add(new Field("yearcreditcalc", DataType.BigDecimalType));
        field.add(new Field("monthbalancecalc", DataType.BigDecimalType));
        field.add(new Field("unit", DataType.BigDecimalType));
        field.add(new Field("level", DataType.BigDecimalType));
        return field;
    }
}
