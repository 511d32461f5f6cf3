/*
 * Holds one permission name as a constant string, nested under a permission class.
 */
package com.ixsafen.NAME;

public final class Manifest {
    public static final class permission {
        /**
         * Callers compiling against this constant get the literal inlined.
         */
        public static final String C2D_MESSAGE="com.example.game.permission.C2D_MESSAGE";
    }
}
