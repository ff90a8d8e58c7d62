/*
 * Runs the parent application's startup, then stores the first created instance in the static
 * m_appInstance for access from elsewhere.
 */
package com.calranor.redlynx.trialsgo;

import com.buongiorno.wrapper.MainApplication;

public class DexApplicationClass extends MainApplication {
	public static DexApplicationClass m_appInstance = null;

	public void onCreate() {
		System.out.println("DEX APPLICATION INITIALIZED");
		super.onCreate();
		if (m_appInstance == null) {
			m_appInstance = this;
		}
	}
}
