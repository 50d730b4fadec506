/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package br.com.drarenia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="top.jogos.offline.brasil.permission.C2D_MESSAGE";
    }
}
