/*
 * Opens each screen's track-info dialog through its context menu and reads back which sections it
 * shows. Tag values are planted in the metadata retriever shadow, and status pages come from the
 * media host or a throwaway server. Background fetches run inline, as Services sets up. The cancel
 * and rotation tests queue them instead, so they can cancel, recreate the activity or show dialogs
 * before the work runs.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info dialog of both screens, from their context menu's "Track info" (group 6).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest extends BothScreens {
    /**
     * Group of the Track info item; STREAM is the playlist row of the live stream.
     */
    private static final int TRACK_INFO = 6;
    private static final int STREAM = 3;

    public TrackInfoTest(Class<? extends MivorioActivity> type) {
        super(type);
    }

    /**
     * A hidden section reads as null and a visible empty one as "", so a missing tag is told apart
     * from an empty one; the view must be a TextView.
     */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Tags are keyed by the source string the app's retriever is given; a null value is stored as
     * null.
     */
    private static void tags(String source, String title, String artist, String album) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    }

    @Test
    public void anAssetsTagsShowAndAMissingTagHidesItsSection() throws Exception {
        Playlist list = screen.playlist();
        // The asset's start offset in the package gives the "asset@" key that Services' descriptor
        // transform produces when the app opens this track, so the tags attach to it.
        long offset = screen.activity.getAssets().openFd(list.assetFolder + "/" + list.getItem(0).url).getStartOffset();
        tags("asset@" + offset, list.getItem(0).title, "Ilyas", "First Steps");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        screen.select(0, TRACK_INFO);
        assertEquals(list.getItem(0).title, shown(R.id.title_text));
        assertEquals("Ilyas", shown(R.id.artist_text));
        assertEquals("First Steps", shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        // An asset track has no stream status.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(list.getItem(0).description, shown(R.id.description_text));

        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android does each time.
        screen.activity.removeDialog(2);
        String url = list.getItemUrl(2);
        // A web track's tags are keyed by its URL.
        tags(url, list.getItem(2).title, "Ilyas", null);
        screen.select(2, TRACK_INFO);
        assertEquals("Ilyas", shown(R.id.artist_text));
        assertNull("no album tag, no album section", shown(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
    }

    @Test
    public void aLiveStreamShowsItsSongAndStatus() throws Exception {
        // Opening /live and reading one frame's 417 bytes makes the host count a listener before
        // the dialog fetches its status. That gives the one listener and one unique address
        // expected below.
        InputStream listening = new URL(Services.HOST + "/live").openStream();
        listening.read(new byte[417]);
        screen.select(STREAM, TRACK_INFO);
        listening.close();
        String nl = System.getProperty("line.separator");
        // Station name, a blank line, then the song the host has on air.
        assertEquals("Ilyas Radio" + nl + nl + Services.mediaHost().currentSong(), shown(R.id.title_text));
        // Each line comes from a field of the status page: status 1 reads as Online, followed by
        // listeners with unique, peak, maximum and bitrate.
        assertEquals("Online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void aHostWithoutAStatusPageGivesTitleAndDescriptionOnly() throws Exception {
        final String page = "<html><body>Welcome</body></html>";
        // Port 0 lets the system pick a free port. Every path answers with the same page, which
        // has no comma-separated status.
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page.getBytes());
            }
        });
        plain.start();
        try {
            screen.playlist().getItem(STREAM).url = "http://localhost:" + plain.getAddress().getPort() + "/live";
            // The fetch runs inline through Services' executor, so it has finished before the
            // finally block stops the server.
            screen.select(STREAM, TRACK_INFO);
        } finally {
            plain.stop(0);
        }
        assertEquals("Ilyas Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("The live radio stream.", shown(R.id.description_text));
        // Only Audio572759 keeps the unparsed page, in lastBadHtml.
        if (type == Audio572759.class) {
            assertEquals(page, screen.field("lastBadHtml"));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        List<Runnable> queued = new ArrayList<>();
        // Queued work is never run here, so the task is still pending when the dialog is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // The two screens keep their task under different field names.
        String taskField = type == Audio572757.class ? "metadataTask" : "trackInfoTask";
        screen.select(0, TRACK_INFO);
        TrackInfoTask task = (TrackInfoTask) screen.field(taskField);
        ShadowDialog.getLatestDialog().cancel();
        Services.idle();
        assertTrue(task.isCancelled());
        // Cancelling also clears the screen's reference to the task.
        assertNull(screen.field(taskField));
    }

    @Test
    public void anAssetsFetchSurvivesARotationBeforeTheListIsBack() {
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        String title = screen.playlist().getItem(0).title;
        screen.select(0, TRACK_INFO);
        // The activity is recreated while the fetch is still queued, so its result has to reach
        // the new screen.
        screen.controller.recreate();
        // Android prepares the restored progress dialog before an expandable list is loaded again.
        screen.controller.get().showDialog(3);
        // Services run first, then the queued fetch, then the main looper delivers the result to
        // the dialog.
        services.run();
        for (Runnable work : queued) {
            work.run();
        }
        Services.idle();
        assertEquals(title, shown(R.id.title_text));
    }

    @Test
    public void theDialogAndTheFetchSurviveARotation() {
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        screen.select(STREAM, TRACK_INFO);
        screen.controller.recreate();
        Services.idle();
        // Android shows the managed progress dialog again after the rotation (Robolectric leaves
        // that out), and the new screen fetches the track the old one was fetching.
        screen.controller.get().showDialog(3);
        // The old screen's fetch was cancelled with it, so only the new one runs.
        for (Runnable work : queued) {
            work.run();
        }
        Services.idle();
        assertTrue(shown(R.id.title_text).startsWith("Ilyas Radio"));

        // A second rotation after the fetch has finished: showing dialog 2 again rebuilds the
        // track-info dialog from what the screen kept, with no queued work run.
        screen.controller.recreate();
        Services.idle();
        screen.controller.get().showDialog(2);
        assertTrue(shown(R.id.title_text).startsWith("Ilyas Radio"));
        assertEquals("The live radio stream.", shown(R.id.description_text));
    }
}
