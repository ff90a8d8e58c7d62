/*
 * Wipes every entry of the shared-preferences file named by PREFERENCES_NAME, and returns at once
 * when the context is null.
 */
package com.calranor.redlynx.trialsgo;

import android.content.Context;
import android.content.SharedPreferences;

public class AccessTokenKeeper
{
    private static final String PREFERENCES_NAME = "com_trialsgo_weibo";

    private static final String KEY_UID = "uid";

    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static final String KEY_EXPIRES_IN = "864000";

    public static void clear(Context context)
    {
        if (context == null)
        {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);

        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        // commit writes synchronously, so the file is already empty on disk when clear returns.
        editor.commit();
    }
}
