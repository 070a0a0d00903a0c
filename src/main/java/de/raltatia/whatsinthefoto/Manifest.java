/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package de.raltatia.whatsinthefoto;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "de.raltatia.whatsinthefoto.brazil.permission.C2D_MESSAGE";
  }
}
