/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package com.Alnodor.Life;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.Alnodor.Life.permission.C2D_MESSAGE";
    }
}
