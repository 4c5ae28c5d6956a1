/*
 * Application subclass that runs Bootstrap.init when the class loads. It then passes itself to
 * Bootstrap.attach once the base context is set. The hook step called from onCreate is empty.
 */
package hooks;

import android.app.Application;
import android.content.Context;

public class AppBootstrapApplication extends Application {

    static {
        Bootstrap.init();
        Bootstrap.init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Bootstrap.attach(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initHooks();
    }

    void initHooks() {
    }
}
