/*
 * Declares the package's C2D_MESSAGE permission name as a string constant.
 */
package kr.bralevia.image_search;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "kr.bralevia.image_search.permission.C2D_MESSAGE";
    }
}
