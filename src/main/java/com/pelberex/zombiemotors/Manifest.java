/*
 * Declares a permission-name string constant, grouped in a nested permission class.
 */
package com.pelberex.zombiemotors;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelberex.zombiemotors.permission.C2D_MESSAGE";
    }
}
