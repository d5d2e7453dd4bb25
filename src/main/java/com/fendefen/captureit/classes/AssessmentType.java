/*
 * Nine assessment type constants; declaration order fixes each ordinal.
 */
package com.fendefen.captureit.classes;

public enum AssessmentType{
    EPC,
    SAP,
    EPR,
    OA,
    GD,
    GDIP,
    Forms,
    Finance,
    ECO
    ;
}
