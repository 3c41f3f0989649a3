/*
 * Turns a subclass's DataSet into a list of object arrays whose positions follow the subclass's
 * column list.
 */
package kd.fi.cas.report.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 轻分析取数插件：列取自getColumnItems()（{字段标识, 标题, 字段类型, 标记}），数据取自getDataSet(paramMap)，按列的顺序逐行读出
 */
public abstract class AbstractQingAnlsDataPlugin {

	protected abstract List<Object[]> getColumnItems();

	protected abstract DataSet getDataSet(Map<String, Object> paramMap);

	public List<Object[]> getColumns() {
		return getColumnItems();
	}

	public List<Object[]> getData(Map<String, Object> paramMap) {
		List<Object[]> data = new ArrayList<>();
		// Column items are fetched once, and the first element of each item is read as the field
		// name in the row.
		List<Object[]> columns = getColumnItems();
		// try-with-resources closes the DataSet once all rows are read, and also when reading
		// fails partway.
		try (DataSet dataSet = getDataSet(paramMap)) {
			for (Row row : dataSet) {
				// Example: columns whose first elements are amount and org give arrays of {amount
				// value, org value}, in that order.
				Object[] values = new Object[columns.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get((String) columns.get(i)[0]);
				}
				data.add(values);
			}
		}
		return data;
	}
}
