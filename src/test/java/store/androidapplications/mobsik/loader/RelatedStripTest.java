/*
 * Checks the related games strip of the Loader's preloader view against the lists and icons that
 * CatalogServer serves under /api/related and /icons. Each test empties RelatedApi.responseCache
 * first, so a list cached by an earlier start is not reused. The first test waits for the cards
 * and icons and then checks the arrow buttons, the smooth scroll and a card link. The second makes
 * the fetch fail in three ways: a timeout while answers stall, a body that is not JSON, and an
 * empty list. It expects the strip to stay hidden each time.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RelatedApi;
import unnamed.RelatedFetcher;
import unnamed.RelatedGamesStrip;
import unnamed.TimeoutTask;

/** The related games strip on the preloader, filled from the catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelatedStripTest extends StandInCase {

    /**
     * Each card is a LinearLayout whose first child is its icon.
     */
    private static ImageView icon(RelatedGamesStrip strip, int card) {
        return (ImageView) ((LinearLayout) strip.cardRow.getChildAt(card)).getChildAt(0);
    }

    @Test
    public void stripShowsTheCatalogsGamesWithIconsArrowsAndLinks() throws Exception {
        // Synchronised on the cache object itself while it is emptied.
        synchronized (RelatedApi.responseCache) {
            RelatedApi.responseCache.clear();
        }
        MobsikLoaderActivity activity = start();
        RelatedGamesStrip strip = activity.preloaderView.relatedStrip;
        // Also waits until every pending fetcher's task is done, so that no late fetch changes the
        // strip after the checks start.
        assertTrue(drive(loader -> strip.cardRow != null && icon(strip, 0).getDrawable() != null
                && icon(strip, 1).getDrawable() != null && ((java.util.List<?>) strip.pendingTasks).stream().allMatch(task -> ((RelatedFetcher) task).task.isDone())));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(3, strip.cardRow.getChildCount());
        assertEquals("Neon Drift. Открыть страницу игры в браузере", strip.cardRow.getChildAt(0).getContentDescription());
        assertNull(icon(strip, 2).getDrawable());
        // At scroll position zero there is nothing to the left, so only the next arrow is enabled.
        assertFalse(strip.prevButton.isEnabled());
        assertTrue(strip.nextButton.isEnabled());

        strip.nextButton.performClick();
        // The next frames of the smooth scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Applies the pending scroller position, which the check on getScrollX reads.
        strip.scroller.computeScroll();
        assertTrue(strip.scroller.getScrollX() > 0);
        assertTrue(strip.prevButton.isEnabled());

        strip.cardRow.getChildAt(1).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://catalog.example/games/302-castle-quest.html", page.getDataString());
    }

    @Test
    public void noAnswerInTimeABadAnswerOrNoGamesLeaveTheStripHidden() throws Exception {
        synchronized (RelatedApi.responseCache) {
            RelatedApi.responseCache.clear();
        }
        installCore();
        // Every CatalogServer answer then waits 2000 ms before it is written.
        System.setProperty("catalog.stallMillis", "2000");
        MobsikLoaderActivity activity = start();
        RelatedGamesStrip strip = activity.preloaderView.relatedStrip;
        RelatedFetcher fetcher = (RelatedFetcher) strip.pendingTasks.get(0);
        // Runs a TimeoutTask on the first pending fetcher at once, while its answer is still
        // stalled.
        new TimeoutTask(fetcher, 1).run();
        // StandInCase never clears this property, so the test clears it itself before the game
        // download.
        System.clearProperty("catalog.stallMillis");
        // Waits for the whole flow to reach the game launch, so the strip's state is final when it
        // is checked.
        assertTrue(drive(loader -> host.launchedGame != null));
        assertEquals(View.GONE, strip.getVisibility());
        assertNull(strip.cardRow);

        // From here CatalogServer reads a temporary copy, so rewriting a related list leaves the
        // shared data folder unchanged.
        Path data = serveCopy();
        for (String answer : new String[] { "not json", "[]" }) {
            synchronized (RelatedApi.responseCache) {
                RelatedApi.responseCache.clear();
            }
            // related/1207.json is the file that CatalogServer answers for news_id=1207.
            Files.write(data.resolve("related/1207.json"), answer.getBytes("UTF-8"));
            // The previous activity is destroyed before start() replaces the controller with a
            // fresh one.
            controller.pause().stop().destroy();
            RelatedGamesStrip again = start().preloaderView.relatedStrip;
            RelatedFetcher list = (RelatedFetcher) again.pendingTasks.get(0);
            // After the fetcher stops, idling the main looper applies anything it posted before
            // visibility is read.
            assertTrue(drive(loader -> list.stopped));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answer, View.GONE, again.getVisibility());
        }
    }
}
