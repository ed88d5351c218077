/*
 * onCreate maps INTENT_NAME to a system intent. Capture and pick screens are started for a result;
 * view and settings screens are started plainly, and this activity finishes at once.
 * onActivityResult routes by the same stored name. Captures report the file made in captureIntent,
 * ADD_CONTACT reports the number it was given, and the ringtone picker reports its URI. The other
 * pickers report a path resolved by pathOf and dispatched by deliverPicked. mName and mCaptureFile
 * carry what onActivityResult needs from onCreate.
 */
package org.qtproject.example.takmessenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens the system screen that CustomMainActivity.startNativeActivity names in INTENT_NAME, hands
 * its result to the matching native method and finishes. A cancelled screen hands nothing.
 */
public class NativeDialogActivity extends Activity {
    private static final String TAG = "NativeDialogActivity";
    private static final String AUTHORITY = "org.qtproject.example.takmessenger.fileprovider";
    private static final int REQUEST_CODE = 1;

    /**
     * A null or unknown name finishes in onCreate, so onActivityResult only ever sees one of the
     * known names.
     */
    private String mName;
    /**
     * Set by captureIntent and read back when the camera returns; only the capture names use it.
     */
    private File mCaptureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mName = getIntent().getStringExtra("INTENT_NAME");
        String path = getIntent().getStringExtra("EXTRA_FILE_PATH");
        Intent intent;
        // Set to false for screens whose result is not needed; those are started and the activity
        // finishes immediately.
        boolean forResult = true;
        // A null name becomes an empty string so that the string switch does not throw and falls
        // to the default case.
        switch (mName == null ? "" : mName) {
            case "CAPTURE_IMAGE":
                intent = captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, "image", ".jpg");
                break;
            case "CAPTURE_VIDEO":
                intent = captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, "video", ".mp4");
                break;
            case "ADD_CONTACT":
                intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                // The same extra is read again when the result arrives, so the number reported is
                // the one passed in, not anything edited in the contacts app.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, getIntent().getStringExtra("ADD_CONTACT_EXTRA_PHONE_NUMBER"));
                break;
            case "PICK_FILE":
                intent = pickIntent("*/*");
                break;
            case "PICK_AUDIO":
                intent = pickIntent("audio/*");
                break;
            case "PICK_IMAGE":
                intent = pickIntent("image/*");
                break;
            case "PICK_VIDEO":
                intent = pickIntent("video/*");
                break;
            case "PICK_RINGTONE":
                intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                break;
            case "SHOW_FILE":
                // The view cases pass the raw path; viewIntent returns null for a path outside the
                // provider's roots, which is handled below.
                intent = viewIntent(path, "resource/folder");
                forResult = false;
                break;
            case "SHOW_DOC":
                intent = viewIntent(path, "application/*");
                forResult = false;
                break;
            case "SHOW_PDF":
                intent = viewIntent(path, "application/pdf");
                forResult = false;
                break;
            case "SHOW_IMAGE":
                intent = viewIntent(path, "image/*");
                forResult = false;
                break;
            case "PLAY_VIDEO":
                intent = viewIntent(path, "video/*");
                forResult = false;
                break;
            case "PLAY_AUDIO":
                intent = viewIntent(path, "audio/*");
                forResult = false;
                break;
            case "APP_SETTINGS":
                // The package: URI opens this app's own details page.
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                forResult = false;
                break;
            case "APP_SETTINGS_OVERLAY":
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                forResult = false;
                break;
            case "LOCATION_ENABLE":
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                forResult = false;
                break;
            default:
                Log.w(TAG, "unknown native dialog: " + mName);
                finish();
                return;
        }
        // Only viewIntent can return null here.
        if (intent == null) {
            finish();
            return;
        }
        try {
            if (forResult) {
                startActivityForResult(intent, REQUEST_CODE);
                // Returns without finishing; onActivityResult finishes once the screen answers.
                return;
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, nothing is reported and the activity still finishes
            // below.
            Log.e(TAG, "no app opens " + mName, e);
        }
        finish();
    }

    private Intent pickIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the choices to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        return intent;
    }

    /**
     * The capture is written to files/<folder>/, which the FileProvider serves to the camera.
     */
    private Intent captureIntent(String action, String folder, String suffix) {
        File dir = new File(getFilesDir(), folder);
        // mkdirs returns false when the folder already exists, which is the usual case after the
        // first capture.
        dir.mkdirs();
        // The time in milliseconds keeps file names distinct between captures, giving names like
        // capture_<millis>.jpg or capture_<millis>.mp4.
        mCaptureFile = new File(dir, "capture_" + System.currentTimeMillis() + suffix);
        Intent intent = new Intent(action);
        // The provider's path configuration must cover files/image and files/video, or
        // getUriForFile throws here.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, AUTHORITY, mCaptureFile));
        // Grants the camera app write access to this one URI only.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Files under the app's shared folders and external storage go through the FileProvider. Other
     * paths give null: the platform refuses a file URI handed to another app.
     */
    private Intent viewIntent(String path, String type) {
        // A null path is replaced so that a File can be built; it then goes through the same root
        // check as any other path.
        File file = new File(path == null ? "" : path);
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(this, AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "not in a shared folder: " + path);
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // The activity finishes right after starting the viewer, so the viewer runs in its own
        // task, with read access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * A file path for the picked content: the file URI's path, the media store's data column, or
     * else the URI itself.
     */
    private String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Queries the DATA column first; a provider that lacks it or returns null falls through to
        // the URI string.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // A provider can throw, for example for a column it does not know; any runtime error
            // falls back to the URI string.
            Log.w(TAG, "no data column for " + uri);
        }
        // Callers may therefore receive a content URI string rather than a file path.
        return uri.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result skips all callbacks but still finishes.
        if (resultCode == RESULT_OK) {
            Uri uri = data == null ? null : data.getData();
            switch (mName) {
                case "CAPTURE_IMAGE":
                    // The camera writes to EXTRA_OUTPUT and returns no data, so the path comes
                    // from the file made in captureIntent.
                    CustomMainActivity.imageCaptured(mCaptureFile.getAbsolutePath());
                    break;
                case "CAPTURE_VIDEO":
                    CustomMainActivity.videoCaptured(mCaptureFile.getAbsolutePath());
                    break;
                case "ADD_CONTACT":
                    CustomMainActivity.addContactResult(getIntent().getStringExtra("ADD_CONTACT_EXTRA_PHONE_NUMBER"));
                    break;
                case "PICK_RINGTONE":
                    // The ringtone picker returns its choice in an extra, not in getData; choosing
                    // silent gives null, and nothing is reported.
                    Uri ringtone = data == null ? null : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (ringtone != null)
                        CustomMainActivity.ringtonePicked(ringtone.toString());
                    break;
                default:
                    // The four pickers land here; a result without a URI is dropped.
                    if (uri != null)
                        deliverPicked(pathOf(uri));
                    break;
            }
        }
        finish();
    }

    private void deliverPicked(String path) {
        // Only the four PICK_ names reach this method, through the default branch of
        // onActivityResult.
        switch (mName) {
            case "PICK_FILE":
                CustomMainActivity.filePicked(path);
                break;
            case "PICK_AUDIO":
                CustomMainActivity.audioPicked(path);
                break;
            case "PICK_IMAGE":
                CustomMainActivity.imagePicked(path);
                break;
            case "PICK_VIDEO":
                CustomMainActivity.videoPicked(path);
                break;
        }
    }
}
