// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service (not the platform's code): whole objects
 * from the data store, whatever fields are asked for.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.get().load(entityName, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get().loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return DataStore.get().loadSingle(pk, type.getName());
    }
}
