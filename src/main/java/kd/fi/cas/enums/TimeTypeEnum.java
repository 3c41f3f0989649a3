/*
 * Query-mode codes, exposed through getValue: 1 by period, 2 by date.
 */
package kd.fi.cas.enums;

/**
 * 查询方式
 */
public enum TimeTypeEnum {
    BYPERIOD(1), BYDATE(2);

    private final Integer value;

    TimeTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
