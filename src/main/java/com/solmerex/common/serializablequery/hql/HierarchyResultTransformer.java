package com.solmerex.common.serializablequery.hql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for transforming tabular data into a hierarchical structure of pseudo objects (e.g. maps). The
 * hierarchy of properties is determined via underscoring. For example, a property named "a_b_c" is interpreted
 * as property "c" of property "b" of property "a". Each map is transformed on its own.
 */
public final class HierarchyResultTransformer
{

    private HierarchyResultTransformer()
    {
        super();
    }

    /**
     * Builds a new list with one transformed map per input map, in the same order. The input maps
     * are not changed.
     */
    public static List<Map> transform(List<Map> list)
    {
        List<Map> transformed = new ArrayList<Map>();

        for (Map original : list) {
            transformed.add(transformMap(original));
        }

        return transformed;
    }

    /**
     * Nests values by key segments. For example, {"a_b": 1, "a_c": 2} becomes {a: {b: 1, c: 2}}.
     * If "a" is also a key, the result depends on HashMap iteration order: the value may replace
     * the nested map, or the cast may throw ClassCastException.
     */
    private static Map transformMap(Map map)
    {
        Map transformedMap = new HashMap();

        for (Object key : map.keySet()) {
            Object value = map.get(key);

            // split drops trailing empty segments, so "a_" yields ["a"], while "_a" yields ["",
            // "a"].
            String[] keyParts = key.toString().split("_");

            Map localMap = transformedMap;
            int len = keyParts.length;
            for (int i = 0; i < len; ++i) {
                String keyPart = keyParts[i];
                if (i == len - 1) {
                    localMap.put(keyPart, value);
                }
                else {
                    Map newLocalMap;
                    if (localMap.containsKey(keyPart)) {
                        newLocalMap = (Map) localMap.get(keyPart);
                    }
                    else {
                        newLocalMap = new HashMap();
                        localMap.put(keyPart, newLocalMap);
                    }
                    localMap = newLocalMap;
                }
            }
        }

        return transformedMap;
    }
}
