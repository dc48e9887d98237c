/*
 * Command-line runner that loads a project directory's gradle.properties, overrides entries with
 * -P arguments, and turns the result into the project's version and extra properties before
 * applying the plugin. The named tasks then run in argument order. Any RuntimeException or
 * AssertionError prints its message and each cause's message, then exits with status 1; otherwise
 * the run prints BUILD SUCCESSFUL.
 */
package com.belvolor.tool.gradle.example;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does Gradle's part for the belvoLor plugins: builds the project of a directory, applies a plugin
 * by its id and runs the named tasks' actions (not the tasks they depend on).
 *
 * <p>Arguments: project directory, plugin id, then task names and -Pname=value properties.
 */
public final class Example {

    private Example() {
    }

    public static void main(final String[] args) throws IOException {
        // At least two arguments are required; with fewer, args[0] or the subList below throws
        // before any work is done.
        final File projectDir = new File(args[0]).getAbsoluteFile();
        final Project project = ProjectBuilder.builder()
                .withName(projectDir.getName())
                .withProjectDir(projectDir)
                .withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile())
                .build();

        final Properties properties = new Properties();
        final File gradleProperties = new File(projectDir, "gradle.properties");
        if (gradleProperties.isFile()) {
            try (Reader reader = Files.newBufferedReader(gradleProperties.toPath())) {
                properties.load(reader);
            }
        }
        final List<String> taskNames = new ArrayList<>();
        // Properties are loaded from the file first, so a later -P argument wins: a file version
        // of 1.0-SNAPSHOT with -Pversion=1.0 gives 1.0.
        for (final String arg : Arrays.asList(args).subList(2, args.length)) {
            if (arg.startsWith("-P")) {
                // The limit of 2 keeps any further '=' in the value: -Pa=b=c sets a to "b=c", and
                // -Pflag without '=' sets flag to "".
                final String[] property = arg.substring(2).split("=", 2);
                properties.setProperty(property[0], property.length > 1 ? property[1] : "");
            } else {
                taskNames.add(arg);
            }
        }
        // version goes to setVersion and every other property becomes an extra property, the same
        // split the plugin tests use.
        properties.stringPropertyNames().forEach(name -> {
            if ("version".equals(name)) {
                project.setVersion(properties.getProperty(name));
            } else {
                project.getExtensions().getExtraProperties().set(name, properties.getProperty(name));
            }
        });

        try {
            // The plugin is applied only after every property is set, because the plugins read
            // them during apply.
            project.getPluginManager().apply(args[1]);
            for (final String taskName : taskNames) {
                System.out.println("> Task :" + taskName);
                final Task task = project.getTasks().getByName(taskName);
                // Only the task's own actions run, not the tasks it depends on, so build outputs
                // such as compiled classes must already exist.
                task.getActions().forEach(action -> action.execute(task));
            }
        } catch (final RuntimeException | AssertionError failure) {
            // Walking the cause chain also shows the message of an exception that Gradle wrapped,
            // such as a missing mandatory property during apply.
            for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
                System.out.println(cause.getMessage());
            }
            System.exit(1);
        }
        System.out.println("BUILD SUCCESSFUL");
    }
}
