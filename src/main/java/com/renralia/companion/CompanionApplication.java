package com.renralia.companion;

import android.app.Application;

/**
 * The app's Application, named by the manifest.
 */
public class CompanionApplication extends Application {
}
