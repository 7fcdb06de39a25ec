// Stand-in for the platform class kd.bos.algo.Algo: the factory of in-memory data sets.
package kd.bos.algo;

public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
