/*
 * Checks that E2ETestRegistry loads TestSuite XML from a classpath folder and its nested folders,
 * from a URL, a URI and a File, and from a single file. It also checks that the registry rejects
 * anything that is not a readable suite folder. Names are sorted before they are compared, so the
 * order in which files are found does not matter.
 */
package com.solmerex.common.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solmerex.common.e2e.testsuite.ActionType;
import com.solmerex.common.e2e.testsuite.TestSuite;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class E2ETestRegistryTest {

	/**
	 * Sorted so the assertions do not depend on the order in which files are listed.
	 */
	private static List<String> names(E2ETestRegistry registry) {
		return registry.getTestSuites().stream().map(TestSuite::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void readsSuitesFromAClasspathFolderIncludingNestedOnes() throws Exception {
		E2ETestRegistry registry = new E2ETestRegistry();
		registry.addTestSuites("e2e/suites");
		// Both names come back from the top folder, so the search suite in the nested folder is
		// found too.
		assertEquals(List.of("login", "search"), names(registry));

		TestSuite login = registry.getTestSuites().stream().filter(s -> s.getName().equals("login")).findFirst().orElseThrow();
		List<TestSuite.Action> actions = login.getActions();
		assertEquals(List.of(ActionType.GET, ActionType.TYPE, ActionType.CLICK),
				actions.stream().map(TestSuite.Action::getType).collect(Collectors.toList()));
		assertEquals("#username", actions.get(1).getTarget());
		assertEquals("alice", actions.get(1).getValue());
		// The third action, CLICK, has no value attribute, so getValue returns null.
		assertNull(actions.get(2).getValue());
	}

	@Test
	void readsSuitesFromAFileUrlAndUri() throws Exception {
		URL url = getClass().getClassLoader().getResource("e2e/suites/nested");
		E2ETestRegistry registry = new E2ETestRegistry();
		registry.addTestSuites(url);
		registry.addTestSuites(url.toURI());
		registry.addTestSuites(new File(url.toURI()));
		registry.addTestSuite(new File(getClass().getClassLoader().getResource("e2e/suites/login.xml").toURI()));
		// The nested folder is loaded three ways and its search suite appears three times, so
		// duplicates are kept, not merged. The single login comes from the single-file call.
		assertEquals(List.of("login", "search", "search", "search"), names(registry));
	}

	@Test
	void rejectsWhatIsNotAReadableSuiteFolder() throws Exception {
		E2ETestRegistry registry = new E2ETestRegistry();
		assertEquals("Unable to get the resource e2e/none",
				assertThrows(IllegalArgumentException.class, () -> registry.addTestSuites("e2e/none")).getMessage());
		// A file path is rejected where a folder is expected, and so is the malformed folder.
		assertThrows(IllegalArgumentException.class, () -> registry.addTestSuites("e2e/suites/login.xml"));
		assertThrows(IllegalArgumentException.class, () -> registry.addTestSuites("e2e/malformed"));
		// None of the failed calls leaves a suite in the registry.
		assertEquals(List.of(), names(registry));
	}
}
