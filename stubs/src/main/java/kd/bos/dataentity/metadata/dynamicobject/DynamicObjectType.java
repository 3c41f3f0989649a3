package kd.bos.dataentity.metadata.dynamicobject;

/** Stand-in for the platform's metadata (not the platform's code): the type of a DynamicObject. */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
