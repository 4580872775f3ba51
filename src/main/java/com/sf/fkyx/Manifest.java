/*
 * Holds string constants naming the app's custom Android permissions, grouped in a nested
 * permission class for lookup from code.
 */
package com.sf.fkyx;

public final class Manifest { 
  public static final class permission { 
    public static final String C2D_MESSAGE="com.sf.ga.csct.permission.C2D_MESSAGE"; 
    public static final String KW_SDK_BROADCAST="com.sf.ga.csct.permission.KW_SDK_BROADCAST"; 
    public static final String MESSAGE="com.sf.ga.csct.push.permission.MESSAGE"; 
    public static final String MIPUSH_RECEIVE="com.sf.ga.csct.permission.MIPUSH_RECEIVE"; 
  } 
}
