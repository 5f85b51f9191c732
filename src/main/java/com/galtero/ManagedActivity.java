/*
 * Base activity that hands itself to the shared application object through addActivity on create,
 * and removeActivity on destroy before the platform teardown.
 */
package com.galtero;

import android.app.Activity;
import android.os.Bundle;

public class ManagedActivity extends Activity {
    final GalteRoApplication appInstance = GalteRoApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInstance.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        appInstance.removeActivity(this);
        super.onDestroy();
    }
}
