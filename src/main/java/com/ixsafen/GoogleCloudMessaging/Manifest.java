package com.ixsafen.GoogleCloudMessaging;

public final class Manifest {
  public final static class permission {
    /**
     * Value names the ca.talvaren.pocketmine package, matching the other Manifest's constant.
     */
    public static final String C2D_MESSAGE = "ca.talvaren.pocketmine.permission.C2D_MESSAGE";
  }
}
