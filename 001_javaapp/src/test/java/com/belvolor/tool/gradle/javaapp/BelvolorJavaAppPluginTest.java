/*
 * Checks what applying the app plugin by its id does to a ProjectBuilder project. It covers the
 * added plugins, the dependency and publishing repositories with their credentials, Java 13
 * compatibility, the Maven publication, the task wiring around checkBelvolorConventions and one
 * Lombok setting. applyPlugin and gradleProperties are shared with CheckBelvolorConventionsTest;
 * they set extra properties before the plugin is applied, as a gradle.properties file would. The
 * version string chooses between the snapshot and the release repository, and a missing password
 * for the chosen one fails the apply. A mocked project that reports another Gradle version checks
 * that the plugin refuses it.
 */
package com.belvolor.tool.gradle.javaapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.gorylenko.GitPropertiesPlugin;

import io.freefair.gradle.plugins.lombok.LombokExtension;
import io.freefair.gradle.plugins.lombok.LombokPlugin;
import io.spring.gradle.dependencymanagement.DependencyManagementPlugin;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import net.rdrei.android.buildtimetracker.BuildTimeTrackerPlugin;

import org.gradle.api.GradleException;
import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin;
import org.gradle.plugins.signing.SigningPlugin;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.gradle.plugin.SpringBootPlugin;

class BelvolorJavaAppPluginTest {

	/**
	 * JUnit gives each test a fresh directory, so projects from different tests never share a
	 * build directory.
	 */
	@TempDir
	File projectDir;

	/** A project named after its directory, with the properties a gradle.properties would set. */
	static Project applyPlugin(final File projectDir, final Map<String, String> properties) {
		// The project takes the directory's name; CheckBelvolorConventionsTest relies on this,
		// because the package rule builds the expected package from the project name ("shop" gives
		// com.belvolor.app.shop).
		final Project project = ProjectBuilder.builder()
				.withName(projectDir.getName())
				.withProjectDir(projectDir)
				.build();
		// version goes through setVersion because Project has its own version property; every
		// other entry becomes an extra property, where the plugin finds groupId, artifactId and
		// the passwords.
		properties.forEach((name, value) -> {
			if ("version".equals(name)) {
				project.setVersion(value);
			} else {
				project.getExtensions()
						.getExtraProperties()
						.set(name, value);
			}
		});
		// The properties must be set before this call because the plugin reads them while it is
		// applied; that is why a missing release password fails here, as the release test shows.
		project.getPluginManager()
				.apply("com.belvolor.javaapp");
		return project;
	}

	/**
	 * Both passwords are always supplied, so either repository can be configured whatever the
	 * version. Map.of is immutable, so callers copy it into a HashMap before adding or removing
	 * entries.
	 */
	static Map<String, String> gradleProperties(final String version) {
		return Map.of("groupId", "com.belvolor.app", "artifactId", "demo", "version", version,
				"belvolorSnapshotsRepositoryPassword", "snapshots-secret",
				"belvolorReleasesRepositoryPassword", "releases-secret");
	}

	@Test
	void setsUpAnApplicationBuild() {
		final Project project = applyPlugin(projectDir, gradleProperties("1.0-SNAPSHOT"));

		// Each expected class must match at least one applied plugin by isInstance, so a subclass
		// also counts; the class name is the failure message, so a failure names the missing
		// plugin.
		for (final Class<?> plugin : new Class<?>[] { SpringBootPlugin.class, DependencyManagementPlugin.class,
				JavaPlugin.class, MavenPublishPlugin.class, SigningPlugin.class, BuildTimeTrackerPlugin.class,
				GitPropertiesPlugin.class, JacocoPlugin.class, LombokPlugin.class }) {
			assertTrue(project.getPlugins()
					.stream()
					.anyMatch(plugin::isInstance), plugin.getName());
		}

		// getByName throws if no repository has that name, and the cast throws if it is not a
		// Maven repository; either case fails with an exception rather than an assertion message.
		final MavenArtifactRepository virtual = (MavenArtifactRepository) project.getRepositories()
				.getByName("belvolor-virtual");
		assertEquals(URI.create("https://artifactory.example/artifactory/belvolor-virtual"), virtual.getUrl());
		assertEquals("example-developer", virtual.getCredentials()
				.getUsername());
		// With a snapshot version, the dependency repository authenticates with the snapshots
		// password.
		assertEquals("snapshots-secret", virtual.getCredentials()
				.getPassword());

		final JavaPluginExtension java = project.getExtensions()
				.getByType(JavaPluginExtension.class);
		assertEquals(JavaVersion.VERSION_13, java.getSourceCompatibility());
		assertEquals(JavaVersion.VERSION_13, java.getTargetCompatibility());

		final PublishingExtension publishing = project.getExtensions()
				.getByType(PublishingExtension.class);
		// The publication takes groupId, artifactId and version from the project properties set
		// above.
		final MavenPublication publication = (MavenPublication) publishing.getPublications()
				.getByName("ApplicationArtifacts");
		assertEquals("com.belvolor.app", publication.getGroupId());
		assertEquals("demo", publication.getArtifactId());
		assertEquals("1.0-SNAPSHOT", publication.getVersion());
		// For "1.0-SNAPSHOT" the publishing repository is the snapshots one; the release test
		// checks that "1.0" changes both the URL and the username.
		final MavenArtifactRepository publishingRepo = (MavenArtifactRepository) publishing.getRepositories()
				.getByName("belvolor-publishing-repo");
		assertEquals(URI.create("https://artifactory.example/artifactory/belvolor-snapshots"),
				publishingRepo.getUrl());
		assertEquals("example-developer", publishingRepo.getCredentials()
				.getUsername());

		final Task check = project.getTasks()
				.getByName("checkBelvolorConventions");
		final Task test = project.getTasks()
				.getByName("test");
		// getDependencies(test) resolves the dependencies to Task objects, so this holds only if
		// the conventions check is a dependency of test and therefore runs before it.
		assertTrue(test.getTaskDependencies()
				.getDependencies(test)
				.contains(check));
		// As a finalizer, jacocoTestReport runs after test whenever test runs, including when the
		// tests fail.
		assertTrue(test.getFinalizedBy()
				.getDependencies(test)
				.contains(project.getTasks()
						.getByName("jacocoTestReport")));
		// The check inspects compiled main classes, so it must come after classes;
		// CheckBelvolorConventionsTest places class files under build/classes/java/main for this
		// reason.
		assertTrue(check.getTaskDependencies()
				.getDependencies(check)
				.contains(project.getTasks()
						.getByName("classes")));

		// The value is the string "true", because LombokExtension keeps its config as a
		// Map<String, String>.
		assertEquals("true", project.getExtensions()
				.getByType(LombokExtension.class)
				.getConfig()
				.get("lombok.anyConstructor.addConstructorProperties"));
	}

	@Test
	void publishesAReleaseToTheReleasesRepositoryWithItsPassword() {
		// A version without the -SNAPSHOT suffix selects the releases repository, with its own
		// username and password.
		final Project project = applyPlugin(projectDir, gradleProperties("1.0"));
		final MavenArtifactRepository publishingRepo = (MavenArtifactRepository) project.getExtensions()
				.getByType(PublishingExtension.class)
				.getRepositories()
				.getByName("belvolor-publishing-repo");
		assertEquals(URI.create("https://artifactory.example/artifactory/belvolor-releases"),
				publishingRepo.getUrl());
		assertEquals("example-release-manager", publishingRepo.getCredentials()
				.getUsername());
		assertEquals("releases-secret", publishingRepo.getCredentials()
				.getPassword());

		final Map<String, String> withoutReleasesPassword = new HashMap<>(gradleProperties("1.0"));
		withoutReleasesPassword.remove("belvolorReleasesRepositoryPassword");
		// A separate "other" directory gives a fresh project. Gradle wraps a failure inside plugin
		// apply in a GradleException, so the assertions examine its cause.
		final Throwable failure = assertThrows(GradleException.class,
				() -> applyPlugin(new File(projectDir, "other"), withoutReleasesPassword)).getCause();
		assertTrue(failure instanceof MissingMandatoryGradlePropertyException, failure.toString());
		// The message quotes the missing property's name, so a user can tell which
		// gradle.properties entry to add.
		assertTrue(failure.getMessage()
				.contains("'belvolorReleasesRepositoryPassword'"), failure.getMessage());
	}

	@Test
	void rejectsAnotherGradleVersion() {
		// Only getGradle is stubbed, so the test passes only if the plugin checks the Gradle
		// version before it uses the project in any other way; here it must throw rather than
		// return null-driven errors.
		final Project project = mock(Project.class);
		final Gradle gradle = mock(Gradle.class);
		when(project.getGradle()).thenReturn(gradle);
		when(gradle.getGradleVersion()).thenReturn("6.2.1");

		assertThrows(NonConventionalGradleVersionException.class, () -> new BelvolorJavaAppPlugin().apply(project));
	}
}
