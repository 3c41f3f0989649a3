/*
 * Statistic dimension codes, exposed through getValue: 1 account, 2 bank, 3 account use.
 */
package kd.fi.cas.enums;

/**
 * 统计维度
 */
public enum SelDimensionEnum {
    ACCOUNT(1), BANK(2), ACCOUNTUSE(3);

    private final Integer value;

    SelDimensionEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
