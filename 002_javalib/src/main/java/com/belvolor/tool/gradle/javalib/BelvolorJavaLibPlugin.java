/*
 * Gradle plugin that checks the running Gradle version against one pinned string, then applies a
 * fixed set of plugins and configures each of them in turn. The order in apply matters:
 * applyPlugins runs first because every later step looks up an extension or task
 * (JavaPluginExtension, the build time tracker and Lombok extensions, PublishingExtension, the
 * javadoc, test and publish tasks) that one of those plugins creates. Repository passwords and
 * publication coordinates come from project properties through ProjectUtil.requireProperty, which
 * throws when one is missing. Publishing is set up once while the plugin is applied and again by a
 * registered task that runs before publish.
 */
package com.belvolor.tool.gradle.javalib;

import com.gorylenko.GitPropertiesPlugin;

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
import org.gradle.api.plugins.JavaLibraryPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.gradle.api.tasks.testing.Test;
import org.gradle.external.javadoc.CoreJavadocOptions;
import org.gradle.external.javadoc.MinimalJavadocOptions;
import org.gradle.plugins.signing.SigningPlugin;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;

/**
 * Contains belvoLor-specific set-up, including:
 *
 * <ol>
 *     <li>artifact repositories to obtain and publish belvoLor libraries;</li>
 *     <li>tweaks to JavaLibrary plugin release configuration;</li>
 *     <li>Gradle build performance reporting;</li>
 *     <li>JaCoCo configuration to cooperate with JUnit;</li>
 * </ol>
 *
 */
public final class BelvolorJavaLibPlugin implements Plugin<Project> {
    /**
     * belvoLor Artifactory repository for all releases and snapshots
     */
    private static final URI BELVOLOR_VIRTUAL_REPO_URI = URI.create("https://artifactory.example/artifactory/libs-virtual");
    /**
     * Gradle version used in belvolor-javalib-gradle-plugin
     */
    private static final String CONVENTIONAL_GRADLE_VERSION = "6.2.2";

    /**
     * Applies all applicable plugins and configures them.
     *
     * @param project which requires conventional by belvoLor release-time configuration
     */
    @Override
    public void apply(Project project) {
        // The check is exact string equality, so "6.2.1" or "6.3" both fail, and apply stops
        // before any plugin is applied or anything is configured.
        if (!project.getGradle().getGradleVersion().equals(CONVENTIONAL_GRADLE_VERSION)) {
            throw new NonConventionalGradleVersionException(
                "belvoLor projects MUST use Gradle " + CONVENTIONAL_GRADLE_VERSION
            );
        }

        // Must stay first: getByType and getTasksByName in the following steps only find
        // extensions and tasks once these plugins are applied.
        applyPlugins(project);
        registerRepositories(project);
        configureJavaPlugin(project);
        // Called now, no "LibraryArtifacts" publication exists yet, so this call registers the
        // publication and the publishing repository; the task registered below repeats the call at
        // execution time.
        MavenPublishingPreconfigurationTask.configureMavenPublishPlugin(project);
        configureBuildTimeTrackerPlugin(project);
        configureJacocoPlugin(project);
        configureLombokPlugin(project);
        registerMavenPublishingPreconfigurationTask(project);
    }

    private static void applyPlugins(final Project project) {
        // Every class in the list is applied to this project through its plugin container, in list
        // order.
        List.of(
                JavaLibraryPlugin.class,
                DependencyManagementPlugin.class,
                MavenPublishPlugin.class,
                SigningPlugin.class,
                BuildTimeTrackerPlugin.class,
                GitPropertiesPlugin.class,
                JacocoPlugin.class,
                LombokPlugin.class
        ).forEach(project.getPlugins()::apply);
    }

    private static void registerRepositories(final Project project) {
        addBelvolorMavenRepositoriesForDependencies(project);
    }

    private static void configureJavaPlugin(final Project project) {
        // Exists only because JavaLibraryPlugin was applied in applyPlugins; getByType throws if
        // the extension is absent.
        final JavaPluginExtension javaPluginExtension = project.getExtensions().getByType(
                JavaPluginExtension.class
        );
        //
        // 1. Set source and target compatibilities:
        //
        javaPluginExtension.setSourceCompatibility(
                JavaVersion.VERSION_13
        );
        // Source and target are both set to 13, so compiled classes need a Java 13 or newer
        // runtime.
        javaPluginExtension.setTargetCompatibility(
                JavaVersion.VERSION_13
        );

        //
        // 2. Make sure jars will be generated during :assemble stage
        //
        javaPluginExtension.withJavadocJar();
        // Together with withJavadocJar, this adds javadoc and sources jars to the "java"
        // component, which the Maven publication later publishes through from(...).
        javaPluginExtension.withSourcesJar();

        //
        // 3. Configure doclint and keep Javadoc output quiet.
        //
        project
                .getTasksByName(
                        "javadoc",
                        false
                ).forEach(task -> {
                    // getTasksByName with false searches only this project, not subprojects, and
                    // sees only tasks that exist at apply time, here the one created by the Java
                    // plugin.
                    final MinimalJavadocOptions options = Javadoc.class.cast(task).getOptions();
                    // The option name carries the doclint setting (all checks except missing
                    // comments) and the value slot carries -quiet, so both reach javadoc as
                    // arguments after the cast of the task's options.
                    CoreJavadocOptions.class.cast(options).addStringOption(
                            "Xdoclint:all,-missing",
                            "-quiet"
                    );
                });

        //
        // 4. Make sure that we are using JUnit Platform
        //
        project.getTasksByName(
                "test",
                false
        ).forEach(task -> Test.class.cast(task).useJUnitPlatform());
    }

    private static void configureMavenPublishPlugin(final Project project) {
    }

    private static void configureBuildTimeTrackerPlugin(final Project project) {
        // The reporter's name "summary" selects which build time tracker reporter these options
        // configure.
        final ReporterExtension summaryReporterExtension = new ReporterExtension("summary");
        // configure summary reporter
        summaryReporterExtension.getOptions().put("ordered", "false");
        // Options are stored as strings, so numbers and booleans are written in their text form.
        summaryReporterExtension.getOptions().put("threshold", "1");
        summaryReporterExtension.getOptions().put("successOutput", "true");
        summaryReporterExtension.getOptions().put("shortenTaskNames", "false");
        ExtensionAware buildTimeTrackerExtension = (ExtensionAware) project.getExtensions().getByType(
                BuildTimeTrackerExtension.class
        );
        // The reporters container is found by name on the tracker extension's own extension
        // container, so the unchecked cast relies on that registration.
        final NamedDomainObjectContainer<ReporterExtension> reporters = (NamedDomainObjectContainer<ReporterExtension>)
                buildTimeTrackerExtension.getExtensions().getByName("reporters");
        reporters.add(summaryReporterExtension);
    }

    private static void configureJacocoPlugin(final Project project) {
        // As a finalizer, jacocoTestReport is scheduled after test even when the test task fails.
        project.getTasksByName(
                "test",
                false
        ).forEach(task -> task.finalizedBy("jacocoTestReport")); // report is always generated after tests run
    }

    private static void configureLombokPlugin(final Project project) {
        // The value goes into the Lombok extension's config map as the string "true", not as a
        // Boolean.
        LombokExtension lombokExtension = project.getExtensions().getByType(LombokExtension.class);
        /*
         * Make `@AllArgsConstructor`/`@RequiredArgsConstructor` generate `@ConstructorProperties`
         */
        lombokExtension.getConfig().put("lombok.anyConstructor.addConstructorProperties", Boolean.TRUE.toString());
    }

    private static void registerMavenPublishingPreconfigurationTask(final Project project) {
        // create builds the task eagerly, so it exists before publish is looked up below.
        Task publishingPreconfigurationTask = project.getTasks().create(
                "mavenPublishingPreconfigurationTask",
                MavenPublishingPreconfigurationTask.class
        );
        // The "publishing" group lists the task next to the Maven publish tasks in the task
        // listing.
        publishingPreconfigurationTask.setGroup("publishing");
        publishingPreconfigurationTask.setDescription("TODO: TODO: description");
        // publish comes from MavenPublishPlugin; making it depend on the new task means
        // publication version and repository are set again from current properties right before
        // anything is uploaded.
        Task publishTask = project.getTasks().findByName("publish");
        // needs to be executed before publish
        publishTask.dependsOn(publishingPreconfigurationTask);
    }

    private static void addBelvolorMavenRepositoriesForDependencies(final Project project) {
        // This repository serves dependency resolution and always uses the snapshot deployer
        // account, whatever the project version.
        project.getRepositories().maven(repo -> {
            repo.setName("belvolor-virtual");
            repo.setUrl(BELVOLOR_VIRTUAL_REPO_URI);
            repo.getCredentials().setUsername("ci-deployer");
            // A missing, null or non-string password property throws
            // MissingMandatoryGradlePropertyException when this repository action runs.
            final String password = ProjectUtil.requireProperty(
                    project,
                    "belvolorSnapshotsRepositoryPassword",
                    "Property 'belvolorSnapshotsRepositoryPassword' must be specified in your "
                            + "~/.gradle/gradle.properties to access artifacts published to belvoLor repositories."
            );
            repo.getCredentials().setPassword(password);
        });
    }
}
