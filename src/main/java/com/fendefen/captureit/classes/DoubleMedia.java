/*
 * Pairs two SubmissionMedia references; both start null until assigned.
 */
package com.fendefen.captureit.classes;

public class DoubleMedia{
    public SubmissionMedia media;
    public SubmissionMedia media1;
}
