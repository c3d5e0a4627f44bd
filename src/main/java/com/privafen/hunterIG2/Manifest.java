/*
 * Holds this package's custom C2D_MESSAGE permission name as a constant.
 */
package com.privafen.hunterIG2;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.privafen.hunterIG2.permission.C2D_MESSAGE";
  }
}
