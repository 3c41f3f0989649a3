// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.dataentity.entity;

/** Stand-in for the platform's data entity (not the platform's code): anything with a primary key. */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
