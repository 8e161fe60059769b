/*
 * Walks the series screens end to end. A playlist of episodes loads in MainActivity, the series
 * chip opens SeriesListActivity, a grid cell opens SeriesDetailActivity, a season chip switches
 * the episode list, and tapping an episode fills PlaybackQueue and starts PlayerActivity. Each
 * screen is built from the intent the previous one started, so the test follows the same hand-offs
 * as the app. No stream is played, since only the lists and the queue are checked.
 */
package com.bribenex.magayvertv;

import static com.bribenex.magayvertv.TestSupport.child;
import static com.bribenex.magayvertv.TestSupport.names;
import static com.bribenex.magayvertv.TestSupport.row;
import static com.bribenex.magayvertv.TestSupport.startMain;
import static com.bribenex.magayvertv.TestSupport.text;
import static com.bribenex.magayvertv.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 11: the series list, its seasons and episodes, and playing an episode. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

    @Test public void seriesSeasonsAndEpisodes() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Episodes arrive out of order, and the "Séries | <title>" group splits them into two
            // series: three episodes for one, one for the other.
            MainActivity main = startMain(server, "#EXTM3U\n"
                    + "#EXTINF:-1 group-title=\"Séries | Paixão\",Paixão S02E01\nhttp://127.0.0.1:1/p21.mp4\n"
                    + "#EXTINF:-1 group-title=\"Séries | Paixão\",Paixão S01E02\nhttp://127.0.0.1:1/p12.mp4\n"
                    + "#EXTINF:-1 group-title=\"Séries | Paixão\",Paixão S01E01\nhttp://127.0.0.1:1/p11.mp4\n"
                    + "#EXTINF:-1 group-title=\"Séries | Amor\",Amor S01E01\nhttp://127.0.0.1:1/a11.mp4\n");
            child(main.findViewById(R.id.sectionChips), "📺").performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            SeriesListActivity list = Robolectric.buildActivity(SeriesListActivity.class, open).setup().get();
            GridView grid = list.findViewById(R.id.seriesGrid);
            // The first cell is the series listed first in the playlist, and its label carries the
            // episode count.
            assertEquals(2, grid.getAdapter().getCount());
            View first = grid.getAdapter().getView(0, null, grid);
            assertEquals("Paixão (3 eps)", text(first, R.id.name));
            assertEquals(View.GONE, list.findViewById(R.id.seriesEmpty).getVisibility());

            grid.performItemClick(first, 0, 0);
            SeriesDetailActivity detail = Robolectric.buildActivity(SeriesDetailActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            assertEquals("Paixão", text(detail, R.id.seriesTitle));
            LinearLayout seasons = detail.findViewById(R.id.seasonRow);
            // Season chips come in number order, and season 1's episodes are sorted by episode
            // number although the playlist lists E02 first.
            assertEquals(Arrays.asList("Temporada 1", "Temporada 2"), texts(seasons));
            assertEquals(Arrays.asList("Paixão S01E01", "Paixão S01E02"), names(detail.findViewById(R.id.episodeList)));

            // Tapping the second chip shows only season 2.
            seasons.getChildAt(1).performClick();
            assertEquals(Arrays.asList("Paixão S02E01"), names(detail.findViewById(R.id.episodeList)));
            row(detail.findViewById(R.id.episodeList), 0).performClick();
            assertEquals(PlayerActivity.class.getName(),
                    shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
            // The queue is labelled with the series title and holds the single episode of that
            // season.
            assertEquals("Paixão", PlaybackQueue.label());
            assertEquals("Paixão S02E01", PlaybackQueue.current().name);
            assertEquals(1, PlaybackQueue.list().size());
        }
    }

    @Test public void noSeriesShowsTheEmptyText() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // A playlist with no series episodes makes the series list show its empty text.
            startMain(server, "#EXTM3U\n#EXTINF:-1,Canal\nhttp://127.0.0.1:1/c\n");
            SeriesListActivity list = Robolectric.buildActivity(SeriesListActivity.class).setup().get();
            assertEquals(View.VISIBLE, list.findViewById(R.id.seriesEmpty).getVisibility());
        }
    }
}
