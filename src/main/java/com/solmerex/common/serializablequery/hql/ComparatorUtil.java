/*
 * Maps each comparator listed in the static block to two things: a Transformer that rewrites the
 * operand value, and an HQL fragment pattern with %s placeholders. Both tables are filled once in
 * the static initializer and are only read afterwards, through the package-private getters. Those
 * getters return null for a comparator that has no entry. Most comparators pass the value through
 * unchanged. The begins, ends and contains families turn it into a LIKE pattern whose own % and _
 * are escaped with a backslash, and their formats add the matching escape clause.
 */
package com.solmerex.common.serializablequery.hql;

import com.solmerex.common.serializablequery.Comparator;

import java.util.EnumMap;

public final class ComparatorUtil
{
    /**
     * Returns the value itself, so the operand is bound exactly as given; shared by every
     * comparator that needs no LIKE pattern.
     */
    private static Transformer defaultTransformer = new Transformer() {
        public Object transform(Object value)
        {
            return value;
        }
    };

    private static Transformer beginsTransformer = new Transformer() {
        public Object transform(Object value)
        {
            // Builds a prefix pattern: for the value ab_c the result is ab\_c%, so the underscore
            // is matched literally.
            return asStringWithEscapedWildcards(value) + "%";
        }
    };

    private static Transformer endsTransformer = new Transformer() {
        public Object transform(Object value)
        {
            return "%" + asStringWithEscapedWildcards(value);
        }
    };

    private static Transformer containsTransformer = new Transformer() {
        public Object transform(Object value)
        {
            return "%" + asStringWithEscapedWildcards(value) + "%";
        }
    };

    private static EnumMap<Comparator, Transformer> transformers = new EnumMap<Comparator, Transformer>(Comparator.class);

    private static EnumMap<Comparator, String> formats;

    /**
     * The Java literal yields a single backslash, so the HQL reads escape '\', the same character
     * asStringWithEscapedWildcards puts before % and _.
     */
    private static final String LIKE_ESCAPE = "%s like %s escape '\\'";
    private static final String NOT_LIKE_ESCAPE = "%s not like %s escape '\\'";

    static {
        transformers.put(Comparator.EQ, defaultTransformer);
        transformers.put(Comparator.GT, defaultTransformer);
        transformers.put(Comparator.GE, defaultTransformer);
        transformers.put(Comparator.LT, defaultTransformer);
        transformers.put(Comparator.LE, defaultTransformer);
        transformers.put(Comparator.NE, defaultTransformer);
        transformers.put(Comparator.IS_NULL, defaultTransformer);
        transformers.put(Comparator.IS_NOT_NULL, defaultTransformer);
        transformers.put(Comparator.BEGINS, beginsTransformer);
        transformers.put(Comparator.ENDS, endsTransformer);
        transformers.put(Comparator.CONTAINS, containsTransformer);
        // The negated forms reuse the positive transformers; the negation comes only from the not
        // like format.
        transformers.put(Comparator.NOT_BEGINS, beginsTransformer);
        transformers.put(Comparator.NOT_ENDS, endsTransformer);
        transformers.put(Comparator.NOT_CONTAINS, containsTransformer);
        transformers.put(Comparator.BETWEEN, defaultTransformer);
        transformers.put(Comparator.IN, defaultTransformer);
        transformers.put(Comparator.NOT_IN, defaultTransformer);
        transformers.put(Comparator.IS_EMPTY, defaultTransformer);
        transformers.put(Comparator.IS_NOT_EMPTY, defaultTransformer);
        transformers.put(Comparator.EXISTS, defaultTransformer);
        transformers.put(Comparator.NOT_EXISTS, defaultTransformer);
        transformers.put(Comparator.WITHIN, defaultTransformer);
        transformers.put(Comparator.NOT_WITHIN, defaultTransformer);
        // Plain LIKE and NOT_LIKE leave the value as given, so wildcards the caller wrote stay
        // active, while the escape clause still lets them write \% or \_ for a literal character.
        transformers.put(Comparator.LIKE, defaultTransformer);
        transformers.put(Comparator.NOT_LIKE, defaultTransformer);

        formats = new EnumMap<Comparator, String>(Comparator.class);
        formats.put(Comparator.EQ, "%s = %s");
        formats.put(Comparator.GT, "%s > %s");
        formats.put(Comparator.GE, "%s >= %s");
        formats.put(Comparator.LT, "%s < %s");
        formats.put(Comparator.LE, "%s <= %s");
        formats.put(Comparator.NE, "%s <> %s");
        formats.put(Comparator.IS_NULL, "%s is null");
        formats.put(Comparator.IS_NOT_NULL, "%s is not null");
        formats.put(Comparator.BEGINS, LIKE_ESCAPE);
        formats.put(Comparator.ENDS, LIKE_ESCAPE);
        formats.put(Comparator.CONTAINS, LIKE_ESCAPE);
        formats.put(Comparator.NOT_BEGINS, NOT_LIKE_ESCAPE);
        formats.put(Comparator.NOT_ENDS, NOT_LIKE_ESCAPE);
        formats.put(Comparator.NOT_CONTAINS, NOT_LIKE_ESCAPE);
        // BETWEEN has three placeholders, WITHIN two and EXISTS one, so whoever fills a pattern
        // must supply exactly as many arguments as it contains.
        formats.put(Comparator.BETWEEN, "%s between %s and %s");
        formats.put(Comparator.IN, "%s in (%s)");
        formats.put(Comparator.NOT_IN, "%s not in (%s)");
        formats.put(Comparator.IS_EMPTY, "%s is empty");
        formats.put(Comparator.IS_NOT_EMPTY, "%s is not empty");
        formats.put(Comparator.EXISTS, "exists(%s)");
        formats.put(Comparator.NOT_EXISTS, "not exists(%s)");
        formats.put(Comparator.WITHIN, "within(%s, %s) = true");
        formats.put(Comparator.NOT_WITHIN, "within(%s, %s) = false");
        formats.put(Comparator.LIKE, LIKE_ESCAPE);
        formats.put(Comparator.NOT_LIKE, NOT_LIKE_ESCAPE);
    }

    private ComparatorUtil()
    {
        super();
    }

    static Transformer getTransformer(Comparator comparator)
    {
        return transformers.get(comparator);
    }

    static String getFormat(Comparator comparator)
    {
        return formats.get(comparator);
    }

    private static String asStringWithEscapedWildcards(Object obj)
    {
        // Calls toString, so a null value throws NullPointerException. Example: 5%_x becomes
        // 5\%\_x.
        return obj.toString().replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Converts an operand value before it is placed into a query; one instance is looked up per
     * comparator through getTransformer.
     */
    interface Transformer
    {
        Object transform(Object value);
    }
}
