/*
 * Empty class with no fields, methods or state.
 */
package astro.com.synastry.MyModels;

public class Ephemeris {}
