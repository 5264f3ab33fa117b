/*
 * Stand-in for the ERP platform: reads data objects from the in-memory store that
 * SaveServiceHelper fills.
 */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

    /** Saved objects by entity name and id, e.g. "ar_parameter:1". */
    public static final Map<String, DynamicObject> STORE = new ConcurrentHashMap<>();

    /**
     * The kept object of that entity and id, or null.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return STORE.get(entityName + ":" + pk);
    }
}
