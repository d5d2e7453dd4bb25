/*
 * Two language choices, English and Welsh, with ordinals in declaration order.
 */
package com.fendefen.captureit.classes;

public enum LanguageType{
    English,
    Welsh
}
