/*
 * Runs the launched main activity on Robolectric and checks what its device-facing methods
 * produce: intents and broadcasts recorded by the shadow application, rows in the test content
 * providers, and the strings the NativeSide shadow appends to NativeSide.calls. setUp gives every
 * test a fresh activity and empties the recorded intents, the call list and the in-call flag, so
 * each test can compare exact call lists from zero. Work the activity posts to the main thread
 * runs only when idle() drains the looper, so checks on dialogs, toasts, window flags and
 * observers follow an idle. Tests that override Build.MANUFACTURER restore it in finally.
 */
package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.elletor.data.QueryWrapper;
import org.elletor.service.CallService;
import org.elletor.utils.IniUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * NativeSide replaces the native bridge, so the activity's outgoing calls become readable strings
 * and the in-call state can be set directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class DeviceTest {
    /**
     * Application and its shadow, used to grant permissions and read started activities, services
     * and broadcasts.
     */
    private Application app;
    private ShadowApplication shadowApp;
    /**
     * Controller kept so tests can pause, stop, resume the activity or deliver new intents to it.
     */
    private ActivityController<CustomMainActivity> controller;
    private CustomMainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Launch intents are cleared after this so getNextStartedActivity returns only what the
        // test itself caused.
        controller = AppStartTest.launch();
        activity = controller.get();
        shadowApp.clearNextStartedActivities();
        NativeSide.calls.clear();
        NativeSide.callInProgress = false;
        // Starts each test outside music mode so volume keys pick the ring or voice stream.
        activity.setMusicMode(false);
    }

    private static void idle() {
        // Runs tasks queued on the main looper; without it posted dialogs, toasts and observer
        // callbacks would not run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending permission request as the framework would. */
    private void answer(int requestCode, String[] permissions, int[] results) {
        activity.onRequestPermissionsResult(requestCode, permissions, results);
        // The real dispatch would clear this pending-request flag; calling the callback directly
        // leaves it set, so it is reset here or the activity would not accept the next request.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    }

    @Test
    public void permissionRequestsEndInTheGrantedBits() throws InterruptedException {
        // Nothing granted yet: code 0 asks for nothing, and code 1 after the camera grant is
        // already satisfied, so both report their state at once without a system request.
        activity.permissionRequest(0, "t", "m", "y", "n");
        shadowApp.grantPermissions(Manifest.permission.CAMERA);
        activity.permissionRequest(1, "t", "m", "y", "n");
        assertEquals(List.of("permissionGrantState(0)", "permissionGrantState(1)"), NativeSide.calls);

        NativeSide.calls.clear();
        // Code 2 needs RECORD_AUDIO, which is missing, so a system request with request code 2 is
        // made and nothing reaches the native side until it is answered.
        activity.permissionRequest(2, "t", "m", "y", "n");
        assertEquals(List.of(), NativeSide.calls);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("permissionGrantState(2)"), NativeSide.calls);

        NativeSide.calls.clear();
        // The single request asks for READ_CONTACTS; a denial first reports the change for 512,
        // then the granted bits, here 0.
        activity.singlePermissionRequest(512);
        assertEquals(512, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.shouldShowRequestPermissionRationale(512));
        answer(512, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("permissionGrantStateChanged(false, 512)", "permissionGrantState(0)"), NativeSide.calls);

        NativeSide.calls.clear();
        // Of 1|2|16 the camera bit is already held, so only the two missing permissions are
        // requested; granting audio and denying phone state reports 1|2 = 3, with 16 left out.
        activity.permissionRequestBulk(1 | 2 | 16, "t", "m", "y", "n");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(65537, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(65537, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("permissionGrantState(3)"), NativeSide.calls);
        NativeSide.calls.clear();
        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Both bits are held now, so the state 3 is reported without any new request.
        activity.permissionRequestBulk(1 | 2, "t", "m", "y", "n");
        assertEquals(List.of("permissionGrantState(3)"), NativeSide.calls);

        // A missing permission that wants a rationale: the native side's thread waits for the
        // dialog's answer, and Yes goes on to the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // The request runs on its own thread because it blocks until the dialog is answered.
        Thread nativeThread = new Thread(() -> activity.permissionRequestBulk(16, "t", "m", "y", "n"));
        nativeThread.start();
        // Polls for up to 200 × 10 ms, about two seconds, idling the main looper each time so the
        // dialog posted from the other thread can appear.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // The idle runs the click handler, which releases the waiting thread; join then waits up
        // to five seconds for it to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        nativeThread.join(5000);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        assertEquals(8192, activity.getPermissionCode(Manifest.permission.READ_MEDIA_IMAGES));
        // An unknown permission maps to 0, and a code with no permission maps to the empty string.
        assertEquals(0, activity.getPermissionCode("no.such.permission"));
        assertEquals("", activity.getPermissionString(128));
        // Audio was granted above and phone state denied, so bit 2 reads true and bit 16 false.
        assertTrue(activity.getPermissionState(2));
        assertFalse(activity.getPermissionState(16));
    }

    @Test
    public void contactsAreReadAddedRenamedAndWatched() {
        // Backs the contacts authority with ContactsProvider so the activity's reads and batches
        // hit a real SQLite store.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Reading without READ_CONTACTS yields an empty list rather than an error.
        assertTrue("no READ_CONTACTS", activity.fetchPhoneBook().isEmpty());
        shadowApp.grantPermissions(Manifest.permission.READ_CONTACTS);

        activity.addContactNew("Alice", "+15550101");
        activity.addContactNew("Bob", "+15550102");
        idle();
        // Each add is one batch, and the provider sends one notice per batch, so two adds give
        // exactly two roster syncs after the idle.
        assertEquals("once per change", List.of("synchronizeRoster()", "synchronizeRoster()"), NativeSide.calls);
        int bob = activity.getContactIdByPhone("+15550102");
        assertTrue(bob > 0);
        // Adding a known number again renames that contact; the new stamp is the newest, so the
        // first contact now sorts ahead of the second.
        activity.addContactNew("Alice Smith", "+15550101");
        List<String> rows = new ArrayList<>();
        for (CustomMainActivity.Contact contact : activity.fetchPhoneBook()) rows.add(contact.getName() + "=" + contact.getNumber());
        assertEquals("renamed contact first, newest first", List.of("Alice Smith=+15550101", "Bob=+15550102"), rows);
        // No log line may contain the second number.
        assertTrue("no number in the log", ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("+15550102")));
        assertEquals(0, activity.getContactIdByPhone("+15550199"));

        // editContact returns the contact id and opens the edit screen on that contact's URI; an
        // unknown number returns 0 and is checked after, once the intent has been read.
        assertEquals(bob, activity.editContact("+15550102"));
        Intent edit = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + bob, edit.getData().toString());
        assertEquals(0, activity.editContact("+15550199"));
    }

    /**
     * Writes a 40×20 PNG of one colour, creating parent folders first.
     */
    private File image(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Inserts a media row with only path, size and duration, the columns the activity reads back.
     */
    private Uri row(Uri collection, String data, String size, String duration) {
        ContentValues values = new ContentValues();
        values.put("_data", data);
        values.put("_size", size);
        values.put("duration", duration);
        return app.getContentResolver().insert(collection, values);
    }

    @Test
    public void mediaStoreRowsThumbnailsAndCaches() throws IOException {
        // Backs the media authority with MediaProvider so inserts, queries and observers run
        // against it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File dir = app.getExternalFilesDir(null);
        String a = image(new File(dir, "a.png"), Color.RED).getPath();
        String b = image(new File(dir, "b.png"), Color.BLUE).getPath();
        String thumbA = image(new File(dir, "thumb-a.png"), Color.RED).getPath();
        NativeSide.calls.clear();
        Uri rowA = row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a, "10", null);
        // The first insert alone must trigger the gallery observer once.
        assertEquals("a gallery change reaches the native side", List.of("onGalleryObserverChangeSignal()"), NativeSide.calls);
        Uri rowB = row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, b, "20", null);
        // Links thumb-a.png to the first image through its row id.
        ContentValues thumb = new ContentValues();
        thumb.put("image_id", ContentUris.parseId(rowA));
        thumb.put("_data", thumbA);
        app.getContentResolver().insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);

        // Rows come as path;size;thumbnail, newest first; the second image has no thumbnail, so
        // its last field is empty.
        assertArrayEquals(new String[]{b + ";20;", a + ";10;" + thumbA}, activity.getMediaStoreImages());
        assertArrayEquals(new String[]{b, a}, activity.getMediaStoreImagesQuick());
        // The default list falls back to a JPEG in the external cache named after the row id, so
        // this file fills the empty thumbnail field.
        String cacheB = image(new File(app.getExternalCacheDir(), ContentUris.parseId(rowB) + ".jpg"), Color.BLUE).getPath();
        assertArrayEquals(new String[]{b + ";20;" + cacheB, a + ";10;" + thumbA}, activity.getMediaStoreImagesDefault());
        assertEquals(a + ";10;" + thumbA, activity.getMediaStoreImage(a));
        assertEquals(rowA, activity.getImageContentUri(a));

        String c = image(new File(dir, "c.png"), Color.GREEN).getPath();
        String unindexed = activity.getMediaStoreImage(c);
        // A file not in the store reports null for size and gets a generated JPEG thumbnail named
        // by digits, which must hold data.
        assertTrue(unindexed, unindexed.matches(java.util.regex.Pattern.quote(c) + ";null;.*/\\d+\\.jpg"));
        assertTrue(new File(unindexed.split(";")[2]).length() > 0);
        // A path that does not exist returns the empty string.
        assertEquals("", activity.getMediaStoreImage(new File(dir, "none.png").getPath()));

        String v = new File(dir, "v.mp4").getPath();
        new FileOutputStream(v).close();
        // Duration and rotation are registered for the video's data source so the retriever
        // returns them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(v)), MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(v)), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        assertEquals(4200, activity.getFileDuration(v));
        assertEquals("an image has no duration", 0, activity.getFileDuration(a));
        assertEquals(90, activity.getFileRotation(v));
        Uri video = activity.getVideoContentUri(v);
        // Asking twice for the same file must give the same URI.
        assertEquals(video, activity.getVideoContentUri(v));
        // The movie string starts path;null; and ends with the 4200 ms duration.
        assertTrue(activity.getMediaStoreMovie(v), activity.getMediaStoreMovie(v).startsWith(v + ";null;"));
        assertTrue(activity.getMediaStoreMovie(v).endsWith(";4200"));
        assertEquals(1, activity.getMediaStoreMovies().length);
        assertTrue(activity.getMediaStoreMoviesDefault()[0].startsWith(v + ";"));
        // A missing video gets no URI.
        assertNull(activity.getVideoContentUri(new File(dir, "none.mp4").getPath()));

        // The image cache reads from the image folder and writes a JPEG of the same base name into
        // cache; the result here is 384 wide.
        image(new File(app.getFilesDir(), "image/p.png"), Color.YELLOW);
        String cached = activity.getMediaStoreImageCache("p.png");
        assertEquals(new File(app.getFilesDir(), "cache/p.jpg").getPath(), cached);
        assertEquals(384, BitmapFactory.decodeFile(cached).getWidth());
        // Names with no extension give the empty string for both caches.
        assertEquals("", activity.getMediaStoreImageCache("noextension"));
        assertEquals("", activity.getMediaStoreVideoCache("noextension"));
        File clip = new File(app.getFilesDir(), "video/clip.mp4");
        new FileOutputStream(clip).close();
        DataSource clipSource = DataSource.toDataSource(clip.getPath());
        ShadowMediaMetadataRetriever.addMetadata(clipSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clipSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(clipSource, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1,000,000 µs, one second, half of the 2000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(clipSource, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        String videoCache = activity.getMediaStoreVideoCache("clip.mp4");
        assertEquals(new File(app.getFilesDir(), "cache/clip.jpg").getPath(), videoCache);
        assertEquals(64, BitmapFactory.decodeFile(videoCache).getWidth());

        String download = image(new File(dir, "d.png"), Color.BLACK).getPath();
        activity.refreshAndroidGallery(download, "d.jpg", 1, false);
        // With invalid image data refused, decoding the mp4 as an image fails, which drives the
        // second call down its failure path.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity.refreshAndroidGallery(v, "not-an-image.jpg", 1, false);
        activity.refreshAndroidGallery(v, "v.mp4", 6, false);
        // The video published with type 6 must end up with is_pending 0 once the refresh is done.
        try (Cursor videos = app.getContentResolver().query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[]{"_display_name", "is_pending"}, "_display_name = ?", new String[]{"v.mp4"}, null)) {
            assertTrue(videos.moveToFirst());
            assertEquals(0, videos.getInt(1));
        }
        assertEquals(4, activity.getMediaStoreImagesQuick().length);
    }

    @Test
    public void filesAndFoldersOfTheApp() throws IOException {
        String out = activity.getOutputMediaDir();
        // The output directory is the files directory with a trailing separator.
        assertEquals(app.getFilesDir().getPath() + File.separator, out);
        // Every media folder gets a .nomedia marker; the file folder gets none.
        for (String folder : new String[]{"image", "thumbnail", "video", "audio", "user_profiles", "temp", "cache", "stickers"}) {
            assertTrue(folder, new File(out + folder, ".nomedia").exists());
        }
        assertTrue(new File(out + "file").isDirectory());
        assertFalse(new File(out + "file", ".nomedia").exists());

        // External storage must read as mounted before the save directory and its Pictures and
        // Download folders are made.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String save = activity.getSaveMediaDir();
        assertTrue(new File(save, "Pictures/Nava").isDirectory());
        assertTrue(new File(save, "Download").isDirectory());
        assertFalse(activity.isValidDirectory(out + "file"));
        assertTrue(activity.isValidDirectory(out + "image"));
        assertEquals(new File(save).getPath(), new File(activity.getAllStorageDirectories()[0]).getPath());

        File shared = new File(out + "file", "doc.pdf");
        new FileOutputStream(shared).close();
        // Type 4 shares from the file folder: a chooser wraps ACTION_SEND whose stream is a
        // content URI from the app's file provider.
        activity.shareOut(4, "doc.pdf", "application/pdf");
        Intent chooser = shadowApp.getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://org.qtproject.example.takmessenger.fileprovider/file/doc.pdf",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The shortcut is sent as the launcher install broadcast carrying type id 7, and a
        // preference records that it was added.
        activity.createShortcutIcon("Alice", "", 1, 7);
        Intent shortcut = shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(7, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getIntExtra("SHORTCUT-TYPE-ID", 0));
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("PREF_KEY_SHORTCUT_ADDED", false));

        File cached = new File(app.getCacheDir(), "c.tmp");
        new FileOutputStream(cached).close();
        activity.clearCache();
        assertFalse(cached.exists());
        File lib = new File(app.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        // Clearing app data spares the lib folder beside the files directory but removes the
        // output directory.
        activity.clearApplicationData();
        assertTrue(lib.exists());
        assertFalse(new File(out).exists());
    }

    @Test
    public void compressVideoReportsToTheNativeSideAndDeletesTheInputWhenAsked() throws IOException {
        File in = new File(app.getFilesDir(), "in.mp4");
        try (FileOutputStream stream = new FileOutputStream(in)) {
            stream.write(new byte[100]);
        }
        // Static flag read by compressVideo; true makes it delete the input after success.
        CustomMainActivity.mDeleteAfterCompress = true;
        activity.compressVideo(5, in.getPath(), new File(app.getFilesDir(), "out.mp4").getPath());
        // Compression finishes off the test thread, so the test waits for the completion call; a
        // 100-byte input gives a 100-byte output and progress 100.
        assertTrue(TestBackend.await(() -> NativeSide.calls.contains("compressVideoCompleted(5)")));
        assertTrue(NativeSide.calls.contains("compressVideoProgress(5, 100)"));
        assertFalse(in.exists());
        assertEquals(100, new File(app.getFilesDir(), "out.mp4").length());

        NativeSide.calls.clear();
        // A missing input fails at once, so the call list is exact without waiting.
        activity.compressVideo(6, new File(app.getFilesDir(), "missing.mp4").getPath(), new File(app.getFilesDir(), "o.mp4").getPath());
        assertEquals(List.of("compressVideoFailed(6)"), NativeSide.calls);
    }

    @Test
    public void otherAppsAndTheAppItself() {
        activity.callNumber("+1 555 #1");
        Intent dial = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the number as given, spaces and # included.
        assertEquals("+1 555 #1", dial.getData().getSchemeSpecificPart());
        activity.openWebBrowser("https://example.org/x");
        assertEquals(Uri.parse("https://example.org/x"), shadowApp.getNextStartedActivity().getData());
        activity.appUpdater("https://example.org/app.apk");
        // The update link opens in a new task.
        assertTrue((shadowApp.getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        // Registers an activity that handles SENDTO on smsto, so sendInvite finds a handler and
        // starts it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, smsto);
        activity.sendInvite("+15550100", "join me");
        Intent invite = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("+15550100", invite.getData().getSchemeSpecificPart());
        assertEquals("join me", invite.getStringExtra("sms_body"));
        activity.bringToFront();
        assertEquals(CustomMainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        assertEquals(0, activity.getMode());
        // Restart switches mode 0 to 1, stores it in AppState and puts it on the restart intent;
        // delivering that intent makes getMode return 1.
        activity.restart();
        Intent restart = shadowApp.getNextStartedActivity();
        assertEquals(1, restart.getIntExtra("TYPE_MODE", -1));
        assertEquals(1, activity.getSharedPreferences("AppState", Context.MODE_PRIVATE).getInt("mode", -1));
        controller.newIntent(restart);
        assertEquals(1, activity.getMode());

        assertFalse(activity.isCallInvite(false));
        // The activity is stopped before the call intent arrives; the first check with true
        // consumes the invite, so the second returns false.
        controller.pause().stop();
        Intent answer = new Intent().putExtra("SERVICE", "incoming_call").putExtra("ACTION", "answer").putExtra("ID", "c1");
        controller.newIntent(answer);
        assertTrue(activity.isCallInvite(true));
        assertFalse(activity.isCallInvite(true));

        activity.onBackPressedFromMainWindow();
        assertFalse(CustomMainActivity.mLoadFinished);
        activity.moveAppToBackground();
        // Moving to the background finishes the activity.
        assertTrue(activity.isFinishing());
        activity.exitAppProcess();
    }

    @Test
    public void deviceQueries() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimOperator("43211");
        shadowOf(tm).setNetworkCountryIso("IR");
        // For GSM the country comes from the network ISO code, lower-cased.
        assertEquals("ir", activity.getNetworkCountry());
        shadowOf(tm).setSimOperator("");
        // An empty SIM operator falls back to the default locale's country.
        assertEquals(java.util.Locale.getDefault().getCountry().toLowerCase(), activity.getNetworkCountry());
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // For CDMA the country is read from this system property; an empty value falls back to the
        // locale again.
        ShadowSystemProperties.override("ro.cdma.home.operator.numeric", "460001");
        assertEquals("cn", activity.getNetworkCountry());
        ShadowSystemProperties.override("ro.cdma.home.operator.numeric", "");
        assertEquals(java.util.Locale.getDefault().getCountry().toLowerCase(), activity.getNetworkCountry());
        assertEquals(java.util.Locale.getDefault().getCountry(), activity.getLocale());
        assertEquals(0, activity.getGsmSignalState());
        // With no cell available the location text carries the error, which names getCid.
        assertTrue("no cell: the error text", activity.getGsmLocation().contains("getCid"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The answer is gps&network as 0 or 1: GPS off and network on gives 0&1.
        assertEquals("0&1", activity.checkLocationServiceStateForSignal());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("1&1", activity.checkLocationServiceState());
        idle();
        // With both providers on no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both off a dialog is shown, and Yes starts an activity whose INTENT_NAME is
        // LOCATION_ENABLE.
        assertEquals("0&0", activity.checkLocationServiceState());
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("LOCATION_ENABLE", shadowApp.getNextStartedActivity().getStringExtra("INTENT_NAME"));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        assertEquals(3, activity.getRingVolumeLevel());
        String rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // A missing sample-rate property counts as 0.
        assertEquals(rate == null ? 0 : Integer.parseInt(rate), activity.getOptimalOutputSampleRate());
        assertFalse(activity.hasBuiltinAEC());
        assertFalse(activity.hasBuiltinNoiseSuppressor());
        assertFalse(CustomMainActivity.isSamsungDevice());
        assertFalse(CustomMainActivity.isHuaweiDevice());
        assertFalse(CustomMainActivity.isXiaomiDevice());
        // On a device of another maker the alert still records the skip flag.
        activity.ifHuaweiAlert("t", "x");
        assertTrue(activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE).getBoolean("skipProtectedAppsMessage", false));
        assertEquals(android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID), activity.getAndroidID());
        assertTrue(activity.isNetworkConnected());
        assertFalse(activity.isDeviceLock());
        assertTrue(activity.isForegroundActivity());

        activity.getPushToken();
        idle();
        // The token read is posted, so it reaches the native side only after the idle.
        assertEquals(List.of("onReadPushToken()"), NativeSide.calls);
        assertEquals("", activity.getLiveCallerId());
    }

    @Test
    public void windowAndKeys() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Locking sets NOSENSOR and remembers portrait; going back restores it, unlocking sets
        // SENSOR, and the combined call restores portrait again.
        activity.lockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
        activity.backToLastOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.unlockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        activity.backToLastOrientationAndUnlock();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Sets manual brightness mode before asking for a window brightness of 0.4.
        android.provider.Settings.System.putInt(app.getContentResolver(), "screen_brightness_mode", 0);
        activity.setBrightness(0.4f);
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        activity.disableScreenShot();
        // Window flag and colour changes are posted to the UI thread, hence the idle before each
        // check.
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        activity.changeNotificationBarColor(0xff112233);
        idle();
        assertEquals(0xff112233, activity.getWindow().getStatusBarColor());
        // Both keep-on and show-when-locked are set together and cleared together.
        int lockFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        activity.turnOnFlags();
        idle();
        assertEquals(lockFlags, activity.getWindow().getAttributes().flags & lockFlags);
        activity.turnOffFlags();
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & lockFlags);

        activity.showFlashMsg("hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        activity.showToastMessage("bye");
        idle();
        assertEquals("bye", ShadowToast.getTextOfLatestToast());

        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(proximity);
        activity.enableSensor();
        NativeSide.callInProgress = true;
        // A near reading of 0 during a call makes the native side inactive to touch; a far reading
        // of 5 turns it back.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertTrue("near in a call: touch off", activity.isNativeActive());
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        assertFalse(activity.isNativeActive());
        activity.disableSensor();
        assertFalse(shadowOf(sm).hasListener(activity));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int voice = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // During a call volume keys drive the voice stream; outside a call the ring stream, and in
        // music mode the music stream.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        NativeSide.callInProgress = false;
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(AudioManager.STREAM_RING, activity.getVolumeControlStream());
        activity.setMusicMode(true);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        activity.setMusicMode(false);
        // Releasing back is passed to the native side as backKeyPressed.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(NativeSide.calls.contains("backKeyPressed()"));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CallService.class);
        // Reports the call service as running so that stopping starts it with VOIP_REGISTER and
        // resuming with VOIP_UNREGISTER.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowApp.clearStartedServices();
        controller.pause().stop();
        assertEquals("VOIP_REGISTER", shadowApp.getNextStartedService().getAction());
        controller.start().resume();
        assertEquals("VOIP_UNREGISTER", shadowApp.getNextStartedService().getAction());
    }

    @Test
    public void keyboardHeightReachesTheNativeSide() {
        // With the layout-observer flag off, a global layout pass reports a keyboard of height 0
        // and inactive.
        ReflectionHelpers.setStaticField(CustomMainActivity.class, "mObserveGlobalLayoutChange", false);
        CustomMainActivity plain = AppStartTest.launch().get();
        NativeSide.calls.clear();
        plain.findViewById(android.R.id.content).getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of("notifiedKeyboardRectangle(0, false)"), NativeSide.calls);

        // The manufacturer override sends keyboard changes through window insets instead.
        ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "samsung");
        try {
            View content = AppStartTest.launch().get().findViewById(android.R.id.content);
            NativeSide.calls.clear();
            WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                    .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0)).build();
            // An IME inset of 900 marks the keyboard active with height 900, and the status bar
            // inset of 60 becomes the content's top padding.
            ViewCompat.dispatchApplyWindowInsets(content, insets);
            assertEquals(List.of("setKeyboardActive(true)", "setKeyboardHeight(900)"), NativeSide.calls);
            assertEquals(60, content.getPaddingTop());
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "robolectric");
        }
    }

    @Test
    public void xiaomiDeviceIsOfferedItsBackgroundSettings() {
        ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "Xiaomi");
        try {
            // This manufacturer gets a dialog at launch; launch intents are cleared so Yes leaves
            // only the power settings screen, which gets this app's package name.
            CustomMainActivity xiaomi = AppStartTest.launch().get();
            shadowApp.clearNextStartedActivities();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent battery = shadowApp.getNextStartedActivity();
            assertEquals("com.miui.powerkeeper", battery.getComponent().getPackageName());
            assertEquals(app.getPackageName(), battery.getStringExtra("package_name"));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "robolectric");
        }
    }

    @Test
    public void iniValuesAreReadBackBySectionAndKey() {
        assertEquals("none", IniUtils.getValue(app, "network", "base_url", "none"));
        IniUtils.setValue(app, "network", "base_url", "http://127.0.0.1:9/");
        IniUtils.setValue(app, "call", "foreground_service", "true");
        // A second write to the same section and key replaces the value; keys are per section, so
        // base_url under call returns the default.
        IniUtils.setValue(app, "network", "base_url", "http://127.0.0.1:10/");
        assertEquals("http://127.0.0.1:10/", IniUtils.getValue(app, "network", "base_url", ""));
        assertEquals("true", IniUtils.getValue(app, "call", "foreground_service", ""));
        assertEquals("d", IniUtils.getValue(app, "call", "base_url", "d"));
    }

    @Test
    public void queryWithoutADatabaseFailsWithItsError() {
        // With no database exec fails and keeps the IllegalStateException; reads then return ""
        // and -1.
        QueryWrapper query = new QueryWrapper(null);
        assertFalse(query.exec("SELECT 1"));
        assertTrue(query.lastError() instanceof IllegalStateException);
        assertFalse(query.next());
        assertEquals("", query.getString(0));
        assertEquals(-1, query.getInt(0));
    }

    @Test
    @Config(instrumentedPackages = "net.sqlcipher", shadows = HostSqlCipher.class)
    public void queryRunsOnTheDatabaseAndReadsItsRowsInOrder() {
        SQLiteDatabase db = new SQLiteDatabase("", new char[0], null, 0);
        db.execSQL("CREATE TABLE contacts (name TEXT, age INTEGER)");
        db.execSQL("INSERT INTO contacts VALUES ('Ann', 31), ('Bob', 42)");
        QueryWrapper query = new QueryWrapper(db);
        assertTrue(query.exec("SELECT name, age FROM contacts ORDER BY age"));
        assertTrue(query.next());
        assertEquals("Ann", query.getString(0));
        assertEquals(31, query.getInt(1));
        assertTrue(query.next());
        assertEquals("Bob", query.getString(0));
        assertEquals(42, query.getInt(1));
        assertFalse(query.next());

        // prepare stores the statement and exec() with no argument runs it.
        query.prepare("SELECT age FROM contacts WHERE name = 'Bob'");
        assertTrue(query.exec());
        assertTrue(query.next());
        assertEquals(42, query.getInt(0));

        // A failing query keeps the SQLiteException and leaves no rows; finish clears the stored
        // error.
        assertFalse(query.exec("SELECT * FROM missing"));
        assertTrue(query.lastError() instanceof SQLiteException);
        assertFalse(query.next());
        query.finish();
        assertNull(query.lastError());
    }
}
