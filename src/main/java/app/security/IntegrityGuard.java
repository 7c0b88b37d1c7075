package app.security;

import android.content.Context;

/**
 * Integritás-ellenőrzés a natív könyvtáron keresztül; sikertelen
 * ellenőrzés vagy bármilyen hiba esetén a folyamat leáll.
 */
public final class IntegrityGuard {

    private static boolean fullVerified;
    private static int checkCounter;

    static {
        System.loadLibrary("lw296gkt68yg2n");
    }

    private static native boolean lggqra04tos24sj(Context ctx, boolean fullCheck);

    /** Teljes ellenőrzést csak addig kér, amíg egy még nem sikerült. */
    public static void enforce(Context ctx) {
        try {
            // A full check is requested only until one succeeds. Later calls ask for the lighter
            // check.
            boolean full = !fullVerified;
            if (lggqra04tos24sj(ctx, full)) {
                if (full) {
                    fullVerified = true;
                }
                return;
            }
        } catch (Throwable ignored) {
            // bármilyen hiba (natív hiba, hiányzó lib) kudarcnak számít
        }
        terminate();
    }

    /** Olcsó pulzus: teljes ellenőrzés csak minden hetedik hívásnál fut. */
    public static void pulse(Context ctx) {
        
        // Pre-increment makes calls 7, 14, 21 and so on full checks; the first six are light.
        boolean full = (++checkCounter % 7) == 0;
        try {
            
            if (!lggqra04tos24sj(ctx, full)) {
                terminate();
            }
        } catch (Throwable ignored) {
            terminate();
        }
    }

    /** Háttérben futó daemon szálat indít a watchdog feladattal. */
    public static void startWatchdog(Context ctx) {
        Thread t = new Thread(new WatchdogTask(ctx), "tv0wqs36yjr8");
        
        // Daemon, so the watchdog never keeps the process alive by itself.
        t.setDaemon(true);
        
        t.start();
    }

    private static void terminate() {
        android.os.Process.killProcess(android.os.Process.myPid());
        // Runs only if killProcess has not already ended the process.
        System.exit(109);
    }
}
