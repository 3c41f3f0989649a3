package kd.bos.algo;

/**
 * Stand-in for the platform's data engine (not the platform's code): the column types of a
 * {@link RowMeta}. UnknownType is the type of a column that only ever held null literals.
 */
public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType, UnknownType
}
