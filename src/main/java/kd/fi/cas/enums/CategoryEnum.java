/*
 * Fund category codes, read through getValue: 1 cash, 2 bank, 3 both.
 */
package kd.fi.cas.enums;

/**
 * 资金类型
 */
public enum CategoryEnum {
    CASH(1), BANK(2), CASHANDBANK(3);

    private final Integer value;

    CategoryEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
