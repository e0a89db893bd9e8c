/*
 * Fixed set of named column types; of() maps a value's class to one of them, and any other
 * non-null value counts as StringType.
 */
package kd.bos.algo;

/** Stand-in host: the type of a DataSet column. */
public final class DataType {
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType StringType = new DataType("String");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType UnknownType = new DataType("Unknown");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a Java value, UnknownType for null. */
    public static DataType of(Object v) {
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer) {
            return IntegerType;
        }
        if (v instanceof java.math.BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.util.Date) {
            return DateType;
        }
        return v == null ? UnknownType : StringType;
    }

    @Override
    public String toString() {
        return name;
    }
}
