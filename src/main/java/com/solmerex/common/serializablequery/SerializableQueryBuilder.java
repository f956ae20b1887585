/*
 * Parses text into a SerializableQuery. Field strings become QueryField objects, and a restriction
 * string becomes a tree of QueryRestriction nodes. Plain setters hold the entity name, paging and
 * distinct flag until toSerializableQuery copies everything into a new query. Each field string
 * and each leaf restriction is matched against one regex, whose groups give the function name,
 * path, alias, order, comparator and values; names are upper-cased and checked against enum
 * constants. Restrictions are read recursively: an and(...) or or(...) group is cut into items by
 * RestrictionIterator, and each item is parsed again as a group or a leaf. Text that does not fit
 * throws IllegalArgumentException.
 */
package com.solmerex.common.serializablequery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerializableQueryBuilder {

    /**
     * Splits a list of restrictions on top-level commas, skipping commas nested
     * inside parentheses or double quotes.
     */
    private class RestrictionIterator {

        private static final char SEP = ',';
        private static final char OPEN = '(';
        private static final char CLOSE = ')';
        private static final char QUOTE = '\"';

        /**
         * What is left to split; each call to next removes one item and the comma after it, and an
         * empty string ends the loop.
         */
        private String restriction;

        public RestrictionIterator(String restriction) {
            // Trimmed here and after each item, so an item never starts with spaces, which the
            // leaf regex would reject.
            this.restriction = restriction.trim();
        }

        public boolean hasNext() {
            return restriction != null && restriction.length() > 0;
        }

        public String next() {
            if (restriction == null) {
                return null;
            }

            // For "a eq(1,2),b eq(3)" this returns 9, so next gives "a eq(1,2)" and leaves "b
            // eq(3)".
            int separatorIndex = separatorIndex();
            String next = restriction.substring(0, separatorIndex);

            int len = restriction.length();
            // No comma was left, so this item was the last one and hasNext now returns false.
            if (separatorIndex == len) {
                restriction = "";
            } else {
                restriction = restriction.substring(separatorIndex + 1).trim();
            }

            return next;
        }

        /**
         * If the first '(' comes after the first comma, that comma ends the item. Otherwise each
         * bracketed group that opens before the next comma is skipped whole, so a function on the
         * path and the comparator's values both stay in one item, and the next comma after them
         * ends it. In "or(a eq(1),b eq(2)),c eq(3)" the split falls at index 19, after the group,
         * not inside it. Returns the length when no comma remains.
         */
        private int separatorIndex() {
            int nextSeparator = restriction.indexOf(SEP);
            int len = restriction.length();

            if (nextSeparator == -1) {
                return len;
            }

            int firstOpen = restriction.indexOf(OPEN);
            if (firstOpen > nextSeparator) {
                return nextSeparator;
            }

            do {
                int separatorIndex = findSeparatorIndex(len, firstOpen);
                nextSeparator = restriction.indexOf(SEP, separatorIndex);
                firstOpen = restriction.indexOf(OPEN, separatorIndex);
            } while (nextSeparator != -1 && firstOpen != -1 && firstOpen < nextSeparator);
            return nextSeparator == -1 ? len : nextSeparator;
        }

        /**
         * Scans from just after the '(' at firstOpen, counting nested brackets and ignoring any
         * inside double quotes. It returns the index just past the matching ')', or len if the
         * brackets never close. In "a eq(1,2),b" with firstOpen 4, the depth reaches zero at the
         * ')' at index 8, so it returns 9.
         */
        private int findSeparatorIndex(int len, int firstOpen) {
            int depth = 1;
            int pos = firstOpen + 1;
            boolean quoted = false;
            while (depth > 0 && pos < len) {
                // A bracket inside a quoted value, as in eq("a)b"), does not change the depth.
                if (restriction.charAt(pos) == QUOTE) {
                    quoted = !quoted;
                } else if (!quoted && restriction.charAt(pos) == OPEN) {
                    depth++;
                } else if (!quoted && restriction.charAt(pos) == CLOSE) {
                    depth--;
                }
                pos++;
            }
            return pos;
        }
    }

    /**
     * Matches either an optional function name with a bracketed path that may hold comma-separated
     * operands, or a bare dotted path. After that come an optional alias following "as", then an
     * optional order word with optional digits in brackets. For "count(items.id) as total desc(2)"
     * the groups are count, items.id, none, total, desc and 2. The alias must come before the
     * order, and "as" takes exactly one whitespace character before the alias.
     */
    private static final Pattern FIELD_PATTERN =
            Pattern.compile("^" +
                            "(?:" +
                            "(\\w+)?" +
                            "\\(" +
                            "((?:\\w+[.,])*\\w+,?)" +
                            "\\)" +
                            "|" +
                            "((?:\\w+\\.)*\\w+)" +
                            ")" +

                            "(?:" +
                            "\\s+[aA][sS]\\s(\\w+)" +
                            ")?" +

                            "(?:" +
                            "\\s+(\\w+)(?:\\((\\d*)\\))?" +
                            ")?" +
                            "$");
    /**
     * Group numbers in FIELD_PATTERN; groups 2 and 3 sit in alternative branches, so exactly one
     * of them is set in any match.
     */
    private static final int FIELD_PATTERN_FUNCTION = 1;
    private static final int FIELD_PATTERN_PATH_WITHIN_FUNCTION = 2;
    private static final int FIELD_PATTERN_PATH_WITHOUT_FUNCTION = 3;
    private static final int FIELD_PATTERN_ALIAS = 4;
    private static final int FIELD_PATTERN_ORDER_DIRECTION = 5;
    private static final int FIELD_PATTERN_ORDER_PRECEDENCE = 6;

    /**
     * Matches a path, bare or inside one function's brackets, then whitespace, a comparator word
     * and its bracketed values, which may be empty. Each value is either word characters only or
     * double-quoted text with no quote inside, so values such as 1.5, -3 or anything with a space
     * must be quoted. For "age eq(30)" the groups are none, none, age, eq and 30. Unlike
     * FIELD_PATTERN, the path here cannot hold commas.
     */
    private static final Pattern RESTRICTION_PATTERN =
            Pattern.compile("^" +
                            "(?:" +
                            "(\\w+)?" +
                            "\\(" +
                            "((?:\\w+\\.)*" +
                            "\\w+)" +
                            "\\)" +
                            "|" +
                            "((?:\\w+\\.)*" +
                            "\\w+)" +
                            ")" +
                            "\\s+" +
                            "(\\w+)" +
                            "\\(" +
                            "((?:" +
                            "(?:" +
                            "\\w+|\"[^\"]+\"" +
                            ")" +
                            ",)*" +
                            "(?:\\w+|\"[^\"]+\"" +
                            "))?" +
                            "\\)" +
                            "$");
    private static final int RESTRICTION_PATTERN_PATH_FUNCTION = 1;
    private static final int RESTRICTION_PATTERN_PATH_WITHIN_FUNCTION = 2;
    private static final int RESTRICTION_PATTERN_PATH_WITHOUT_FUNCTION = 3;
    private static final int RESTRICTION_PATTERN_COMPARATOR = 4;
    private static final int RESTRICTION_PATTERN_VALUES = 5;

    /**
     * Builder state; none of it reaches a query until toSerializableQuery copies it.
     */
    private String entityName;
    private Integer limit;
    private Integer offset;
    private Boolean distinct;
    private QueryRestriction rootQueryRestriction;

    private List<QueryField> queryFields = new ArrayList<QueryField>();

    /**
     * Can be called more than once. Each call makes a new query with its own list holding the
     * current fields, so fields added to the builder later do not reach a query already built. The
     * restriction tree is handed over as the same object.
     */
    public SerializableQuery toSerializableQuery() {
        if (entityName == null || entityName.length() == 0) {
            throw new IllegalStateException("Cannot create SerializableQuery without an entity name");
        }
        SerializableQuery query = new SerializableQuery();
        query.setEntityName(entityName);
        query.setLimit(limit);
        query.setOffset(offset);
        query.setDistinct(distinct);
        query.getQueryFields().addAll(queryFields);
        query.setQueryRestriction(rootQueryRestriction);
        return query;
    }

    public SerializableQueryBuilder setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public SerializableQueryBuilder setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public SerializableQueryBuilder setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public SerializableQueryBuilder setDistinct(Boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    /**
     * @param fields entries, each in the format:
     *               [ function(path.to.value,optionaloperand) ] | [ path.to.value ] [ as alias ] [ order asc | desc ] [ (order prec) ]
     *               Functions - only one is supported at a time. For details, see {@link AggregateFunction}, {@link ScalarFunction}, {@link CollectionFunction}
     *               Path - the properties to navigate, separated by ".".
     *               Order - one of "asc" or "desc" case insensitive.
     *               Order Precedence - lower number properties order before higher numbered properties.
     * @return this
     */
    public SerializableQueryBuilder addFields(Collection<String> fields) {
        // A null collection is ignored. Fields are added in order, so when one is invalid, those
        // before it stay added after the exception.
        if (fields != null) {
            for (String field : fields) {
                addField(field);
            }
        }

        return this;
    }

    /**
     * @param field Entry in the format:
     *              [ function(path.to.value,optionaloperand) ] | [ path.to.value ] [ as alias ] [ order asc | desc ] [ (order prec) ]
     *              Functions - only one is supported at a time. For details, see {@link AggregateFunction}, {@link ScalarFunction}, {@link CollectionFunction}
     *              Path - the properties to navigate, separated by ".".
     *              Order - one of "asc" or "desc" case insensitive.
     *              Order Precedence - lower number properties order before higher numbered properties.
     * @return this
     */
    public SerializableQueryBuilder addField(String field) {
        // A null field is ignored; the whole entry must match, so even a leading or trailing space
        // makes it throw.
        if (field != null) {

            Matcher m = FIELD_PATTERN.matcher(field);
            if (!m.matches()) {
                throw new IllegalArgumentException(String.format("Invalid field [%s]", field));
            }

            queryFields.add(makeQueryField(m));
        }

        return this;
    }

    /**
     * @param restriction Format [function(]path[)] comparator([value][,additional value])
     *                    Restrictions and child restrictions can be grouped using: [and|or](restriction[,additional restriction...])
     *                    Comparator - the name of a {@link Comparator} constant, case insensitive.
     *                    Value - a word, or a double-quoted string
     * @return this
     */
    public SerializableQueryBuilder setRestriction(String restriction) {
        // Replaces any earlier restriction, while null keeps the earlier one. A top-level and(...)
        // or or(...) is parsed as a group, anything else as a single leaf.
        if (restriction != null) {
            this.rootQueryRestriction = makeQueryRestrictionLeafOrBranch(restriction);
        }

        return this;
    }

    /**
     * Direction and precedence stay null unless an order word was matched; the alias is set on the
     * property, not on the field.
     */
    private QueryField makeQueryField(Matcher m) {
        QueryProperty queryProperty = makeQueryProperty(m.group(FIELD_PATTERN_FUNCTION),
                                                        m.group(FIELD_PATTERN_PATH_WITHIN_FUNCTION),
                                                        m.group(FIELD_PATTERN_PATH_WITHOUT_FUNCTION));

        OrderDirection orderDirection = null;
        Integer orderPrecedence = null;

        String matchedOrderDirection = m.group(FIELD_PATTERN_ORDER_DIRECTION);
        // Group 6 can only match after group 5, so checking the direction alone covers both.
        if (matchedOrderDirection != null) {
            orderDirection = asOrderDirection(matchedOrderDirection);
            orderPrecedence = asOrderPrecedence(m.group(FIELD_PATTERN_ORDER_PRECEDENCE));
        }

        String matchedAlias = m.group(FIELD_PATTERN_ALIAS);
        if (matchedAlias != null) {
            queryProperty.setAlias(matchedAlias);
        }

        QueryField queryField = new QueryField();
        queryField.setOrderDirection(orderDirection);
        queryField.setOrderPrecedence(orderPrecedence);
        queryField.setQueryProperty(queryProperty);

        return queryField;
    }

    /**
     * Upper-cases first because the enum check is case sensitive, so "Desc" and "desc" both look
     * up "DESC"; any other word throws.
     */
    private OrderDirection asOrderDirection(String matchedOrderDirection) {
        String ucMatchedOrderDirection = matchedOrderDirection.toUpperCase();
        if (isEnumConstant(OrderDirection.class, ucMatchedOrderDirection)) {
            return OrderDirection.valueOf(ucMatchedOrderDirection);
        }
        throw new IllegalArgumentException(String.format("Invalid order direction [%s]", matchedOrderDirection));
    }

    /**
     * Empty brackets, as in "desc()", give null because the pattern allows zero digits; digits
     * beyond the int range, such as 99999999999, throw.
     */
    private Integer asOrderPrecedence(String orderPrecedenceString) {
        Integer orderPrecedence;
        if (orderPrecedenceString == null || orderPrecedenceString.length() <= 0) {
            orderPrecedence = null;
        } else {
            try {
                orderPrecedence = Integer.valueOf(orderPrecedenceString);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Invalid order precedence [%s]", orderPrecedenceString), e);
            }
        }
        return orderPrecedence;
    }

    /**
     * group1 is the function name, group2 the text inside its brackets and group3 a bare path. The
     * name is tried as a ScalarFunction, then an AggregateFunction, then a CollectionFunction, so
     * a name found in more than one of them takes the first match.
     */
    private QueryProperty makeQueryProperty(String group1, String group2, String group3) {
        ScalarFunction scalarFunction = null;
        AggregateFunction aggregateFunction = null;
        CollectionFunction collectionFunction = null;
        String rawPath;

        if (group1 != null) {
            String ucGroup1 = group1.toUpperCase();
            if (isEnumConstant(ScalarFunction.class, ucGroup1)) {
                scalarFunction = ScalarFunction.valueOf(ucGroup1);
            } else if (isEnumConstant(AggregateFunction.class, ucGroup1)) {
                aggregateFunction = AggregateFunction.valueOf(ucGroup1);
            } else if (isEnumConstant(CollectionFunction.class, ucGroup1)) {
                collectionFunction = CollectionFunction.valueOf(ucGroup1);
            } else {
                throw new IllegalArgumentException(String.format("Invalid function [%s]", group1));
            }

            rawPath = group2;
        } else {
            // A path in brackets without a function name, such as "(name)", is in group2.
            rawPath = group3 != null ? group3 : group2;
        }

        QueryProperty queryProperty = new QueryProperty();
        // Commas can only come from FIELD_PATTERN. For rawPath "a.b,x,y" the path becomes [a, b]
        // and the operands become [x, y], kept as strings. With "a.b," split drops the trailing
        // empty part, so there are no operands.
        if (rawPath.contains(",")) {
            // Passing this check means scalarFunction is set, and the else-if chain above then
            // left the aggregate and collection functions null, so the code below does not set
            // them.
            if (scalarFunction == null || !scalarFunction.isMultipleValue()) {
                throw new IllegalArgumentException("Only paths using multiple value supported scalar " +
                                                   "functions can contain the ',' character");
            }

            String[] rawPathParts = rawPath.split(",");
            String actualPath = rawPathParts[0];
            Object[] scalarOperands = new Object[rawPathParts.length - 1];
            for (int i = 1; i < rawPathParts.length; i++) {
                scalarOperands[i - 1] = rawPathParts[i];
            }

            queryProperty.setPath(actualPath.split("\\."));
            queryProperty.setScalarFunction(scalarFunction);
            queryProperty.setScalarOperands(scalarOperands);
        } else {
            // At most one of the three functions is non-null here.
            queryProperty.setPath(rawPath.split("\\."));
            queryProperty.setAggregateFunction(aggregateFunction);
            queryProperty.setScalarFunction(scalarFunction);
            queryProperty.setCollectionFunction(collectionFunction);
        }

        return queryProperty;
    }

    /**
     * Splits a group's contents into items and parses each one through
     * makeQueryRestrictionLeafOrBranch, so groups can nest inside groups; the result keeps the
     * order of the text.
     */
    private List<QueryRestriction> makeQueryRestrictions(String restriction) {
        List<QueryRestriction> queryRestrictions = new ArrayList<QueryRestriction>();
        RestrictionIterator restrictionIterator = new RestrictionIterator(restriction);

        while (restrictionIterator.hasNext()) {
            String next = restrictionIterator.next();
            QueryRestriction queryRestriction = makeQueryRestrictionLeafOrBranch(next);
            queryRestrictions.add(queryRestriction);
        }

        return queryRestrictions;
    }

    private QueryRestriction makeQueryRestrictionLeafOrBranch(String restriction) {
        QueryRestriction queryRestriction;
        if (representsRestrictionGroup(restriction)) {
            queryRestriction = new QueryRestriction();

            queryRestriction.setJoinType(asRestrictionJoinType(restriction));

            // The group starts with "and(" or "or(", so the first '(' opens it and the last
            // character closes it: "and(a eq(1),b eq(2))" gives "a eq(1),b eq(2)".
            int begin = restriction.indexOf('(') + 1;
            int end = restriction.length() - 1;
            String groupContents = restriction.substring(begin, end);

            List<QueryRestriction> queryRestrictions = makeQueryRestrictions(groupContents);
            // Reached by "and()" or by a group holding only spaces, because the iterator then
            // yields no item.
            if (queryRestrictions.isEmpty()) {
                throw new IllegalArgumentException("QueryRestriction groups must contain at least one child restriction");
            }

            queryRestriction.getQueryRestrictions().addAll(queryRestrictions);
        } else {
            queryRestriction = makeQueryRestrictionLeaf(restriction);
        }
        return queryRestriction;
    }

    /**
     * Values are read only for a parameterized comparator; for any other comparator, the bracket
     * contents are ignored.
     */
    private QueryRestriction makeQueryRestrictionLeaf(String restriction) {
        Matcher m = RESTRICTION_PATTERN.matcher(restriction);
        if (!m.matches()) {
            throw new IllegalArgumentException(String.format("Invalid restriction [%s]", restriction));
        }

        QueryProperty queryProperty = makeQueryProperty(m.group(RESTRICTION_PATTERN_PATH_FUNCTION),
                                                        m.group(RESTRICTION_PATTERN_PATH_WITHIN_FUNCTION),
                                                        m.group(RESTRICTION_PATTERN_PATH_WITHOUT_FUNCTION));

        Comparator comparator = asComparator(m.group(RESTRICTION_PATTERN_COMPARATOR));

        QueryRestriction queryRestriction = new QueryRestriction();

        if (comparator.isParameterized()) {
            List<Object> values = asValuesStrings(m.group(RESTRICTION_PATTERN_VALUES));

            // IN and NOT_IN take the whole list as one value, so "in(1,2,3)" becomes [[1, 2, 3]]
            // and counts as a single value in the size check.
            if (comparator.equals(Comparator.IN) || comparator.equals(Comparator.NOT_IN)) {
                List<Object> tempValues = new ArrayList<Object>();
                tempValues.add(values);
                values = tempValues;
            }

            // The value count must equal the number the comparator declares; empty brackets, as in
            // "eq()", give zero values.
            if (values.size() != comparator.getNumberOfParameters()) {
                throw new IllegalArgumentException(
                        String.format("Incorrect number of values for comparator; Comparator [%s] expects %s parameters but %s were given",
                                      comparator,
                                      comparator.getNumberOfParameters(),
                                      values.size()));
            }

            queryRestriction.getValues().addAll(values);
        }

        queryRestriction.setComparator(comparator);
        queryRestriction.setQueryProperty(queryProperty);
        return queryRestriction;
    }

    /**
     * Every value stays a String. All double quotes are removed, so "\"30\"" and "30" give the
     * same value. Null, which comes from empty brackets, gives an empty list.
     */
    private List<Object> asValuesStrings(String rawValues) {
        List<Object> values = new ArrayList<Object>();
        if (rawValues != null) {
            // Commas inside double quotes belong to the value, so "a, b" stays one value.
            String[] splitValues = rawValues.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String value : splitValues) {
                values.add(value.replace("\"", ""));
            }
        }
        return values;
    }

    /**
     * Case insensitive. Text counts as a group only when it both starts with and( or or( and ends
     * with ')', so "or(a eq(1)) x" is parsed as a leaf and fails the leaf regex.
     */
    private boolean representsRestrictionGroup(String restriction) {
        String l = restriction.toLowerCase();
        return (l.startsWith("and(") || l.startsWith("or(")) && l.endsWith(")");
    }

    private JoinType asRestrictionJoinType(String restriction) {
        String lcRestriction = restriction.toLowerCase();
        // Only called on text that passed representsRestrictionGroup, so for those calls one of
        // the first two branches is always taken.
        if (lcRestriction.startsWith("and")) {
            return JoinType.AND;
        } else if (lcRestriction.startsWith("or")) {
            return JoinType.OR;
        } else {
            throw new IllegalArgumentException(String.format("Invalid restriction group [%s]", restriction));
        }
    }

    private Comparator asComparator(String comparatorString) {
        // Upper-casing makes the lookup case insensitive, so "not_in" looks up "NOT_IN".
        String ucComparator = comparatorString.toUpperCase();
        if (isEnumConstant(Comparator.class, ucComparator)) {
            return Comparator.valueOf(ucComparator);
        } else {
            throw new IllegalArgumentException(String.format("Invalid comparator [%s]", comparatorString));
        }
    }

    /**
     * Tests a name with Enum.valueOf, which is case sensitive and throws IllegalArgumentException
     * for an unknown name, so callers can call valueOf afterwards without failing.
     */
    private static boolean isEnumConstant(Class<? extends Enum> enumClass, String value) {
        try {
            Enum.valueOf(enumClass, value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

}
