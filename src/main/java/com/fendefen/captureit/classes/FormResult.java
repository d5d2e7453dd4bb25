/*
 * Carries a success flag, a message and a UserForm list, none null at the start.
 */
package com.fendefen.captureit.classes;

import java.util.ArrayList;

public class FormResult {
    public boolean success = false;
    public String message = "";
    public ArrayList<UserForm> formList = new ArrayList<UserForm>();
}
