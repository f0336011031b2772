package com.dortabex;

public final class Manifest {
  public static final class permission {
    /**
     * Permission name scoped to the app package; its prefix must stay equal to the package
     * com.dortabex.
     */
    public static final String C2D_MESSAGE = "com.dortabex.permission.C2D_MESSAGE";
  }
}
