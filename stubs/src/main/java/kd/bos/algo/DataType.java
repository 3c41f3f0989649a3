// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

/**
 * Stand-in for the platform's data engine (not the platform's code): the column types of a
 * {@link RowMeta}. UnknownType is the type of a column that only ever held null literals.
 */
public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType, UnknownType
}
