/*
 * Stand-in for the distributor's wrapper library, which no registry serves: only the call that the
 * game makes, handing the package info back unchanged.
 */
package com.buongiorno.wrapper.util;

import android.content.pm.PackageInfo;

public class Utils {
	public static PackageInfo filterPackageInfo(PackageInfo packageInfo) {
		return packageInfo;
	}
}
