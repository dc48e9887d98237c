/*
 * Checks what applying the library plugin by its id does to a ProjectBuilder project: the plugins
 * it adds, the repositories and their credentials, Java 13 compatibility, the LibraryArtifacts
 * publication and a Lombok setting. Unlike the app plugin, the repository choice can change after
 * apply. mavenPublishingPreconfigurationTask, a dependency of publish, rereads the version when it
 * runs and then picks the URL, username and password, failing if that repository's password is
 * missing. The tests run that task's actions by hand after changing the version. They also test
 * ProjectUtil.requireProperty against a value of the wrong type, and the refusal of another Gradle
 * version through a mocked project.
 */
package com.belvolor.tool.gradle.javalib;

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

import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.JavaLibraryPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin;
import org.gradle.plugins.signing.SigningPlugin;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BelvolorJavaLibPluginTest {

    @TempDir
    File projectDir;

    /** A project with the properties a gradle.properties would set, the plugin applied by id. */
    static Project applyPlugin(final File projectDir, final Map<String, String> properties) {
        // No name is given, so the project name is not tied to the directory here.
        final Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        // version goes to setVersion and the other entries become extra properties, set before the
        // plugin is applied because it reads them during apply.
        properties.forEach((name, value) -> {
            if ("version".equals(name)) {
                project.setVersion(value);
            } else {
                project.getExtensions().getExtraProperties().set(name, value);
            }
        });
        project.getPluginManager().apply("com.belvolor.javalib");
        return project;
    }

    /**
     * Both passwords are supplied so either repository can be configured; Map.of is immutable, so
     * tests copy it before removing an entry.
     */
    static Map<String, String> gradleProperties(final String version) {
        return Map.of("groupId", "com.belvolor.lib", "artifactId", "demo-lib", "version", version,
                "belvolorSnapshotsRepositoryPassword", "snapshots-secret",
                "belvolorReleasesRepositoryPassword", "releases-secret");
    }

    /**
     * getByName throws if no publication has that name, so calling this already checks that the
     * plugin registered one.
     */
    static MavenPublication publication(final Project project) {
        return (MavenPublication) project.getExtensions().getByType(PublishingExtension.class)
                .getPublications().getByName("LibraryArtifacts");
    }

    static MavenArtifactRepository publishingRepository(final Project project) {
        return (MavenArtifactRepository) project.getExtensions().getByType(PublishingExtension.class)
                .getRepositories().getByName("belvolor-publishing-repo");
    }

    @Test
    void setsUpALibraryBuild() {
        final Project project = applyPlugin(projectDir, gradleProperties("1.0-SNAPSHOT"));

        for (final Class<?> plugin : new Class<?>[] {JavaLibraryPlugin.class, DependencyManagementPlugin.class,
                MavenPublishPlugin.class, SigningPlugin.class, BuildTimeTrackerPlugin.class,
                GitPropertiesPlugin.class, JacocoPlugin.class, LombokPlugin.class}) {
            // isInstance also accepts subclasses; the class name is the failure message, so a
            // failure names the missing plugin.
            assertTrue(project.getPlugins().stream().anyMatch(plugin::isInstance), plugin.getName());
        }

        final MavenArtifactRepository virtual = (MavenArtifactRepository) project.getRepositories()
                .getByName("belvolor-virtual");
        assertEquals(URI.create("https://artifactory.example/artifactory/libs-virtual"), virtual.getUrl());
        // With a snapshot version, both the dependency and the publishing repository use the
        // snapshots credentials.
        assertEquals("ci-deployer", virtual.getCredentials().getUsername());
        assertEquals("snapshots-secret", virtual.getCredentials().getPassword());

        final JavaPluginExtension java = project.getExtensions().getByType(JavaPluginExtension.class);
        assertEquals(JavaVersion.VERSION_13, java.getSourceCompatibility());
        assertEquals(JavaVersion.VERSION_13, java.getTargetCompatibility());

        final MavenPublication publication = publication(project);
        assertEquals("com.belvolor.lib", publication.getGroupId());
        assertEquals("demo-lib", publication.getArtifactId());
        assertEquals("1.0-SNAPSHOT", publication.getVersion());
        final MavenArtifactRepository repo = publishingRepository(project);
        assertEquals(URI.create("https://artifactory.example/artifactory/libs-snapshots"), repo.getUrl());
        assertEquals("ci-deployer", repo.getCredentials().getUsername());
        assertEquals("snapshots-secret", repo.getCredentials().getPassword());

        final Task publish = project.getTasks().getByName("publish");
        // publish depends on the preconfiguration task, so the publication and repository are
        // reset from the version as it is at publish time.
        assertTrue(publish.getTaskDependencies().getDependencies(publish)
                .contains(project.getTasks().getByName("mavenPublishingPreconfigurationTask")));

        // The value is the string "true", because LombokExtension keeps its config as a
        // Map<String, String>.
        assertEquals("true", project.getExtensions().getByType(LombokExtension.class).getConfig()
                .get("lombok.anyConstructor.addConstructorProperties"));
    }

    @Test
    void preconfigurationTaskFollowsTheVersionAsItIsAtPublishTime() {
        final Project project = applyPlugin(projectDir, gradleProperties("1.0-SNAPSHOT"));
        assertEquals("1.0-SNAPSHOT", publication(project).getVersion());

        // The version changes after apply, so the snapshot settings made at apply time are out of
        // date until the task runs again.
        project.setVersion("1.0");
        runPreconfigurationTask(project);

        // After the task runs, "1.0" has replaced "1.0-SNAPSHOT" in the publication, and the
        // repository has moved to the releases URL with the release username and password.
        assertEquals("1.0", publication(project).getVersion());
        final MavenArtifactRepository repo = publishingRepository(project);
        assertEquals(URI.create("https://artifactory.example/artifactory/libs-releases"), repo.getUrl());
        assertEquals("ci-publisher", repo.getCredentials().getUsername());
        assertEquals("releases-secret", repo.getCredentials().getPassword());
    }

    @Test
    void preconfigurationTaskRequiresThePasswordOfTheChosenRepository() {
        final Map<String, String> withoutReleasesPassword = new HashMap<>(gradleProperties("1.0-SNAPSHOT"));
        withoutReleasesPassword.remove("belvolorReleasesRepositoryPassword");
        // Apply succeeds without the release password because the snapshot version needs only the
        // snapshots one.
        final Project project = applyPlugin(projectDir, withoutReleasesPassword);
        publication(project);

        project.setVersion("1.0");
        // Switching to "1.0" makes the task need the release password. Because the action is
        // called directly, the exception arrives unwrapped, not inside a GradleException.
        final MissingMandatoryGradlePropertyException failure = assertThrows(
                MissingMandatoryGradlePropertyException.class, () -> runPreconfigurationTask(project));
        assertTrue(failure.getMessage().contains("'belvolorReleasesRepositoryPassword'"), failure.getMessage());
    }

    @Test
    void requirePropertyRejectsAPropertyOfAnotherType() {
        // A bare project without the plugin tests ProjectUtil on its own.
        final Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        // The value is an Integer, so the property is present but has the wrong type, and
        // requireProperty rejects it as it would a missing one.
        project.getExtensions().getExtraProperties().set("artifactId", 42);

        final MissingMandatoryGradlePropertyException failure = assertThrows(
                MissingMandatoryGradlePropertyException.class,
                () -> ProjectUtil.requireProperty(project, "artifactId", "Artifact ID must be specified"));
        assertTrue(failure.getMessage().contains("must have type of 'class java.lang.String'"), failure.getMessage());
    }

    @Test
    void rejectsAnotherGradleVersion() {
        // Only getGradle is stubbed, so the plugin must check the version before it uses the
        // project in any other way.
        final Project project = mock(Project.class);
        final Gradle gradle = mock(Gradle.class);
        when(project.getGradle()).thenReturn(gradle);
        when(gradle.getGradleVersion()).thenReturn("6.2.1");

        assertThrows(NonConventionalGradleVersionException.class, () -> new BelvolorJavaLibPlugin().apply(project));
    }

    private static void runPreconfigurationTask(final Project project) {
        // Runs only the task's actions, not its dependencies, as publish would run them just
        // before publishing.
        final Task task = project.getTasks().getByName("mavenPublishingPreconfigurationTask");
        task.getActions().forEach(action -> action.execute(task));
    }
}
