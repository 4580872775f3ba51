package com.sf.flat.support.utils;

import android.content.Context;

public class Utils {

    /**
     * A string resource looked up by its name.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
