/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package ca.talvaren.pocketmine;

public final class Manifest {
  public final static class permission {
    public static final String C2D_MESSAGE = "ca.talvaren.pocketmine.permission.C2D_MESSAGE";
  }
}
