// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's form events (not the platform's code): a field value changed. */
public class PropertyChangedArgs {

    private final Property property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String name, ChangeData... changeSet) {
        this.property = new Property(name);
        this.changeSet = changeSet;
    }

    public Property getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    /** The field that changed. */
    public static final class Property {
        private final String name;

        Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
