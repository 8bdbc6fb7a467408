/*
 * Holds the full name of the app's C2D_MESSAGE permission as a compile-time constant.
 */
package org.seldeto.store;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.seldeto.store.permission.C2D_MESSAGE";
    }
}
