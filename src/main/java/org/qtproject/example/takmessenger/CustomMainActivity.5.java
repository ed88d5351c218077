package org.qtproject.example.takmessenger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Size;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Activity exposing contact, media store and telephony queries as public methods. Composite
 * results are flat strings joined with ";" (or "&" for coordinates) so callers split them by
 * position.
 */
public class CustomMainActivity extends QtActivity implements SensorEventListener
{
    /**
     * getMediaStoreImagesDefault reads this on Android Q and later; if it is still null there, the
     * call throws inside the try and that image gets an empty thumbnail field.
     */
    public static Context context = null;

    /**
     * The argument is matched against the phone NUMBER column. Returns the RAW_CONTACT_ID of the
     * first matching phone row, or 0 when there is no match or no cursor.
     */
    public int getContactIdByPhone(String contactName) {
        int id = 0;
        Cursor cursor = this.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,

                },
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?  AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { contactName, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                null
        );

        // The finally closes the cursor even if reading or parsing the id throws.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                id = Integer.parseInt(cursor.
                        getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * fileName is parsed as a Uri, not a plain path. Returns the duration string parsed as an int;
     * an IllegalArgumentException or SecurityException from the retriever yields 0.
     */
    public int getFileDuration(String fileName) {
        Uri uri = Uri.parse( fileName );
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        String dur;
        Log.d("takmessenger", uri.toString() + ", : " + fileName );

        try {
            Log.d("takmessenger", "IS_IN_TRY" );
            mediaMetadataRetriever.setDataSource(getApplicationContext(), uri);
            dur = mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch ( IllegalArgumentException ex )
            {
                Log.e("takmessenger", "IllegalArgumentException: ", ex );
                dur = "0";
            }
        catch (SecurityException ex) {
            Log.e("takmessenger", "SecurityException: ", ex);
            dur = "0";
        }

        // This runs after either branch above, so the retriever is freed whether extraction
        // succeeded or fell back to "0".
        try {
            Log.d("takmessenger", "release" );
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            Log.e("takmessenger", "IOException: ", e );
        }
        return Integer.parseInt(dur);

    }

    /**
     * Unlike getFileDuration, setDataSource is not guarded here, so its exceptions reach the
     * caller.
     */
    public int getFileRotation(String fileName) {
        Uri uri = Uri.parse( fileName );
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(getApplicationContext(), uri);
        String rotat = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(rotat);

    }

    /**
     * Returns two values joined by "&". Each integer from RqsLocation is divided by 1,000,000 as a
     * float, e.g. 12500000 becomes "12.5". Returns "0&0" when RqsLocation returns false. A
     * location that is not a GsmCellLocation fails the cast and, like any other exception, makes
     * the method return the exception message instead.
     */
    public String getGsmLocation() {
        String currentCoord;
        try
        {
            // "phone" is the value of Context.TELEPHONY_SERVICE.
            TelephonyManager tm = (TelephonyManager)getSystemService("phone");
            GsmCellLocation loc = (GsmCellLocation)tm.getCellLocation();

            int cid = loc.getCid();
            int lac = loc.getLac();
            int[] cords = new int[2];
            if (RqsLocation(cid, lac, cords)) {
                currentCoord = String.valueOf(cords[0] / 1000000.0F) + "&" + String.valueOf(cords[1] / 1000000.0F);
            } else {
                currentCoord = "0&0";
            }
        }
        catch (Exception ex)
        {
            currentCoord = ex.getMessage();
        }
        return currentCoord;
    }

    public String getLiveCallerId() {
        return MyFirebaseMessagingService.liveCallerId;
    }
    public String getLiveGroupId() {
        return MyFirebaseMessagingService.liveGroupId;
    }

    /**
     * Returns the level of the first registered cell. Android reports 0 to 4, so a real level 0
     * looks the same as "no registered cell", "no cell info" or an unhandled cell type. Any
     * exception, including a missing permission, gives -1.
     */
    public int getGsmSignalState() {
        int signalLevel = 0;
        try {
            TelephonyManager tm = (TelephonyManager)getSystemService("phone");
            List<CellInfo> infos = tm.getAllCellInfo();
            if ( infos != null )
                for (int i = 0; i < infos.size(); i++) {
                    if (infos.get(i).isRegistered()) {
                        if (infos.get(i) instanceof CellInfoWcdma) {
                            CellInfoWcdma wcdma = (CellInfoWcdma) infos.get(i);
                            return  wcdma.getCellSignalStrength().getLevel();
                        } else if (infos.get(i) instanceof CellInfoGsm) {
                            CellInfoGsm gsm = (CellInfoGsm) infos.get(i);
                            return gsm.getCellSignalStrength().getLevel();
                        } else if (infos.get(i) instanceof CellInfoLte) {
                            CellInfoLte lte = (CellInfoLte) infos.get(i);
                            return lte.getCellSignalStrength().getLevel();
                        } else if (infos.get(i) instanceof CellInfoCdma) {
                            CellInfoCdma cdma = (CellInfoCdma) infos.get(i);
                            return cdma.getCellSignalStrength().getLevel();
                        }
                        // only the first registered cell is considered
                        return signalLevel;
                    }
                }
        }
        catch(Exception ex){
            signalLevel = -1;
            logException(ex);
        }
        return signalLevel;
    }

    public String getLocale()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * Finds the MediaStore row whose _data equals the absolute path, e.g. id 42 gives
     * .../images/media/42. A file that exists but is not indexed is inserted as a new row. Returns
     * null when neither applies. The cursor is closed on every return path.
     */
    public Uri getImageContentUri(String Path)
    {
        String filePath = (new File(Path)).getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=? ",
                new String[]{filePath}, null);
        if ((cursor != null) && (cursor.moveToFirst()))
        {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        }
        if ((new File(Path)).exists())
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            if (cursor != null) {
                cursor.close();
            }
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns "original;size;thumbnail", "" when no content Uri exists, and ";;" when the Uri has
     * no row. The thumbnail is tried in this order: an existing MediaStore thumbnail, one
     * generated by MediaStore, a 96x96 JPEG written to the external cache as "<id>.jpg", and
     * finally the original image path.
     */
    public String getMediaStoreImage(String path)
    {
        int id = 0;
        String thumbs = path;
        String orig = path;
        String siz = "";
        String paths[] = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA};
        String thumbpaths[] = {
                MediaStore.Images.Thumbnails.DATA
        };
        Uri uri = getImageContentUri(path);
        if ( uri == null) return "";
        Cursor cursor = getContentResolver().query(
                uri,
                paths,
                null,
                null,null);
        if (cursor != null && cursor.moveToFirst())
        {
            siz = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            orig = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));

            boolean emptyCache = true;
            Cursor thumbCursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    thumbpaths,
                    MediaStore.Images.Thumbnails.IMAGE_ID+"="+id,null,null);
            if (thumbCursor != null && thumbCursor.moveToFirst())
            {
                thumbs = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                File file = new File(thumbs);
                // A thumbnail row whose file is missing or zero bytes counts as absent.
                if (file.exists()&&(file.length()>0)) emptyCache = false;
            }

            if (emptyCache) {
                // The returned bitmap is discarded; the call is made so that the re-query below
                // can find the thumbnail row it records.
                MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                thumbCursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                        thumbpaths,
                        MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id, null, null);
                if (thumbCursor != null && thumbCursor.moveToFirst())
                {
                    thumbs = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                    emptyCache = false;
                }
                if (thumbCursor != null) thumbCursor.close();

                if (emptyCache) {
                    int dim = 96;
                    Bitmap ThumbImage = BitmapFactory.decodeFile(orig);
                    // extractThumbnail scales and center-crops to a 96x96 square.
                    ThumbImage = ThumbnailUtils.extractThumbnail(ThumbImage, dim, dim);
                    File f = new File(getExternalCacheDir(), id + ".jpg");
                    try {
                        OutputStream fOut = new FileOutputStream(f);
                        ThumbImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();
                        thumbs = getExternalCacheDir().getAbsolutePath() + "/" + id + ".jpg";
                    } catch (Exception ex) {
                        thumbs = orig;
                    }
                }
            }
            if (thumbCursor != null) thumbCursor.close();

        }
        else
        {
            orig = "";
            thumbs = "";
            siz = "";
        }
        if (cursor != null) {cursor.close();}
        return orig+";"+siz+";"+thumbs;
    }

    /**
     * Lists every external image as "original;size;thumbnail", newest first after the reversal
     * below. Returns null rather than an empty array when there are no images. All thumbnail rows
     * are loaded once up front instead of being queried per image.
     */
    public String[] getMediaStoreImages(){
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Integer> thumb_image_ids = new ArrayList<Integer>();
        ArrayList<String> thumb_images = new ArrayList<String>();
        int id = 0;
        int thumb_id = 0;
        String thumbs = "";
        String orig = "";
        String siz = "";
        String paths[] = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA};
        String thumbpaths[] = {MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA};
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                paths,
                null,
                null,"date_added asc");

        Cursor thumbCursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbpaths,
                null,null,null);
        if (thumbCursor != null && thumbCursor.moveToFirst())
        {
            // thumb_image_ids and thumb_images are filled in step, so index i of one always pairs
            // with index i of the other.
            do {
                    thumb_id = thumbCursor.getInt(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                    thumb_image_ids.add(thumb_id);
                    thumbs = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                    thumb_images.add(thumbs);
                } while(thumbCursor.moveToNext());

            }
        if (thumbCursor != null) thumbCursor.close();

        if (cursor != null && cursor.moveToFirst())
        {
           while (true )
            {
                siz = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                orig = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));

                // indexOf takes an Object, so id is boxed and compared by value; when an image has
                // several thumbnail rows the first one wins.
                Integer pos = thumb_image_ids.indexOf(id);
                thumbs = "";
                if ( pos != -1 ){
                    thumbs = thumb_images.get(pos);
                    File file = new File(thumbs);
                    if ( !(file.exists() && (file.length() > 0 ))) thumbs = "";
                }
                // When MediaStore still has no thumbnail after generation, the field stays empty;
                // there is no bitmap fallback here.
                if ( thumbs.equals("") || pos == -1) {

                    MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    thumbCursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                            thumbpaths,
                            MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id, null, null);
                    if (thumbCursor != null && thumbCursor.moveToFirst()) {
                        thumbs = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                    }
                    if (thumbCursor !=null) thumbCursor.close();

                }
                items.add(orig+";"+siz+";"+thumbs);

            if (!cursor.moveToNext()) {break;}
            }
        }
        if (cursor != null) cursor.close();

        String[] result = null;
        if ( items.size() > 0 ) {
            Collections.reverse(items);
            result = items.toArray(new String[items.size()]);
        }
        return result;
    }

    /**
     * Paths only, newest first; null when there are no images.
     */
    public String[] getMediaStoreImagesQuick(){
        ArrayList<String> items = new ArrayList<String>();

        String orig = "";
        String paths[] = {MediaStore.Images.Media.DATA};
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                paths,
                null,
                null,"date_added asc");

        if (cursor != null && cursor.moveToFirst())
            do {
                orig = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                items.add(orig);
            } while(cursor.moveToNext());

        if (cursor != null) {cursor.close();}

        String[] result = null;
        if ( items.size() > 0 ) {
            Collections.reverse(items);
            result = items.toArray(new String[items.size()]);
        }
        return result;
    }

    /**
     * Same format and order as getMediaStoreImages, but MediaStore is never asked to generate
     * thumbnails. A missing thumbnail is taken from the "<id>.jpg" cache file, or on Android Q and
     * later loaded at 96x96 and written there. Older devices without either get an empty field.
     */
    public String[] getMediaStoreImagesDefault(){
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Integer> thumb_image_ids = new ArrayList<Integer>();
        ArrayList<String> thumb_images = new ArrayList<String>();
        int id = 0;
        int thumb_id = 0;
        String thumbs = "";
        String orig = "";
        String siz = "";
        String paths[] = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                };
        String thumbpaths[] = {MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA};
        Size thumbSize = null;
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                paths,
                null,
                null,"date_added asc");

        Cursor thumbCursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbpaths,
                null,null,null);
        if (thumbCursor != null && thumbCursor.moveToFirst())
        {
            do {
                thumb_id = thumbCursor.getInt(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                thumb_image_ids.add(thumb_id);
                thumbs = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                thumb_images.add(thumbs);
            } while(thumbCursor.moveToNext());

        }
        if (thumbCursor != null) thumbCursor.close();

        if (cursor != null && cursor.moveToFirst())
        {
            int dim = 96;
            thumbSize = new Size(dim, dim);
            String cacheRoot = getExternalCacheDir().getAbsolutePath();
            while (true )
            {
                siz = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                orig = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                id = cursor.getInt(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                Integer pos = thumb_image_ids.indexOf(id);
                thumbs = "";
                if ( pos != -1 ){
                    thumbs = thumb_images.get(pos);
                    // java.nio.file is only available from API 26, so older devices fall back to
                    // java.io.File for the existence check.
                    boolean exists = (Build.VERSION.SDK_INT<26)?(new File(thumbs)).exists():Files.exists(Paths.get(thumbs));
                    if ( !exists ) thumbs = "";
                }
                if ( thumbs.equals("") || pos == -1)
                {
                    String cache = cacheRoot+"/"+String.valueOf(id)+".jpg";
                    // already exists
                    boolean itsCache = (Build.VERSION.SDK_INT<26)?(new File(cache)).exists():Files.exists(Paths.get(cache));
                    if ( itsCache )
                    {
                        thumbs = cache;
                    }
                    // Cache files are keyed by MediaStore id, so later calls reuse them without
                    // loading again.
                    if ( !itsCache && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        try {
                            Uri curThumb= ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                            Bitmap bitmap = context.getContentResolver().loadThumbnail(curThumb, thumbSize, null);
                            File f = new File(cache);
                            OutputStream fOut = new FileOutputStream(f);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                            thumbs = cache;
                        } catch (Exception ex) {
                            thumbs = "";
                        }
                    }
                }
                items.add(orig+";"+siz+";"+thumbs);

                if (!cursor.moveToNext()) {break;}
            }
        }
        if (cursor != null) cursor.close();

        String[] result = null;
        if ( items.size() > 0 ) {
            Collections.reverse(items);
            result = items.toArray(new String[items.size()]);
        }
        return result;
    }

    /**
     * imagePath is relative to the media "image/" directory. Writes a scaled JPEG with quality 85
     * to "cache/" and returns its absolute path. Returns "" when the name has no dot or any step
     * throws.
     */
    public String getMediaStoreImageCache(String imagePath) {
        String imgFile = "";
        String cacheDir = "";
        String scaleFile = "";

        if (imagePath.lastIndexOf(".") == -1) return "";

        // Only the last dot counts, so "photo.png" becomes "photo.jpg" and "x.tar.gz" becomes
        // "x.tar.jpg".
        scaleFile = imagePath.substring(0, imagePath.lastIndexOf(".")) + ".jpg";

        // getOutputMediaDir() is joined without a separator, so its value must end with one.
        imgFile = getOutputMediaDir() + "image/" + imagePath;
        cacheDir = getOutputMediaDir() + "cache/";

        int dim = 384;

        File f;
        try
        {
            Bitmap ThumbImage = BitmapFactory.decodeFile(imgFile);
            int cur_height = ThumbImage.getHeight();
            int cur_width = ThumbImage.getWidth();
            float ratio = ((float) cur_height / cur_width);

            // Width is fixed at 384 and height keeps the aspect ratio, truncated: a 4000x3000
            // source gives ratio 0.75 and a 384x288 result.
            ThumbImage = ThumbnailUtils.extractThumbnail(ThumbImage, dim, (int) (dim * ratio));
            f = new File(cacheDir, scaleFile);
            OutputStream fOut = new FileOutputStream(f);
            ThumbImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception ex) {
            return "";
        }

        return f.getAbsolutePath();
    }

    /**
     * Returns "original;size;thumbnail;duration", "" when getVideoContentUri returns null, and
     * ";;;" when no row is found. If getVideoContentUri throws, the row is looked up by its DATA
     * path instead.
     */
    public String getMediaStoreMovie(String path)
        {
        String orig = "";
        String siz = "";
        String durat = "";
        String paths[] = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Audio.Media.DATA
                };
        String thumbpaths[] = {MediaStore.Video.Thumbnails.DATA};
        Cursor cursor = null;
        try
        {
            Uri uri = getVideoContentUri(path);
            if ( uri == null) return "";
            cursor = getContentResolver().query(
                    uri, paths, null, null, null);
        }
        catch (Exception ex)
        {
            ContentResolver contentResolver = getContentResolver();
            cursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    paths,
                    MediaStore.Video.Media.DATA + "=?",
                    new String[] { path }, null );
        }
        if (cursor != null && cursor.moveToFirst())
        {
            orig = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            siz = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            durat = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            // A missing or empty duration becomes "0", so the last field is never empty when a row
            // is found.
            if ( (durat == null) || (durat.equals("")) ) durat = "0";
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));

            boolean emptyCache = true;
            Cursor thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    thumbpaths,
                    MediaStore.Video.Thumbnails.VIDEO_ID+"="+id,null,null);
            if (thumbCursor != null && thumbCursor.moveToFirst())
            {
                // From here on path holds the thumbnail path rather than the argument; it becomes
                // the third field of the result.
                path = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                File file = new File(path);
                if (file.exists()&&(file.length()>0))
                {
                    emptyCache = false;
                }
            }

            // create thumbnails
            if (emptyCache)
            {
                MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        thumbpaths,
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = " + id, null, null);
                if (thumbCursor != null && thumbCursor.moveToFirst())
                {
                    path = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                    emptyCache = false;
                }
                if (thumbCursor != null) thumbCursor.close();

                if ( emptyCache )
                {
                    // If no frame can be extracted, the null bitmap makes compress throw, and the
                    // catch leaves the thumbnail field empty.
                    Bitmap ThumbImage = ThumbnailUtils.createVideoThumbnail(orig, MediaStore.Video.Thumbnails.MINI_KIND);
                    File f = new File(getExternalCacheDir(), id + ".jpg");
                    path = "";
                    try {
                        OutputStream fOut = new FileOutputStream(f);
                        ThumbImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();
                        path = getExternalCacheDir().getAbsolutePath() + "/" + id + ".jpg";
                    } catch (Exception ex) {
                    }
                }

            } // if emptyCache
            if (thumbCursor != null) thumbCursor.close();

        } // if (cursor != null)
        else
        {
            orig = "";
            path = "";
            siz = "";
            durat = "";
        }
        if (cursor != null) cursor.close();
        return orig+";"+siz+";"+path+";"+durat;
    }
}
