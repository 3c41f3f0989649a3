// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.Values;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.report.qing.CapitalDayQingAnlsPlugin;

/**
 * Stand-in for the platform's report page (not the platform's code): the host program that opens
 * a report's filter form with its real form plug-in, fires the form's events, sets fields and
 * opens pickers as a user would, presses Query (verifyQuery, beforeQuery, the list-data
 * plug-in's query, afterCreateColumn) and prints what the page would show. "qing" runs the
 * analysis plug-in with a parameter map. The same steps are callable from Java.
 *
 * <pre>mvn -q compile exec:java -Dexec.args="FORM [field=value ...] [?field ...]" [-Ddata=FILE] [-Duser=ID] [-Dorg=ID]</pre>
 */
public final class ReportHost {

    /** The lists of id strings that the analysis page hands on. */
    private static final List<String> QING_LISTS = List.of("filter_company", "filter_bankaccountnumber", "filter_accountcash");

    private final JSONObject form;
    private final FormDataModel model;
    private final FormView view = new FormView();
    private final AbstractReportFormPlugin plugin;

    /** What a picker offered: cancelled, or the filters it applies and the records they let through. */
    public static final class Picker {
        public final boolean cancelled;
        public final List<QFilter> filters;
        public final List<DynamicObject> records;

        Picker(boolean cancelled, List<QFilter> filters, List<DynamicObject> records) {
            this.cancelled = cancelled;
            this.filters = filters;
            this.records = records;
        }
    }

    /** What Query gave: whether verifyQuery let it run, the remaining columns and the rows. */
    public static final class Result {
        public final boolean verified;
        public final List<AbstractReportColumn> columns;
        public final List<Map<String, Object>> rows;

        Result(boolean verified, List<AbstractReportColumn> columns, List<Map<String, Object>> rows) {
            this.verified = verified;
            this.columns = columns;
            this.rows = rows;
        }
    }

    /** Loads the data (null: the demo data) and signs in the user at the org (null: the data's context). */
    public static void start(String dataPath, Long user, Long org) {
        DataStore store = DataStore.load(dataPath);
        RequestContext.set(user != null ? user : store.contextValue("user", 1),
                org != null ? org : store.contextValue("org", 1));
    }

    /** Opens a report form: creates its model with the defaults, its view and plug-in, and fires the opening events. */
    public static ReportHost open(String formId) {
        return new ReportHost(formId);
    }

    private ReportHost(String formId) {
        try (InputStream in = ReportHost.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form " + formId);
            }
            form = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<FormDataModel.FieldMeta> metas = new ArrayList<>();
        for (Object item : form.getJSONArray("fields")) {
            JSONObject field = (JSONObject) item;
            FormDataModel.FieldMeta meta = new FormDataModel.FieldMeta(field.getString("key"), field.getString("type"),
                    field.getString("entity"));
            metas.add(meta);
            view.addControl(meta.type.endsWith("basedata") ? new BasedataEdit(meta.key) : new FieldEdit(meta.key));
        }
        model = new FormDataModel(formId, metas);
        for (Object item : form.getJSONArray("fields")) {
            JSONObject field = (JSONObject) item;
            if (field.containsKey("default")) {
                model.setDefault(field.getString("key"), field.get("default"));
            }
        }
        plugin = newInstance(form.getString("formPlugin"));
        plugin.setContext(model, view);
        model.setListener(plugin::propertyChanged);
        EventObject event = new EventObject(this);
        // Only these opening events are fired, in this order; afterBindData, which the platform
        // fires after beforeBindData, is never called in this stub, so anything a form plug-in
        // does there does not happen here.
        plugin.initialize();
        plugin.registerListener(event);
        plugin.afterCreateNewData(event);
        plugin.initDefaultQueryParam(new ReportQueryParam());
        plugin.beforeBindData(event);
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    public FormDataModel model() {
        return model;
    }

    public FormView view() {
        return view;
    }

    /**
     * Sets a field as a user would: multi-select comma-separated ids, base data an id, a date
     * yyyy-MM-dd, a check box true/false; empty text clears the field.
     */
    public ReportHost set(String key, String text) {
        String type = model.getField(key).type;
        Object value;
        if (type.equals("mulbasedata")) {
            value = text.isEmpty() ? new Object[0] : Arrays.stream(text.split(",")).map(String::trim).toArray();
        } else {
            value = text.isEmpty() ? null : text;
        }
        model.setValue(key, value);
        return this;
    }

    /** Opens a field's picker: calls its listeners, then lists the records its filters let through. */
    public Picker pick(String key) {
        FieldEdit control = view.getControl(key);
        if (!(control instanceof BasedataEdit)) {
            throw new IllegalArgumentException(key + " has no picker");
        }
        BasedataEdit edit = (BasedataEdit) control;
        BeforeF7SelectEvent event = new BeforeF7SelectEvent();
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return new Picker(true, List.of(), List.of());
        }
        ListFilterParameter parameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(edit.getQFilter());
        filters.add(parameter.getFilter());
        filters.addAll(parameter.getQFilters());
        filters.removeIf(f -> f == null);
        DynamicObjectCollection records = QueryServiceHelper.query(model.getField(key).entity, "id,number,name",
                filters.toArray(new QFilter[0]));
        return new Picker(false, filters, records);
    }

    /** Presses Query. */
    public Result query() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        for (Object item : form.getJSONArray("fields")) {
            String key = ((JSONObject) item).getString("key");
            Object value = model.getValue(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection selected = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> selected.add(row.getDynamicObject("fbasedataid")));
                value = selected.isEmpty() ? null : selected;
            }
            param.getFilter().addFilterItem(key, value);
        }
        if (!plugin.verifyQuery(param)) {
            return new Result(false, List.of(), List.of());
        }
        plugin.beforeQuery(param);
        AbstractReportListDataPlugin dataPlugin = newInstance(form.getString("listDataPlugin"));
        List<Map<String, Object>> rows = new ArrayList<>();
        // The list-data plug-in always gets null as its selected object; the platform passes the
        // selected tree node there for reports that have a tree beside the list, which this stub
        // does not model.
        try (DataSet dataSet = dataPlugin.query(param, null)) {
            String[] names = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    values.put(names[i], row.get(i));
                }
                rows.add(values);
            }
        }
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (Object item : form.getJSONArray("columns")) {
            JSONObject column = (JSONObject) item;
            if (column.containsKey("children")) {
                ReportColumnGroup group = new ReportColumnGroup(column.getString("key"));
                column.getJSONArray("children").forEach(child -> group.getChildren().add(new ReportColumn((String) child)));
                columns.add(group);
            } else {
                columns.add(new ReportColumn(column.getString("key")));
            }
        }
        plugin.afterCreateColumn(new CreateColumnEvent(param, columns));
        return new Result(true, columns, rows);
    }

    /** Runs the analysis plug-in: the three account lists as lists of id strings, the rest as strings. */
    public static List<Object[]> qing(Map<String, String> values, List<Object[]> columns) {
        Map<String, Object> paramMap = new LinkedHashMap<>();
        QING_LISTS.forEach(key -> paramMap.put(key, new ArrayList<String>()));
        values.forEach((key, text) -> paramMap.put(key, QING_LISTS.contains(key)
                ? new ArrayList<>(Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                        .collect(Collectors.toList()))
                : text));
        CapitalDayQingAnlsPlugin plugin = new CapitalDayQingAnlsPlugin();
        columns.addAll(plugin.getColumns());
        return plugin.getData(paramMap);
    }

    // ---------------------------------------------------------------- the terminal program

    public static void main(String[] args) throws Throwable {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%n");
        }
        if (args.length == 0) {
            System.err.println("usage: FORM [field=value ...] [?field ...]   (FORM: cas_capitaldayrpt, cas_capitalsumrpt, qing)");
            System.exit(2);
        }
        start(System.getProperty("data"), longProperty("user"), longProperty("org"));
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        if (args[0].equals("qing")) {
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 1; i < args.length; i++) {
                int at = args[i].indexOf('=');
                values.put(args[i].substring(0, at), args[i].substring(at + 1));
            }
            List<Object[]> columns = new ArrayList<>();
            List<Object[]> rows = qing(values, columns);
            List<List<String>> table = new ArrayList<>();
            table.add(columns.stream().map(c -> (String) c[1]).collect(Collectors.toList()));
            rows.forEach(row -> table.add(Arrays.stream(row).map(Values::text).map(ReportHost::blank).collect(Collectors.toList())));
            printTable(out, table);
            return;
        }
        ReportHost host = open(args[0]);
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("?")) {
                host.printPicker(out, args[i].substring(1));
            } else {
                int at = args[i].indexOf('=');
                if (at < 0) {
                    throw new IllegalArgumentException("expected field=value or ?field: " + args[i]);
                }
                host.set(args[i].substring(0, at), args[i].substring(at + 1));
            }
        }
        Result result = host.query();
        host.printFields(out);
        if (!result.verified) {
            out.println("Query not run.");
            return;
        }
        host.printRows(out, result);
    }

    private static Long longProperty(String name) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    private void printPicker(PrintStream out, String key) {
        Picker picker = pick(key);
        out.println("Picker " + key + ":");
        if (picker.cancelled) {
            out.println("  cancelled");
        } else {
            picker.filters.forEach(f -> out.println("  filter: " + f));
            picker.records.forEach(r -> out.println("  " + r.get("id") + "  " + r.get("number") + "  " + r.get("name")));
            out.println("  (" + picker.records.size() + " records)");
        }
    }

    private void printFields(PrintStream out) {
        view.getTips().forEach(tip -> out.println("Tip: " + tip));
        out.println("Filter fields:");
        for (Object item : form.getJSONArray("fields")) {
            String key = ((JSONObject) item).getString("key");
            StringBuilder line = new StringBuilder("  ").append(key).append(" = ").append(show(model.getValue(key)));
            line.append(view.isVisible(key) ? "" : "  [hidden]").append(view.isEnabled(key) ? "" : "  [disabled]");
            line.append(view.getControl(key).isMustInput() ? "  [must input]" : "");
            out.println(line);
        }
    }

    private static String show(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(row -> show(row.get("fbasedataid")))
                    .collect(Collectors.joining(", ", "[", "]"));
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name") + " (" + ((DynamicObject) value).getPkValue() + ")";
        }
        return value == null ? "" : Values.text(value);
    }

    private void printRows(PrintStream out, Result result) {
        Map<String, String> entities = new LinkedHashMap<>();
        for (Object item : form.getJSONArray("columns")) {
            JSONObject column = (JSONObject) item;
            if (column.containsKey("entity")) {
                entities.put(column.getString("key"), column.getString("entity"));
            }
        }
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn column : result.columns) {
            if (column instanceof ReportColumnGroup) {
                ((ReportColumnGroup) column).getChildren().forEach(child -> keys.add(child.getFieldKey()));
            } else {
                keys.add(column.getFieldKey());
            }
        }
        List<List<String>> table = new ArrayList<>();
        table.add(keys);
        for (Map<String, Object> row : result.rows) {
            List<String> cells = new ArrayList<>();
            for (String key : keys) {
                Object value = row.get(key);
                DynamicObject record = value == null || !entities.containsKey(key) ? null
                        : BusinessDataServiceHelper.loadSingle(Values.convert(value, kd.bos.algo.DataType.LongType), entities.get(key));
                cells.add(blank(record != null ? record.getString("name") : Values.text(value)));
            }
            table.add(cells);
        }
        printTable(out, table);
        out.println("(" + result.rows.size() + " rows)");
    }

    private static String blank(String text) {
        return text == null ? "" : text;
    }

    /** Prints a table with its columns aligned, counting a CJK character as two places. */
    private static void printTable(PrintStream out, List<List<String>> table) {
        int[] widths = new int[table.get(0).size()];
        table.forEach(row -> {
            for (int i = 0; i < row.size(); i++) {
                widths[i] = Math.max(widths[i], width(row.get(i)));
            }
        });
        for (List<String> row : table) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.size(); i++) {
                line.append(i == 0 ? "" : " | ").append(row.get(i)).append(" ".repeat(widths[i] - width(row.get(i))));
            }
            out.println(line.toString().replaceAll("\\s+$", ""));
        }
    }

    private static int width(String text) {
        return text.codePoints().map(c -> c >= 0x2E80 ? 2 : 1).sum();
    }
}
