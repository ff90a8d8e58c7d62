/*
 * Stores a uid and a token in the preferences file the keeper clears, then expects a null context
 * to be ignored without throwing and a real one to leave the file empty.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing out of Weibo empties the kept token. */
@RunWith(RobolectricTestRunner.class)
public class WeiboSignOutTest
{
	@Test
	public void clearEmptiesTheWeiboPreferencesAndIgnoresANullContext()
	{
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences weibo = context.getSharedPreferences("com_trialsgo_weibo", Context.MODE_PRIVATE);
		// commit writes synchronously, so the values exist before clear runs.
		weibo.edit().putString("uid", "42").putString("access_token", "token").commit();

		AccessTokenKeeper.clear(null);
		AccessTokenKeeper.clear(context);

		assertTrue(weibo.getAll().isEmpty());
	}
}
