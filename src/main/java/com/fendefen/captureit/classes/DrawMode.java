/*
 * Drawing tool modes: shapes, text, free drawing, zoom and tagging.
 */
package com.fendefen.captureit.classes;

public enum DrawMode {
    FREE_DRAW,
    DRAW_RECTANGLE,
    DRAW_CIRCLE,
    DRAW_TEXT,
    DRAW_LINE,
    ZOOM,
    TAG
    ;
}
