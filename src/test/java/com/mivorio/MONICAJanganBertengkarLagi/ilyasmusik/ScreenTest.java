/*
 * Checks, for each of the two activity types passed to the constructor, what both screens share,
 * acting through the screen and services that BothScreens provides. A context-menu pick is
 * screen.select(row, group). Its effects are read back from Robolectric shadows: the content
 * resolver's insert log, the default sound URIs, started activities, toasts and dialogs.
 * Permissions and device state are set before each pick, since they decide which path the pick
 * takes.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/**
 * What both screens share: the toolbar and its colours, setting sounds, sharing, and Glide.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends BothScreens {
    /**
     * Context-menu groups for screen.select and screen.contextItem, matching the groups in the
     * activities' menus; ALARM is also the request code handed to onRequestPermissionsResult.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;

    public ScreenTest(Class<? extends MivorioActivity> type) {
        super(type);
    }

    // Whether the user lets the app change system settings.
    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS op for this app's uid and package. MODE_ERRORED is a refusal,
        // and calling again with true grants it partway through a test.
        AppOpsManager ops = (AppOpsManager) services.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), services.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static int tint(ImageView view) {
        // Throws if the icon has no colour filter, or one that is not a PorterDuffColorFilter.
        return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    @Test
    public void theToolbarAndTheControlsBarShareTheirColours() {
        String title = screen.activity.getString(type == Audio572757.class
                ? R.string.Audio572757_activity_title : R.string.Audio572759_activity_title);
        assertEquals(title, screen.activity.getSupportActionBar().getTitle());
        // The controls bar is 0xFF1565C0 and the title text is opaque white; the play icon carries
        // the text colour as its tint.
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.view(R.id.music_controls).getBackground()).getColor());
        int text = ((TextView) screen.view(R.id.track_title)).getCurrentTextColor();
        assertEquals(0xFFFFFFFF, text);
        assertEquals(text, tint((ImageView) screen.view(R.id.play)));
        // Repeat starts inactive with a tint of its own; one click turns it on, and it then
        // matches the text.
        assertNotEquals("an inactive mode looks other than the controls", text, tint((ImageView) screen.view(R.id.indicator_repeat)));
        screen.click(R.id.indicator_repeat);
        assertEquals(text, tint((ImageView) screen.view(R.id.indicator_repeat)));
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(services.app, type);
    }

    @Test
    public void withBothPermissionsEachSoundIsSet() {
        canWrite(true);
        shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.select(0, RINGTONE);
        ShadowContentResolver mediaStore = shadowOf(services.app.getContentResolver());
        // The ringtone pick of row 0 is the first insert, stored under the track's own file name.
        assertEquals("track_1.mp3", mediaStore.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        screen.select(0, NOTIFICATION);
        screen.select(0, ALARM);
        Uri ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone != null && ringtone.toString().startsWith("content://media/"));
        // Each pick makes its own insert, so the notification URI differs from the ringtone's.
        assertNotEquals(ringtone, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(defaultSound(RingtoneManager.TYPE_ALARM) != null);

        // A web page in place of the track's bytes: nothing goes into the media store.
        AudioItem page = screen.playlist().getItem(0);
        // The host's /portal/ path answers with an HTML sign-in page, so this track downloads as a
        // web page.
        page.url = Services.HOST + "/portal/song.mp3";
        page.type = AudioItem.Type.URL;
        screen.select(0, ALARM);
        // Still one insert per earlier pick: the page added none.
        assertEquals(3, mediaStore.getInsertStatements().size());
    }

    @Test
    public void withoutPermissionsTheSettingsAndStorageStepsRunAndARefusalEndsTheRequest() {
        canWrite(false);
        // With writes refused, the pick shows a dialog whose positive button opens the system's
        // write-settings page for this package, started for a result.
        screen.select(0, ALARM);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Services.idle();
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik", settings.getDataString());

        // Back without the setting: the request is dropped.
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        // Granting the op only after the first result is too late: the second result finds no
        // pending request, so storage permission is not asked for.
        canWrite(true);
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());

        // This time the op is granted before the result comes back, so the flow goes on to ask for
        // storage.
        canWrite(false);
        screen.select(0, ALARM);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Services.idle();
        canWrite(true);
        shadowOf(screen.activity).receiveResult(shadowOf(screen.activity).getNextStartedActivityForResult().intent, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Grant code 0 is PERMISSION_GRANTED; services.run() then delivers what the activity
        // started before the alarm default is read.
        screen.activity.onRequestPermissionsResult(ALARM, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        services.run();
        assertTrue(defaultSound(RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aStreamNoPhoneAndNoStorageEachSayWhy() {
        canWrite(true);
        shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream, refused even with every permission in place.
        screen.select(3, NOTIFICATION);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // The ringtone item is taken while the device still has a phone, so it can still be
        // selected after the menu stops offering it; the activity then answers with a toast.
        android.view.MenuItem ringtone = screen.contextItem(0, RINGTONE);
        TelephonyManager phone = (TelephonyManager) services.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull("no phone, no ringtone item", screen.contextItem(0, RINGTONE));
        screen.activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // Without mounted storage the alarm pick ends with a toast, and no alarm default is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.select(0, ALARM);
        assertEquals("There is no external storage to keep the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    private String shared() {
        // If nothing was started, send is null and this fails with a NullPointerException rather
        // than an assertion.
        Intent send = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSaysWhatIsPlayingOrTheTracksDetails() {
        // With nothing playing, the text names the app.
        screen.menu(R.id.share);
        assertEquals("Listening to Ilyas Musik", shared());

        Playlist list = screen.playlist();
        // With row 2 playing, the text gives its title and its URL.
        screen.tap(2);
        screen.menu(R.id.share);
        assertEquals("Listening to " + list.getItem(2).title + " " + list.getItemUrl(2), shared());

        AudioItem song = list.getItem(0);
        song.artist = "Ilyas";
        song.year = "2020";
        // A context-menu share describes the row in brackets: artist and year, with the album
        // taking the artist's place when the artist is null.
        screen.select(0, SHARE);
        assertEquals("Listening to " + song.title + " (Ilyas, 2020)", shared());
        song.artist = null;
        song.album = "First Steps";
        screen.select(0, SHARE);
        assertEquals("Listening to " + song.title + " (First Steps, 2020)", shared());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() throws Exception {
        // ManifestParser reads the modules declared in the manifest; GlideConfiguration must come
        // first.
        List<GlideModule> modules = new ManifestParser(services.app).parse();
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
        GlideBuilder builder = new GlideBuilder(services.app);
        modules.get(0).applyOptions(services.app, builder);
        // GlideBuilder offers no getter for this, so its private decodeFormat field is read by
        // reflection; if Glide renames it, this throws NoSuchFieldException.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
