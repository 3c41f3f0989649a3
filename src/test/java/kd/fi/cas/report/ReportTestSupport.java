/*
 * Base for the report tests. A static block starts the report host once, and the helpers then open
 * forms with key=value settings, run queries that must pass their checks, and read rows, totals,
 * column keys, field ids and picker offers from what the host returns.
 */
package kd.fi.cas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import host.ReportHost;
import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;

/** Shared steps of the report tests: the host on the demo data, and reading what it shows. */
abstract class ReportTestSupport {

    static {
        // This runs once when the class is initialised, so the host is started before any test
        // opens a form.
        ReportHost.start(null, null, null);
    }

    static ReportHost open(String formId, String... settings) {
        ReportHost host = ReportHost.open(formId);
        for (String setting : settings) {
            // Only the first '=' splits the setting, so "org=" sets an empty value. A setting with
            // no '=' makes substring(0, -1) throw.
            int at = setting.indexOf('=');
            host.set(setting.substring(0, at), setting.substring(at + 1));
        }
        return host;
    }

    static ReportHost.Result query(String formId, String... settings) throws Throwable {
        ReportHost.Result result = open(formId, settings).query();
        // A query blocked by a check fails the test here, so callers can read rows without testing
        // verified again.
        assertTrue(result.verified, "the query was blocked");
        return result;
    }

    /** The rows whose fields hold the given texts: key, value, key, value, ... */
    static List<Map<String, Object>> rows(ReportHost.Result result, String... keyValues) {
        return result.rows.stream().filter(row -> {
            // The pairs are compared on Values.text of the row value, so a number matches its text
            // such as "1". An odd number of arguments throws on the missing value.
            for (int i = 0; i < keyValues.length; i += 2) {
                if (!Objects.equals(Values.text(row.get(keyValues[i])), keyValues[i + 1])) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    static Map<String, Object> row(ReportHost.Result result, String... keyValues) {
        List<Map<String, Object>> rows = rows(result, keyValues);
        // Exactly one row must match, and the failure message lists the key-value pairs that were
        // searched for.
        assertEquals(1, rows.size(), "rows matching " + String.join(",", keyValues));
        return rows.get(0);
    }

    static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "18600.5" also matches a value of 18600.50.
        assertEquals(0, new BigDecimal(expected).compareTo(Values.toDecimal(actual)), expected + " <> " + actual);
    }

    static BigDecimal sum(List<Map<String, Object>> rows, String field) {
        // Values that convert to null are skipped, so an empty list sums to BigDecimal.ZERO.
        return rows.stream().map(row -> Values.toDecimal(row.get(field))).filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** One field of the detail rows (sumlevel 0), in order. */
    static List<Object> details(ReportHost.Result result, String field) {
        return rows(result, "sumlevel", "0").stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    static List<String> columnKeys(ReportHost.Result result) {
        return result.columns.stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList());
    }

    /** The ids of a field's value: a base data object or the entry rows of a multi-select. */
    static List<Long> ids(Object value) {
        if (value instanceof DynamicObjectCollection) {
            // A multi-select value is an entry collection whose rows hold the id under
            // fbasedataid_id.
            return ((DynamicObjectCollection) value).stream().map(row -> row.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
        }
        // A null value gives an empty list, and any other value is taken as a single base data
        // object whose primary key is a Long.
        return value == null ? List.of() : List.of((Long) ((DynamicObject) value).getPkValue());
    }

    static List<Long> offered(ReportHost host, String field) {
        // The ids come from the records the host's picker offers for the field, in the order
        // given.
        ReportHost.Picker picker = host.pick(field);
        return picker.records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
