// Stand-in for the platform class kd.bos.algo.DataSet: rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    // Rows are held in memory, so there is nothing to release.
    @Override
    public void close() {
    }

    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] r : rows) {
            copy.add(r.clone());
        }
        return new DataSet(meta, copy);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : rows) {
            seen.add(Arrays.asList(r.clone()));
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Object> r : seen) {
            result.add(r.toArray());
        }
        return new DataSet(meta, result);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    List<Object[]> rows() {
        return rows;
    }
}
