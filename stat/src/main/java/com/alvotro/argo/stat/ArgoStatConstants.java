/*
 * Holds two shared string constants in a class that cannot be instantiated.
 */
package com.alvotro.argo.stat;

public class ArgoStatConstants {
    public static final String AVATAR="AVATAR";
    public static final String STRATUS="STRATUS";

    /**
     * Private constructor stops instances being created outside this class.
     */
    private ArgoStatConstants(){};
}
