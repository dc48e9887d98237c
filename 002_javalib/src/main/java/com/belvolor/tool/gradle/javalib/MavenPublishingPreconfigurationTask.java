/*
 * Gradle task plus static helpers that set up a Maven publication named "LibraryArtifacts" and a
 * repository named "belvolor-publishing-repo", whose URL, user and password property depend on
 * whether the version ends in "-SNAPSHOT". configureMavenPublishPlugin runs twice: once while the
 * plugin is applied, where no publication exists and it registers the publication and repository,
 * and once from the task action before publish, where it finds both and resets version and
 * repository. All values come from ProjectUtil.requireProperty, so a missing property throws.
 */
package com.belvolor.tool.gradle.javalib;

import java.net.URI;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.VariantVersionMappingStrategy;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.TaskAction;

/**
 * The plugin creates this task with project.getTasks().create; its only action calls the static
 * setup on the task's own project.
 */
public class MavenPublishingPreconfigurationTask extends DefaultTask implements Task {
    private static final URI BELVOLOR_RELEASES_REPO_URI = URI.create("https://artifactory.example/artifactory/libs-releases");
    private static final URI BELVOLOR_SNAPSHOTS_REPO_URI = URI.create("https://artifactory.example/artifactory/libs-snapshots");
    /**
     * The same name is used for lookup and registration, so the second configureMavenPublishPlugin
     * call finds the publication the first one registered.
     */
    private static final String CUSTOM_MAVEN_PUBLICATION_NAME = "LibraryArtifacts";

    @TaskAction
    void execute() {
        // Runs at execution time, after build scripts could have changed the version property.
        configureMavenPublishPlugin(getProject());
    }

    static void configureMavenPublishPlugin(final Project project) {
        /*
           Configure publishing plugin with repository
         */
        project.getExtensions().configure(
                PublishingExtension.class, publishingExtension -> {
                    //
                    // 1. Configure 'PublishingExtension' with expected publications one-by-one:
                    //
                    final Object existingPublication = publishingExtension.getPublications().findByName(CUSTOM_MAVEN_PUBLICATION_NAME);

                    // Non-null means an earlier call already registered the publication, so only
                    // version and repository are updated here, not group, artifact id or
                    // component.
                    if (existingPublication != null) {
                        // 1.1 In case maven publication exists, reconfigure it
                        final String version = ProjectUtil.requireProperty(
                                project,
                                "version",
                                "Artifact version must be specified in 'version' property of gradle.properties file!"
                        );
                        project.getLogger().warn(">>>> TODO: TODO: TODO: <<<<< Reconfiguring for = " + version);
                        ((MavenPublication) existingPublication).setVersion(version);
                        // Upper-casing first makes the check case-insensitive: "1.0-snapshot" and
                        // "1.0-SNAPSHOT" count as snapshots, while "1.0" and "SNAPSHOT-1.0" go to
                        // releases.
                        final boolean isSnapshot = version
                                .toUpperCase()
                                .endsWith("-SNAPSHOT");
                        // also reconfigure the publishing repository depending on whether it is snapshot or release:
                        final MavenArtifactRepository repo = (MavenArtifactRepository) publishingExtension
                                .getRepositories()
                                .findByName("belvolor-publishing-repo");
                        // URL, username and password come from the same flag, so they always
                        // change together. This block mirrors
                        // addBelvolorMavenRepositoryForPublishing, and the two must be kept in
                        // sync.
                        repo.setUrl(isSnapshot ? BELVOLOR_SNAPSHOTS_REPO_URI : BELVOLOR_RELEASES_REPO_URI);
                        // Snapshots publish as "ci-deployer", releases as "ci-publisher".
                        repo.getCredentials().setUsername(isSnapshot ? "ci-deployer" : "ci-publisher");
                        final String passwordPropertyName = isSnapshot
                                ? "belvolorSnapshotsRepositoryPassword"
                                : "belvolorReleasesRepositoryPassword";
                        // For version "1.0" this reads: Property
                        // 'belvolorReleasesRepositoryPassword' must be specified in your
                        // ~/.gradle/gradle.properties in order to publish release artifacts.
                        final String errorMessage = "Property '" + passwordPropertyName + "' must be specified in your "
                                + "~/.gradle/gradle.properties in order to publish "
                                + (isSnapshot ? "snapshot" : "release") + " artifacts";
                        final String password = ProjectUtil.requireProperty(
                                project,
                                passwordPropertyName,
                                errorMessage
                        );
                        // Password is read for each call, so switching between snapshot and
                        // release versions also switches which property must be set.
                        repo.getCredentials().setPassword(password);
                    } else {
                        // 1.2 In case no maven publication exists, create it

                        project.getLogger().warn(">>>> TODO: TODO: TODO: <<<<< Creating for = " + project.getVersion());
                        // register is lazy: the action below, with its property checks and
                        // repository creation, runs only when the publication is first realized,
                        // for example by findByName on the next call.
                        publishingExtension.getPublications().register(
                                CUSTOM_MAVEN_PUBLICATION_NAME,
                                MavenPublication.class,
                                publication -> {
                                    final String groupId = ProjectUtil.requireProperty(
                                            project,
                                            "groupId",
                                            "Artifact group ID must be specified in 'groupId' property of gradle.properties file!"
                                    );
                                    final String artifactId = ProjectUtil.requireProperty(
                                            project,
                                            "artifactId",
                                            "Artifact ID must be specified in 'artifactId' property of gradle.properties file!"
                                    );
                                    // Version is read from the "version" property here, while the
                                    // log line above prints project.getVersion().
                                    final String version = ProjectUtil.requireProperty(
                                            project,
                                            "version",
                                            "Artifact version must be specified in 'version' property of gradle.properties file!"
                                    );
                                    publication.setGroupId(
                                            groupId
                                    );
                                    publication.setArtifactId(
                                            artifactId
                                    );
                                    publication.setVersion(
                                            version
                                    );
                                    // The "java" component comes from the Java plugin and carries
                                    // the main jar plus the sources and javadoc jars enabled by
                                    // withSourcesJar and withJavadocJar.
                                    publication.from(
                                            project.getComponents().getByName("java")
                                    );

                                    // With version mapping, the published metadata lists resolved
                                    // dependency versions instead of declared ones; the API
                                    // variant takes them from runtimeClasspath and the runtime
                                    // variant from its own resolution result.
                                    publication.versionMapping(strategy -> {
                                        strategy.usage("java-api", variantStrategy ->
                                                variantStrategy.fromResolutionOf("runtimeClasspath"));
                                        strategy.usage("java-runtime", VariantVersionMappingStrategy::fromResolutionResult);
                                    });

                                    // Same case-insensitive "-SNAPSHOT" test as in the reconfigure
                                    // branch, so both branches pick the same repository for a
                                    // given version.
                                    final boolean isSnapshot = version
                                            .toUpperCase()
                                            .endsWith("-SNAPSHOT");
                                    // also addBelvolorMavenRepositoryForPublishing depending on whether it is snapshot or release:
                                    addBelvolorMavenRepositoryForPublishing(project, isSnapshot);

                                    project.getLogger().warn(">>>> TODO: TODO: TODO: <<<<< Conifgured publishing project.version = " + version);
                                }
                        );
                    }
                }
        );
    }

    /**
     * Adds the repository once per publication realization; its name has to match the findByName
     * lookup in configureMavenPublishPlugin for the reconfigure branch to find it.
     */
    static void addBelvolorMavenRepositoryForPublishing(final Project project, final boolean isSnapshot) {
        project.getExtensions().getByType(PublishingExtension.class).getRepositories().maven(repo -> {
            repo.setName("belvolor-publishing-repo");
            repo.setUrl(isSnapshot ? BELVOLOR_SNAPSHOTS_REPO_URI : BELVOLOR_RELEASES_REPO_URI);
            repo.getCredentials().setUsername(isSnapshot ? "ci-deployer" : "ci-publisher");
            final String passwordPropertyName = isSnapshot
                    ? "belvolorSnapshotsRepositoryPassword"
                    : "belvolorReleasesRepositoryPassword";
            final String errorMessage = "Property '" + passwordPropertyName + "' must be specified in your "
                    + "~/.gradle/gradle.properties in order to publish "
                    + (isSnapshot ? "snapshot" : "release") + " artifacts";
            // Snapshot and release use different password properties, so only the one matching the
            // current version has to be present.
            final String password = ProjectUtil.requireProperty(
                    project,
                    passwordPropertyName,
                    errorMessage
            );
            repo.getCredentials().setPassword(password);
        });
    }
}
