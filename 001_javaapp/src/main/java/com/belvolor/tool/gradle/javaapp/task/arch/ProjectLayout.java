/*
 * Derives the base package where a project's classes are expected to live from the project name,
 * and builds package patterns from it. Each layer pattern appends ".." to the base package plus a
 * fixed layer name. Two methods gather these patterns into arrays: one lists every allowed
 * location, and the other lists the same set without the util layer.
 */
package com.belvolor.tool.gradle.javaapp.task.arch;

class ProjectLayout {

    /**
     * Appended to a package name so the pattern covers that package and all its subpackages, as in
     * ArchUnit package identifiers.
     */
    private static final String PACKAGE_WITH_SUBPACKAGES_MASK = "..";

    private final String projectName;
    private final String basePackage;

    /**
     * A null projectName fails here with a NullPointerException thrown by toLowerCase.
     */
    ProjectLayout(String projectName) {
        this.projectName = projectName;
        // Hyphens are not allowed in Java package names, so "Payment-Gateway" becomes
        // "com.belvolor.app.payment_gateway".
        this.basePackage = "com.belvolor.app." + projectName.toLowerCase().replace('-', '_');
    }

    String projectName() {
        return projectName;
    }
    String basePackage() {
        return basePackage;
    }
    /**
     * Has no ".." suffix, so it matches only classes directly in the base package and not those in
     * its subpackages.
     */
    String basePackagePattern() {
        return basePackage;
    }
    String basePackageAndSubpackagesPattern() {
        return withSubpackagesPattern(basePackage);
    }
    String configPackageAndSubpackagesPattern() {
        return subpackagesRelatitveToBasePackagePattern("config");
    }

    String modelPackageAndSubpackagesPattern() {
        return subpackagesRelatitveToBasePackagePattern("model");
    }

    String servicePackageAndSubpackagesPattern() {
        return subpackagesRelatitveToBasePackagePattern("service");
    }

    String repositoryPackageAndSubpackagesPattern() {
        return subpackagesRelatitveToBasePackagePattern("repository");
    }

    String controllerPackageAndSubpackagesPattern() {
        return subpackagesRelatitveToBasePackagePattern("controller");
    }

    String listenerPackageAndSubpackagesPattern() {
        return subpackagesRelatitveToBasePackagePattern("listener");
    }

    String jobPackageAndSubpackagesPattern() {
        return subpackagesRelatitveToBasePackagePattern("job");
    }

    String utilPackageAndSubpackagesPattern() {
        return subpackagesRelatitveToBasePackagePattern("util");
    }




    /**
     * Combines the exact base package with eight layer subtrees, so a subpackage of the base not
     * named here, such as base.other, matches none of them. A new array is built on each call, so
     * callers may change it freely.
     */
    String[] validPackagePatterns() {
        String validPackagePatterns[]= {
                basePackagePattern(),
                configPackageAndSubpackagesPattern(),
                modelPackageAndSubpackagesPattern(),
                servicePackageAndSubpackagesPattern(),
                listenerPackageAndSubpackagesPattern(),
                jobPackageAndSubpackagesPattern(),
                repositoryPackageAndSubpackagesPattern(),
                controllerPackageAndSubpackagesPattern(),
                utilPackageAndSubpackagesPattern()
        };
        return validPackagePatterns;
    }

    /**
     * Holds the same entries as validPackagePatterns except the util subtree.
     */
    String[] nonUtilPackagePatterns() {
        String nonUtilPackagePatterns[]= {
                basePackagePattern(),
                configPackageAndSubpackagesPattern(),
                modelPackageAndSubpackagesPattern(),
                servicePackageAndSubpackagesPattern(),
                listenerPackageAndSubpackagesPattern(),
                jobPackageAndSubpackagesPattern(),
                repositoryPackageAndSubpackagesPattern(),
                controllerPackageAndSubpackagesPattern()
        };
        return nonUtilPackagePatterns;
    }

    /**
     * For projectName "Orders" and the layer "service", this yields
     * "com.belvolor.app.orders.service..".
     */
    private String subpackagesRelatitveToBasePackagePattern(String packageRelativeToBasePackage) {
        return withSubpackagesPattern(this.basePackage + "." + packageRelativeToBasePackage);
    }

    /**
     * For example, "com.belvolor.app.x.config" becomes "com.belvolor.app.x.config..".
     */
    private static String withSubpackagesPattern(String basePackage) {
        return basePackage + PACKAGE_WITH_SUBPACKAGES_MASK;
    }

}
