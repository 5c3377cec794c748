/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package pl.meldabex.wsiiz;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.meldabex.wsiiz.permission.C2D_MESSAGE";
    }
}
