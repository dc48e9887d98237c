/*
 * A Gradle task that imports the project's compiled main classes, builds a ProjectLayout from the
 * project name and checks each architecture rule against those classes in the listed order. Most
 * rules come from the ArchRules factories; three are ArchUnit's general coding rules.
 * ArchRule.check throws an AssertionError on violation, so the first failing rule aborts the task
 * and later rules are not evaluated. The classes must already be compiled into the build directory
 * before the action runs.
 */
package com.belvolor.tool.gradle.javaapp.task;

import com.tngtech.archunit.core.domain.JavaClasses;
import com.tngtech.archunit.core.importer.ClassFileImporter;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.library.GeneralCodingRules;

import java.nio.file.Path;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskAction;

import static com.belvolor.tool.gradle.javaapp.task.ArchRules.*;

@SuppressWarnings({"java:S1192", "unused"})     // Allow package names to be duplicated for clarity
public class ArchitectureConventionsComplianceCheckingTask extends DefaultTask implements Task {

    @TaskAction
    void execute() {
        JavaClasses analyzedClasses = resolveAnalyzedClasses();
        // Every package pattern the rules use comes from this layout, which is built from the
        // project name alone.
        ProjectLayout layout = new ProjectLayout(getProject().getName());

        // List.of fixes the order: placement rules come first, so a misplaced class is reported
        // before the layer or naming rules run.
        List<ArchRule> rules = List.of(
                allClassesMustResideInConventionalBasePackage(layout),
                allClassesMustResideInConventionalSubpackages(layout),
                jpaIsProhibited(layout),
                springJpaIsProhibited(layout),
                hibernateIsProhibited(layout),
                gsonIsProhibited(layout),
                ejbIsProhibited(layout),
                javaxTransactionPackageIsProhibited(layout),
                GeneralCodingRules.NO_CLASSES_SHOULD_USE_JODATIME,
                GeneralCodingRules.NO_CLASSES_SHOULD_USE_JAVA_UTIL_LOGGING,
                GeneralCodingRules.NO_CLASSES_SHOULD_ACCESS_STANDARD_STREAMS,
                nonSpringDependencyInjectionApisAreProhibited(layout),
                allClassesAnnotatedWithConfigurationAnnotationMustResideInConfigSubpackage(layout),
                allClassesAnnotatedWithServiceAnnotationMustResideInServiceLayer(layout),
                allClassesAnnotatedWithRepositoryAnnotationMustResideInRepositoryLayer(layout),
                allClassesAnnotatedWithControllerAnnotationsMustResideInControllerLayer(layout),
                onlyClassesOfControllerLayerCanReferToControllerSpecificAbstractions(layout),
                onlyClassesOfServiceAndRepositoryLayersCanBeAnnotatedWithTransactionalAnnotation(layout),
                onlyMethodsDeclaredInClassesOfServiceAndRepositoryLayersCanBeAnnotatedWithTransactionalAnnotation(layout),
                onlyClassesOfRepositoryLayerCanReferToPersistenceSpecificAbstractions(layout),
                applicationWideUtilitiesCannotDependOnOtherLayers(layout),
                applicationWideUtilitiesCannotDeclareSpringBeans(layout),
                layeredArchitectureIsEnforced(layout),
                fieldInjectionIsProhibitedInServiceLayer(layout),
                methodInjectionIsProhibitedEverywhere(layout),
                beanClassesMustHavePackagePrivateAccess(layout),
                mutablePublicInstanceVariablesAreProhibited(layout),
                hungarianNotationForInterfacesIsPhohibited(layout),
                staticFieldsMustBeInUppercase(layout));


        // All rules share the one imported class set, so the class files are read from disk only
        // once per run.
        rules.forEach(rule -> rule.check(analyzedClasses));
    }


    private JavaClasses resolveAnalyzedClasses() {
        // The path is fixed to classes/java/main under the build directory, so test classes and
        // other source sets are never analysed.
        Path analyzedClassesPath = getProject().getBuildDir().toPath().resolve("classes/java/main");
        JavaClasses analyzedClasses = new ClassFileImporter().importPath(analyzedClassesPath);
        getProject().getLogger().info("Found {} project class(es) in {}", analyzedClasses.size(), analyzedClassesPath);
        return analyzedClasses;
    }

}
