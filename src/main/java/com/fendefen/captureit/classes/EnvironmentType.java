/*
 * Four environment values; LIVE is declared first and has ordinal zero.
 */
package com.fendefen.captureit.classes;

public enum EnvironmentType{
    LIVE,
    UAT,
    OTE,
    DEV
    ;
}
