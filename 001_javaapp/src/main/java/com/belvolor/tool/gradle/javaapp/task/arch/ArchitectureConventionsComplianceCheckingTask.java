/*
 * Gradle task that imports the project's compiled main classes and checks them against ArchUnit
 * rules, most of which come from ArchRules factories given a ProjectLayout built from the project
 * name. The rules fall into a generic set and an incubated set, and each set is skipped for a
 * hard-coded list of project names unless a boolean project property turns it back on.
 * ArchRule.check throws an AssertionError for a rule with violations, which fails the task and
 * leaves later rules unchecked. The task needs the classes compiled beforehand, which the plugin
 * that registers it arranges through a dependency on 'classes'.
 */
package com.belvolor.tool.gradle.javaapp.task.arch;

import com.tngtech.archunit.core.domain.JavaClasses;
import com.tngtech.archunit.core.importer.ClassFileImporter;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.library.GeneralCodingRules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskAction;

/**
 * Custom Gradle task that checks the compiled main classes of the project
 * against the belvoLor project layout conventions and application architecture
 * invariants.
 */
public class ArchitectureConventionsComplianceCheckingTask extends DefaultTask implements Task {

	/**
	 * These project names appear in both skip sets below.
	 */
	private static final String APP_NAME_PAWAMATCH = "pawamatch";
	private static final String APP_NAME_PAWAMATCH_IMPORTER = "pawamatch-importer";

	/*
	 * Projects for which the incubated architecture rules are only checked when
	 * explicitly enabled.
	 */
	private static final Set<String> APPS_WITH_INCUBATED_ARCHITECTURE_RULES_DISABLED_BY_DEFAULT = Set.of(
			"worldremit-payout-adapter",
			"mock-server",
			"event-engine",
			"ledger",
			APP_NAME_PAWAMATCH, APP_NAME_PAWAMATCH_IMPORTER);

	// Projects for which the generic architecture rules are only checked when
	// explicitly enabled.
	private static final Set<String> ALIEN_APPS = Set.of(
			APP_NAME_PAWAMATCH,
			APP_NAME_PAWAMATCH_IMPORTER);

	/**
	 * Names of project properties, passed for example as -PenableIncubatedArchitectureRules=true,
	 * that re-enable a rule set that is skipped for a project.
	 */
	private static final String PROPERTY_ENABLE_INCUBATED_ARCITECTURE_RULES = "enableIncubatedArchitectureRules";

	private static final String PROPERTY_ENABLE_ARCITECTURE_RULES_FOR_ALIEN_APPS = "enableArchitectureRulesForAlienApps";

	/**
	 * Gradle calls this when the task executes. Generic rules run before incubated ones, so a
	 * generic violation stops the run before any incubated rule is checked.
	 */
	@TaskAction
	void execute() {
		// ProjectLayout receives only the project name, so every rule result depends on that name
		// and on the imported classes.
		final JavaClasses analyzedClasses = resolveAnalyzedClasses();
		final ProjectLayout layout = new ProjectLayout(getProject().getName());

		// Generic architecture rules
		final List<ArchRule> genericRules = List.of(
				ArchRules.allClassesMustResideInConventionalBasePackage(layout),
				ArchRules.allClassesMustResideInConventionalSubpackages(layout),
				ArchRules.packageNamesShouldNotContainUppercaseLetters(layout),
				ArchRules.jetbrainsAnnotationsAreProhibited(layout),
				ArchRules.springFrameworkLangAnnotationsAreProhibited(layout),
				ArchRules.junitAbstractionsShouldNotBeReferredToFromMainSources(layout),
				ArchRules.testcontainersAbstractionsShouldNotBeReferredToFromMainSources(layout),
				ArchRules.jpaIsProhibited(layout),
				ArchRules.springFrameworkJpaIsProhibited(layout),
				ArchRules.hibernateIsProhibited(layout),
				ArchRules.gsonIsProhibited(layout),
				ArchRules.ejbIsProhibited(layout),
				ArchRules.javaxTransactionPackageIsProhibited(layout),
				GeneralCodingRules.NO_CLASSES_SHOULD_USE_JODATIME,
				GeneralCodingRules.NO_CLASSES_SHOULD_USE_JAVA_UTIL_LOGGING,
				GeneralCodingRules.NO_CLASSES_SHOULD_ACCESS_STANDARD_STREAMS,
				ArchRules.nonSpringDependencyInjectionApisAreProhibited(layout),
				ArchRules.allClassesAnnotatedWithConfigurationAnnotationMustResideInConfigSubpackage(layout),
				ArchRules.allClassesAnnotatedWithServiceAnnotationMustResideInServiceLayer(layout),
				ArchRules.allClassesAnnotatedWithRepositoryAnnotationMustResideInRepositoryLayer(layout),
				ArchRules.allClassesAnnotatedWithControllerAnnotationsMustResideInControllerLayer(layout),
				ArchRules.onlyClassesOfControllerLayerCanReferToControllerSpecificAbstractions(layout),
				ArchRules.onlyClassesOfServiceAndRepositoryLayersCanBeAnnotatedWithTransactionalAnnotation(layout),
				ArchRules.onlyMethodsDeclaredInClassesOfServiceAndRepositoryLayersCanBeAnnotatedWithTransactionalAnnotation(
						layout),
				ArchRules.methodsAnnotatedWithTransactionalAnnotationMustHavePublicVisibility(layout),
				ArchRules.interfacesShouldNotBeAnnotatedWithTransactionalAnnotation(layout),
				ArchRules.onlyClassesOfRepositoryLayerCanReferToPersistenceSpecificAbstractions(layout),
				ArchRules.onlyClassOfConfigrationAndControllerLayersCanReferToSpringSecurityAbstractions(layout),
				ArchRules.applicationModelsCannotBeDeclaredAsSpringBeans(layout),
				ArchRules.controllerLayerSpecificDataTransferObjectsMustResideInContollerLayer(layout),
				ArchRules.repositoryLayerSpecificEntitiesMustResideInRepositoryLayer(layout),
				ArchRules.applicationWideUtilitiesCannotDependOnOtherLayers(layout),
				ArchRules.applicationWideUtilitiesCannotBeDeclareAsSpringBeans(layout),
				ArchRules.layeredArchitectureIsEnforced(layout),
				ArchRules.fieldInjectionIsProhibitedInServiceLayer(layout),
				ArchRules.methodInjectionIsProhibitedEverywhere(layout),
				ArchRules.autowiredFieldsMustBeDeclaredAsPrivate(layout),
				ArchRules.beanClassesMustHavePackagePrivateAccess(layout),
				ArchRules.directUseOfJdbcTemplateIsProhibited(layout),
				ArchRules.allRepositoryImplementationsMustExtendStandardBaseRepositoryClass(layout),
				ArchRules
						.allRepositoryImplementationPublicMethodsMustBeAnnotatedWithTransactionalAnnotation(layout),
				ArchRules.nonDescriptiveClassNamesAreProhibited(layout),
				ArchRules.nonCompliantSuffixesInClassNamesAreProhibited(layout),
				ArchRules.mutablePublicInstanceVariablesAreProhibited(layout),
				ArchRules.hungarianNotationForInterfacesIsPhohibited(layout),
				ArchRules.staticFieldsMustBeInUppercase(layout),
				ArchRules.methodsWithMoreThan4ParametersAreProhibited(layout));

		// Generic rules are skipped for alien apps unless explicitly enabled
		final boolean isEnforceArchitectureRules = !ALIEN_APPS.contains(layout.projectName())
				|| isEnableArchitectureRulesForAlienApps();

		// Example: for a project in the alien set, the generic rules run only when the alien-apps
		// property is true; for any other project name they always run.
		if (isEnforceArchitectureRules) {
			genericRules.forEach(rule -> rule.check(analyzedClasses));
		}

		// Incubated rules are skipped for the listed projects unless explicitly
		// enabled
		final List<ArchRule> incubatedRules = new ArrayList<>();
		// Both alien names also appear in this set, so by default those projects skip both rule
		// sets, and each set needs its own property to be turned back on.
		boolean isActivateIncubatedRules = !APPS_WITH_INCUBATED_ARCHITECTURE_RULES_DISABLED_BY_DEFAULT
				.contains(layout.projectName()) || isEnableIncubatedArchitectureRules();
		if (isActivateIncubatedRules) {
			// Logged at info level, so it shows only with --info or more verbose logging.
			getProject().getLogger().info("Incubated architecture rules are enabled!");
			incubatedRules.add(ArchRules.jsonSerializationLogicIsProhibitedInServiceLayer(layout));
			incubatedRules.add(ArchRules.grpcAndProtobufAbstractionsAreProhibitedInServiceLayer(layout));
		}
		// When the set is disabled the list stays empty, and nothing is checked here.
		incubatedRules.forEach(rule -> rule.check(analyzedClasses));
	}

	/**
	 * Reads from the default output directory of the main Java source set, so test classes are not
	 * imported.
	 */
	private JavaClasses resolveAnalyzedClasses() {
		final Path analyzedClassesPath = getProject().getBuildDir()
				.toPath()
				.resolve("classes/java/main");
		// Imports every class file found under the path; if nothing was compiled, the logged count
		// is 0.
		final JavaClasses analyzedClasses = new ClassFileImporter().importPath(analyzedClassesPath);
		getProject().getLogger()
				.info("Found {} project class(es) in {}", analyzedClasses.size(), analyzedClassesPath);
		return analyzedClasses;
	}

	private boolean isEnableIncubatedArchitectureRules() {
		final Object propertyValue = getProject().getProperties()
				.get(PROPERTY_ENABLE_INCUBATED_ARCITECTURE_RULES);
		// Concatenating with an empty string turns a missing property (null) into 'null', which
		// parses to false. Boolean.valueOf ignores case, so 'TRUE' enables the rules, while 'yes'
		// or '1' does not.
		return Boolean.valueOf("" + propertyValue);
	}

	private boolean isEnableArchitectureRulesForAlienApps() {
		final Object propertyValue = getProject().getProperties()
				.get(PROPERTY_ENABLE_ARCITECTURE_RULES_FOR_ALIEN_APPS);
		// Parsed the same way as the incubated-rules property.
		return Boolean.valueOf("" + propertyValue);
	}
}
