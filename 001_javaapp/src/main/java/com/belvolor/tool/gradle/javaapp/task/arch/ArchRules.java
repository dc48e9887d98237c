package com.belvolor.tool.gradle.javaapp.task.arch;

import com.belvolor.tool.gradle.javaapp.task.arch.predicate.AnnotatatedWithTransactionalWithPropagationEqualsToMandatory;
import com.belvolor.tool.gradle.javaapp.task.arch.predicate.NotAbstractClass;
import com.tngtech.archunit.base.DescribedPredicate;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.lang.Priority;
import com.tngtech.archunit.lang.conditions.ArchConditions;
import com.tngtech.archunit.lang.syntax.elements.GivenClasses;
import com.tngtech.archunit.library.Architectures;

import java.util.Arrays;

import static com.tngtech.archunit.lang.syntax.ArchRuleDefinition.priority;

/**
 * Static factories for ArchUnit rules. Each takes a ProjectLayout and returns one rule, and
 * several don't read the layout. No instance can exist, so callers always use the class-qualified
 * static methods.
 */
class ArchRules {

    /*
    Annotations involved in rules.
     */
    private static final String AUTOWIRED_ANNOTATION = "org.springframework.beans.factory.annotation.Autowired";
    private static final String BEAN_ANNOTATION = "org.springframework.context.annotation.Bean";
    private static final String COMPONENT_ANNOTATION = "org.springframework.stereotype.Component";
    private static final String SERVICE_ANNOTATION = "org.springframework.stereotype.Service";
    private static final String REPOSITORY_ANNOTATION = "org.springframework.stereotype.Repository";
    private static final String CONTROLLER_ANNOTATION = "org.springframework.stereotype.Controller";
    private static final String REST_CONTROLLER_ANNOTATION = "org.springframework.web.bind.annotation.RestController";
    private static final String GRPC_CONTROLLER_ANNOTATION = "net.devh.boot.grpc.server.service.GrpcService";
    private static final String GRPC_CLIENT_ANNOTATION = "net.devh.boot.grpc.client.inject.GrpcClient";
    private static final String TRANSACTIONAL_ANNOTATION = "org.springframework.transaction.annotation.Transactional";
    private static final String CONFIGURATION_ANNOTATION = "org.springframework.context.annotation.Configuration";

    /**
     * Used with beAssignableTo. A repository passes whether it extends this class directly or
     * through any number of intermediate classes.
     */
    private static final String BASE_REPOSITORY = "com.belvolor.lib.persistence.jdbc.BaseRepository";


    /**
     * Throwing here stops instantiation even through reflection, which would bypass the private
     * modifier.
     */
    private ArchRules() throws InstantiationException{
        throw new InstantiationException("This class is not meant for instantiation!");
    }

    // ----------------------------- Acceptance rules (entry points of code analyzer into bytecode) --------------------//

    /**
     * Expectation: all byte-code resides in the project's base package or its subpackages.
     *
     * @return rule
     */
    static ArchRule allClassesMustResideInConventionalBasePackage(ProjectLayout layout) {
        // Phrased as "no class resides outside". A single imported class outside the base package,
        // generated code included, fails the whole rule.
        return noClasses()
            .should().resideOutsideOfPackage(layout.basePackageAndSubpackagesPattern())
            .as("All project classes must reside in '" + layout.basePackage() + "' package or its subpackages");
    }

    /**
     * Expectation: classes may reside only in the conventional subpackages of the base package
     * as defined by the project layout.
     *
     * @return rule
     */
    static ArchRule allClassesMustResideInConventionalSubpackages(ProjectLayout layout) {
        // A class passes if it matches at least one of the patterns. Adding a conventional
        // subpackage to the layout widens this rule with no change here.
        String[] validPackagePatterns = layout.validPackagePatterns();
        return priority(Priority.HIGH)
            .classes()
            .should().resideInAnyPackage(validPackagePatterns)
            .as("All project classes must reside in " + Arrays.toString(validPackagePatterns) + " packages or their subpackages");
    }

    /**
     * We should obey Java packaging conventions and never use upper-case characters, only snake_case.
     *
     * @return rule
     */
    static ArchRule packageNamesShouldNotContainUppercaseLetters(ProjectLayout layout) {
        // The check itself lives in BelvolorArchConditions. This rule only applies it to every
        // imported class.
        return priority(Priority.HIGH).classes()
                .should(BelvolorArchConditions.notBeInPackageWithUpperCaseCharactersInPackageName())
                .as("Package names with UPPER-case characters are prohibited. Please use snake_case instead of camelCase for package naming");
    }

    /*
    Imports of forbidden libraries can be restricted. Otherwise it is very easy to
    make mistake while using IDE's automatic import feature.
     */

    /**
     * We prohibit Jetbrains annotations to avoid vendor lock-in to a single IDE.
     * There are more widely adopted alternatives which are better suited.
     *
     * @return rule
     */
    static ArchRule jetbrainsAnnotationsAreProhibited(ProjectLayout layout) {

        // In ArchUnit the trailing ".." matches the package and all its subpackages. For example,
        // "org.jetbrains.annotations.." covers org.jetbrains.annotations and anything below it.
        // The same pattern shape is used by the other library bans below.
        String jetbrainsAnnotationsPackagesPattern = "org.jetbrains.annotations..";

        // Two conditions are chained with orShould. A class violates the rule if either the
        // dependency check or the access check finds a class in the banned package.
        return noClasses().should()
                .dependOnClassesThat().resideInAPackage(jetbrainsAnnotationsPackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(jetbrainsAnnotationsPackagesPattern)
                .as("Have you done a wrong import? Jetbrains annotations are prohibited for belvoLor projects. " +
                        "There are more widely adopted alternatives exists without vendor lock-in to the IDE of monopolist. " +
                        "For instance, javax.annotations.*. Rules for static code analysis tools can be easily configured for these alternatives.");
    }

    /**
     * Spring Framework provides its own annotations for code analysis (org.springframework.lang) -
     * Nullable, NonNull, .... We prohibit Spring's own annotations by rendering their class imports invalid.
     *
     * @return rule
     */
    static ArchRule springFrameworkLangAnnotationsAreProhibited(ProjectLayout layout) {

        String springLangPackagesPattern = "org.springframework.lang..";

        return noClasses().should()
                .dependOnClassesThat().resideInAPackage(springLangPackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(springLangPackagesPattern)
                .as("Have you done a wrong import? Spring 'lang' annotations are prohibited for belvoLor projects " +
                        "unless there is where good reason for doing this.");
    }

    /**
     * JUnit must be used only in test classes.
     *
     * @return rule
     */
    static ArchRule junitAbstractionsShouldNotBeReferredToFromMainSources(ProjectLayout layout) {

        String junitPackagesPattern = "org.junit..";

        return noClasses().should()
                .dependOnClassesThat().resideInAPackage(junitPackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(junitPackagesPattern)
                .as("What? Why Junit is in main class path - it should not be used in main sources. It can be used only in tests. " +
                        "Please fix dependency scope for Junit!");
    }

    /**
     * Testcontainers must be used only in test classes.
     *
     * @return rule
     */
    static ArchRule testcontainersAbstractionsShouldNotBeReferredToFromMainSources(ProjectLayout layout) {

        String testcontainersPackgagesPattern = "org.testcontainers..";

        return noClasses().should()
                .dependOnClassesThat().resideInAPackage(testcontainersPackgagesPattern)
                .orShould().accessClassesThat().resideInAPackage(testcontainersPackgagesPattern)
                .as("What? Why testcontainers are in main class path - they should not be used in main sources. " +
                        "They can be used only in tests. Please fix dependency scope for testcontainers!");
    }

    /**
     * This rule prohibits use of JPA.
     *
     * @return rule
     */
    static ArchRule jpaIsProhibited(ProjectLayout layout) {

        final String jpaPackagesPattern = "javax.persistence..";

        return noClasses().should()
            .dependOnClassesThat().resideInAPackage(jpaPackagesPattern)
            .orShould().accessClassesThat().resideInAPackage(jpaPackagesPattern)
            .as("JPA is prohibited for belvoLor projects");
    }

    /**
     * This rule prohibits use of Spring JPA auto-configuration.
     *
     * @return rule
     */
    static ArchRule springFrameworkJpaIsProhibited(ProjectLayout layout) {

        // Both the ORM and the Spring Data JPA auto-configuration packages are covered.
        // Referencing either one fails the rule.
        final String[] springAutoconfigureJpaPackagesPatterns = {"org.springframework.boot.autoconfigure.orm.jpa..", "org.springframework.boot.autoconfigure.data.jpa.."};

        return noClasses().should()
                .dependOnClassesThat().resideInAnyPackage(springAutoconfigureJpaPackagesPatterns)
                .orShould().accessClassesThat().resideInAnyPackage(springAutoconfigureJpaPackagesPatterns)
                .as("Spring JPA is prohibited for belvoLor projects");
    }

    /**
     * This rule prohibits use of Hibernate even though it may be pulled in general Spring dependencies.
     *
     * @return rule
     */
    static ArchRule hibernateIsProhibited(ProjectLayout layout) {

        final String hibernatePackagesPattern = "org.hibernate..";

        return noClasses().should()
                .dependOnClassesThat().resideInAPackage(hibernatePackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(hibernatePackagesPattern)
                .as("Hibernate is prohibited for belvoLor projects");
    }

    /**
     * This rule prohibits use of Gson.
     *
     * @return rule
     */
    static ArchRule gsonIsProhibited(ProjectLayout layout) {

        final String gsonPackagesPattern = "com.google.gson..";

        return noClasses().should()
                .dependOnClassesThat().resideInAPackage(gsonPackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(gsonPackagesPattern)
                .as("Gson is prohibited in favor of fasterXML/Jackson for belvoLor projects");
    }

    /**
     * This rule prohibits use of Enterprise Java Beans.
     *
     * @return rule
     */
    static ArchRule ejbIsProhibited(ProjectLayout layout) {

        final String ejbPackagesPattern = "javax.ejb..";

        return noClasses().should()
                .dependOnClassesThat().resideInAPackage(ejbPackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(ejbPackagesPattern)
                .as("Enterprise Java Beans are prohibited for belvoLor projects");
    }

    /**
     * This prohibits referencing to Java Transaction API which is independent of Spring Framework transaction management.
     * pawadevs must use Spring Framework stuff like @Transactional annotation.
     *
     * @return rule
     */
    static ArchRule javaxTransactionPackageIsProhibited(ProjectLayout layout) {

        final String javaxTransactionPackagesPattern = "javax.transaction..";

        return noClasses().should()
                .dependOnClassesThat().resideInAPackage(javaxTransactionPackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(javaxTransactionPackagesPattern)
                .as("References to javax.transaction.* are prohibited for belvoLor projects, please use Spring Framework counterparts");
    }

    /**
     * Any other than classic Spring DI API is prohibited. That is to prohibit references to 'javax.annotation.Resource' for instance.
     * This would prevent misuse of @Inject/@Named annotations (JSR-330 API).
     * <p>
     * JSR-330 API (implementation engine is usually provided by Google Guice) is prohibited for belvoLor projects.
     * JSR-250 API (@Resource annotation) is prohibited as well.
     * Pawadevs must use Spring Framework constructs like @Autowired, @Qualifier,...
     * @return rule
     */
    static ArchRule nonSpringDependencyInjectionApisAreProhibited(ProjectLayout layout) {

        // Package-based predicate. Anything under these roots counts, and that includes the Inject
        // and Named annotations.
        final DescribedPredicate<JavaClass> belongToNonSpringInjectionApi = JavaClass.Predicates.resideInAnyPackage(
                "com.google.inject..", // JSR-330 DI engine, but not Spring (artifact com.google.inject:guice)
                "javax.inject..");     // JSR-330 API (artifact javax.inject:javax.inject)
        // This predicate matches the Resource type itself. Annotations are dependencies, not
        // accesses, so it is only combined into the depend condition below.
        final DescribedPredicate<JavaClass> beResourceAnnotation = JavaClass.Predicates.assignableTo("javax.annotation.Resource");

        return noClasses().should()
                .dependOnClassesThat(belongToNonSpringInjectionApi.or(beResourceAnnotation))
                .orShould().accessClassesThat(belongToNonSpringInjectionApi)
                .as("Please use only classic Spring Framework injection mechamisms like @Autowired, @Qualifier,... " +
                        "Alternative injection API-s are prohibited");
    }

    // --------------------------- END OF ACCEPTANCE RULES SECTION -----------------------------------------------------//

    // --------------- @Configuration classes and their locations -------------//

    /**
     * Conventional 'config' package holds classes annotated with @Configuration annotation.
     *
     * @return rule
     */
    static ArchRule allClassesAnnotatedWithConfigurationAnnotationMustResideInConfigSubpackage(ProjectLayout layout) {

        return priority(Priority.HIGH)
                .classes()
                .that().areAnnotatedWith(CONFIGURATION_ANNOTATION)
                .should().resideInAPackage(layout.configPackageAndSubpackagesPattern())
                .as("All @Configuration classes must reside ONLY in 'config' package or its subpackages");
    }

    // ---------------------------------- @Service layer and its integrity -----------------------------------------------------//

    /**
     * Conventional services' location: 'service' package in base application's package structure.
     *
     * @return rule
     */
    static ArchRule allClassesAnnotatedWithServiceAnnotationMustResideInServiceLayer(ProjectLayout layout) {

        return priority(Priority.HIGH)
                .classes()
                .that().areAnnotatedWith(SERVICE_ANNOTATION)
                .should().resideInAPackage(layout.servicePackageAndSubpackagesPattern())
                .as("All @Service classes must reside ONLY in 'service' package or its subpackages");
    }

    /**
     * Persistence layer is formed by implementations of repositories.
     *
     * Conventional repositories' location: 'repository' package in base application's package structure.
     *
     * @return rule
     */
    static ArchRule allClassesAnnotatedWithRepositoryAnnotationMustResideInRepositoryLayer(ProjectLayout layout) {

        return priority(Priority.HIGH)
                .classes()
                .that().areAnnotatedWith(REPOSITORY_ANNOTATION)
                .should().resideInAPackage(layout.repositoryPackageAndSubpackagesPattern())
                .as("All @Repository classes must reside ONLY in 'repository' package or its subpackages");
    }

    /**
     * Controller layer contains @Controller-s, @RestController-s and gRPC @GrpcService-s.
     *
     * @return rule
     */
    static ArchRule allClassesAnnotatedWithControllerAnnotationsMustResideInControllerLayer(ProjectLayout layout) {

        return priority(Priority.HIGH)
                .classes()
                .that().areAnnotatedWith(CONTROLLER_ANNOTATION)
                .or().areAnnotatedWith(REST_CONTROLLER_ANNOTATION)
                .or().areAnnotatedWith(GRPC_CONTROLLER_ANNOTATION)
                .should().resideInAPackage(layout.controllerPackageAndSubpackagesPattern())
                .as("All @Controller/@RestController/@GrpcService classes must reside ONLY in 'controller' package or its subpackages");
    }

    /**
     * Only controller layer can access to HTTP-specific API's. Therefore these components must not be referred to from other layers.
     *
     * @return rule
     */
    static ArchRule onlyClassesOfControllerLayerCanReferToControllerSpecificAbstractions(ProjectLayout layout) {

        // Classes outside the controller layer may not depend on Spring's web binding annotations
        // or the servlet API.
        final String[] controllerLayerSpecificPackagePatterns = {
                "org.springframework.web.bind.annotation..",
                "javax.servlet.."
        };
        // Matched by assignability, not package. Spring's ResponseEntity and RequestEntity extend
        // HttpEntity and are therefore caught as well.
        final DescribedPredicate<JavaClass> areSpringHttpEntities = JavaClass.Predicates.assignableTo("org.springframework.http.HttpEntity");

        return noClasses()
            .that().resideOutsideOfPackage(layout.controllerPackageAndSubpackagesPattern())
            .should().dependOnClassesThat().resideInAnyPackage(controllerLayerSpecificPackagePatterns)
            .orShould().dependOnClassesThat(areSpringHttpEntities)
            .as("No references to abstractions specific to Controller layer should be outside of Controller layer");
    }

    /**
     * Transaction management is a responsibility of Service layer (or sometimes Repository layer).
     * Classes outside of these layers must not be annotated with @Transactional.
     *
     * @return rule
     */
    static ArchRule onlyClassesOfServiceAndRepositoryLayersCanBeAnnotatedWithTransactionalAnnotation(ProjectLayout layout) {

        // Class-level check. The method-level check follows as a separate rule, so moving
        // @Transactional from a class to its methods still needs a service or repository package.
        return noClasses()
                .that().resideOutsideOfPackages(
                        layout.servicePackageAndSubpackagesPattern(),
                        layout.repositoryPackageAndSubpackagesPattern()
                )
                .should().beAnnotatedWith(TRANSACTIONAL_ANNOTATION)
                .as("Transaction management is a responsibility of Service layer (or sometimes Repository layer). " +
                        "@Transactional annotation cannot be used otside of these layers");
    }

    /**
     * On the method level the same rule must be enforced, no annotated methods may be present outside designated layers.
     * @return rule
     */
    static ArchRule onlyMethodsDeclaredInClassesOfServiceAndRepositoryLayersCanBeAnnotatedWithTransactionalAnnotation(ProjectLayout layout) {

        // Methods are judged by their declaring class's package. A @Transactional method declared
        // outside service or repository fails even if a service class inherits it.
        return priority(Priority.HIGH)
                .noMethods()
                .that().areDeclaredInClassesThat().resideOutsideOfPackages(
                        layout.servicePackageAndSubpackagesPattern(),
                        layout.repositoryPackageAndSubpackagesPattern()
                )
                .should().beAnnotatedWith(TRANSACTIONAL_ANNOTATION)
                .as("Transaction management is a responsibility of Service layer (or sometimes Repository layer). " +
                        "@Transactional annotation cannot be used otside of these layers");
    }

    /**
     * @Transactional annotation may be not applied by Spring Framework to non-public methods.
     *
     * @return rule
     */
    static ArchRule methodsAnnotatedWithTransactionalAnnotationMustHavePublicVisibility(ProjectLayout layout) {

        // Spring applies @Transactional through proxies. Annotated methods with any other
        // visibility may run without a transaction, so all of them are required to be public.
        return priority(Priority.HIGH)
                .methods().that().areAnnotatedWith(TRANSACTIONAL_ANNOTATION)
                .should().bePublic()
                .as("@Transactional annotation may be NOT applied to protected, private or package-visible methods as one could expect. " +
                        "Please make method public.");
    }

    /**
     * @Transactional annotation must be used with implementations only, not with interface methods.
     *
     * @return rule
     */
    static ArchRule interfacesShouldNotBeAnnotatedWithTransactionalAnnotation(ProjectLayout layout) {

        // Only methods declared in interfaces are checked here. Implementing classes are covered
        // by the visibility and layer rules above.
        return priority(Priority.HIGH)
                .noMethods()
                .that().areDeclaredInClassesThat().areInterfaces()
                .should().beAnnotatedWith(TRANSACTIONAL_ANNOTATION)
                .as("@Transactional may be NOT applied to interface methods. " +
                        "Please use this annotation with implementations only.");
    }

    /**
     * Only repository classes can access persistence-specific abstractions like Spring JDBC/DAO and java.sql.
     *
     * @return rule
     */
    static ArchRule onlyClassesOfRepositoryLayerCanReferToPersistenceSpecificAbstractions(ProjectLayout layout) {

        // The java.sql pattern covers the whole package. A service or model class using
        // java.sql.Timestamp or java.sql.Date fails just like one using a Connection.
        final String[] persistenceLayerSpecificPackagesPatterns = {
                "org.springframework.jdbc..",
                "org.springframework.dao..",
                "java.sql.."
        };

        return noClasses()
                .that().resideOutsideOfPackage(layout.repositoryPackageAndSubpackagesPattern())
                .should().dependOnClassesThat().resideInAnyPackage(persistenceLayerSpecificPackagesPatterns)
                .orShould().accessClassesThat().resideInAnyPackage(persistenceLayerSpecificPackagesPatterns)
                .as("No references to abstractions specific to persistence layer should be outside of Repository layer");
    }

    /**
     * Spring Security is prohibited everywhere except Configuration/Controller layers.
     *
     * @return rule
     */
    static ArchRule onlyClassOfConfigrationAndControllerLayersCanReferToSpringSecurityAbstractions(ProjectLayout layout) {

        final String springSecurityPackagesPattern = "org.springframework.security..";
        // Both layout patterns are exempt together. A class in either the config or the controller
        // package may use Spring Security.
        final String[] packagesAllowedForSpringSecurity = {
                layout.configPackageAndSubpackagesPattern(),
                layout.controllerPackageAndSubpackagesPattern()
        };

        return noClasses()
                .that().resideOutsideOfPackages(packagesAllowedForSpringSecurity)
                .should().dependOnClassesThat().resideInAPackage(springSecurityPackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(springSecurityPackagesPattern)
                .as("No references to abstractions specific to Spring Security should be outside of Config and/or Controller layers");
    }

    /**
     * Application-wide utilities must not depend on abstractions of other application layers.
     *
     * Our convention is to indicate such utility by putting it to common application-wide 'util' package.
     *
     * @return rule
     */
    static ArchRule applicationWideUtilitiesCannotDependOnOtherLayers(ProjectLayout layout) {

        // The target set is taken from the layout as every non-util pattern. A new layer added to
        // the layout is automatically off-limits to utilities.
        return noClasses()
                .that().resideInAPackage(layout.utilPackageAndSubpackagesPattern())
                .should().dependOnClassesThat().resideInAnyPackage(layout.nonUtilPackagePatterns())
                .orShould().accessClassesThat().resideInAnyPackage(layout.nonUtilPackagePatterns())
                .as("Application-wide utilities should not depend on abstractions of application layers, otherwise their scope must be reduced to the bound application layer");
    }

    /**
     * Utilities must not be annotated with @Bean/@Component/@Service/@Repository/@Controller/... annotations.
     *
     * @return rule
     */
    static ArchRule applicationWideUtilitiesCannotBeDeclareAsSpringBeans(ProjectLayout layout) {

        // Any one of these annotations on a util class is a violation. The list mirrors the
        // bean-declaring annotations used in the model rule below, so keep the two in step.
        return noClasses()
                .that().resideInAPackage(layout.utilPackageAndSubpackagesPattern())
                .should().beAnnotatedWith(BEAN_ANNOTATION)
                .orShould(ArchConditions.beAnnotatedWith(COMPONENT_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(SERVICE_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(REPOSITORY_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(CONTROLLER_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(REST_CONTROLLER_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(GRPC_CONTROLLER_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(GRPC_CLIENT_ANNOTATION))
                .as("Application-wide utilities should not declare any Spring Beans and should not be scanned by Spring Framework.");

    }

    /**
     * Models are more like data transfer objects, so they must not be declared as Spring beans either.
     *
     * @return rule
     */
    static ArchRule applicationModelsCannotBeDeclaredAsSpringBeans(ProjectLayout layout) {
        // Same annotation list as the utilities rule. The only difference is that this one selects
        // the model package.
        return noClasses()
                .that().resideInAPackage(layout.modelPackageAndSubpackagesPattern())
                .should().beAnnotatedWith(BEAN_ANNOTATION)
                .orShould(ArchConditions.beAnnotatedWith(COMPONENT_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(SERVICE_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(REPOSITORY_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(CONTROLLER_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(REST_CONTROLLER_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(GRPC_CONTROLLER_ANNOTATION))
                .orShould(ArchConditions.beAnnotatedWith(GRPC_CLIENT_ANNOTATION))
                .as("'model' classes (i.e. public DTO-s, enumerations and exections of 'Service' layer) should not declare any Spring Beans and should not be scanned by Spring Framework.");
    }

    /**
     * If classes which reside in 'model' folder end up having only dependents in Controllers layer then they must be
     * moved to 'controller' folder.
     *
     * @return rule
     */
    static ArchRule controllerLayerSpecificDataTransferObjectsMustResideInContollerLayer(ProjectLayout layout) {

        // noClasses over onlyHaveDependentsInAnyPackage makes this fail when every dependent of a
        // model class is in the controller package. A single dependent elsewhere, including
        // another model class or a service, is enough to pass.
        return noClasses()
                .that().resideInAPackage(layout.modelPackageAndSubpackagesPattern())
                .should(ArchConditions.onlyHaveDependentsInAnyPackage(layout.controllerPackageAndSubpackagesPattern()))
                .as("If a class (for instance, Data Transfer Object) has dependents only in Controllers layer, " +
                        "then it probably must be moved from 'model' into 'controller'.");
    }

    /**
     * If classes which reside in 'model' folder end up having only dependents in Repositories layer then they must be
     * moved to 'repository' folder. This lowers risks of against-convention references to DB entities within
     * Services or elsewhere.
     *
     * @return rule
     */
    static ArchRule repositoryLayerSpecificEntitiesMustResideInRepositoryLayer(ProjectLayout layout) {

        // Mirrors the controller check above. A model class used only by repository classes fails,
        // while one also used by a service passes.
        return noClasses()
                .that().resideInAPackage(layout.modelPackageAndSubpackagesPattern())
                .should(ArchConditions.onlyHaveDependentsInAnyPackage(layout.repositoryPackageAndSubpackagesPattern()))
                .as("If a class (for instance, DB Entity) has dependents only in Repository layer, " +
                        "then it probably must be moved from 'model' into 'repository'.");
    }

    /**
     * Serialization/deserialization logic produces a noise in model classes.
     * That is why a restriction for model classes (and for service layer respectively) was put to have JSON handling stuff.
     *
     * @return rule
     */
    static ArchRule jsonSerializationLogicIsProhibitedInServiceLayer(ProjectLayout layout) {

        // Covers service and model together. For example, a Jackson annotation such as
        // @JsonProperty on a model DTO fails this rule.
        final String jacksonPackagesPattern = "com.fasterxml.jackson..";

        return noClasses()
                .that().resideInAnyPackage(layout.servicePackageAndSubpackagesPattern(), layout.modelPackageAndSubpackagesPattern())
                .should().dependOnClassesThat().resideInAPackage(jacksonPackagesPattern)
                .orShould().accessClassesThat().resideInAPackage(jacksonPackagesPattern)
                .as("There are should not be JSON serialization logic in Service layer (including model package) for this project. " +
                        "Please move this logic into either Controller or Respository layer.");
    }

    /**
     * gRPC/Protobuf abstractions must not be used directly in Service layer (including model package);
     * they must be encapsulated in Repository layer.
     *
     * @return rule
     */
    static ArchRule grpcAndProtobufAbstractionsAreProhibitedInServiceLayer(ProjectLayout layout) {

        // The package patterns catch library classes. Messages and stubs generated into the
        // project's own packages live outside these roots, so the assignableTo conditions below
        // catch them through their base classes.
        final String[] grpcRelatedClassesPatterns = {
                "io.grpc..",
                "net.devh.boot.grpc..",
                "com.google.protobuf.."
        };

        return noClasses()
                .that().resideInAnyPackage(layout.servicePackageAndSubpackagesPattern(), layout.modelPackageAndSubpackagesPattern())
                .should().dependOnClassesThat().resideInAnyPackage(grpcRelatedClassesPatterns)
                .orShould().accessClassesThat().resideInAnyPackage(grpcRelatedClassesPatterns)
                .orShould().dependOnClassesThat().areAssignableTo("com.google.protobuf.AbstractMessage")
                .orShould().accessClassesThat().areAssignableTo("com.google.protobuf.AbstractMessage")
                .orShould().dependOnClassesThat().areAssignableTo("com.google.protobuf.GeneratedMessageV3")
                .orShould().accessClassesThat().areAssignableTo("com.google.protobuf.GeneratedMessageV3")
                .orShould().dependOnClassesThat().areAssignableTo("io.grpc.stub.AbstractBlockingStub")
                .orShould().accessClassesThat().areAssignableTo("io.grpc.stub.AbstractBlockingStub")
                .orShould().dependOnClassesThat().areAssignableTo("io.grpc.stub.AbstractStub")
                .orShould().accessClassesThat().areAssignableTo("io.grpc.stub.AbstractStub")
                .as("gRPC/Protobuf abstractions should not be used directly in Service layer (including model package) for this project. " +
                        "Please encapsulate gRPC stuff in Respository layer.");
    }

    /**
     * Layered architecture can be compactly enforced by a single rule.
     *
     * @return rule
     */
    static ArchRule layeredArchitectureIsEnforced(ProjectLayout layout) {

        // All layers are optional, so a project without, say, a jobs package doesn't fail for an
        // empty layer. Configs, Models and Utils have no whereLayer clause, so any layer may use
        // them. For example, a controller calling a repository fails, because Repositories accept
        // Services only. A service calling a job fails too, because Jobs accept Controllers only.
        return Architectures.layeredArchitecture()
                .optionalLayer("Services").definedBy(layout.servicePackageAndSubpackagesPattern())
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

    /**
     * In order to avoid cyclic dependencies, non-abstract service classes must not use
     * field injection via @Autowired annotation.
     * @return rule
     */
    static ArchRule fieldInjectionIsProhibitedInServiceLayer(ProjectLayout layout) {

        // The package test is combined with NotAbstractClass using and. Only classes that satisfy
        // both have their fields checked, so fields of abstract classes in the service package are
        // not checked.
        final DescribedPredicate<JavaClass> notAbstractServiceClass = JavaClass.Predicates
                .resideInAPackage(layout.servicePackageAndSubpackagesPattern())
                .and(new NotAbstractClass());

        return priority(Priority.HIGH)
                .noFields().that().areDeclaredInClassesThat(notAbstractServiceClass)
                .should().beAnnotatedWith(AUTOWIRED_ANNOTATION)
                .as("In order to avoid cyclic dependencies we must not use direct injection of dependencies into fields via @Autowired annotation. " +
                        "Please think about DAG of dependencies");
    }

    /**
     * In order to avoid cyclic dependencies, setter-based injection via @Autowired annotation is prohibited.
     * @return rule
     */
    static ArchRule methodInjectionIsProhibitedEverywhere(ProjectLayout layout) {

        // ArchUnit's methods do not include constructors. This bans @Autowired on every method,
        // setters included, while @Autowired constructors stay allowed.
        return priority(Priority.HIGH)
                .noMethods().should().beAnnotatedWith(AUTOWIRED_ANNOTATION)
                .as("In order to avoid cyclic dependencies we must not use setter-based injection of dependencies. " +
                        "Please think about DAG of dependencies");
    }

    /**
     * Injected dependencies (@Autowired and @GrpcClient fields) must be private.
     *
     * @return rule
     */
    static ArchRule autowiredFieldsMustBeDeclaredAsPrivate(ProjectLayout layout) {

        // Either annotation alone selects the field. A @GrpcClient field without @Autowired must
        // be private too.
        return priority(Priority.HIGH)
                .fields().that().areAnnotatedWith(AUTOWIRED_ANNOTATION)
                .or().areAnnotatedWith(GRPC_CLIENT_ANNOTATION)
                .should().bePrivate()
                .as("@Autowired/@GrpcClient fields must be declared as private");
    }

    /**
     * We do not want to expose direct access to bean's methods.
     * An interface should be extracted instead.
     *
     * @return rule
     */
    static ArchRule beanClassesMustHavePackagePrivateAccess(ProjectLayout layout) {

        // A class carrying any one of these annotations must have no access modifier. Public,
        // protected and private classes all fail.
        return priority(Priority.HIGH)
                .classes().that().areAnnotatedWith(BEAN_ANNOTATION)
                .or().areAnnotatedWith(COMPONENT_ANNOTATION)
                .or().areAnnotatedWith(SERVICE_ANNOTATION)
                .or().areAnnotatedWith(REPOSITORY_ANNOTATION)
                .or().areAnnotatedWith(CONTROLLER_ANNOTATION)
                .or().areAnnotatedWith(REST_CONTROLLER_ANNOTATION)
                .or().areAnnotatedWith(GRPC_CONTROLLER_ANNOTATION)
                .should().bePackagePrivate()
                .as("Bean classes must have package-private access (remove 'public' modifier). " +
                        "Extract interface if you need to expose bean methods");
    }

    /**
     * Applications must not communicate with JDBC layer directly, otherwise the best
     * practices from 'persistence-jdbc-spring-boot-starter' library will not be followed.
     *
     * @return rule
     */
    static ArchRule directUseOfJdbcTemplateIsProhibited(ProjectLayout layout) {

        // The package has no "..", so only classes directly in org.springframework.jdbc.core
        // match. Simple names are compared exactly, so only JdbcOperations and JdbcTemplate
        // themselves are matched.
        final DescribedPredicate<JavaClass> isJdbcTemplate = JavaClass
                .Predicates.resideInAPackage("org.springframework.jdbc.core")
                .and(JavaClass.Predicates.simpleName("JdbcOperations").or(JavaClass.Predicates.simpleName("JdbcTemplate")));

        // Only a dependency check here, with no access check. Dependencies in ArchUnit already
        // include method calls on these types.
        return noClasses()
                .should().dependOnClassesThat(isJdbcTemplate)
                .as("Please use (Named)Query/Sipmle(Named)Query/NamedUpdate/BaseRepository/.. abstractions from " +
                        "'persistence-jdbc-spring-boot-starter' instead of accessing JdbcOperations/JdbcTemplate directly.");
    }

    /**
     * Extending standard BaseRepository class is mandatory in order to enforce best practices with JDBC as described
     * in 'persistence-jdbc-spring-boot-starter' library.
     *
     * @return rule
     */
    static ArchRule allRepositoryImplementationsMustExtendStandardBaseRepositoryClass(ProjectLayout layout) {

        // Selected by the @Repository annotation only. A repository-package class without the
        // annotation is not required to extend the base class.
        return priority(Priority.HIGH)
                .classes().that().areAnnotatedWith(REPOSITORY_ANNOTATION)
                .should().beAssignableTo(BASE_REPOSITORY)
                .as("JDBC-based repository class must extend BaseRepository from 'persistence-jdbc-spring-boot-starter' " +
                        "and use its abstrations");
    }

    /**
     * For safety reasons it is better to annotate all public methods of DAO classes
     * with @Transactional(propagation = MANDATORY) annotation. belvoLor coding guidelines
     * tell that DAOs cannot manage transactions by themselves, they must participate in them instead.
     *
     * In this way we can always guarantee that public repository methods are invoked only via
     * other method (public or private from Service layer) that manages transaction by using
     * standard @Transactional annotation and propagation policy for transactions.
     *
     * @return rule
     */
    static ArchRule allRepositoryImplementationPublicMethodsMustBeAnnotatedWithTransactionalAnnotation(ProjectLayout layout) {

        // areDeclaredInClassesThat selects only methods declared in the annotated class itself.
        // Public methods inherited from the base repository are not checked, and static methods
        // are excluded explicitly. The propagation test lives in
        // AnnotatatedWithTransactionalWithPropagationEqualsToMandatory, so plain @Transactional
        // with default propagation is not accepted.
        return priority(Priority.HIGH)
                .methods().that().areDeclaredInClassesThat().areAnnotatedWith(REPOSITORY_ANNOTATION)
                .and().arePublic()
                .and().areNotStatic()
                .should().beAnnotatedWith(new AnnotatatedWithTransactionalWithPropagationEqualsToMandatory())
                .as("In order to enforce safe belvoLor transaction management strategy " +
                        "all public repository (implementations) methods must be annotated with @Transactional(propagation = MANDATORY)");
    }

    // ---------------------------- Code readability and stylistic guidelines verification -----------------------------//

    /**
     * There are many programming identifiers like Util/Tool which do not have any practical meaning,
     * therefore they are best to avoid.
     * @return rule
     */
    static ArchRule nonDescriptiveClassNamesAreProhibited(ProjectLayout layout) {

        // Exact simple-name matches only. A class named "Utils" fails, while "DateUtils" or
        // "HelperFactory" passes.
        final ArchCondition<JavaClass> haveANonInformativeName = ArchConditions
                .haveSimpleName("Util")
                .or(ArchConditions.haveSimpleName("Utils"))
                .or(ArchConditions.haveSimpleName("Helper"))
                .or(ArchConditions.haveSimpleName("Helpers"))
                .or(ArchConditions.haveSimpleName("Tool"))
                .or(ArchConditions.haveSimpleName("Tools"));

        return noClasses().should(haveANonInformativeName)
                .as("Classes must have informative names! 'Util', 'Utils', 'Helper' and many other identifiers do not provide any meaningful context");
    }

    /**
     * Stylistic rule: upper-case class name suffixes like 'DTO', 'ID', 'JSON' are prohibited.
     * @return rule
     */
    static ArchRule nonCompliantSuffixesInClassNamesAreProhibited(ProjectLayout layout) {

        // Case-sensitive suffix checks. "PaymentDTO" and "OrderID" fail, while "PaymentDto" and
        // "OrderId" pass. Any name ending in upper-case "ID" fails, whatever precedes it.
        final ArchCondition<JavaClass> haveNonCompliantSuffixInClassName = ArchConditions
                .haveSimpleNameEndingWith("DTO")
                .or(ArchConditions.haveSimpleNameEndingWith("JDBC"))
                .or(ArchConditions.haveSimpleNameEndingWith("GRPC"))
                .or(ArchConditions.haveSimpleNameEndingWith("MONGO"))
                .or(ArchConditions.haveSimpleNameEndingWith("DAO"))
                .or(ArchConditions.haveSimpleNameEndingWith("ID"))
                .or(ArchConditions.haveSimpleNameEndingWith("JSON"));

        return noClasses()
                .should(haveNonCompliantSuffixInClassName)
                .as("Please use class name suffixes which are compliant with belvoLor coding conventions. " +
                        "For instance, '*DTO' -> '*Dto', 'GRPC' -> 'Grpc', 'ID' -> 'Id', etc");
    }

    /**
     * Public mutable fields within classes are prohibited because they are generally
     * seen as a bad programming practice.
     *
     * @return rule
     */
    static ArchRule mutablePublicInstanceVariablesAreProhibited(ProjectLayout layout) {

        // Only instance fields that are both non-static and non-final are checked. Public final
        // fields and all static fields are outside this rule.
        return priority(Priority.HIGH)
            .fields()
            .that().areNotStatic().and().areNotFinal()
            .should().notBePublic()
            .as("Mutable instance variables should not be declared as public");
    }

    /**
     * Naming conventions are important: we do not want hungarian notations with I-prefixed interfaces.
     * @return rule
     */
    static ArchRule hungarianNotationForInterfacesIsPhohibited(ProjectLayout layout) {

        // The prefix is passed as a char. The rule applies only to interfaces, so classes are
        // never checked against it.
        return priority(Priority.HIGH)
            .classes()
            .that().areInterfaces()
            .should(BelvolorArchConditions.notBeAClassWithNamePrefixedWith('I'))
            .as("Hungarian notation for interfaces ('I'-prefixed identifiers) is prohibited");
    }

    /**
     * Naming conventions are important: all static fields (except 'log') are written in uppercase.
     *
     * @return rule
     */
    static ArchRule staticFieldsMustBeInUppercase(ProjectLayout layout) {

        // Only a field named exactly "log" is exempt. A static field called "logger" or
        // "LOG_HOLDER" is still checked.
        return priority(Priority.HIGH)
            .fields()
            .that().areStatic().and().doNotHaveName("log")
            .should(BelvolorArchConditions.beAFieldWithNameInUpperCase())
            .as("Static fields must have identifiers in uppercase");
    }

    /**
     * Method parameters should be as few as possible.
     * In this specific case the number of parameters was set to be at most 4.
     *
     * @return rule
     */
    static ArchRule methodsWithMoreThan4ParametersAreProhibited(ProjectLayout layout) {

        // Inclusive limit: four parameters pass and a fifth fails. The rule text and the method
        // name both say 4, so change them together with this value.
        final int maxParameterCount = 4;

        // Applies to every method of every imported class, including methods in test-support code
        // if it is imported.
        return priority(Priority.HIGH)
            .methods()
            .should(BelvolorArchConditions.haveNotMoreThanNParameters(maxParameterCount))
            .as("Methods with more than 4 parameters are prohibited");
    }

    /**
     * This helper is not a static import, and only priority is statically imported. So every
     * unqualified noClasses() in this class resolves here, and all those rules get HIGH priority.
     * Calling ArchRuleDefinition.noClasses() directly instead would silently drop that priority.
     */
    private static GivenClasses noClasses() {
        return priority(Priority.HIGH).noClasses();
    }
}
