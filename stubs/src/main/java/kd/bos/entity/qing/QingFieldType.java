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
