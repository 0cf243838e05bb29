package zentaro.utils.starmapper2.guiapp;

/**
 * Declares no members, so it adds no state or behavior.
 */
class StarbaseMappingSorter$1 {}
