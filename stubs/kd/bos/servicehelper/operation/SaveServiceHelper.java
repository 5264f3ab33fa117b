/*
 * Stand-in for the ERP platform: saves data objects into the in-memory store, by type name and id.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            BusinessDataServiceHelper.STORE.put(dataEntity.getDataEntityType().getName() + ":" + dataEntity.getLong("id"), dataEntity);
        }
    }
}
