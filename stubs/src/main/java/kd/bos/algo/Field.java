// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

/** Stand-in for the platform's data engine (not the platform's code): one column of a RowMeta. */
public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    /** The column's name: a select alias becomes the column's name. */
    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
