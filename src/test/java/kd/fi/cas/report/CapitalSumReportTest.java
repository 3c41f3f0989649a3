/*
 * Drives the capital summary report form through the test host on the demo data. It covers how the
 * filter form reacts to time type, category, dimension and date changes, and what each picker
 * offers. It also covers the checks that block a query and the columns each mode shows. Finally it
 * checks bank, cash and combined figures by date range and by period, along with the grouping,
 * filtering, unit, currency and zero-row options.
 */
package kd.fi.cas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.ReportHost;

/** The capital summary, on the demo data. */
class CapitalSumReportTest extends ReportTestSupport {

    private static final String FORM = "cas_capitalsumrpt";
    /**
     * The headquarters basic account, which has CNY and USD rows that many assertions look up by
     * name and currency id.
     */
    private static final String BASIC = "总部工行基本户";

    // ------------------------------------------------------------------ the filter form

    @Test
    void formOpensWithDefaultsAndReactsToItsFields() {
        // The form opens in date mode with org, period type, exchange-rate table and report
        // currency at id 1, periods at 202612, and the date range starting 2026-12-01. In this
        // mode the period fields are hidden and dateto is required.
        ReportHost host = open(FORM);
        assertEquals(List.of(1L), ids(host.model().getValue("org")));
        assertEquals(List.of(1L), ids(host.model().getValue("periodtype")));
        assertEquals(List.of(202612L), ids(host.model().getValue("periodfrom")));
        assertEquals(List.of(202612L), ids(host.model().getValue("periodto")));
        assertEquals("2026-12-01", kd.bos.algo.Values.text(host.model().getValue("datefrom")));
        assertEquals(List.of(1L), ids(host.model().getValue("calccurrency")));
        assertEquals(List.of(1L), ids(host.model().getValue("exratetable")));
        assertFalse(host.view().isVisible("periodfrom"));
        assertTrue(host.view().getControl("dateto").isMustInput());

        // Time type 1 switches to period mode, which hides the dates and makes periodfrom
        // required.
        host.set("timetype", "1");
        assertFalse(host.view().isVisible("datefrom"));
        assertTrue(host.view().getControl("periodfrom").isMustInput());

        // Choosing cash (category 1) puts seldimension back to "1", even though it was just set to
        // 2. It also fixes accountproperty to a single id, locks that field, and hides the bank
        // account picker.
        host.set("seldimension", "2").set("category", "1");
        assertEquals("1", host.model().getValue("seldimension"));
        assertEquals(List.of(183705600155241472L), ids(host.model().getValue("accountproperty")));
        assertFalse(host.view().isEnabled("accountproperty"));
        assertFalse(host.view().isVisible("filter_bankaccountnumber"));
        // Switching to bank (category 2) clears the locked account property and hides the cash
        // account picker.
        host.set("category", "2");
        assertTrue(ids(host.model().getValue("accountproperty")).isEmpty());
        assertFalse(host.view().isVisible("filter_accountcash"));

        // Clearing the period type clears periodfrom, and opening the period picker without a
        // period type is cancelled with a tip.
        host.set("periodtype", "");
        assertNull(host.model().getValue("periodfrom"));
        assertTrue(host.pick("periodfrom").cancelled);
        assertEquals(List.of("请选择期间类型！"), host.view().getTips());

        // The two dates keep datefrom no later than dateto. A later datefrom drags dateto to the
        // same day, and an earlier dateto drags datefrom back to it.
        host.set("datefrom", "2027-01-05");
        assertEquals("2027-01-05", kd.bos.algo.Values.text(host.model().getValue("dateto")));
        host.set("dateto", "2026-12-20");
        assertEquals("2026-12-20", kd.bos.algo.Values.text(host.model().getValue("datefrom")));
    }

    @Test
    void orgChangeBringsTheInitialisedPeriodsAndClearsAccounts() {
        // Because settings apply in order, setting org=2 last clears the bank account and replaces
        // periodfrom 202601 with 202612. It also hides the period type.
        ReportHost host = open(FORM, "filter_bankaccountnumber=101", "periodfrom=202601", "org=2");
        assertNull(host.model().getValue("filter_bankaccountnumber"));
        assertEquals(List.of(202612L), ids(host.model().getValue("periodfrom")));
        assertFalse(host.view().isVisible("periodtype"));
    }

    @Test
    void pickersOfferWhatTheirListenersAllow() {
        // With both orgs chosen, the account pickers offer both orgs' accounts. Choosing bank as
        // the category drops bank 4, and periods range from 202510 to 202612.
        ReportHost host = open(FORM, "org=1,2");
        assertEquals(List.of(1L, 2L), offered(host, "org"));
        assertEquals(List.of(101L, 102L, 103L, 201L, 202L), offered(host, "filter_bankaccountnumber"));
        assertEquals(List.of(501L, 502L, 503L, 601L), offered(host, "filter_accountcash"));
        assertEquals(List.of(1L, 2L, 4L), offered(host, "bank"));
        assertEquals(List.of(1L, 2L), offered(open(FORM, "org=1,2", "category=2"), "bank"));
        assertEquals(List.of(1L), offered(host, "periodtype"));
        List<Long> periods = offered(host, "periodto");
        assertEquals(202510L, periods.get(0));
        assertEquals(202612L, periods.get(periods.size() - 1));
        assertEquals(List.of(1L, 2L), offered(open(FORM, "category=1"), "currency"));
        // With no org chosen, the period type picker offers nothing.
        assertEquals(List.of(), offered(open(FORM, "org="), "periodtype"));
    }

    @Test
    void eachCheckShowsItsTipAndStopsTheQuery() throws Throwable {
        // Each case gives the expected tip followed by the settings that should trigger it. The
        // last case asks for HKD (currency 3) while exchange-rate table 2 has no HKD rate.
        String[][] cases = {
                {"使用组织条件不能为空！", "org="},
                {"查询方式不能为空！", "timetype="},
                {"开始期间不能为空！", "timetype=1", "periodfrom="},
                {"结束期间不能为空！", "timetype=1", "periodto="},
                {"结束期间不能小于开始期间！", "timetype=1", "periodfrom=202601", "periodto=202512"},
                {"开始日期不能为空！", "datefrom="},
                {"结束日期不能为空！", "dateto="},
                {"汇率表条件不能为空！", "exratetable="},
                {"报告币别条件不能为空！", "calccurrency="},
                {"为了能计算数据准确，统计无误！请维护汇率表港币汇率！", "exratetable=2", "currency=1,2,3"}};
        for (String[] c : cases) {
            ReportHost host = open(FORM, Arrays.copyOfRange(c, 1, c.length));
            assertFalse(host.query().verified, c[0]);
            assertEquals(List.of(c[0]), host.view().getTips());
        }
    }

    @Test
    void columnsFollowTheTimeTypeAndCategory() throws Throwable {
        // Date mode shows day columns and period mode shows year and month columns. Cash alone
        // shows accountcash, bank alone shows neither accountcash nor capitaltype, and both
        // categories together show capitaltype without accountcash.
        List<String> byDate = columnKeys(query(FORM, "category=1"));
        assertTrue(byDate.contains("daystart3"));
        assertFalse(byDate.contains("yearstart3"));
        assertFalse(byDate.contains("period"));
        assertFalse(byDate.contains("capitaltype"));
        assertFalse(byDate.contains("accountbank"));
        assertTrue(byDate.contains("accountcash"));
        List<String> byPeriod = columnKeys(query(FORM, "category=1", "timetype=1"));
        assertTrue(byPeriod.containsAll(List.of("period", "yearstart3", "monthbalance3", "level")));
        assertFalse(byPeriod.contains("daystart3"));
        assertFalse(byPeriod.contains("capitaltype"));
        List<String> bank = columnKeys(query(FORM, "category=2"));
        assertFalse(bank.contains("accountcash"));
        assertFalse(bank.contains("capitaltype"));
        List<String> both = columnKeys(query(FORM));
        assertTrue(both.contains("capitaltype"));
        assertFalse(both.contains("accountcash"));
    }

    // ------------------------------------------------------------------ bank

    @Test
    void bankByDateShowsOpeningMovementsAndClosingPerAccountAndCurrency() throws Throwable {
        // The opening balance plus debits minus credits gives the closing balance: 698000.25 +
        // 75000 - 25000 = 748000.25.
        ReportHost.Result result = query(FORM, "category=2");
        Map<String, Object> cny = row(result, "accountbank", BASIC, "currencyid", "1");
        assertAmount("698000.25", cny.get("daystart"));
        assertAmount("75000", cny.get("daydebitamount"));
        assertAmount("25000", cny.get("daycreditamount"));
        assertAmount("748000.25", cny.get("daybalance"));
        assertAmount("159750", row(result, "accountbank", BASIC, "currencyid", "2").get("daybalancecalc"));
        assertEquals(3, rows(result, "sumlevel", "0").size());
        // With one org, the org's 合计 and the grand 总计 carry the same 1157750.25.
        assertAmount("1157750.25", row(result, "accountnumber", "合计").get("daybalancecalc"));
        assertAmount("1157750.25", row(result, "acctname", "总计").get("daybalancecalc"));
        // A December 2025 date range converts the USD opening balance at that range's rate, giving
        // 141000.
        ReportHost.Result lastYear = query(FORM, "category=2", "datefrom=2025-12-01", "dateto=2025-12-16");
        assertAmount("141000", row(lastYear, "accountbank", BASIC, "currencyid", "2").get("daystartcalc"));
    }

    @Test
    void bankByPeriodAcrossAYearEndStartsTheNewYearFromTheClosingBalance() throws Throwable {
        // Across 202512 and 202601, there is one row per account, currency and period, and one 合计
        // per period.
        ReportHost.Result result = query(FORM, "category=2", "timetype=1", "periodfrom=202512", "periodto=202601");
        Map<String, Object> december = row(result, "accountbank", BASIC, "currencyid", "1", "period", "202512");
        // December's month figures work out as 575000 + 80000 - 30000 = 625000, and its year
        // figures as 0 + 700000 - 75000 = 625000.
        assertAmount("0", december.get("yearstart"));
        assertAmount("575000", december.get("monthstart"));
        assertAmount("80000", december.get("debitamount"));
        assertAmount("30000", december.get("creditamount"));
        assertAmount("700000", december.get("yeardebit"));
        assertAmount("75000", december.get("yearcredit"));
        assertAmount("625000", december.get("monthbalance"));
        Map<String, Object> january = row(result, "accountbank", BASIC, "currencyid", "1", "period", "202601");
        // January starts the year from December's closing balance of 625000. Reaching 595000 after
        // 60000 of debits implies 90000 of year credits.
        assertAmount("625000", january.get("yearstart"));
        assertAmount("60000", january.get("yeardebit"));
        assertAmount("595000", january.get("monthbalance"));
        assertEquals(2, rows(result, "accountnumber", "合计").size());

        // The default single period 202612 closes at 748000.25, the same as the date-mode balance.
        // Starting from 625000 with 320000.25 of debits implies 197000 of year credits.
        Map<String, Object> one = row(query(FORM, "category=2", "timetype=1"), "accountbank", BASIC, "currencyid", "1");
        assertAmount("625000", one.get("yearstart"));
        assertAmount("320000.25", one.get("yeardebit"));
        assertAmount("748000.25", one.get("monthbalance"));
        ReportHost.Result lastYear = query(FORM, "category=2", "timetype=1", "periodfrom=202512", "periodto=202512");
        // The USD closing balance for 202512 converts to 162150, the figure the daily report shows
        // for a 2025 date.
        assertAmount("162150", row(lastYear, "accountbank", BASIC, "currencyid", "2").get("monthbalancecalc"));
    }

    // ------------------------------------------------------------------ cash

    @Test
    void cashByDateShowsOpeningMovementsAndClosingPerCashAccount() throws Throwable {
        ReportHost.Result result = query(FORM, "category=1");
        Map<String, Object> cny = row(result, "acctname", "总部人民币现金");
        // The cash account's balance works out as 16000 + 4500.5 - 1900 = 18600.5. The old cash
        // account gets no row.
        assertAmount("16000", cny.get("daystart"));
        assertAmount("4500.5", cny.get("daydebitamount"));
        assertAmount("1900", cny.get("daycreditamount"));
        assertAmount("18600.5", cny.get("daybalance"));
        assertAmount("18460", row(result, "acctname", "总部美元现金").get("daybalancecalc"));
        assertTrue(rows(result, "acctname", "总部旧现金户").isEmpty());
        assertAmount("37060.5", row(result, "acctname", "总计").get("daybalancecalc"));
        // Org 2 has no cash in October 2026, so the query returns no rows at all, not even totals.
        assertEquals(List.of(), query(FORM, "org=2", "category=1", "datefrom=2026-10-01", "dateto=2026-10-31").rows);
    }

    @Test
    void cashByPeriodShowsYearAndMonthFigures() throws Throwable {
        ReportHost.Result result = query(FORM, "category=1", "timetype=1", "periodfrom=202512", "periodto=202601");
        Map<String, Object> december = row(result, "acctname", "总部人民币现金", "period", "202512");
        // December's month figures work out as 16000 + 1500 - 800 = 16700, and its year figures as
        // 0 + 23500 - 6800 = 16700. January's year start carries the 16700 forward.
        assertAmount("0", december.get("yearstart"));
        assertAmount("16000", december.get("monthstart"));
        assertAmount("1500", december.get("debitamount"));
        assertAmount("800", december.get("creditamount"));
        assertAmount("23500", december.get("yeardebit"));
        assertAmount("6800", december.get("yearcredit"));
        assertAmount("16700", december.get("monthbalance"));
        Map<String, Object> january = row(result, "acctname", "总部人民币现金", "period", "202601");
        assertAmount("16700", january.get("yearstart"));
        assertAmount("18500", january.get("monthbalance"));
        assertAmount("17750", row(result, "acctname", "总部美元现金", "period", "202601").get("yearstartcalc"));
    }

    // ------------------------------------------------------------------ cash and bank

    @Test
    void cashAndBankAddUpToOneTotalPerOrg() throws Throwable {
        ReportHost.Result byDate = query(FORM);
        // The bank and cash subtotals add up to the org total: 1157750.25 + 37060.5 = 1194810.75.
        assertAmount("1157750.25", row(byDate, "capitaltype", "银行存款小计").get("daybalancecalc"));
        assertAmount("37060.5", row(byDate, "capitaltype", "现金小计").get("daybalancecalc"));
        assertAmount("1194810.75", row(byDate, "capitaltype", "合计").get("daybalancecalc"));
        assertAmount("1194810.75", row(byDate, "acctname", "总计").get("daybalancecalc"));

        // Two orgs over 202611 and 202612 give four 合计 rows, one per org and period. Each must
        // equal the sum of its own detail rows, matched by orgid and period as text.
        ReportHost.Result byPeriod = query(FORM, "org=1,2", "timetype=1", "periodfrom=202611");
        List<Map<String, Object>> totals = rows(byPeriod, "capitaltype", "合计");
        assertEquals(4, totals.size());
        for (Map<String, Object> total : totals) {
            List<Map<String, Object>> details = rows(byPeriod, "sumlevel", "0", "orgid", kd.bos.algo.Values.text(total.get("orgid")),
                    "period", kd.bos.algo.Values.text(total.get("period")));
            assertAmount(sum(details, "monthbalancecalc").toPlainString(), total.get("monthbalancecalc"));
        }
        assertAmount("39430", row(byPeriod, "capitaltype", "现金小计", "orgid", "1", "period", "202611").get("monthbalancecalc"));

        // Org 2 has only bank rows here, yet it still gets a single 合计.
        ReportHost.Result noCash = query(FORM, "org=2", "datefrom=2026-10-01", "dateto=2026-10-31");
        assertEquals(3, rows(noCash, "capitaltype", "银行存款", "sumlevel", "0").size());
        assertEquals(1, rows(noCash, "capitaltype", "合计").size());
    }

    // ------------------------------------------------------------------ options

    @Test
    void bankAndAccountUseDimensionsAddSubtotals() throws Throwable {
        // Grouping by bank splits org 1 into 907750.25 + 250000 = 1157750.25. Grouping by account
        // use gives org 2 420000 + 177500 = 597500, and 1157750.25 + 597500 = 1755250.25 overall.
        ReportHost.Result byBank = query(FORM, "org=1,2", "category=2", "seldimension=2");
        assertAmount("907750.25", row(byBank, "orgid", "1", "bankid", "工商银行上海分行小计").get("daybalancecalc"));
        assertAmount("250000", row(byBank, "orgid", "1", "bankid", "集团财务公司小计").get("daybalancecalc"));
        assertAmount("1157750.25", row(byBank, "orgid", "1", "bankid", "合计").get("daybalancecalc"));
        ReportHost.Result byUse = query(FORM, "org=1,2", "category=2", "seldimension=3");
        assertAmount("420000", row(byUse, "orgid", "2", "acctpurpose", "结算户小计").get("daybalancecalc"));
        assertAmount("177500", row(byUse, "orgid", "2", "acctpurpose", "专用户小计").get("daybalancecalc"));
        assertAmount("1755250.25", row(byUse, "acctname", "总计").get("daybalancecalc"));
        // Limiting to account property 2 leaves no settlement rows and one special-account
        // subtotal per org.
        ReportHost.Result oneUse = query(FORM, "org=1,2", "category=2", "seldimension=3", "accountproperty=2");
        assertTrue(rows(oneUse, "acctpurpose", "结算户").isEmpty());
        assertEquals(2, rows(oneUse, "acctpurpose", "专用户小计").size());
    }

    @Test
    void bankAccountAndCurrencyFiltersNarrowTheRows() throws Throwable {
        // Each filter narrows only its own kind of account. Picking bank account 102 still shows
        // both cash accounts, and picking cash account 502 still shows every bank row.
        assertEquals(List.of("总部财务公司户"), details(query(FORM, "bank=2"), "accountbank"));
        assertEquals(List.of("总部财务公司户", "总部人民币现金", "总部美元现金"),
                details(query(FORM, "filter_bankaccountnumber=102"), "accountbank"));
        assertEquals(List.of(BASIC, BASIC, "总部财务公司户", "总部美元现金"),
                details(query(FORM, "filter_accountcash=502"), "accountbank"));
        // With table 2 and currencies 1 and 2, seven detail rows remain in the order asserted, and
        // the USD basic balance converts to 157500 instead of 159750.
        ReportHost.Result currencies = query(FORM, "org=1,2", "exratetable=2", "currency=1,2");
        assertEquals(List.of(1L, 2L, 1L, 1L, 2L, 1L, 2L), details(currencies, "currencyid"));
        assertAmount("157500", row(currencies, "accountbank", BASIC, "currencyid", "2").get("daybalancecalc"));
    }

    @Test
    void unitCurrencyAndZeroOptionsShapeTheRows() throws Throwable {
        // In units of 10000 and in USD, the finance account's 25 converts to 3.521127, which is 25
        // divided by 7.1. The USD basic row shows 2.25.
        ReportHost.Result usd = query(FORM, "category=2", "statisticunit=10000", "calccurrency=2");
        Map<String, Object> fund = row(usd, "accountbank", "总部财务公司户");
        assertAmount("25", fund.get("daybalance"));
        assertAmount("3.521127", fund.get("daybalancecalc"));
        assertAmount("2.25", row(usd, "accountbank", BASIC, "currencyid", "2").get("daybalancecalc"));

        // Showing closed accounts brings back the old account, and hiding zero rows removes it
        // again while the three detail rows and the 1157750.25 total stay.
        assertEquals(1, rows(query(FORM, "category=2", "showcloseacct=true"), "accountbank", "总部工行旧户").size());
        ReportHost.Result nonZero = query(FORM, "category=2", "showcloseacct=true", "notshowzero=true");
        assertTrue(rows(nonZero, "accountbank", "总部工行旧户").isEmpty());
        assertEquals(3, rows(nonZero, "sumlevel", "0").size());
        assertAmount("1157750.25", row(nonZero, "accountnumber", "合计").get("daybalancecalc"));
    }
}
