// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's data engine (not the platform's code): an in-memory data set. Rows
 * are kept by value, so transforming or iterating a data set does not use it up; it also has a
 * cursor (hasNext/next) of its own.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final Log LOG = LogFactory.getLog(DataSet.class);

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rows() {
        return rows;
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(meta, values)).iterator();
    }

    @Override
    public void close() {
        // Rows are shared by value with the data sets made from this one: nothing to free.
    }

    public void print(boolean flag) {
        rows.forEach(values -> LOG.debug("{}", new Row(meta, values)));
    }

    public DataSet select(String fields) {
        return select(Expr.splitItems(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<Expr.Item> items = new ArrayList<>();
        Field[] out = new Field[fields.length];
        RowMeta[] sources = {meta};
        for (int i = 0; i < fields.length; i++) {
            Expr.Item item = Expr.parseItem(fields[i]);
            out[i] = new Field(item.name, item.expr.bind(sources));
            items.add(item);
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[][] scope = {row};
            Object[] values = new Object[out.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).expr.eval(scope);
            }
            result.add(values);
        }
        return new DataSet(new RowMeta(out), result);
    }

    public DataSet filter(String expression) {
        Expr expr = Expr.parse(expression);
        expr.bind(new RowMeta[]{meta});
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (Expr.isTrue(expr.eval(new Object[][]{row}))) {
                result.add(row);
            }
        }
        return new DataSet(meta, result);
    }

    public DataSet where(String expression) {
        return filter(expression);
    }

    /** Adds a computed column; a column of that name already there is replaced in place. */
    public DataSet addField(String expression, String alias) {
        Expr expr = Expr.parse(expression);
        DataType type = expr.bind(new RowMeta[]{meta});
        int index = meta.indexOf(alias);
        Field[] fields = meta.getFields();
        if (index < 0) {
            fields = Arrays.copyOf(fields, fields.length + 1);
            index = fields.length - 1;
        }
        fields[index] = new Field(alias, type);
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, fields.length);
            values[index] = expr.eval(new Object[][]{row});
            result.add(values);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    /** Adds null columns; a name already present is not added twice. */
    public DataSet addNullField(String... names) {
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        for (String name : names) {
            if (fields.stream().noneMatch(f -> f.getName().equals(name))) {
                fields.add(new Field(name, DataType.UnknownType));
            }
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            result.add(Arrays.copyOf(row, fields.size()));
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), result);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    /** Appends the other's rows by position under this data set's column names, each column of the wider type. */
    public DataSet union(DataSet other) {
        if (other.meta.size() != meta.size()) {
            throw new IllegalArgumentException("union of " + meta.size() + " columns with " + other.meta.size()
                    + ": " + String.join(",", meta.getFieldNames()) + " / " + String.join(",", other.meta.getFieldNames()));
        }
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fields[i].getName(),
                    Values.widest(fields[i].getDataType(), other.meta.field(i).getDataType()));
        }
        List<Object[]> result = new ArrayList<>(rows);
        result.addAll(other.rows);
        return new DataSet(new RowMeta(fields), result);
    }

    /** Sorts stably by "field" or "field desc" items, nulls first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            int index = meta.require(parts[0]);
            boolean desc = parts.length > 1 && parts[1].toLowerCase(Locale.ROOT).equals("desc");
            Comparator<Object[]> byField = (a, b) -> Values.compare(a[index], b[index]);
            order = order.thenComparing(desc ? byField.reversed() : byField);
        }
        List<Object[]> result = new ArrayList<>(rows);
        Collections.sort(result, order);
        return new DataSet(meta, result);
    }
}
