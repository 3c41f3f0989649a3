// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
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
