// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's data engine (not the platform's code): a join being set up. Keys
 * compare leniently, as in the store; a null key meets a null key. select(String[]) looks each
 * name up on the left, then on the right; select(left, right) reads each list from its own side.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.leftItems = fields;
        this.rightItems = null;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] lk = new int[keys.size()];
        int[] rk = new int[keys.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.require(keys.get(i)[0]);
            rk[i] = rm.require(keys.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows()) {
            index.computeIfAbsent(key(r, rk), k -> new ArrayList<>()).add(r);
        }
        List<Object[][]> pairs = new ArrayList<>();
        Set<Object[]> matched = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Object[] l : left.rows()) {
            List<Object[]> hits = index.getOrDefault(key(l, lk), List.of());
            for (Object[] r : hits) {
                pairs.add(new Object[][]{l, r});
                matched.add(r);
            }
            if (hits.isEmpty() && type != JoinType.INNER) {
                pairs.add(new Object[][]{l, null});
            }
        }
        if (type == JoinType.FULL) {
            for (Object[] r : right.rows()) {
                if (!matched.contains(r)) {
                    pairs.add(new Object[][]{null, r});
                }
            }
        }
        List<Expr.Item> items = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        String[] firstItems = leftItems == null ? lm.getFieldNames() : leftItems;
        RowMeta[] firstScope = rightItems == null && leftItems != null ? new RowMeta[]{lm, rm} : new RowMeta[]{lm};
        for (String text : firstItems) {
            Expr.Item item = Expr.parseItem(text);
            fields.add(new Field(item.name, item.expr.bind(firstScope)));
            items.add(item);
            sides.add(0);
        }
        if (rightItems != null) {
            for (String text : rightItems) {
                Expr.Item item = Expr.parseItem(text);
                fields.add(new Field(item.name, item.expr.bind(new RowMeta[]{rm})));
                items.add(item);
                sides.add(1);
            }
        }
        List<Object[]> rows = new ArrayList<>(pairs.size());
        for (Object[][] pair : pairs) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                Object[][] scope = sides.get(i) == 0 ? pair : new Object[][]{pair[1]};
                values[i] = items.get(i).expr.eval(scope);
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private static List<Object> key(Object[] row, int[] positions) {
        List<Object> key = new ArrayList<>(positions.length);
        for (int p : positions) {
            key.add(Values.key(row[p]));
        }
        return key;
    }
}
