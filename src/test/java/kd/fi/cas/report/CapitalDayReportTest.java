/*
 * Drives the daily capital report form through the test host on the demo data. It checks the
 * filter form's defaults and field reactions, which ids each picker offers, the tip each failed
 * check shows, and the figures of both query modes. In org mode, rows are grouped by using
 * company. In openorg mode, bank rows are grouped by the opening company. It also checks the
 * analysis-data export, which returns rows as positional arrays plus a list of column
 * descriptions.
 */
package kd.fi.cas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.ReportHost;

/** The daily capital report and its analysis data, on the demo data. */
class CapitalDayReportTest extends ReportTestSupport {

    private static final String FORM = "cas_capitaldayrpt";

    // ------------------------------------------------------------------ the filter form

    @Test
    void formOpensWithDefaultsAndSwitchesOrgType() {
        // On open, the company, the exchange-rate table and the report currency each default to id
        // 1, and the openorg field stays hidden while the query is by using company.
        ReportHost host = open(FORM);
        assertEquals(List.of(1L), ids(host.model().getValue("filter_company")));
        assertEquals(List.of(1L), ids(host.model().getValue("exratetable")));
        assertEquals(List.of(1L), ids(host.model().getValue("filter_currency")));
        assertFalse(host.view().isVisible("openorg"));

        // Switching to the openorg mode defaults openorg to 1, clears the company filter and the
        // bank account chosen just before, and hides the company and cash account fields.
        host.set("filter_bankaccountnumber", "101").set("queryorgtype", "openorg");
        assertEquals(List.of(1L), ids(host.model().getValue("openorg")));
        assertNull(host.model().getValue("filter_company"));
        assertNull(host.model().getValue("filter_bankaccountnumber"));
        assertFalse(host.view().isVisible("filter_company"));
        assertFalse(host.view().isVisible("filter_accountcash"));
        assertTrue(host.view().isVisible("openorg"));
    }

    @Test
    void changingTheOrgClearsTheAccountFilters() {
        // Settings are applied in order, so setting filter_company last clears both account
        // filters that were set before it.
        ReportHost host = open(FORM, "filter_bankaccountnumber=101", "filter_accountcash=501", "filter_company=1,2");
        assertNull(host.model().getValue("filter_bankaccountnumber"));
        assertNull(host.model().getValue("filter_accountcash"));
    }

    @Test
    void pickersOfferOnlyPermittedOrgsAndRealAccountsAndBanks() {
        ReportHost host = open(FORM);
        // Companies are limited to the two permitted ids, while openorg offers three. The account
        // pickers offer only real accounts, and the bank picker skips id 3.
        assertEquals(List.of(1L, 2L), offered(host, "filter_company"));
        assertEquals(List.of(1L, 2L, 3L), offered(host, "openorg"));
        assertEquals(List.of(101L, 102L, 103L), offered(host, "filter_bankaccountnumber"));
        assertEquals(List.of(501L, 502L, 503L), offered(host, "filter_accountcash"));
        assertEquals(List.of(1L, 2L, 4L), offered(host, "bank"));

        // With opening company 3, the bank picker offers 102 and 201 and no cash accounts.
        // Clearing openorg leaves the bank account picker with nothing to offer.
        host.set("queryorgtype", "openorg").set("openorg", "3");
        assertEquals(List.of(102L, 201L), offered(host, "filter_bankaccountnumber"));
        assertEquals(List.of(), offered(host, "filter_accountcash"));
        host.set("openorg", "");
        assertEquals(List.of(), offered(host, "filter_bankaccountnumber"));
    }

    @Test
    void eachCheckShowsItsTipAndStopsTheQuery() throws Throwable {
        // Each case gives the expected tip first, followed by the settings that should trigger it.
        // The third case has no settings, which shows the form opens without a date.
        String[][] cases = {
                {"使用组织条件不能为空！", "filter_company=", "filter_date=2026-12-15"},
                {"开户公司组织条件不能为空！", "queryorgtype=openorg", "openorg=", "filter_date=2026-12-15"},
                {"日期条件不能为空！"},
                {"日期对应的会计期间不存在！", "filter_date=2024-06-01"},
                {"日期对应的会计期间不存在！", "queryorgtype=openorg", "openorg=3", "filter_date=2024-06-01"},
                {"汇率表条件不能为空！", "filter_date=2026-12-15", "exratetable="},
                {"报告币不能为空！", "filter_date=2026-12-15", "filter_currency="}};
        for (String[] c : cases) {
            // copyOfRange drops the tip, so only the key=value settings reach open().
            ReportHost host = open(FORM, java.util.Arrays.copyOfRange(c, 1, c.length));
            // The tip doubles as the failure message, so a broken case names itself. Exactly one
            // tip must be shown for each case.
            assertFalse(host.query().verified, c[0]);
            assertEquals(List.of(c[0]), host.view().getTips());
        }
    }

    // ------------------------------------------------------------------ org mode

    @Test
    void orgModeShowsBalancesWithSubtotalsAndTotals() throws Throwable {
        // With only a date set, the query runs in org mode with the default company, exchange-rate
        // table and currency.
        ReportHost.Result result = query(FORM, "filter_date=2026-12-15");
        Map<String, Object> basic = row(result, "account", "总部工行基本户", "currencyfield1", "1");
        assertEquals("银行存款", basic.get("capital_type"));
        assertEquals("工商银行", basic.get("finorginfo"));
        // The opening balance plus income minus expense gives the closing balance: 713000.25 +
        // 45000 - 18000 = 740000.25.
        assertAmount("713000.25", basic.get("yest_original"));
        assertAmount("45000", basic.get("income_report"));
        assertAmount("18000", basic.get("expend_report"));
        assertAmount("740000.25", basic.get("balan_report"));
        assertAmount("159750", row(result, "account", "总部工行基本户", "currencyfield1", "2").get("balan_report"));
        assertAmount("18100.5", row(result, "account", "总部人民币现金").get("balan_report"));

        // The settlement subtotal adds the basic account's two currencies, 740000.25 + 159750 =
        // 899750.25. The company total adds bank deposits and cash, 1149750.25 + 36560.5 =
        // 1186310.75.
        assertAmount("899750.25", row(result, "acctpurpose", "结算户小计").get("balan_report"));
        assertAmount("1149750.25", row(result, "capital_type", "银行存款小计").get("balan_report"));
        assertAmount("36560.5", row(result, "capital_type", "现金小计").get("balan_report"));
        assertAmount("1186310.75", row(result, "company", "华东集团总部合计").get("balan_report"));
        Map<String, Object> total = row(result, "company", "总计");
        // The grand total is checked against the test's own sum of every detail row (sumlevel 0),
        // not against a fixed figure.
        assertAmount(sum(rows(result, "sumlevel", "0"), "balan_report").toPlainString(), total.get("balan_report"));
        assertAmount(sum(rows(result, "sumlevel", "0"), "yest_report").toPlainString(), total.get("yest_report"));
        // Org mode shows a company column and no opening-company column. The openorg test asserts
        // the reverse.
        assertFalse(columnKeys(result).contains("openorgfield"));
        assertTrue(columnKeys(result).contains("company"));
    }

    @Test
    void categoryLimitsTheCapitalType() throws Throwable {
        // Category 1 keeps only the two cash detail rows, and category 2 keeps only the three bank
        // detail rows.
        ReportHost.Result cash = query(FORM, "filter_date=2026-12-15", "category=1");
        assertTrue(rows(cash, "capital_type", "银行存款").isEmpty());
        assertEquals(2, rows(cash, "capital_type", "现金", "sumlevel", "0").size());
        ReportHost.Result bank = query(FORM, "filter_date=2026-12-15", "category=2");
        assertTrue(rows(bank, "capital_type", "现金").isEmpty());
        assertEquals(3, rows(bank, "capital_type", "银行存款", "sumlevel", "0").size());
    }

    @Test
    void closedVirtualAndUnselectedAccountsAreLeftOut() throws Throwable {
        // By default, closed, virtual and unselected accounts get no row. isshowclose brings back
        // the closed bank and cash accounts, and the closed bank account's balance is 0.
        ReportHost.Result result = query(FORM, "filter_date=2026-12-15");
        assertTrue(rows(result, "account", "总部工行旧户").isEmpty());
        assertTrue(rows(result, "account", "总部旧现金户").isEmpty());
        assertTrue(rows(result, "account", "总部虚拟户").isEmpty());
        ReportHost.Result closed = query(FORM, "filter_date=2026-12-15", "isshowclose=true");
        assertAmount("0", row(closed, "account", "总部工行旧户").get("balan_report"));
        assertEquals(1, rows(closed, "account", "总部旧现金户").size());

        // Choosing bank account 102 and cash account 502 leaves only the finance company account
        // as a detail row. The extra queries narrow rows by bank (the basic account's two currency
        // rows) and by account property.
        ReportHost.Result chosen = query(FORM, "filter_date=2026-12-15", "filter_bankaccountnumber=102",
                "filter_accountcash=502", "orgcurrency=1");
        assertEquals(List.of("总部财务公司户"), details(chosen, "account"));
        assertEquals(List.of("总部工行基本户", "总部工行基本户"), details(query(FORM, "filter_date=2026-12-15", "category=2", "bank=1"), "account"));
        assertEquals(List.of("总部财务公司户"), details(query(FORM, "filter_date=2026-12-15", "category=2", "accountproperty=2"), "account"));
    }

    @Test
    void amountsAreConvertedAtTheDatesRateByTheInvertedQuoteAndTheUnit() throws Throwable {
        // In thousands, HKD 80 reports as 72.72727, that is 80 divided by 1.1. The CNY balance of
        // 340 is also in thousands.
        ReportHost.Result result = query(FORM, "filter_company=2", "filter_date=2026-12-15", "filter_currencyunit=Thousand");
        Map<String, Object> hkd = row(result, "account", "华南工行户", "currencyfield1", "3");
        assertAmount("80", hkd.get("yest_original"));
        assertAmount("72.72727", hkd.get("yest_report"));
        Map<String, Object> cny = row(result, "account", "华南工行户", "currencyfield1", "1");
        assertAmount("340", cny.get("balan_original"));
        assertAmount("25", cny.get("income_report"));
        // A 2025 date converts the USD previous-day balance at that date's rate, giving 162150.
        ReportHost.Result lastYear = query(FORM, "filter_date=2025-12-15");
        assertAmount("162150", row(lastYear, "account", "总部工行基本户", "currencyfield1", "2").get("yest_report"));
    }

    // ------------------------------------------------------------------ openorg mode

    @Test
    void openorgModeGroupsBankRowsByOpeningCompany() throws Throwable {
        // Openorg mode drops cash rows entirely and lists bank detail rows under their opening
        // company in the order asserted, followed by that company's total and the grand total.
        ReportHost.Result result = query(FORM, "queryorgtype=openorg", "openorg=1,3", "filter_date=2026-12-15");
        assertTrue(rows(result, "capital_type", "现金").isEmpty());
        assertEquals(List.of("总部财务公司户", "华南工行户", "华南工行户"),
                rows(result, "openorgfield", "开户结算中心", "sumlevel", "0").stream().map(r -> r.get("account")).toList());
        assertAmount("662727.27", row(result, "openorgfield", "开户结算中心合计").get("balan_report"));
        assertAmount("1562477.52", row(result, "openorgfield", "总计").get("balan_report"));
        assertFalse(columnKeys(result).contains("company"));
        assertTrue(columnKeys(result).contains("openorgfield"));
    }

    // ------------------------------------------------------------------ analysis data

    @Test
    void analysisDataListsBalancesByColumnWithTotals() {
        // The analysis export takes every filter as text, including a date with a time. It fills
        // the columns list passed in and returns rows as positional arrays.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("filter_company", "1,2");
        params.put("filter_date", "2026-12-15 00:00:00");
        params.put("filter_currency", "1");
        params.put("filter_currencyunit", "Original");
        List<Object[]> columns = new ArrayList<>();
        List<Object[]> rows = ReportHost.qing(params, columns);
        assertEquals("资金组织", columns.get(0)[1]);
        assertEquals(16, columns.size());
        // Index 0 holds the organisation or total label, and index 15 the balance in the report
        // currency. The company total 1186310.75 matches org mode.
        Object[] last = rows.get(rows.size() - 1);
        assertEquals("总计", last[0]);
        assertAmount("1786265.29", last[15]);
        List<Object[]> companyTotals = rows.stream().filter(r -> "华东集团总部合计".equals(r[0])).toList();
        assertEquals(1, companyTotals.size());
        assertAmount("1186310.75", companyTotals.get(0)[15]);
        // Index 3 is the account and index 7 the currency name. The HKD row's 72727.27 is the
        // thousand-unit 72.72727 shown in full, because the unit here is Original.
        Object[] hkd = rows.stream().filter(r -> "华南工行户".equals(r[3]) && "港币".equals(r[7])).findFirst().orElseThrow();
        assertAmount("72727.27", hkd[15]);
        // Subtotal rows are split by currency. This CNY bank subtotal of 990000.25 is 159750 below
        // the org-mode bank-deposit subtotal of 1149750.25, and 159750 is the USD basic account's
        // converted balance.
        Object[] subtotal = rows.stream().filter(r -> "银行存款小计".equals(r[1]) && "人民币".equals(r[7])).findFirst().orElseThrow();
        assertEquals("华东集团总部", subtotal[0]);
        assertAmount("975000.25", subtotal[9]);
        assertAmount("990000.25", subtotal[15]);

        // The same params map is reused with a 2025 date. Index 9 gives 162150, the same
        // previous-day figure as the org-mode yest_report.
        params.put("filter_date", "2025-12-15 00:00:00");
        Object[] usd = ReportHost.qing(params, new ArrayList<>()).stream()
                .filter(r -> "总部工行基本户".equals(r[3]) && "美元".equals(r[7])).findFirst().orElseThrow();
        assertAmount("162150", usd[9]);
    }
}
