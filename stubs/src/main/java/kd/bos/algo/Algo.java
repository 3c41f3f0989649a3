// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

import java.util.List;

/** Stand-in for the platform's data engine (not the platform's code): creates in-memory data sets. */
public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        DataSetBuilder builder = new DataSetBuilder(rowMeta);
        rows.forEach(builder::append);
        return builder.build();
    }
}
