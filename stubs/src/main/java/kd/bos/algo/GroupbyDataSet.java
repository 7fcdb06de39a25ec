// Stand-in for the platform class kd.bos.algo.GroupbyDataSet: groups rows by fields and aggregates
// columns; finish() gives the group fields followed by the aggregated columns (named as the field).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] {"sum", field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[] {"min", field});
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        String[] names = new String[groupFields.length + aggregates.size()];
        System.arraycopy(groupFields, 0, names, 0, groupFields.length);
        for (int i = 0; i < aggregates.size(); i++) {
            names[groupFields.length + i] = aggregates.get(i)[1];
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            Object[] key = new Object[groupFields.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = r[meta.getFieldIndex(groupFields[i])];
            }
            Object[] out = groups.computeIfAbsent(Arrays.asList(key), k -> {
                Object[] o = new Object[names.length];
                System.arraycopy(key, 0, o, 0, key.length);
                return o;
            });
            for (int i = 0; i < aggregates.size(); i++) {
                int at = groupFields.length + i;
                Object v = r[meta.getFieldIndex(aggregates.get(i)[1])];
                if ("sum".equals(aggregates.get(i)[0])) {
                    BigDecimal acc = out[at] == null ? BigDecimal.ZERO : (BigDecimal) out[at];
                    out[at] = v == null ? acc : acc.add(new BigDecimal(v.toString()));
                } else if (v != null) {
                    int c = out[at] == null ? 0 : ((Comparable) v).compareTo(out[at]);
                    if (out[at] == null || c < 0) {
                        out[at] = v;
                    }
                }
            }
        }
        return new DataSet(new RowMeta(names), new ArrayList<>(groups.values()));
    }
}
