/*
 * Checks the custom Hibernate types and dialects against the test database: ULID id storage,
 * OffsetDateTime round trips, and the SQL that custom HQL functions render to. Each test opens its
 * own factory through TestDatabase and closes it with try-with-resources. The rendering tests
 * install SqlCapture as statement inspector and call renderedSql, which stops each statement once
 * Hibernate has produced it. That lets dialects written for other databases be rendered without
 * running on PostgreSQL.
 */
package com.solmerex.common.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerex.common.types.offsetDateTime.OffsetDateTimeJavaType;
import com.solmerex.common.types.ulid.ULIDJavaTypeSetup;
import com.solmerex.common.util.dialects.PostgisDialect;
import com.solmerex.common.util.dialects.SqlFunctionsMetadataBuilderContributor;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.hibernate.dialect.MySQLDialect;
import org.hibernate.service.UnknownUnwrapTypeException;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

class TypesAndDialectsTest {

	/**
	 * Commits the given work in a fresh entity manager, so later reads through another manager see
	 * it from the database.
	 */
	private static void inTransaction(EntityManagerFactory emf, Consumer<EntityManager> work) {
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		work.accept(em);
		em.getTransaction().commit();
		em.close();
	}

	/**
	 * Persists two items with generated ids, checks that the ids differ and that both find and an
	 * HQL select return the first item's id, then returns the first item for column checks.
	 */
	private static UlidItem persistUlidItems(EntityManagerFactory emf) {
		UlidItem first = new UlidItem();
		first.label = "first";
		UlidItem second = new UlidItem();
		second.label = "second";
		inTransaction(emf, em -> {
			em.persist(first);
			em.persist(second);
		});
		assertNotEquals(first.id, second.id);
		EntityManager em = emf.createEntityManager();
		assertEquals("first", em.find(UlidItem.class, first.id).label);
		assertEquals(first.id, em.createQuery("select u.id from UlidItem u where u.label = 'first'").getSingleResult());
		em.close();
		return first;
	}

	private static Object[] storedId(EntityManagerFactory emf) {
		EntityManager em = emf.createEntityManager();
		// pg_typeof reports the column's PostgreSQL type, returned as text next to the raw id.
		Object[] row = (Object[]) em.createNativeQuery("select id, pg_typeof(id)::text from UlidItem where label = 'first'")
				.getSingleResult();
		em.close();
		return row;
	}

	@Test
	void ulidIdsAreGeneratedAndStoredAsNativeUuidsOnPostgres() {
		// ULIDJavaTypeSetup is given the dialect that decides how ids are stored, and it is called
		// before the factory is built.
		new ULIDJavaTypeSetup().initSettings(new PostgisDialect());
		try (EntityManagerFactory emf = TestDatabase.create(Map.of())) {
			UlidItem first = persistUlidItems(emf);
			Object[] row = storedId(emf);
			assertEquals("uuid", row[1]);
			// On a uuid column the stored value has the same 128 bits as the ULID, compared
			// through its most and least significant halves.
			assertEquals(new UUID(first.id.getMostSignificantBits(), first.id.getLeastSignificantBits()), row[0]);
		}
	}

	@Test
	void ulidIdsAreStoredAsTextForADialectWithoutUuid() {
		// The database stays PostgreSQL; only this setup call sees MySQLDialect, and that alone
		// switches ids to text.
		new ULIDJavaTypeSetup().initSettings(new MySQLDialect());
		try (EntityManagerFactory emf = TestDatabase.create(Map.of())) {
			UlidItem first = persistUlidItems(emf);
			Object[] row = storedId(emf);
			assertEquals("character varying", row[1]);
			assertEquals(26, first.id.toString().length());
			assertEquals(first.id.toString(), row[0]);
		} finally {
			// The setting outlives this test, so it is put back to the PostGIS dialect for the
			// tests that follow.
			new ULIDJavaTypeSetup().initSettings(new PostgisDialect());
		}
	}

	@Test
	void offsetDateTimeColumnsKeepTheInstant() {
		OffsetDateTime startsAt = OffsetDateTime.of(2024, 5, 1, 10, 30, 0, 0, ZoneOffset.ofHours(3));
		try (EntityManagerFactory emf = TestDatabase.create(Map.of())) {
			Meeting meeting = new Meeting();
			meeting.startsAt = startsAt;
			inTransaction(emf, em -> em.persist(meeting));
			EntityManager em = emf.createEntityManager();
			// Stored at +03:00; isEqual compares instants, so the check holds even if the value
			// reads back with another offset.
			assertTrue(startsAt.isEqual(em.find(Meeting.class, meeting.id).startsAt));
			em.close();
		}
	}

	@Test
	void offsetDateTimeJavaTypeRules() {
		OffsetDateTimeJavaType type = OffsetDateTimeJavaType.INSTANCE;
		OffsetDateTime value = OffsetDateTime.of(2024, 5, 1, 10, 30, 0, 0, ZoneOffset.ofHours(-4));
		assertThrows(DateTimeParseException.class, () -> type.fromString("2024-05-01T10:30:00"));
		// Unwrapping to String and wrapping back gives an equal value with the -04:00 offset kept,
		// since equals also compares offsets.
		assertEquals(value, type.wrap(type.unwrap(value, String.class, null), null));
		assertThrows(UnknownUnwrapTypeException.class, () -> type.unwrap(value, Integer.class, null));
		assertThrows(UnknownUnwrapTypeException.class, () -> type.wrap(42, null));
	}

	@Test
	void postgisDialectStoresGeometriesAndRendersItsPatterns() {
		Point point = new GeometryFactory().createPoint(new Coordinate(3.5, 7.25));
		try (EntityManagerFactory emf = TestDatabase.create(Map.of("hibernate.session_factory.statement_inspector", SqlCapture.class))) {
			Person person = new Person();
			person.id = 1L;
			person.location = point;
			inTransaction(emf, em -> em.persist(person));
			EntityManager em = emf.createEntityManager();
			assertEquals(point, em.find(Person.class, 1L).location);

			String sql = renderedSql(em, "select geogfromtext('POINT(1 2)', 4326), stx(p.location), sty(p.location), "
					+ "clusterx(p.location, 0, 10, 0.25), clustery(p.location, 0, 10, 0.25), ymd(p.birthDate), "
					+ "addmonths(3, p.birthDate), offset_add_days(2, p.birthDate) from Person p");
			em.close();
			// The expected text uses the GEOGRAPHY::STGeomFromText, .STX, convert and dateadd
			// forms; the SQL is only compared, never run.
			assertTrue(sql.contains("GEOGRAPHY::STGeomFromText('POINT(1 2)',4326)"), sql);
			assertTrue(sql.contains("p1_0.location .STX,p1_0.location .STY"), sql);
			// clusterx scales x between min 0 and max 10, divides by step 0.25, rounds to two
			// places, then reverses the steps: for x = 3.5 that gives 0.35, 1.4, 1.4, 0.35 and
			// back to 3.5.
			assertTrue(sql.contains("(((round((((p1_0.location .STX - 0) / (10 - 0)) / 0.25), 2) * 0.25) * (10 - 0)) + 0)"), sql);
			assertTrue(sql.contains("(((round((((p1_0.location .STY - 0) / (10 - 0)) / 0.25), 2) * 0.25) * (10 - 0)) + 0)"), sql);
			assertTrue(sql.contains("convert(Date, p1_0.birthDate, 111)"), sql);
			assertTrue(sql.contains("dateadd(month, 3, p1_0.birthDate)"), sql);
			assertTrue(sql.contains("dateadd(day, 2, p1_0.birthDate)"), sql);
		}
	}

	/**
	 * Runs the HQL only as far as Hibernate's SQL rendering, and returns that SQL.
	 */
	static String renderedSql(EntityManager em, String hql) {
		// The flag makes SqlCapture record the SQL and then throw, so the query fails right after
		// rendering.
		SqlCapture.abort = true;
		try {
			em.createQuery(hql).getResultList();
		} catch (RuntimeException expected) {
			// the capture stops the statement
		} finally {
			// Cleared in finally, because the flag is static and a leftover true would abort every
			// later statement.
			SqlCapture.abort = false;
		}
		return SqlCapture.last;
	}

	private static EntityManagerFactory renderingOnly(String dialect, Map<String, Object> extra) {
		Map<String, Object> settings = new java.util.HashMap<>(extra);
		settings.put("hibernate.dialect", dialect);
		// With JDBC metadata access and schema generation turned off, the factory can carry a
		// dialect for another database while still pointing at the test PostgreSQL URL.
		settings.put("hibernate.boot.allow_jdbc_metadata_access", "false");
		settings.put("hibernate.hbm2ddl.auto", "none");
		settings.put("hibernate.session_factory.statement_inspector", SqlCapture.class);
		return TestDatabase.create(settings);
	}

	@Test
	void sqlServerDialectRendersItsPatterns() {
		try (EntityManagerFactory emf = renderingOnly("com.solmerex.common.util.dialects.SolmerexSQLServerDialect", Map.of())) {
			EntityManager em = emf.createEntityManager();
			String sql = renderedSql(em, "select ymd(p.birthDate), addmonths(3, p.birthDate), offset_add_days(2, p.birthDate), "
					+ "datediff(day, p.birthDate, p.birthDate), sql_dateadd(hour, 5, p.birthDate) from Person p");
			em.close();
			// Each function maps onto a convert, dateadd or datediff form, and sql_dateadd passes
			// its unit straight through.
			assertTrue(sql.contains("convert(Date, p1_0.birthDate, 111)"), sql);
			assertTrue(sql.contains("dateadd(month, 3, p1_0.birthDate)"), sql);
			assertTrue(sql.contains("dateadd(day, 2, p1_0.birthDate)"), sql);
			assertTrue(sql.contains("datediff(day, p1_0.birthDate, p1_0.birthDate)"), sql);
			assertTrue(sql.contains("dateadd(hour, 5, p1_0.birthDate)"), sql);
		}
	}

	@Test
	void metadataBuilderContributorAddsStxAndSty() {
		try (EntityManagerFactory emf = renderingOnly("org.hibernate.dialect.PostgreSQLDialect",
				Map.of("hibernate.metadata_builder_contributor", SqlFunctionsMetadataBuilderContributor.class.getName()))) {
			EntityManager em = emf.createEntityManager();
			String sql = renderedSql(em, "select stx(p.location), sty(p.location) from Person p");
			assertTrue(sql.contains("p1_0.location.STX,p1_0.location.STY"), sql);
			String rejected = assertThrows(IllegalArgumentException.class,
					() -> em.createQuery("select stx(p.location, p.location) from Person p")).getMessage();
			// The function checks its argument count when the query is created, before any SQL is
			// rendered.
			assertTrue(rejected.contains("Function stx() has 1 parameters, but 2 arguments given"), rejected);
			em.close();
		}
	}
}
