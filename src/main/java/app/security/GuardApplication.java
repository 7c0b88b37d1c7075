package app.security;

import android.app.Application;
import android.content.Context;

/**
 * Az alkalmazás osztálya: a kontextus csatolása előtt ellenőriz,
 * utána elindítja a watchdog szálat.
 */
public final class GuardApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        
        // Checked before the base context is attached. The watchdog starts only after enforce
        // returns.
        IntegrityGuard.enforce(base);
        super.attachBaseContext(base);
        IntegrityGuard.startWatchdog(base);
    }
}
