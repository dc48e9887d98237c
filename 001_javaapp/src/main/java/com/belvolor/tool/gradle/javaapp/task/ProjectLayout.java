package com.belvolor.tool.gradle.javaapp.task;

class ProjectLayout {

  private static final String PACKAGE_WITH_SUBPACKAGES_MASK = "..";
  /**
   * Derived once in the constructor and shared by every pattern method, so each pattern returned
   * below starts with this prefix.
   */
  private final String basePackage;

  ProjectLayout(String projectName){
    // Hyphens become underscores and the name is lowercased so it forms a legal package segment,
    // e.g. "My-App" gives "com.belvolor.app.my_app".
    this.basePackage = "com.belvolor.app." + projectName.toLowerCase().replace('-', '_');
  }

  String basePackage() {
    return basePackage;
  }

  /**
   * Unlike basePackageAndSubpackagesPattern, this returns the bare package with no ".." suffix, so
   * it names the base package alone rather than the base package plus its subpackages.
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
  
  String listenerPackageAndSubpackagesPattern(){
    return subpackagesRelatitveToBasePackagePattern("listener");
  }

  String jobPackageAndSubpackagesPattern(){
    return subpackagesRelatitveToBasePackagePattern("job");
  }

  String utilPackageAndSubpackagesPattern() {
    return subpackagesRelatitveToBasePackagePattern("util");
  }

  /**
   * Builds a new array on each call: the bare base package first, then the eight layer patterns,
   * with util last.
   */
  String[] validPackagePatterns(){
    String[] validPackagePatterns = {
      basePackagePattern(),
      configPackageAndSubpackagesPattern(),
      modelPackageAndSubpackagesPattern(),
      servicePackageAndSubpackagesPattern(),
      listenerPackageAndSubpackagesPattern(),
      jobPackageAndSubpackagesPattern(),
      repositoryPackageAndSubpackagesPattern(),
      controllerPackageAndSubpackagesPattern(),
      utilPackageAndSubpackagesPattern()};
    return validPackagePatterns;
  }

  /**
   * Holds the same entries in the same order as validPackagePatterns except the trailing util
   * pattern, so the two arrays differ only in that last element.
   */
  String[] nonUtilPackagePatterns(){
    String[] nonUtilPackagePatterns = {
      basePackagePattern(),
      configPackageAndSubpackagesPattern(),
      modelPackageAndSubpackagesPattern(),
      servicePackageAndSubpackagesPattern(),
      listenerPackageAndSubpackagesPattern(),
      jobPackageAndSubpackagesPattern(),
      repositoryPackageAndSubpackagesPattern(),
      controllerPackageAndSubpackagesPattern()};
    return nonUtilPackagePatterns;
  }

  private String subpackagesRelatitveToBasePackagePattern(String packageRelativeToBasePackage) {
    // For "service" this gives "com.belvolor.app.my_app.service..".
    return withSubpackagesPattern(basePackage + "." + packageRelativeToBasePackage);
  }

  /**
   * The parameter shadows the field of the same name, so the argument is what gets suffixed. The
   * mask is appended directly with no extra dot, e.g. "com.belvolor.app.my_app" becomes
   * "com.belvolor.app.my_app..".
   */
  private static String withSubpackagesPattern(String basePackage) {
    return basePackage + PACKAGE_WITH_SUBPACKAGES_MASK;
  }

}
