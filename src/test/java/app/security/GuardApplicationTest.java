/*
 * Runs GuardApplication's attachBaseContext by reflection under a security manager that refuses
 * System.exit. It expects the integrity check to fail with an UnsatisfiedLinkError somewhere in
 * the cause chain and to leave no base context attached. The previous security manager is put back
 * in finally, so later tests run under it again.
 */
package app.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own Application does not get past its integrity check here, and nothing passes it. */
@RunWith(RobolectricTestRunner.class)
public class GuardApplicationTest {
    @Test
    @SuppressWarnings("removal")
    public void guardStopsTheAppBeforeItsContextIsAttached() throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // Should the check reach IntegrityGuard.terminate, its System.exit is refused, not run.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exit is refused and the check otherwise
            // runs as usual.
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        GuardApplication app = new GuardApplication();
        try {
            // attachBaseContext is protected on ContextWrapper, so it is reached by reflection and
            // made accessible.
            Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
            fail("the integrity check passed");
        } catch (InvocationTargetException stopped) {
            Throwable cause = stopped.getCause();
            while (cause.getCause() != null && !(cause instanceof UnsatisfiedLinkError)) cause = cause.getCause();
            assertTrue(String.valueOf(stopped.getCause()), cause instanceof UnsatisfiedLinkError);
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(app.getBaseContext() == null);
    }
}
