/*
 * Runs the checkBelvolorConventions task against compiled sample applications. check() builds a
 * project with the app plugin applied, copies one sample's class files from the test classpath
 * into that project's main-classes output, and executes the task's actions directly.
 * assertViolates expects the resulting AssertionError to contain a rule's text. The project name
 * sets the package the classes must live in and decides which rule groups apply. Flags become
 * "true" extra properties that switch on the generic rules for other apps or the incubated rules.
 */
package com.belvolor.tool.gradle.javaapp;

import static com.belvolor.tool.gradle.javaapp.BelvolorJavaAppPluginTest.applyPlugin;
import static com.belvolor.tool.gradle.javaapp.BelvolorJavaAppPluginTest.gradleProperties;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckBelvolorConventionsTest {

	@TempDir
	File tempDir;

	/**
	 * Applies the plugin to a project of the given name whose compiled main classes are those of
	 * the sample application com.belvolor.app.<sample>, then runs checkBelvolorConventions' actions.
	 */
	private void check(final String projectName, final String sample, final String... flags) throws Exception {
		// A flag needs only to be present; its value is always "true".
		final Map<String, String> properties = new HashMap<>(gradleProperties("1.0-SNAPSHOT"));
		for (final String flag : flags) {
			properties.put(flag, "true");
		}
		// Each call gets its own temporary parent, so a test may call check several times, even
		// with the same project name, without the copies colliding. The inner directory's name
		// becomes the project name.
		final File projectDir = new File(Files.createTempDirectory(tempDir.toPath(), "")
				.toFile(), projectName);
		final Project project = applyPlugin(projectDir, properties);

		// The sample sources in this module are compiled onto the test classpath, so the package
		// path locates their class files as resources.
		final Path from = Path.of(getClass().getResource("/com/belvolor/app/" + sample)
				.toURI());
		// Copies land where compiled main classes go, under the sample's package path, and the
		// check reads them from there.
		final Path to = project.getBuildDir()
				.toPath()
				.resolve("classes/java/main/com/belvolor/app/" + sample);
		// Files.walk yields each directory before its contents, starting with from itself
		// (resolved to to). Each directory is therefore created before any file is copied into it,
		// and the stream is closed after the walk.
		try (Stream<Path> files = Files.walk(from)) {
			files.forEach(file -> copy(file, to.resolve(from.relativize(file))));
		}

		final Task task = project.getTasks()
				.getByName("checkBelvolorConventions");
		// Only the task's own actions run, not the tasks it depends on, so classes never compiles
		// anything and the copied files are checked as they are. A rule violation surfaces as an
		// AssertionError.
		task.getActions()
				.forEach(action -> action.execute(task));
	}

	private static void copy(final Path from, final Path to) {
		// The checked IOException is wrapped because the forEach lambda that calls this method
		// cannot throw checked exceptions.
		try {
			Files.createDirectories(to.getParent());
			Files.copy(from, to);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void assertViolates(final String ruleText, final String projectName, final String sample,
			final String... flags) {
		// The check must fail with an AssertionError; an IOException or another exception from
		// check makes assertThrows fail instead.
		final Throwable failure = assertThrows(AssertionError.class, () -> check(projectName, sample, flags));
		assertTrue(failure.getMessage()
				.contains(ruleText), failure.getMessage());
	}

	/** ledger is one of the projects whose incubated rules are off by default, so its Jackson-annotated model passes. */
	@Test
	void passesACompliantLayeredApplication() throws Exception {
		check("ledger", "ledger");
	}

	@Test
	void failsAViolationWithItsRuleText() {
		// Ledger classes placed in a project named "shop" break the package rule, because the
		// expected package comes from the project name, not the classes.
		assertViolates("All project classes must reside in 'com.belvolor.app.shop' package", "shop", "ledger");
		assertViolates("Package names with UPPER-case characters are prohibited", "casing", "casing");
		assertViolates("Layered architecture", "layers", "layers");
		assertViolates("Hungarian notation for interfaces", "naming", "naming");
		assertViolates("must be annotated with @Transactional(propagation = MANDATORY)", "tx", "tx");
	}

	@Test
	void skipsGenericRulesForAlienAppsUnlessEnabled() throws Exception {
		// Under the name "pawamatch" the ledger classes pass at first. Setting
		// enableArchitectureRulesForAlienApps then makes the package rule require
		// com.belvolor.app.pawamatch.
		check("pawamatch", "ledger");
		assertViolates("All project classes must reside in 'com.belvolor.app.pawamatch' package", "pawamatch", "ledger",
				"enableArchitectureRulesForAlienApps");
	}

	@Test
	void skipsIncubatedRulesForListedProjectsUnlessEnabled() {
		// The ledger sample, which passes by default, fails an incubated rule once
		// enableIncubatedArchitectureRules is set.
		assertViolates("There are should not be JSON serialization logic in Service layer", "ledger", "ledger",
				"enableIncubatedArchitectureRules");
	}
}
