/*
 * Country choices; BLANK is declared first and so has ordinal zero.
 */
package com.fendefen.captureit.classes;

public enum CountryType{
    BLANK,
    England,
    Wales,
    Scotland,
    NorthenIreland
}
