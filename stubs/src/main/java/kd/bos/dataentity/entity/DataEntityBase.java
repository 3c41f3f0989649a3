package kd.bos.dataentity.entity;

/** Stand-in for the platform's data entity (not the platform's code): anything with a primary key. */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
