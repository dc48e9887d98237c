/*
 * Builds the ArchUnit rules that the compliance task checks against a project's compiled classes,
 * one static factory per rule. Each factory takes the ProjectLayout so that package-based rules
 * can use the patterns it derives. Each returns a high-priority rule whose as() text becomes the
 * failure explanation. Annotations are referred to by fully qualified name strings, so the matched
 * annotation types need not be on this code's classpath. Two custom conditions and one class
 * predicate at the end cover interface name prefixes, uppercase static field names and the
 * exclusion of abstract classes.
 */
package com.belvolor.tool.gradle.javaapp.task;

import com.tngtech.archunit.base.DescribedPredicate;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaField;
import com.tngtech.archunit.core.domain.JavaModifier;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.lang.ConditionEvents;
import com.tngtech.archunit.lang.Priority;
import com.tngtech.archunit.lang.SimpleConditionEvent;
import com.tngtech.archunit.lang.conditions.ArchConditions;
import com.tngtech.archunit.lang.syntax.ArchRuleDefinition;
import com.tngtech.archunit.library.Architectures;

import java.util.Arrays;

@SuppressWarnings("java:S1192")  // Allow package/class names to be duplicated, for clarity
class ArchRules {

    /**
     * areAnnotatedWith and beAnnotatedWith match these names against the annotation's fully
     * qualified type name, and several rules share them, so a wrong string here stops all of those
     * rules from matching.
     */
    private static final String AUTOWIRED_ANNOTATION = "org.springframework.beans.factory.annotation.Autowired";
    private static final String COMPONENT_ANNOTATION = "org.springframework.stereotype.Component";
    private static final String SERVICE_ANNOTATION = "org.springframework.stereotype.Service";
    private static final String REPOSITORY_ANNOTATION = "org.springframework.stereotype.Repository";
    private static final String CONTROLLER_ANNOTATION = "org.springframework.stereotype.Controller";
    private static final String REST_CONTROLLER_ANNOTATION = "org.springframework.web.bind.annotation.RestController";
    /**
     * Counted as a controller stereotype alongside the Spring ones, so gRPC service classes fall
     * under the controller placement, bean visibility and utility-bean rules.
     */
    private static final String GRPC_CONTROLLER_ANNOTATION = "net.devh.boot.grpc.server.service.GrpcService";
    private static final String TRANSACTIONAL_ANNOTATION = "org.springframework.transaction.annotation.Transactional";

    /**
     * Throwing here, on top of being private, also blocks construction through reflection.
     */
    private ArchRules() throws InstantiationException {
        throw new InstantiationException("This class is not meant for instantiation!");
    }

    /**
     * Phrased as "no class resides outside the base pattern", so every imported class must sit in
     * the base package or below it; the message shows the base package rather than the pattern.
     */
    static ArchRule allClassesMustResideInConventionalBasePackage(ProjectLayout layout) {
        return ArchRuleDefinition.priority(Priority.HIGH)
                .noClasses()
                .should()
                .resideOutsideOfPackage(layout.basePackageAndSubpackagesPattern())
                .as("All project classes must reside in " +
                        "'" + layout.basePackage() + "' package or its subpackages");
    }

    @SuppressWarnings("OverlyStrongTypeCast")
    static ArchRule allClassesMustResideInConventionalSubpackages(ProjectLayout layout) {
        // Kept in a local so that the same array drives both the check and the list printed in the
        // message; a class matching none of the patterns is reported.
        String[] validPackagePatterns = layout.validPackagePatterns();

        return ArchRuleDefinition.priority(Priority.HIGH)
                .classes()
                .should()
                .resideInAnyPackage(validPackagePatterns)
                .as("All project classes must reside in " +
                        Arrays.toString(validPackagePatterns) +
                        " packages or their subpackages");
    }

    /**
     * A package pattern ending in '..' matches the named package and every subpackage, so any
     * dependency on a type under javax.persistence violates this rule.
     */
    static ArchRule jpaIsProhibited(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noClasses()
                .should()
                .dependOnClassesThat()
                .resideInAPackage("javax.persistence..")
                .as("JPA is prohibited for Examplecorp projects");
    }

    /**
     * Targets only Spring Boot's JPA auto-configuration packages; plain javax.persistence types
     * are covered by the rule above.
     */
    static ArchRule springJpaIsProhibited(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noClasses()
                .should()
                .dependOnClassesThat()
                .resideInAnyPackage("org.springframework.boot.autoconfigure.orm.jpa..",
                        "org.springframework.boot.autoconfigure.data.jpa..")
                .as("Spring JPA is prohibited for Examplecorp projects");
    }

    /**
     * Any reference to a type in org.hibernate or below fails, whichever class makes it.
     */
    @SuppressWarnings("Convert2MethodRef")
    static ArchRule hibernateIsProhibited(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noClasses()
                .should()
                .dependOnClassesThat()
                .resideInAPackage("org.hibernate..")
                .as("Hibernate is prohibited for Examplecorp projects");
    }

    /**
     * Steers JSON handling to Jackson by failing on any dependency on a Gson type.
     */
    @SuppressWarnings("Convert2MethodRef")
    static ArchRule gsonIsProhibited(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noClasses()
                .should()
                .dependOnClassesThat()
                .resideInAPackage("com.google.gson..")
                .as("Gson is prohibited in favor of fasterXML/Jackson for Examplecorp projects");
    }

    @SuppressWarnings("Convert2MethodRef")
    static ArchRule ejbIsProhibited(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noClasses()
                .should()
                .dependOnClassesThat()
                .resideInAPackage("javax.ejb..")
                .as("Enterprise Java Beans are prohibited for Examplecorp projects");
    }

    /**
     * Only javax.transaction is matched; Spring's own transaction packages are not, and the
     * message points users to them.
     */
    @SuppressWarnings("Convert2MethodRef")
    static ArchRule javaxTransactionPackageIsProhibited(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noClasses()
                .should()
                .dependOnClassesThat()
                .resideInAPackage("javax.transaction..")
                .as("References to javax.transaction.* are prohibited for Examplecorp projects, please use Spring Framework counterparts");
    }


    /**
     * Two predicates joined with or(): a dependency is forbidden when the target lives in a Guice
     * or javax.inject package, or when it is assignable to javax.annotation.Resource.
     */
    static ArchRule nonSpringDependencyInjectionApisAreProhibited(ProjectLayout layout) {
        DescribedPredicate<JavaClass> belongToNonSpringInjectionApi =
                JavaClass.Predicates.resideInAnyPackage("com.google.inject..", "javax.inject..");

        DescribedPredicate<JavaClass> beResourceAnnotation =
                JavaClass.Predicates.assignableTo("javax.annotation.Resource");

        return ArchRuleDefinition.priority(Priority.HIGH)
                .noClasses()
                .should().dependOnClassesThat(belongToNonSpringInjectionApi.or(beResourceAnnotation))
                .as("Please use only classic Spring Framework injection mechamisms like @Autowired, @Qualifier,... Alternative injection API-s are prohibited");
    }


    static ArchRule allClassesAnnotatedWithConfigurationAnnotationMustResideInConfigSubpackage(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .classes()
                .that().areAnnotatedWith("org.springframework.context.annotation.Configuration")
                .should()
                .resideInAPackage(layout.configPackageAndSubpackagesPattern())
                .as("All " + "@Configuration classes must reside ONLY in " +
                        "'config' package or its subpackages");
    }

    /**
     * Placement rules like this one constrain only annotated classes; an unannotated class may
     * still sit outside or inside the service package.
     */
    static ArchRule allClassesAnnotatedWithServiceAnnotationMustResideInServiceLayer(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .classes()
                .that().areAnnotatedWith(SERVICE_ANNOTATION)
                .should()
                .resideInAPackage(layout.servicePackageAndSubpackagesPattern())
                .as("All " + "@Service classes must reside ONLY in " +
                        "'service' package or its subpackages");
    }

    static ArchRule allClassesAnnotatedWithRepositoryAnnotationMustResideInRepositoryLayer(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .classes()
                .that().areAnnotatedWith(REPOSITORY_ANNOTATION)
                .should()
                .resideInAPackage(layout.repositoryPackageAndSubpackagesPattern())
                .as("All " + "@Repository classes must reside ONLY in " +
                        "'repository' package or its subpackages");
    }

    /**
     * The that().or() clauses select a class if it carries any one of the three controller
     * annotations, and each selected class must be inside the controller package pattern.
     */
    static ArchRule allClassesAnnotatedWithControllerAnnotationsMustResideInControllerLayer(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .classes()
                .that().areAnnotatedWith(CONTROLLER_ANNOTATION)
                .or().areAnnotatedWith(REST_CONTROLLER_ANNOTATION)
                .or().areAnnotatedWith(GRPC_CONTROLLER_ANNOTATION)
                .should()
                .resideInAPackage(layout.controllerPackageAndSubpackagesPattern())
                .as("All " + "@Controller/@RestController/@GrpcService classes must reside ONLY in " +
                        "'controller' package or its subpackages");
    }


    /**
     * Classes outside the controller package fail if they depend on Spring web binding annotations
     * or servlet types, or on any type assignable to HttpEntity. Because assignability covers
     * subclasses, a service returning ResponseEntity breaks this rule too.
     */
    static ArchRule onlyClassesOfControllerLayerCanReferToControllerSpecificAbstractions(ProjectLayout layout) {
        String[] controllerLayerSpecificPackagePatterns = new String[]{
                "org.springframework.web.bind.annotation..",
                "javax.servlet.."
        };

        DescribedPredicate<JavaClass> areSpringHttpEntities = JavaClass.Predicates.assignableTo("org.springframework.http.HttpEntity");

        return ArchRuleDefinition.priority(Priority.HIGH)
                .noClasses()
                .that().resideOutsideOfPackage(layout.controllerPackageAndSubpackagesPattern())
                .should()
                .dependOnClassesThat()
                .resideInAnyPackage(controllerLayerSpecificPackagePatterns)
                .orShould()
                .dependOnClassesThat(areSpringHttpEntities)
                .as("No references to abstractions specific to Controller layer should be outside of Controller layer");
    }

    @SuppressWarnings("Convert2MethodRef")
    static ArchRule onlyClassesOfServiceAndRepositoryLayersCanBeAnnotatedWithTransactionalAnnotation(ProjectLayout layout) {
        return ArchRuleDefinition.priority(Priority.HIGH)
                .noClasses()
                .that().resideOutsideOfPackages(layout.servicePackageAndSubpackagesPattern(),
                        layout.repositoryPackageAndSubpackagesPattern())
                .should()
                .beAnnotatedWith(TRANSACTIONAL_ANNOTATION)
                .as("Transaction management is a responsibility of Service layer (or sometimes Repository layer). " +
                        "@Transactional annotation cannot be used otside of these layers");
    }

    @SuppressWarnings("Convert2MethodRef")
    static ArchRule onlyMethodsDeclaredInClassesOfServiceAndRepositoryLayersCanBeAnnotatedWithTransactionalAnnotation(ProjectLayout layout) {
        // Selects methods by the package of their declaring class. A @Transactional method in a
        // controller class therefore fails even when the class itself carries no annotation.
        return ArchRuleDefinition.priority(Priority.HIGH)
                .noMethods()
                .that().areDeclaredInClassesThat().resideOutsideOfPackages(layout.servicePackageAndSubpackagesPattern(), layout.repositoryPackageAndSubpackagesPattern())
                .should()
                .beAnnotatedWith(TRANSACTIONAL_ANNOTATION)
                .as("Transaction management is a responsibility of Service layer (or sometimes Repository layer). " +
                        "@Transactional annotation cannot be used otside of these layers");
    }


    /**
     * JDBC, Spring DAO and java.sql types may appear only in the repository package; for example,
     * a service catching an exception type from org.springframework.dao breaks this rule.
     */
    static ArchRule onlyClassesOfRepositoryLayerCanReferToPersistenceSpecificAbstractions(ProjectLayout layout) {
        String[] persistenceLayerSpecificPackagePatterns = new String[]{
                "org.springframework.jdbc..",
                "org.springframework.dao..",
                "java.sql.."
        };

        return ArchRuleDefinition.priority(Priority.HIGH)
                .noClasses()
                .that().resideOutsideOfPackage(layout.repositoryPackageAndSubpackagesPattern())
                .should()
                .dependOnClassesThat()
                .resideInAnyPackage(persistenceLayerSpecificPackagePatterns)
                .as("No references to abstractions specific to persistence layer should be outside of Repository layer");
    }


    /**
     * The forbidden targets are the layout's non-util package patterns, so a util class that
     * imports a model or service type fails.
     */
    static ArchRule applicationWideUtilitiesCannotDependOnOtherLayers(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noClasses()
                .that().resideInAPackage(layout.utilPackageAndSubpackagesPattern())
                .should()
                .dependOnClassesThat()
                .resideInAnyPackage(layout.nonUtilPackagePatterns())
                .as("Application-wide utilities should not depend on abstractions of application layers, " +
                        "otherwise their scope must be reduced to the bound application layer");
    }

    /**
     * Each orShould adds an alternative condition, so a util class carrying any one of the six
     * stereotype annotations is a violation.
     */
    static ArchRule applicationWideUtilitiesCannotDeclareSpringBeans(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noClasses()
                .that().resideInAPackage(layout.utilPackageAndSubpackagesPattern())
                .should()
                .beAnnotatedWith(COMPONENT_ANNOTATION)
                .orShould(ArchConditions.beAnnotatedWith(SERVICE_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(REPOSITORY_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(CONTROLLER_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(REST_CONTROLLER_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(GRPC_CONTROLLER_ANNOTATION))
                .as("Application-wide utilities should not declare any Spring Beans " +
                        "and should not be scanned by Spring Framework.");
    }


    /**
     * Services is declared with layer() and the rest with optionalLayer(), so only the service
     * package is required to contain classes. Configs, Models and Utils have no whereLayer clause
     * and get no access restriction. Access flows inward: controllers may reach jobs and services,
     * listeners and jobs may reach services, only services may reach repositories, and no layer
     * may reach controllers or listeners.
     */
    static ArchRule layeredArchitectureIsEnforced(ProjectLayout layout) {
        return Architectures.layeredArchitecture()
                .layer("Services").definedBy(layout.servicePackageAndSubpackagesPattern())
                .optionalLayer("Configs").definedBy(layout.configPackageAndSubpackagesPattern())
                .optionalLayer("Models").definedBy(layout.modelPackageAndSubpackagesPattern())
                .optionalLayer("Repositories").definedBy(layout.repositoryPackageAndSubpackagesPattern())
                .optionalLayer("Listeners").definedBy(layout.listenerPackageAndSubpackagesPattern())
                .optionalLayer("Jobs").definedBy(layout.jobPackageAndSubpackagesPattern())
                .optionalLayer("Controllers").definedBy(layout.controllerPackageAndSubpackagesPattern())
                .optionalLayer("Utils").definedBy(layout.utilPackageAndSubpackagesPattern())
                .whereLayer("Controllers").mayNotBeAccessedByAnyLayer()
                .whereLayer("Listeners").mayNotBeAccessedByAnyLayer()
                .whereLayer("Jobs").mayOnlyBeAccessedByLayers("Controllers")
                .whereLayer("Services").mayOnlyBeAccessedByLayers("Controllers", "Listeners", "Jobs")
                .whereLayer("Repositories").mayOnlyBeAccessedByLayers("Services");
    }


    static ArchRule fieldInjectionIsProhibitedInServiceLayer(ProjectLayout layout) {

        // Combines the service package pattern with NotAbstractClass, so abstract service base
        // classes may still use @Autowired fields while concrete service classes may not.
        DescribedPredicate<JavaClass> notAbstractServiceClass =
                JavaClass.Predicates.resideInAnyPackage(layout.servicePackageAndSubpackagesPattern())
                        .and(new NotAbstractClass());

        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noFields()
                .that().areDeclaredInClassesThat(notAbstractServiceClass)
                .should()
                .beAnnotatedWith(AUTOWIRED_ANNOTATION)
                .as("In order to avoid cyclic dependencies " +
                        "we must not use direct injection of dependencies into fields via @Autowired annotation. " +
                        "Please think about DAG of dependencies");
    }

    @SuppressWarnings("Convert2MethodRef")
    static ArchRule methodInjectionIsProhibitedEverywhere(ProjectLayout layout) {
        return ArchRuleDefinition
                .priority(Priority.HIGH)
                .noMethods()
                .should()
                .beAnnotatedWith(AUTOWIRED_ANNOTATION)
                .as("In order to avoid cyclic dependencies " +
                        "we must not use setter-based injection of dependencies. " +
                        "Please think about DAG of dependencies");
    }

    static ArchRule beanClassesMustHavePackagePrivateAccess(ProjectLayout layout) {
        return
                ArchRuleDefinition
                        .priority(Priority.HIGH)
                        .classes()
                        .that().areAnnotatedWith(COMPONENT_ANNOTATION)
                        .or().areAnnotatedWith(SERVICE_ANNOTATION)
                        .or().areAnnotatedWith(REPOSITORY_ANNOTATION)
                        .or().areAnnotatedWith(CONTROLLER_ANNOTATION)
                        .or().areAnnotatedWith(REST_CONTROLLER_ANNOTATION)
                        .or().areAnnotatedWith(GRPC_CONTROLLER_ANNOTATION)
                        .should()
                        .bePackagePrivate()
                        .as("Bean classes must have package-private access (remove 'public' modifier). " +
                                "Extract interface if you need to expose bean methods");
    }

    /**
     * The selector is "not static or not final", so only fields that are both static and final
     * escape it; a public static non-final field is flagged just like a public instance field.
     */
    static ArchRule mutablePublicInstanceVariablesAreProhibited(ProjectLayout layout) {
        return ArchRuleDefinition.priority(Priority.HIGH)
                .fields()
                .that().areNotStatic()
                .or().areNotFinal()
                .should().notBePublic()
                .as("Mutable instance variables should not be declared as public");
    }

    /**
     * Uses the custom notBePrefixed condition because the check depends on the case of the second
     * character, not on the first alone.
     */
    static ArchRule hungarianNotationForInterfacesIsPhohibited(ProjectLayout layout) {
        return ArchRuleDefinition.priority(Priority.HIGH)
                .classes()
                .that().areInterfaces()
                .should(notBePrefixed('I'))
                .as("Hungarian notation for interfaces ('I'-prefixed identifiers) is prohibited");
    }

    /**
     * Every static field is passed to beInUpperCase, which applies its own exemptions.
     */
    static ArchRule staticFieldsMustBeInUppercase(ProjectLayout layout) {
        return ArchRuleDefinition.priority(Priority.HIGH)
                .fields()
                .that().areStatic()
                .should(beInUpperCase())
                .as("Static fields must have identifiers in uppercase");
    }


    /**
     * Builds a condition parameterised by the prefix character and records one violation per
     * offending type.
     */
    private static ArchCondition<JavaClass> notBePrefixed(char withChar) {
        return new ArchCondition<>("not be prefixed with '" + withChar + "'") {
            @Override
            public void check(JavaClass type, ConditionEvents events) {

                String className = type.getSimpleName();
                // Names shorter than three characters are never flagged, so an interface named IO
                // passes.
                if (className.length() >= 3) {
                    char firstCharacter = className.charAt(0);
                    char secondCharacter = className.charAt(1);
                    // Both tests are needed to tell a prefix from an ordinary word: IService fails
                    // because 'S' is uppercase, while Item passes because 't' is lowercase.
                    if (firstCharacter == withChar && Character.isUpperCase(secondCharacter)) {
                        events.add(SimpleConditionEvent.violated(type, type.getName() + ": should not be prefixed with 'I'"));
                    }
                }

            }
        };
    }


    /**
     * Condition for static field names: a name fails as soon as it contains any letter that is not
     * uppercase.
     */
    private static ArchCondition<JavaField> beInUpperCase() {
        return new ArchCondition<>("be in UpperCase ") {
            @Override
            public void check(JavaField field, ConditionEvents events) {

                var fieldType = field.getRawType();
                // Fields whose type is an enum or an anonymous class are exempt, so enum
                // constants, which are static fields of their own enum type, are never checked.
                if ((fieldType.isEnum() || fieldType.isAnonymousClass())) {
                    return;
                }

                String fieldName = field.getName();
                // serialVersionUID keeps its required name, and names starting with '$' are
                // skipped as well.
                if ("serialVersionUID".equals(fieldName) || fieldName.startsWith("$")) {
                    return;
                }

                // Walks code points rather than chars so that letters outside the basic plane are
                // tested whole. Digits and underscores are not alphabetic and are ignored, so
                // MAX_SIZE_2 passes while maxSize fails at 'm'.
                Iterable<Integer> codePoints = fieldName.codePoints()::iterator;
                for (Integer integer : codePoints) {
                    int codePoint = integer;
                    if (Character.isAlphabetic(codePoint) && !Character.isUpperCase(codePoint)) {
                        events.add(SimpleConditionEvent.violated(field,
                                "Static fields must have uppercase identifiers - " +
                                        "class: " + field.getOwner().getName() + " - " +
                                        "field name: " + field.getName()));
                        // Stops after the first offending letter, so each field yields at most one
                        // violation.
                        break;
                    }
                }
            }
        };
    }

    /**
     * Predicate that rejects classes whose modifiers include ABSTRACT; it exempts abstract base
     * classes from the service field-injection rule.
     */
    private static class NotAbstractClass extends DescribedPredicate<JavaClass> {

        public NotAbstractClass() {
            super("not abstract class");
        }

        @Override
        public boolean apply(JavaClass javaClass) {
            return !javaClass.getModifiers().contains(JavaModifier.ABSTRACT);
        }

    }

}
