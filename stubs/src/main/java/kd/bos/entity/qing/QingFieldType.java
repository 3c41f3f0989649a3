// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.entity.qing;

/** Stand-in for the platform's BI page (not the platform's code): the kinds of column. */
public enum QingFieldType {
    String(1), Number(2);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
