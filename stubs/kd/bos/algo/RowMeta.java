package kd.bos.algo;

import java.util.Arrays;

/** Stand-in host: the columns of a DataSet; names ignore case. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }

    public Field getField(String name) {
        int i = getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return fields[i];
    }
}
