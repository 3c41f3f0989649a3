// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's data engine (not the platform's code): builds a data set row by
 * row, converting each value to its field's type and padding a short row with nulls.
 */
public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.size()];
        for (int i = 0; i < row.length && i < values.length; i++) {
            row[i] = Values.convert(values[i], meta.field(i).getDataType());
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
