package org.qtproject.example.takmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;
import androidx.core.content.ContextCompat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.elletor.live.AudioPlayPCMFrame;
import org.elletor.live.MediaCodecAudioDecoderNavaTV;
import org.elletor.live.MediaCodecVideoDecoderNavaTV;

/**
 * Activity hosting the Qt application. Its public methods give access to audio decoders,
 * media-store queries, app storage folders, permission codes and country detection. The instance
 * also registers as a sensor listener.
 */
public class CustomMainActivity extends QtActivity implements SensorEventListener
{
    public static  CustomMainActivity   mInstance=null;
    public static Context context = null;

    private static SparseArray<String>      mPermissions;
    public  static String                   mPermissionsRequestedString;
    private boolean                         mIsIncomingCallAnsweredFromService = false;


    /**
     * These maps are static, so entries outlive any single activity instance and are shared by
     * every caller using the same id.
     */
    public static Map<String, MediaCodecAudioDecoderNavaTV>  mapAudioObjectDecode = new HashMap<String, MediaCodecAudioDecoderNavaTV>();
    public static Map<String, MediaCodecVideoDecoderNavaTV>  mapVideoObjectDecode = new HashMap<String, MediaCodecVideoDecoderNavaTV>();
    public static Map<String, AudioPlayPCMFrame>             mapAudioTrackObject  = new HashMap<String, AudioPlayPCMFrame>();

    public int m_mode = 0;
    public void initAudioTrackObject(int sampleRate, int channels, byte[] id)
    {
        // The key is built from the raw id bytes with the default charset. A second call with the
        // same id replaces the earlier entry in the map.
        String key=new String(id);
        mapAudioTrackObject.put( key, AudioPlayPCMFrame.createAudioPlayPCMFrame(sampleRate,channels) );
    }
    public void initVideoObject(int width, int height, byte[] id)
    {
        String key=new String(id);
        mapVideoObjectDecode.put( key, MediaCodecVideoDecoderNavaTV.createMediaCodecVideoDecoder(width,height) );
    }

    public void initAudioObject(int sampleRate, int channels, int bitsPerSample, byte[] id)
    {
        String key=new String(id);
        mapAudioObjectDecode.put( key, MediaCodecAudioDecoderNavaTV.createMediaCodecAudioDecoder(sampleRate,channels, bitsPerSample) );

    }

    public int getMode()
    {
        Log.d("takmessenger","getMode: " + String.valueOf(m_mode));
        return m_mode;
    }
    public String getMsgToSendFromOtherApp()
    {
        return LauncherActivity.getMsgToSendFromOtherApp();
    }
    public String getNumberToDialFromOtherApp()
    {
      return LauncherActivity.getNumberToDialFromOtherApp();
    }

    public int getRingVolumeLevel()
    {
        // This relies on the static context having been set before the call.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return  audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    public boolean hasBuiltinAEC()
    {
        return AcousticEchoCanceler.isAvailable();
    }

    public boolean hasBuiltinNoiseSuppressor()
    {
        return NoiseSuppressor.isAvailable();
    }

    public void incomingCallFinished()
    {
        mIsIncomingCallAnsweredFromService = false;
    }

    public int getOptimalOutputSampleRate()
    {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // The property can be null on some devices. Zero then means the rate is unknown;
        // otherwise, for example, "48000" gives 48000.
        return sampleRateStr!=null?Integer.parseInt(sampleRateStr):0;
    }

    public String getNetworkCountry()
    {
        String ret = null;

        final TelephonyManager tm = (TelephonyManager)  getSystemService (Context.TELEPHONY_SERVICE);
        if(tm != null)
        {
            switch(tm.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    ret = null;
                    break;

                // CDMA phones may report no SIM operator, so the country comes from the home
                // operator's mobile country code instead. Any reflection failure, or a missing
                // property, leaves ret null so the locale fallback below is used.
                case TelephonyManager.PHONE_TYPE_CDMA:
                    // Map the MCC of the CDMA home operator to a country code
                    try {
                        // SystemProperties is a hidden platform class, so it can only be reached
                        // by reflection.
                        final Class<?> c = Class.forName("android.os.SystemProperties");
                        final Method get = c.getMethod("get", String.class);
                        // get is a static method, so the receiver passed to invoke is ignored.
                        final String operator_cdma = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
                        // The first three digits of the numeric operator are the mobile country
                        // code; for example "310012" gives 310, which maps to "US". A null
                        // property throws NullPointerException here, which is caught below.
                        int mcc = Integer.parseInt(operator_cdma.substring(0, 3));

                        // Only the listed codes are mapped. Any other code leaves ret null and
                        // falls through to the locale.
                        switch (mcc) {
                            case 310:
                            case 311:
                            case 312:
                            case 316:
                            case 330: ret ="US"; break;
                            case 283: ret ="AM"; break;
                            case 460: ret ="CN"; break;
                            case 455: ret ="MO"; break;
                            case 414: ret ="MM"; break;
                            case 619: ret ="SL"; break;
                            case 450: ret ="KR"; break;
                            case 634: ret ="SD"; break;
                            case 434: ret ="UZ"; break;
                            case 232: ret ="AT"; break;
                            case 204: ret ="NL"; break;
                            case 262: ret ="DE"; break;
                            case 247: ret ="LV"; break;
                            case 255: ret ="UA"; break;
                            default:
                                break;
                        }
                    }
                    catch (ClassNotFoundException ex) {
                        ret = null;
                    }
                    catch (NoSuchMethodException ex) {
                        ret = null;
                    }
                    catch (IllegalAccessException ex) {
                        ret = null;
                    }
                    catch (InvocationTargetException ex) {
                        ret = null;
                    }
                    catch (NullPointerException ex) {
                        ret = null;
                    }
                    break;


                default:

                    // An empty SIM operator string leaves ret null, so the locale is used instead.
                    if(!tm.getSimOperator().contentEquals("")) {
                        if(tm.isNetworkRoaming())
                            ret = tm.getNetworkCountryIso();
                        else
                            ret = tm.getNetworkCountryIso();
                    }
                    else
                        ret = null;
                    break;
            }

            // Only two-letter results are accepted, and they are returned in lower case, e.g. "US"
            // becomes "us". Anything else falls through to the locale.
            if(ret != null && ret.length()==2)
                return ret.toLowerCase();
        }

        Configuration config = getResources().getConfiguration();
        // Configuration.getLocales needs API 24 or later.
        Locale userLocale = config.getLocales().get(0); //locale set in OS Setting
        ret = userLocale.getCountry();

        if(ret != null && ret.length()==2)
            return ret.toLowerCase();

        // This is the last resort when neither the network nor the locale gives a two-letter
        // country.
        return getLocale();
    }


    /**
     * Makes a JPEG thumbnail of video/<videoFile> in cache/ and returns its absolute path; for
     * example "clip.mp4" gives cache/clip.jpg. It returns "" when the name has no extension or
     * when any step fails.
     */
    public String getMediaStoreVideoCache(String videoFile)
    {
        if (videoFile.lastIndexOf(".") == -1)
        {
            return "";
        }

        String imageFile = videoFile.substring(0, videoFile.lastIndexOf(".")) + ".jpg";
        String videoPath = getOutputMediaDir()+"video/"+videoFile;
        String cachePath = getOutputMediaDir()+"cache/";

        try {
            // createVideoThumbnail returns null when no frame can be extracted. The compress call
            // then throws, and that exception is caught below.
            final Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            File image = new File(cachePath, imageFile);

            FileOutputStream outStream;
            outStream = new FileOutputStream(image);
            frame.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
            outStream.flush();
            outStream.close();
            return image.getAbsolutePath();
        }
        catch (Exception ex)
        {
        }

        return "";
    }

    /**
     * Creates the fixed set of subfolders under the app files directory on every call and returns
     * that directory with a trailing separator. It returns "" when the files directory does not
     * exist.
     */
    public String getOutputMediaDir()
    {
        File path=this.getFilesDir();

        if(path.exists() == false){
            return "";
        }

        String strPath=path.getPath();

        // A child path starting with a separator is still resolved under strPath.
        File f = new File(strPath,File.separator + "image");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "thumbnail");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "video");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "audio");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "user_profiles");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        // Unlike the other folders, this one gets no .nomedia file.
        f = new File(strPath,File.separator + "file");
        if(!f.exists()){
            f.mkdirs();
        }

        f = new File(strPath,File.separator + "temp");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "cache");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "stickers");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        return strPath + File.separator;
    }

    /**
     * Reverse lookup in mPermissions. It returns the first key whose value equals the permission,
     * or 0 when there is no match. mPermissions must be populated before this is called.
     */
    public int getPermissionCode(String permission)
    {
        int code = 0;
        for (int i = 0; i < mPermissions.size(); i++)
        {
            if (mPermissions.valueAt(i).equals(permission))
            {
                code = mPermissions.keyAt(i);
                break;
            }
        }
        return code;
    }

    /**
     * As a side effect, this records the permission string for the given code in
     * mPermissionsRequestedString.
     */
    public boolean getPermissionState(int code)
    {
        mPermissionsRequestedString = getPermissionString(code);
        return ContextCompat.checkSelfPermission(this, mPermissionsRequestedString) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Codes are powers of two, e.g. 2 gives RECORD_AUDIO. 128 and any other unlisted code give "".
     */
    public String getPermissionString(int code)
    {
        String permission;
        switch (code)
        {
            case 1:
                permission = "android.permission.CAMERA";
                break;
            case 2:
                permission = "android.permission.RECORD_AUDIO";
                break;
            case 4:
                permission = "android.permission.WRITE_CONTACTS";
                break;
            case 8:
                permission = "android.permission.ACCESS_FINE_LOCATION";
                break;
            case 16:
                permission = "android.permission.READ_PHONE_STATE";
                break;
            case 32:
                permission = "android.permission.RECEIVE_SMS";
                break;
            case 64:
                permission = "android.permission.READ_EXTERNAL_STORAGE";
                break;
            case 256:
                permission = "android.permission.ACCESS_COARSE_LOCATION";
                break;
            case 512:
                permission = "android.permission.READ_CONTACTS";
                break;
            case 1024:
                permission = "android.permission.CALL_PHONE";
                break;
            case 2048:
                permission = "android.permission.READ_MEDIA_AUDIO";
                break;
            case 4096:
                permission = "android.permission.READ_MEDIA_VIDEO";
                break;
            case 8192:
                permission = "android.permission.READ_MEDIA_IMAGES";
                break;
            case 16384:
                permission = "android.permission.POST_NOTIFICATIONS";
                break;
            case 32768:
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                break;
            case 65536:
                permission = "android.permission.BLUETOOTH_CONNECT";
                break;
            default:
                permission = "";
                break;
        }
        return permission;
    }

    /**
     * Uses the external storage root when it is mounted, otherwise a fixed path. It ensures a few
     * folders exist there and returns the root with a trailing separator, or "" if the root is
     * missing.
     */
    public String getSaveMediaDir()
    {
        File root=null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            root = new File(Environment.getExternalStorageDirectory(), File.separator);
        }
        else
        {
            root = new File("/mnt/emmc");
        }

        if(root.exists() == false){
            return "";
        }

        File file = new File(root.getPath(),File.separator+"Pictures"+File.separator+"Nava");
        if(!file.exists()) file.mkdirs();

        file = new File(root.getPath(),File.separator+"Music");
        if(!file.exists()) file.mkdirs();

        file = new File(root.getPath(),File.separator+"Download");
        if(!file.exists()) file.mkdirs();

        return root.getPath() + File.separator ;
    }

    /**
     * Returns the media-store URI for the video at filePath. If the video is not indexed yet but
     * exists on disk, a new row is inserted and its URI is returned. It returns null when the file
     * does not exist.
     */
    public Uri getVideoContentUri(String filePath)
    {
        String absolutePath = new File(filePath).getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=? ",
                new String[] { absolutePath }, null);
        if (cursor != null && cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            cursor.close();
            // The row id is appended to the external video base URI, e.g. id 42 gives
            // .../video/media/42.
            return Uri.withAppendedPath(baseUri, "" + id);
        }

        // Not yet indexed: register the file with the media store
        if (new File(filePath).exists())
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, absolutePath);
            values.put(MediaStore.Video.Media.DURATION, Integer.valueOf(getFileDuration(absolutePath)));
            if (cursor != null) cursor.close();
            return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Shows the protected-apps prompt at most once. The skip flag is saved before the dialog
     * appears, so dismissing the dialog also suppresses it later. When the target screen is not
     * available, the flag is set without any prompt.
     */
    public void ifHuaweiAlert(final String title, final String text)
    {
        SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        if (!settings.getBoolean("skipProtectedAppsMessage", false))
        {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(intent))
            {
                Activity activity = mInstance;
                if (activity != null)
                {
                    // The dialog has to be created on the UI thread, while this method may be
                    // called from any thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            editor.putBoolean("skipProtectedAppsMessage", true);
                            editor.apply();
                            new AlertDialog.Builder(mInstance)
                                    .setTitle(title)
                                    .setMessage(text)
                                    .setPositiveButton("Protected Apps", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            CustomMainActivity.this.huaweiProtectedApps();
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .create()
                                    .show();
                        }
                    });
                }
            }
            else
            {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * The token is delivered later on the main thread through onReadPushToken, not returned.
     * Nothing is delivered if mInstance is null when the posted task runs.
     */
    public void getPushToken()
    {
        Handler refresh = new Handler(getApplicationContext().getMainLooper());
        refresh.post(new Runnable()
        {
            public void run()
            {
                if(mInstance!=null)
                {
                    onReadPushToken(MyFirebaseMessagingService.getToken());
                }
            }
        });
    }

    /**
     * Lists every external video with its size, thumbnail and duration, newest first. Missing
     * thumbnails are generated through the system thumbnail store. An empty array is returned when
     * no videos are found.
     */
    public String[] getMediaStoreMovies()
    {
        List<String> listFiles = new ArrayList<String>();
        List<Integer> list_thumbnail_ids=new ArrayList<Integer>();
        List<String> list_thumbnail_path=new ArrayList<String>();

        // Content Provider Projection
        String[] projection =
                {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATA,
                };

        // Every video stored in the external storage
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Query all videos, oldest first
         Cursor cursor = getContentResolver().query(collection, projection,null, null, MediaStore.Video.Media.DATE_ADDED + " asc");

        // Retrieve the cursor for video thumbails created by system service
        String[] thumbProjection =
                {
                        MediaStore.Video.Thumbnails.VIDEO_ID,
                        MediaStore.Images.Thumbnails.DATA
                };
        Cursor thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbProjection, null,null,null);
        if (thumbCursor != null && thumbCursor.moveToFirst()) {

            do {
                list_thumbnail_ids.add(thumbCursor.getInt(thumbCursor.getColumnIndex(thumbProjection[0])));
                list_thumbnail_path.add(thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA)));
            }
            while (thumbCursor.moveToNext());

        }
        if (thumbCursor != null) thumbCursor.close();



        if( cursor != null  && cursor.moveToFirst() ) {

            String image_path = "";

            // The thumbnail lists were loaded once above and are searched for each video.
            do {
                String file_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String file_size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                String file_duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                if(file_duration == null || file_duration.equals("")) file_duration = "0";

                int thumbID = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                // thumbID is boxed to an Integer, so the lookup compares values. The result is -1
                // when the system has no thumbnail row for this video.
                Integer indexID = list_thumbnail_ids.indexOf(thumbID);

                image_path = "";
                if(indexID!=-1)
                {
                    String thumbfil=list_thumbnail_path.get(indexID);
                    File tmp=new File(thumbfil);
                    if(tmp.exists()==true && tmp.length()!=0)
                    {
                        image_path = thumbfil;
                    }
                }

                if(image_path.equals("") || indexID == -1)
                {
                    // Let the system create the thumbnail, then look up its path
                    MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), thumbID, MediaStore.Video.Thumbnails.MINI_KIND, null);
                    Cursor newThumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + thumbID, null, null);
                    if (newThumbCursor != null && newThumbCursor.moveToFirst()) {
                        image_path = newThumbCursor.getString(newThumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                    }

                    if (newThumbCursor != null) newThumbCursor.close();
                }

                // Each entry has the form "path;size;thumbnail;duration", e.g.
                // "/x/a.mp4;1048576;/x/t.jpg;5000". The thumbnail field is empty when none was
                // found, and the duration is "0" when it is unknown.
                String fileInfo = file_path + ";" + file_size + ";" + image_path +";" + file_duration;
                listFiles.add(fileInfo);
            }
            while ( cursor.moveToNext());


        }

        if (cursor  != null )
        {
            cursor.close();
        }

        // The query sorts oldest first, so reversing puts the newest video first.
        Collections.reverse(listFiles);

        return listFiles.toArray(new String[listFiles.size()]);
    }

    /**
     * Works like getMediaStoreMovies, but missing thumbnails are cached by the app as
     * <videoId>.jpg in the external cache directory. It returns null instead of an empty array
     * when no videos are found.
     */
    public String[] getMediaStoreMoviesDefault()
    {
        List<String> listFiles = new ArrayList<String>();
        List<Integer> list_thumbnail_ids=new ArrayList<Integer>();
        List<String> list_thumbnail_path=new ArrayList<String>();

        // Content Provider Projection
        String[] projection =
                {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATA,
                };

        // Every video stored in the external storage
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Query all videos, oldest first
        Cursor cursor = getContentResolver().query(collection, projection,null, null, MediaStore.Video.Media.DATE_ADDED + " asc");

        // Retrieve the cursor for video thumbails created by system service
        String[] thumbProjection =
                {
                        MediaStore.Video.Thumbnails.VIDEO_ID,
                        MediaStore.Images.Thumbnails.DATA
                };
        Cursor thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbProjection, null,null,null);
        if (thumbCursor != null && thumbCursor.moveToFirst()) {

            do {
                list_thumbnail_ids.add(thumbCursor.getInt(thumbCursor.getColumnIndex(thumbProjection[0])));
                list_thumbnail_path.add(thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA)));
            }
            while (thumbCursor.moveToNext());

        }
        if (thumbCursor != null) thumbCursor.close();


        Log.d("takmessenger",String.valueOf(list_thumbnail_path.size()));



        if( cursor != null  && cursor.moveToFirst() ) {

            // Size of the thumbnails generated through loadThumbnail.
            Size size = new Size(96, 96);
            final String sThumpPath = getExternalCacheDir().getAbsolutePath();

            do {
                String file_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String file_size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                String file_duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                Log.d("takmessenger","VDIEO_FILES: " + file_path+", "+file_size+", "+file_duration);

                if(file_duration == null || file_duration.equals("")) file_duration = "0";

                int thumbID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                Integer indexID = list_thumbnail_ids.indexOf(thumbID);

                String image_path = "";
                if(indexID!=-1)
                {
                    String thumbfil=list_thumbnail_path.get(indexID);
                    File tmp = null;
                    boolean bExisted = false;
                    // java.nio.file is only available from API 26, so older versions check
                    // existence through File.
                    if (Build.VERSION.SDK_INT < 26)
                    {
                        tmp=new File(thumbfil);
                        bExisted = tmp.exists();
                    }
                    else
                    {
                        Path imgPath = Paths.get(thumbfil);
                        bExisted = Files.exists(imgPath);
                    }

                    if(bExisted==true)
                    {
                        image_path = thumbfil;
                    }
                }

                if(image_path.equals("") || indexID == -1) {
                    // Fall back to a thumbnail cached by the app itself
                    String sLargeThumb = sThumpPath+"/"+String.valueOf(thumbID)+".jpg";
                    File fpLargeThumb = null;
                    boolean bExisted = false;

                    if (Build.VERSION.SDK_INT < 26)
                    {
                        fpLargeThumb = new File(sLargeThumb);
                        bExisted = fpLargeThumb.exists();
                    }
                    else
                    {
                        Path imgPath = Paths.get(sLargeThumb);
                        bExisted = Files.exists(imgPath);
                    }

                    if (bExisted) {
                        image_path = sLargeThumb;
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        Uri imageUri = null;
                        try {
                            imageUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, thumbID);
                            // This uses the static context, which must already be set. If
                            // generation or the write fails, the exception is swallowed and the
                            // thumbnail field stays empty.
                            Bitmap large = context.getContentResolver().loadThumbnail(imageUri,size,null);
                            File fileLargeImg = new File(sLargeThumb);
                            OutputStream largeimg = new FileOutputStream(fileLargeImg);
                            large.compress(Bitmap.CompressFormat.JPEG, 85, largeimg);
                            largeimg.flush();
                            largeimg.close();
                            image_path = sLargeThumb;
                        }   catch (Exception e) {

                        }

                    }

                }



                String fileInfo = file_path + ";" + file_size + ";" + image_path +";" + file_duration;
                listFiles.add(fileInfo);
            }
            while ( cursor.moveToNext());


        }

        if (cursor  != null )
        {
            cursor.close();
        }



        Log.d("takmessenger","VDIEO_FILES Finished: " + String.valueOf(listFiles.size()));

        // Callers must handle null here rather than an empty array.
        if(listFiles.size()>0) {
            Log.d("takmessenger", "VDIEO_FILES_list_size: " + String.valueOf(listFiles.size()));

            //reverse list
            Collections.reverse(listFiles);

            return listFiles.toArray(new String[listFiles.size()]);
        }
        else
            return  null;

    }

}
