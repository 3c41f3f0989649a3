// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's query service (not the platform's code), over the data store. */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return DataStore.get().query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(null, entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return query(null, entityName, selectFields, filters, orderBy);
    }

    /** The same rows as queryDataSet, as plain objects keyed by column name. */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        DataSet rows = DataStore.get().query(entityName, selectFields, filters, orderBy);
        String[] names = rows.getRowMeta().getFieldNames();
        for (Row row : rows) {
            DynamicObject object = new DynamicObject(new DynamicObjectType(entityName));
            for (int i = 0; i < names.length; i++) {
                object.set(names[i], row.get(i));
            }
            result.add(object);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
