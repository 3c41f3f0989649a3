// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's data engine (not the platform's code): groups rows by fields, in
 * first-seen order. The result has the group columns, then each aggregate under its field's own
 * name; nulls are skipped and an all-null group gives null. No aggregate gives the distinct rows.
 * A group field the data set lacks fails at once, as an unknown field does in select.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final int[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        keys = new int[groupFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = source.getRowMeta().require(groupFields[i].trim());
        }
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] values = new int[aggregates.size()];
        Field[] out = new Field[keys.length + values.length];
        for (int i = 0; i < keys.length; i++) {
            out[i] = meta.field(keys[i]);
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = meta.require(aggregates.get(i)[1].trim());
            out[keys.length + i] = meta.field(values[i]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keys) {
                key.add(Values.key(row[k]));
            }
            Object[] group = groups.get(key);
            if (group == null) {
                group = new Object[out.length];
                for (int i = 0; i < keys.length; i++) {
                    group[i] = row[keys[i]];
                }
                groups.put(key, group);
            }
            for (int i = 0; i < values.length; i++) {
                Object value = row[values[i]];
                Object current = group[keys.length + i];
                if (value == null) {
                    continue;
                }
                if (aggregates.get(i)[0].equals("sum")) {
                    BigDecimal total = Values.toDecimal(value);
                    group[keys.length + i] = current == null ? total : Values.toDecimal(current).add(total);
                } else if (current == null || Values.compare(value, current) > 0) {
                    group[keys.length + i] = value;
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] group : groups.values()) {
            for (int i = keys.length; i < out.length; i++) {
                group[i] = Values.convert(group[i], out[i].getDataType());
            }
            rows.add(group);
        }
        return new DataSet(new RowMeta(out), rows);
    }
}
