/*
 * Stand-in for the ERP platform: the rows of an entry of a data object.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
