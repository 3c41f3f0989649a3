// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the platform's data entity (not the platform's code): a list of DynamicObjects. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
