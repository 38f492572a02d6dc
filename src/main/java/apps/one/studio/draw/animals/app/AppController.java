package apps.one.studio.draw.animals.app;

import android.app.Application;
import android.content.Context;

import m0.a_2;

public class AppController extends Application {
    private static AppController instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        a_2.k(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
