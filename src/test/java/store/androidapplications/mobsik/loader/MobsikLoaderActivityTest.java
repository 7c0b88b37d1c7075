/*
 * Sets the activity up fully with Robolectric and checks that the preloader, its non-empty status
 * text and its progress ring are shown right away.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobsikLoaderActivityTest {
    @Test
    public void startsWithThePreloaderOnScreen() {
        MobsikLoaderActivity activity = Robolectric.buildActivity(MobsikLoaderActivity.class).setup().get();
        assertTrue(activity.preloaderView.isShown());
        assertTrue(activity.preloaderView.statusText.isShown() && activity.preloaderView.statusText.length() > 0);
        assertTrue(activity.preloaderView.progressRing.isShown());
        // A width above zero shows the ring was actually laid out, not only marked visible.
        assertTrue(activity.preloaderView.progressRing.getWidth() > 0);
    }
}
