/*
 * Builds a new DataSet with the same row meta as the input, holding only the rows that pass the
 * predicate, copied column by column in order.
 */
package kd.fi.cas.util;

import java.util.function.Predicate;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;

/**
 * DataSet工具
 */
public class DataSetUtil {

    private DataSetUtil() {
    }

    /**
     * 按行过滤，列不变
     */
    public static DataSet filterDataSet(DataSet dataSet, Predicate<Row> rowFilter) {
        DataSetBuilder builder = Algo.create(DataSetUtil.class.getName()).createDataSetBuilder(dataSet.getRowMeta());
        int size = dataSet.getRowMeta().getFieldNames().length;
        for (Row row : dataSet) {
            if (rowFilter.test(row)) {
                Object[] values = new Object[size];
                for (int i = 0; i < size; i++) {
                    // Values are copied by index from 0 to size-1, which matches the field order
                    // of the row meta the builder was created with, so each column lands in the
                    // same position.
                    values[i] = row.get(i);
                }
                builder.append(values);
            }
        }
        return builder.build();
    }
}
