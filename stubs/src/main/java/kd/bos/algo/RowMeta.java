// Stand-in for the platform class kd.bos.algo.RowMeta: the column names of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The index of the column; throws for an unknown name. */
    public int getFieldIndex(String name) {
        int i = Arrays.asList(fieldNames).indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(fieldNames));
        }
        return i;
    }
}
