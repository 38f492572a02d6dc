package apps.one.studio.draw.animals.app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import gallery.SharedState;

public class AppController extends Application {
    private static AppController instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here rather than in onCreate so classes in secondary dex files can be loaded
        // by the time onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The saved list is read before any screen can save and rewrite its keys.
        SharedState.load(this);
    }

}
