/*
 * Configures a Java application build when applied to a Gradle project. It first rejects any
 * Gradle version other than the pinned one, then applies a fixed set of plugins and configures
 * each of them in turn. The order matters because every configure step looks up an extension or
 * task that one of the applied plugins registers. Mandatory values such as artifact coordinates
 * and repository passwords come from project properties through requireProperty, which fails the
 * build with a descriptive exception. The last step places a custom architecture-checking task
 * between compilation and tests, so classes, the check, test and the coverage report run in that
 * order.
 */
package com.belvolor.tool.gradle.javaapp;

import com.gorylenko.GitPropertiesPlugin;
import com.belvolor.tool.gradle.javaapp.task.arch.ArchitectureConventionsComplianceCheckingTask;

import io.freefair.gradle.plugins.lombok.LombokExtension;
import io.freefair.gradle.plugins.lombok.LombokPlugin;
import io.spring.gradle.dependencymanagement.DependencyManagementPlugin;

import java.net.URI;
import java.util.List;

import net.rdrei.android.buildtimetracker.BuildTimeTrackerExtension;
import net.rdrei.android.buildtimetracker.BuildTimeTrackerPlugin;
import net.rdrei.android.buildtimetracker.ReporterExtension;

import org.gradle.api.JavaVersion;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.gradle.api.tasks.testing.Test;
import org.gradle.external.javadoc.CoreJavadocOptions;
import org.gradle.external.javadoc.MinimalJavadocOptions;
import org.gradle.plugins.signing.SigningPlugin;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.springframework.boot.gradle.plugin.SpringBootPlugin;

/**
 * Plugin for belvoLor Java application projects
 */
public final class BelvolorJavaAppPlugin implements Plugin<Project> {

	/**
	 * Repository locations: the first is used to resolve dependencies, and the other two are
	 * chosen between for publishing by whether the version is a snapshot.
	 */
	private static final URI BELVOLOR_VIRTUAL_REPO_URI = URI
			.create("https://artifactory.example/artifactory/belvolor-virtual");
	private static final URI BELVOLOR_RELEASES_REPO_URI = URI
			.create("https://artifactory.example/artifactory/belvolor-releases");
	private static final URI BELVOLOR_SNAPSHOTS_REPO_URI = URI
			.create("https://artifactory.example/artifactory/belvolor-snapshots");

	/**
	 * Compared by exact string equality, so any other release, even one at a different patch
	 * level, is rejected.
	 */
	private static final String CONVENTIONAL_GRADLE_VERSION = "6.2.2";

	/**
	 * Runs at configuration time. Plugins are applied before any configure step because getByType
	 * and the task lookups below fail when the plugin that owns them has not been applied yet.
	 */
	@Override
	public void apply(final Project project) {
		requireConventionalGradleVersion(project);
		applyPlugins(project);
		registerRepositories(project);
		configureJavaPlugin(project);
		configureMavenPublishPlugin(project);
		configureBuildTimeTrackerPlugin(project);
		configureJacocoPlugin(project);
		configureLombokPlugin(project);
		createCheckBelvolorConventionsTask(project);
	}

	private static void requireConventionalGradleVersion(final Project project) {
		final String gradleVersion = project.getGradle()
				.getGradleVersion();

		// When Gradle reports any different version string, the exception is thrown before any
		// plugin is applied, so nothing else gets configured.
		if (!gradleVersion
				.equals(CONVENTIONAL_GRADLE_VERSION)) {
			throw new NonConventionalGradleVersionException(
					"belvoLor projects MUST use Gradle " + CONVENTIONAL_GRADLE_VERSION);
		}
	}

	@SuppressWarnings("rawtypes")
	private static void applyPlugins(final Project project) {
		// The Java plugin in this list supplies the 'java' component, the javadoc, test and
		// classes tasks, and the extension that the later steps rely on.
		final List<Class<? extends Plugin>> pluginsToApply = List.of(
				SpringBootPlugin.class,
				DependencyManagementPlugin.class,
				JavaPlugin.class,
				MavenPublishPlugin.class,
				SigningPlugin.class,
				BuildTimeTrackerPlugin.class,
				GitPropertiesPlugin.class,
				JacocoPlugin.class,
				LombokPlugin.class);

		// Gradle applies a plugin type only once, so applying one here that another plugin already
		// applied has no further effect.
		pluginsToApply.forEach(project.getPlugins()::apply);
	}

	private static void registerRepositories(final Project project) {
		addBelvolorMavenRepositoriesForDependencies(project);
	}

	private static void configureJavaPlugin(final Project project) {
		final JavaPluginExtension javaPluginExtension = project.getExtensions()
				.getByType(JavaPluginExtension.class);
		// Source and target levels are fixed here. The javadoc and sources jars are added to the
		// Java component, so the publication built from that component carries them too.
		javaPluginExtension.setSourceCompatibility(JavaVersion.VERSION_13);
		javaPluginExtension.setTargetCompatibility(JavaVersion.VERSION_13);
		javaPluginExtension.withJavadocJar();
		javaPluginExtension.withSourcesJar();

		// Configure "javadoc" task
		project.getTasksByName("javadoc", false)
				.forEach(task -> {
					// Passing false limits the task lookup to this project. The option is written
					// as -Xdoclint:all,-missing followed by -quiet, which runs every doclint check
					// except the missing-comment one and keeps the output quiet.
					final MinimalJavadocOptions options = Javadoc.class.cast(task)
							.getOptions();
					CoreJavadocOptions.class.cast(options)
							.addStringOption("Xdoclint:all,-missing", "-quiet");
				});

		// Configure "test" task
		project.getTasksByName("test", false)
				.forEach(task -> Test.class.cast(task)
						.useJUnitPlatform());
	}

	private static void configureMavenPublishPlugin(final Project project) {
		// Each coordinate must exist as a String project property, or configuration stops here.
		// The version is also used below to pick the repository to publish to.
		final String groupId = requireProperty(project, "groupId",
				"Artifact group ID must be specified in 'groupId' property of gradle.properties file!");

		final String artifactId = requireProperty(project, "artifactId",
				"Artifact ID must be specified in 'artifactId' property of gradle.properties file!");

		final String version = requireProperty(project, "version",
				"Artifact version must be specified in 'version' property of gradle.properties file!");

		// The publication is built from the Java component, so it holds the compiled classes plus
		// the sources and javadoc jars enabled earlier.
		final MavenPublication publication = project.getExtensions()
				.getByType(PublishingExtension.class)
				.getPublications()
				.create("ApplicationArtifacts", MavenPublication.class);
		publication.setGroupId(groupId);
		publication.setArtifactId(artifactId);
		publication.setVersion(version);
		publication.from(project.getComponents()
				.getByName("java"));
		// Version mapping writes resolved versions instead of declared ones into the published
		// metadata, so a dependency whose version comes from dependency management still appears
		// with a concrete version. Both the API and the runtime usage take their versions from the
		// runtime classpath resolution.
		publication.versionMapping(versionMappingStrategy -> {
			versionMappingStrategy.usage("java-api", variantVersionMappingStrategy -> {
				variantVersionMappingStrategy.fromResolutionOf("runtimeClasspath");
			});
			versionMappingStrategy.usage("java-runtime", variantVersionMappingStrategy -> {
				variantVersionMappingStrategy.fromResolutionResult();
			});
		});

		// Upper-casing first makes the suffix test case-insensitive: '1.4.0-snapshot' counts as a
		// snapshot, while '1.4.0' does not.
		final boolean isSnapshot = version.toUpperCase()
				.endsWith("-SNAPSHOT");
		addBelvolorMavenRepositoryForPublishing(project, isSnapshot);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void configureBuildTimeTrackerPlugin(final Project project) {
		// Reporter options are stored as strings, and the reporter is registered under the name
		// 'summary'.
		final ReporterExtension summaryReporterExtension = new ReporterExtension("summary");
		summaryReporterExtension.getOptions()
				.put("ordered", "false");
		summaryReporterExtension.getOptions()
				.put("threshold", "1");
		summaryReporterExtension.getOptions()
				.put("successOutput", "true");
		summaryReporterExtension.getOptions()
				.put("shortenTaskNames", "false");

		// The 'reporters' container is reached as a nested extension, which only exposes a raw
		// container type; this is why the casts and the suppressed warnings are needed.
		final ExtensionAware buildTimeTrackerExtension = (ExtensionAware) project.getExtensions()
				.getByType(BuildTimeTrackerExtension.class);
		final NamedDomainObjectContainer reporters = (NamedDomainObjectContainer) buildTimeTrackerExtension
				.getExtensions()
				.getByName("reporters");
		reporters.add(summaryReporterExtension);
	}

	/**
	 * A finalizer runs after the test task even when tests fail, so the coverage report is still
	 * produced.
	 */
	private static void configureJacocoPlugin(final Project project) {

		// Always run the "jacocoTestReport" after "test" task
		project.getTasksByName("test", false)
				.forEach(task -> task.finalizedBy("jacocoTestReport"));
	}

	/**
	 * The value is stored as the string 'true', because the Lombok config map holds string
	 * entries.
	 */
	private static void configureLombokPlugin(final Project project) {
		final LombokExtension lombokExtension = project
				.getExtensions()
				.getByType(LombokExtension.class);

		// Add "@ConstructorProperties" to auto-generated constructors.
		lombokExtension.getConfig()
				.put("lombok.anyConstructor.addConstructorProperties", Boolean.TRUE.toString());
	}

	/**
	 * The task reads compiled classes from the build directory, so it must follow 'classes'.
	 * Making 'test' depend on it means a plain test run also enforces the conventions.
	 */
	private static void createCheckBelvolorConventionsTask(final Project project) {

		// Create new Gradle task
		final Task checkBelvolorConventionsTask = project.getTasks()
				.create("checkBelvolorConventions", ArchitectureConventionsComplianceCheckingTask.class);
		// The 'verification' group lists the task next to check and test in Gradle's task listing.
		checkBelvolorConventionsTask.setGroup("verification");
		checkBelvolorConventionsTask
				.setDescription(
						"Enforces compliance with belvoLor project layout conventions and application architecture invariants.");

		// Force "checkBelvolorConventions" task to be executed after "classes" task has
		// run
		final Task classesJavaTask = project.getTasks()
				.findByName("classes");
		checkBelvolorConventionsTask.dependsOn(classesJavaTask);

		// Force "test" task to be executed only after "checkBelvolorConventions" task
		// has run
		final Task testJavaTask = project.getTasks()
				.findByName("test");
		testJavaTask.dependsOn(checkBelvolorConventionsTask);
	}

	/*
	 * Fetch dependencies from the belvoLor virtual repository.
	 */
	private static void addBelvolorMavenRepositoriesForDependencies(final Project project) {
		// The maven(...) action runs while the repository is being added, so the password property
		// is required whenever the plugin is applied, not only when dependencies are downloaded.
		project.getRepositories()
				.maven(repo -> {
					repo.setName("belvolor-virtual");
					repo.setUrl(BELVOLOR_VIRTUAL_REPO_URI);
					repo.getCredentials()
							.setUsername("example-developer");
					final String password = requireProperty(project, "belvolorSnapshotsRepositoryPassword",
							"Property 'belvolorSnapshotsRepositoryPassword' must be specified in your"
									+ " ~/.gradle/gradle.properties to access artifacts published to belvoLor repositories.");
					repo.getCredentials()
							.setPassword(password);
				});
	}

	/**
	 * Registers the repository artifacts are published to: the snapshots
	 * repository for snapshot versions, the releases repository otherwise.
	 */
	private static void addBelvolorMavenRepositoryForPublishing(final Project project, final boolean isSnapshot) {
		// The URL, user name and password property all follow isSnapshot. A snapshot version
		// publishes to the snapshots repository using the snapshot password property; any other
		// version publishes to the releases repository using the releases password property.
		final PublishingExtension publishingExtension = project.getExtensions()
				.getByType(PublishingExtension.class);
		publishingExtension.getRepositories()
				.maven(repo -> {
					repo.setName("belvolor-publishing-repo");
					repo.setUrl(isSnapshot ? BELVOLOR_SNAPSHOTS_REPO_URI : BELVOLOR_RELEASES_REPO_URI);
					repo.getCredentials()
							.setUsername(isSnapshot ? "example-developer" : "example-release-manager");
					final String passwordPropertyName = isSnapshot ? "belvolorSnapshotsRepositoryPassword"
							: "belvolorReleasesRepositoryPassword";
					final String errorMessage = "Property '" + passwordPropertyName
							+ "' must be specified in your ~/.gradle/gradle.properties in order to publish " + (
									isSnapshot ? "snapshot" : "release") + " artifacts";
					final String password = requireProperty(project, passwordPropertyName, errorMessage);
					repo.getCredentials()
							.setPassword(password);
				});
	}

	/**
	 * Convenience overload for the common case of String-valued properties.
	 */
	private static String requireProperty(final Project project, final String propertyName,
			final String errorMessage) {
		return requireProperty(project, propertyName, String.class, errorMessage);
	}

	/**
	 * Three separate checks give three distinct messages: the property is absent, present but
	 * null, or of the wrong type. For example, a value set as an Integer when String is requested
	 * fails the third check. Only a value that passes all three is cast and returned.
	 */
	private static <T> T requireProperty(final Project project, final String propertyName, final Class<T> propertyType,
			final String errorMessage) {
		if (!project.hasProperty(propertyName)) {
			throw new MissingMandatoryGradlePropertyException(
					"!!! Missing property: '" + propertyName + "'! " + errorMessage + " !!!");
		}
		final Object propertyValue = project.getProperties()
				.get(propertyName);
		if (propertyValue == null) {
			throw new MissingMandatoryGradlePropertyException(
					"!!! Should not be null: '" + propertyName + "'! " + errorMessage + " !!!");
		}
		if (!propertyType.isAssignableFrom(propertyValue.getClass())) {
			throw new MissingMandatoryGradlePropertyException("!!! Property '" + propertyName + "' must have type of '"
					+ propertyType + "', not '" + propertyValue.getClass() + "'! " + errorMessage + " !!!");
		}
		return propertyType.cast(propertyValue);
	}

}
