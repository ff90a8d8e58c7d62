/*
 * Stand-in for the distributor's wrapper library, which no registry serves: the application class
 * that the game's own application extends, with nothing more than its callers need.
 */
package com.buongiorno.wrapper;

import android.app.Application;

public class MainApplication extends Application {
}
