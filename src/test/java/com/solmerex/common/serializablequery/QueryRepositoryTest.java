/*
 * Runs serializable queries, built mostly from the builder's text syntax, through
 * HqlQueryRepository against a small data set seeded once for the class: two departments, four
 * people and three pets. The tests share one entity manager and one repository and only read data,
 * so each expected result follows from the seed alone. The repository returns each row as a map
 * keyed by alias or path. Other tests drive the query factory, the validator, the restriction
 * utilities and the result transformer directly.
 */
package com.solmerex.common.serializablequery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerex.common.persistence.Department;
import com.solmerex.common.persistence.Person;
import com.solmerex.common.persistence.Pet;
import com.solmerex.common.persistence.TestDatabase;
import com.solmerex.common.repository.HqlQueryRepository;
import com.solmerex.common.serializablequery.hql.HierarchyResultTransformer;
import com.solmerex.common.serializablequery.hql.HqlQueryParameter;
import com.solmerex.common.serializablequery.hql.HqlSubQueryImpl;
import com.solmerex.common.serializablequery.hql.ParameterizedHqlQuery;
import com.solmerex.common.serializablequery.hql.ParameterizedHqlQueryFactory;
import com.solmerex.common.serializablequery.validate.CompositionViolation;
import com.solmerex.common.serializablequery.validate.CompositionViolationException;
import com.solmerex.common.serializablequery.validate.SerializableQueryValidator;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.TypedQuery;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.springframework.core.convert.support.DefaultConversionService;

class QueryRepositoryTest {

	private static final GeometryFactory GEOMETRY = new GeometryFactory();

	/** Not an entity: the validator resolves its wildcard collection by reflection alone. */
	static class Shelter {
		List<? extends Pet> pets;
	}

	private static EntityManagerFactory emf;
	private static EntityManager em;
	private static HqlQueryRepository repository;

	@BeforeAll
	static void seed() {
		emf = TestDatabase.create(Map.of());
		em = emf.createEntityManager();
		em.getTransaction().begin();
		// "R&D, Labs" holds a comma and an ampersand, which restriction values must carry through
		// when quoted.
		Department sales = new Department(1L, "Sales");
		Department research = new Department(2L, "R&D, Labs");
		em.persist(sales);
		em.persist(research);
		// GregorianCalendar months start at zero, so Alice is born 1 March 1985, Bob 15 July 1996
		// and Carol 20 January 1982.
		Person alice = person(1L, "Alice", 35, new GregorianCalendar(1985, 2, 1).getTime(), 1, 1, sales);
		Person bob = person(2L, "Bob", 28, new GregorianCalendar(1996, 6, 15).getTime(), 5, 5, sales);
		Person carol = person(3L, "Carol", 42, new GregorianCalendar(1982, 0, 20).getTime(), 20, 20, research);
		// Dan has no birth date, location or department, and his name holds the LIKE wildcards _
		// and %, which covers the null, outer join and literal-match cases.
		Person dan = person(4L, "Dan_%", 28, null, null, null, null);
		for (Person person : List.of(alice, bob, carol, dan)) {
			em.persist(person);
		}
		// Alice has two pets and Carol one; Bob and Dan have none.
		em.persist(new Pet(1L, "Rex", alice));
		em.persist(new Pet(2L, "Tom", alice));
		em.persist(new Pet(3L, "Max", carol));
		em.getTransaction().commit();
		// Clearing after commit means later queries load entities from the database instead of the
		// persistence context.
		em.clear();
		repository = new HqlQueryRepository(em, new DefaultConversionService());
	}

	private static Person person(Long id, String name, int age, Date birthDate, Integer x, Integer y, Department department) {
		Person person = new Person();
		person.id = id;
		person.name = name;
		person.age = age;
		person.birthDate = birthDate;
		person.location = x == null ? null : GEOMETRY.createPoint(new Coordinate(x, y));
		person.department = department;
		return person;
	}

	@AfterAll
	static void close() {
		em.close();
		emf.close();
	}

	/**
	 * Each field string may carry an alias with as and a sort such as asc(1), which the builder
	 * parses.
	 */
	private static SerializableQueryBuilder builder(String... fields) {
		return new SerializableQueryBuilder().setEntityName(Person.class.getName()).addFields(Arrays.asList(fields));
	}

	/**
	 * Collects one key from each row in row order; a missing key gives null.
	 */
	private static List<Object> column(List<Map> rows, String key) {
		return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
	}

	private static List<String> namesWhere(String restriction) {
		// Sorted by name ascending, so restriction results compare as ordered lists.
		List<Map> rows = repository.query(builder("name asc(1)").setRestriction(restriction).toSerializableQuery());
		return rows.stream().map(row -> (String) row.get("name")).collect(Collectors.toList());
	}

	@Test
	void queryReturnsAliasedMapsWithOuterJoinsAndOrder() {
		List<Map> rows = repository.query(builder("name desc(1)", "department.name as dept", "upper(name) as shout",
				"add(age,1) as nextAge").toSerializableQuery());
		// Descending by name puts Dan_% first, since D sorts after C; Dan still appears with a
		// null dept, so the department path is an outer join.
		assertEquals(List.of("Dan_%", "Carol", "Bob", "Alice"), column(rows, "name"));
		assertEquals(Arrays.asList(null, "R&D, Labs", "Sales", "Sales"), column(rows, "dept"));
		assertEquals(List.of("DAN_%", "CAROL", "BOB", "ALICE"), column(rows, "shout"));
		// add(age,1) gives 29, 43, 29 and 36 for the ages 28, 42, 28 and 35 in name order.
		assertEquals(List.of(29, 43, 29, 36), column(rows, "nextAge"));
		List<Object> petCounts = column(repository.query(builder("size(pets) as petCount").toSerializableQuery()), "petCount");
		// No order is given, so the pet counts are sorted before comparing: 0, 0, 1, 2.
		assertEquals(List.of(0, 0, 1, 2), petCounts.stream().map(c -> ((Number) c).intValue()).sorted().collect(Collectors.toList()));
	}

	@Test
	void queryWithoutFieldsSelectsTheRootAndHonoursOffsetAndLimit() {
		// age lt(40) matches Alice, Bob and Dan.
		SerializableQuery query = builder().setRestriction("age lt(40)").setOffset(1).setLimit(1).toSerializableQuery();
		List<Map> rows = repository.query(query);
		assertEquals(1, rows.size());
		// With no fields, the row holds the whole root entity under ROOT_ENTITY_KEY.
		assertTrue(rows.get(0).get(ParameterizedHqlQueryFactory.ROOT_ENTITY_KEY) instanceof Person);
		// The total ignores offset and limit and counts all three matches.
		assertEquals(3L, repository.totalResults(query));
	}

	@Test
	void aggregatesGroupByPlainFieldsAndRestrictInHaving() {
		SerializableQuery query = builder("department.name as dept", "count(id) as people", "max(age) as oldest")
				.setRestriction("and(age gt(20),count(id) gt(1))").toSerializableQuery();
		List<Map> rows = repository.query(query);
		assertEquals(1, rows.size());
		assertEquals(1L, repository.totalResults(query));
		assertEquals("Sales", rows.get(0).get("dept"));
		assertEquals(2L, rows.get(0).get("people"));
		// Alice, at 35, is the oldest in Sales.
		assertEquals(35, rows.get(0).get("oldest"));
	}

	@Test
	void oneFactoryMakesTheMapQueryThenItsCountQuery() {
		SerializableQuery query = builder("department.name as dept desc(1)", "count(id) as people").toSerializableQuery();
		query.setQueryRestriction(QueryRestrictionUtil.makeSimpleRestriction(new String[] {"age"}, Comparator.GT, 30));
		ParameterizedHqlQueryFactory factory = new ParameterizedHqlQueryFactory(query);
		// The count query is made after the map query, on the same factory.
		factory.makeSelectMapQuery();
		ParameterizedHqlQuery count = factory.makeTotalResultsQuery();
		TypedQuery<Long> countQuery = em.createQuery(count.getHql(), Long.class);
		HqlQueryRepository.setParameters(count.getParameters(), countQuery);
		// Age above 30 leaves Alice in Sales and Carol in R&D, Labs, so two groups are counted.
		assertEquals(2L, countQuery.getSingleResult());
	}

	@Test
	void aSerializedCopyKeepsRestrictionValuesAndScalarOperands() {
		// The clone passes through Java serialization, so the restriction values and the scalar
		// operand 1 must survive it.
		SerializableQuery copy = SerializationUtils.clone(builder("add(age,1) as nextAge asc(1)").setRestriction("age in(35,42)").toSerializableQuery());
		assertEquals(List.of(36, 43), column(repository.query(copy), "nextAge"));
	}

	@Test
	void typedQueryReturnsEntitiesForASimpleEntityName() {
		SerializableQuery query = new SerializableQueryBuilder().setEntityName("Person").setRestriction("age eq(28)").toSerializableQuery();
		List<Person> people = repository.typedQuery(query, Person.class);
		// The simple name Person is accepted, and afterwards the query holds the fully qualified
		// class name.
		assertEquals(List.of("Bob", "Dan_%"), people.stream().map(p -> p.name).sorted().collect(Collectors.toList()));
		assertEquals(Person.class.getName(), query.getEntityName());
		// A query that lists fields cannot be read as Person entities.
		assertThrows(IllegalArgumentException.class, () -> repository.typedQuery(builder("name").toSerializableQuery(), Person.class));
	}

	@Test
	void everyComparatorGroupFiltersAsNamed() {
		Map<String, List<String>> expected = new java.util.LinkedHashMap<>();
		expected.put("age eq(28)", List.of("Bob", "Dan_%"));
		expected.put("age ne(28)", List.of("Alice", "Carol"));
		expected.put("age gt(35)", List.of("Carol"));
		expected.put("age ge(35)", List.of("Alice", "Carol"));
		expected.put("age lt(35)", List.of("Bob", "Dan_%"));
		expected.put("age le(35)", List.of("Alice", "Bob", "Dan_%"));
		expected.put("name begins(Al)", List.of("Alice"));
		// Quoted begins, ends and contains values match _ and % as literal characters: ends("_%")
		// matches only Dan_%, where wildcards would match every name.
		expected.put("name ends(\"_%\")", List.of("Dan_%"));
		expected.put("name contains(\"n_\")", List.of("Dan_%"));
		expected.put("name not_begins(\"D\")", List.of("Alice", "Bob", "Carol"));
		expected.put("name not_ends(b)", List.of("Alice", "Carol", "Dan_%"));
		expected.put("name not_contains(\"%\")", List.of("Alice", "Bob", "Carol"));
		// like and not_like take the value as a pattern: _o% matches a second letter o, so only
		// Bob is left out.
		expected.put("name like(\"%o%\")", List.of("Bob", "Carol"));
		expected.put("name not_like(\"_o%\")", List.of("Alice", "Carol", "Dan_%"));
		expected.put("age between(30,40)", List.of("Alice"));
		// The quoted date strings are compared against birthDate; only Alice, born in 1985, lies
		// between them.
		expected.put("birthDate between(\"1/1/1984\",\"1/1/1990\")", List.of("Alice"));
		expected.put("birthDate gt(\"1/1/1990\")", List.of("Bob"));
		expected.put("age in(35,42)", List.of("Alice", "Carol"));
		expected.put("age not_in(35,42)", List.of("Bob", "Dan_%"));
		// Dan is the only person without a birth date.
		expected.put("birthDate is_null()", List.of("Dan_%"));
		expected.put("department.name is_not_null()", List.of("Alice", "Bob", "Carol"));
		expected.put("pets is_empty()", List.of("Bob", "Dan_%"));
		expected.put("pets is_not_empty()", List.of("Alice", "Carol"));
		// The quoted value keeps its comma instead of splitting into two values.
		expected.put("department.name eq(\"R&D, Labs\")", List.of("Carol"));
		// Groups nest: Sales people over 30 gives Alice, which is or-ed with the name Dan_%.
		expected.put("or(and(age gt(30),department.name eq(Sales)),name eq(\"Dan_%\"))", List.of("Alice", "Dan_%"));
		expected.put("and(upper(name) in(ALICE,BOB),age gt(30))", List.of("Alice"));
		// The restriction string is the assertion message, so a failure names its case.
		expected.forEach((restriction, names) -> assertEquals(names, namesWhere(restriction), restriction));
	}

	@Test
	void malformedFieldsAndRestrictionsAreRejectedWithTheBuildersMessage() {
		// Each malformed restriction must fail inside the builder with exactly this message.
		Map<String, String> restrictions = Map.of(
				"age foo(1)", "Invalid comparator [foo]",
				"bar(age) eq(1)", "Invalid function [bar]",
				"age between(1)", "Incorrect number of values for comparator; Comparator [BETWEEN] expects 2 parameters but 1 were given",
				"and()", "QueryRestriction groups must contain at least one child restriction",
				"age eq 1", "Invalid restriction [age eq 1]");
		restrictions.forEach((restriction, message) -> assertEquals(message,
				assertThrows(IllegalArgumentException.class, () -> builder().setRestriction(restriction)).getMessage()));
		assertEquals("Only paths using multiple value supported scalar functions can contain the ',' character",
				assertThrows(IllegalArgumentException.class, () -> builder("upper(name,1)")).getMessage());
		assertEquals("Invalid order direction [up]", assertThrows(IllegalArgumentException.class, () -> builder("name up")).getMessage());
		// A 20,000-character unclosed function call must be rejected within two seconds, which
		// keeps parsing time bounded on long input.
		assertTimeoutPreemptively(Duration.ofSeconds(2), () -> assertThrows(IllegalArgumentException.class, () -> builder("max(" + "a".repeat(20000))));
	}

	@Test
	void compositionViolationsAreCollectedAndStopTheFactory() {
		SerializableQuery blank = new SerializableQuery();
		blank.setLimit(0);
		blank.setOffset(-1);
		// A query with no entity, limit 0 and offset -1 yields three violations.
		assertEquals(3, new SerializableQueryValidator(blank).validate().size());

		SerializableQuery unknownEntity = builder().setEntityName("no.such.Entity").toSerializableQuery();
		assertEquals(1, new SerializableQueryValidator(unknownEntity).validate().size());

		SerializableQuery throughWildcard = new SerializableQueryBuilder().setEntityName(Shelter.class.getName()).addField("pets.name").toSerializableQuery();
		// A collection declared with a wildcard element type still resolves to Pet, so pets.name
		// yields no violations.
		assertEquals(Set.of(), new SerializableQueryValidator(throughWildcard).validate());

		SerializableQuery query = builder("nickname").toSerializableQuery();
		// BETWEEN needs two values, and only one is given here.
		QueryRestriction wrongCount = QueryRestrictionUtil.makeSimpleRestriction(new String[] {"age"}, Comparator.BETWEEN, 1);
		query.setQueryRestriction(wrongCount);
		CompositionViolationException e = assertThrows(CompositionViolationException.class,
				() -> new ParameterizedHqlQueryFactory(query).makeSelectMapQuery());
		assertEquals(2, e.getCompositionViolations().size());
		List<String> messages = e.getCompositionViolations().stream().map(CompositionViolation::getMessage).collect(Collectors.toList());
		assertTrue(messages.stream().anyMatch(m -> m.startsWith("The type of queryProperty was not resolvable")), messages.toString());
		assertTrue(messages.stream().anyMatch(m -> m.startsWith("queryRestriction has the wrong number of values")), messages.toString());
		assertTrue(e.getMessage().contains("queryRestriction has the wrong number of values"));
	}

	@Test
	void subqueriesRunInExistsInAndFrom() {
		HqlSubQueryImpl hasPetNamed = new HqlSubQueryImpl();
		// The subquery refers to the outer root by the alias person and binds its own parameter,
		// petName.
		hasPetNamed.setHqlQueryString("select pet.id from Pet pet where pet.owner = person and pet.name = :petName");
		hasPetNamed.addHqlQueryParameter(new HqlQueryParameter("petName", "Max"));
		SerializableQuery exists = builder("name").toSerializableQuery();
		QueryRestriction existsRestriction = new QueryRestriction();
		existsRestriction.setComparator(Comparator.EXISTS);
		existsRestriction.addValue(hasPetNamed);
		exists.setQueryRestriction(existsRestriction);
		// Only Carol owns a pet named Max.
		assertEquals(List.of("Carol"), column(repository.query(exists), "name"));

		HqlSubQueryImpl owners = new HqlSubQueryImpl();
		owners.setHqlQueryString("select pet.owner.id from Pet pet");
		SerializableQuery in = builder("name asc(1)").toSerializableQuery();
		in.setQueryRestriction(QueryRestrictionUtil.makeSimpleRestriction(new String[] {"id"}, Comparator.IN, owners));
		// Alice owns two pets, but IN still lists her once.
		assertEquals(List.of("Alice", "Carol"), column(repository.query(in), "name"));

		SerializableQuery adults = new SerializableQueryBuilder().setEntityName("Person").addField("name").addField("age")
				.setRestriction("age gt(30)").toSerializableQuery();
		// The outer query runs over its subquery's rows under the name Adult: age above 30 gives
		// Alice and Carol, then age below 40 keeps only Alice.
		SerializableQuery outer = new SerializableQueryBuilder().setEntityName("Adult").addField("name asc(1)")
				.setRestriction("age lt(40)").toSerializableQuery();
		outer.setSubQuery(adults);
		assertEquals(List.of("Alice"), column(repository.query(outer), "name"));
	}

	@Test
	void withinAndNotWithinTakeAPolygonOnAPointAttribute() {
		org.locationtech.jts.geom.Polygon square = GEOMETRY.createPolygon(new Coordinate[] {new Coordinate(0, 0),
				new Coordinate(10, 0), new Coordinate(10, 10), new Coordinate(0, 10), new Coordinate(0, 0)});
		SerializableQuery within = builder("name asc(1)").toSerializableQuery();
		within.setQueryRestriction(QueryRestrictionUtil.makeSimpleRestriction(new String[] {"location"}, Comparator.WITHIN, square));
		// Alice at (1,1) and Bob at (5,5) lie inside the square.
		assertEquals(List.of("Alice", "Bob"), column(repository.query(within), "name"));

		SerializableQuery notWithin = builder("name asc(1)").toSerializableQuery();
		notWithin.setQueryRestriction(QueryRestrictionUtil.makeSimpleRestriction(new String[] {"location"}, Comparator.NOT_WITHIN, square));
		// Carol at (20,20) lies outside; Dan has no location and appears in neither result.
		assertEquals(List.of("Carol"), column(repository.query(notWithin), "name"));
	}

	@Test
	void decoratedAndCombinedRestrictions() {
		SerializableQuery query = builder("name asc(1)").setRestriction("age gt(30)").toSerializableQuery();
		// The added restriction is joined with AND to the existing age gt(30), so Carol in R&D,
		// Labs drops out.
		QueryRestrictionUtil.decorateRestriction(query, JoinType.AND,
				QueryRestrictionUtil.makeSimpleRestriction(new String[] {"department", "name"}, Comparator.EQ, "Sales"));
		assertEquals(List.of("Alice"), column(repository.query(query), "name"));

		QueryRestriction single = QueryRestrictionUtil.makeSimpleRestriction(new String[] {"age"}, Comparator.IS_NULL);
		// Null parts are skipped, and a lone remaining restriction comes back as the same
		// instance.
		assertSame(single, QueryRestrictionUtil.combineRestrictions(JoinType.OR, null, single, null));
		// With nothing to combine, the result is null.
		assertEquals(null, QueryRestrictionUtil.combineRestrictions(JoinType.OR));
	}

	@Test
	void hierarchyTransformerNestsUnderscoredAliases() {
		List<Map> rows = HierarchyResultTransformer.transform(repository.query(
				builder("name", "department.name").setRestriction("name eq(Carol)").toSerializableQuery()));
		// The unaliased department.name path comes back nested as a department map holding name.
		assertEquals(Map.of("name", "Carol", "department", Map.of("name", "R&D, Labs")), rows.get(0));
	}
}
