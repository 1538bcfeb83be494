/*
 * Robolectric tests of the photo flows started from the login page's web view: taking pictures
 * through the library's PictureSelectorActivity, and choosing from the app's ImageActivity and
 * ImageOneActivity albums. The nested Media provider answers MediaStore image queries from the
 * static images array, so each test sets images before it opens a picker. Results reach the page
 * as JPEG data URIs inside javascript: URLs, either straight away or through the image_path and
 * image_paths prefs, which the page reads when it resumes. Each generated PNG has its own width,
 * so width() shows which file a result came from.
 */
package com.belnono.live;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.PrefUtil;


import com.belnono.live.activity.LoginActivity;
import com.belnono.live.activity.image.ImageActivity;
import com.belnono.live.activity.image.ImageOneActivity;
import com.belnono.live.view.ImageFolderView;
import com.luck.picture.lib.PictureSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoJobsTest extends AppTest {
    /**
     * Prefix that every picture handed to the page carries; width() uses it to find the Base64
     * payload.
     */
    private static final String JPEG = "data:image/jpeg;base64,";
    /**
     * Static because Media is built by Robolectric, not by the test, and reads it from there;
     * setUp resets it so no test sees another test's files.
     */
    private static File[] images = new File[0];
    private ActivityController<LoginActivity> home;
    private LoginActivity login;
    private WebView web;

    /**
     * Builds the login page whose web view gets the commands and the results, and registers Media
     * under the "media" authority so MediaStore image queries reach it.
     */
    @Before
    public void setUp() throws Exception {
        images = new File[0];
        home = Robolectric.buildActivity(LoginActivity.class).setup();
        login = home.get();
        web = login.findViewById(R.id.login_web);
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @Test
    public void takingPicturesSendsJpegDataUrisToThePage() throws Exception {
        File a = png("DCIM/a.png", 40), b = png("DCIM/b.png", 60);
        pick("11", a, b);
        await(() -> lastUrl(web).startsWith("javascript:show_pic(\"" + JPEG));
        assertEquals(60, width(lastUrl(web)));
        pick("25", a);
        await(() -> lastUrl(web).startsWith("javascript:person_img(\"" + JPEG));
        assertEquals(40, width(lastUrl(web)));
    }

    @Test
    public void albumStoresTheChosenImagesAndThePageShowsThem() throws Exception {
        images = new File[]{png("DCIM/a.png", 30), png("Pictures/b.png", 50)};
        bridge(web, "{\"Photo_album\":\"10\",\"amount\":\"3\"}");
        ImageActivity album = open(ImageActivity.class);
        tap(album, 0);
        tap(album, 1);
        ok(album);
        assertTrue(album.isFinishing());
        String stored = PrefUtil.getString("image_path", "0", login);
        String[] parts = stored.split(", @");
        assertEquals(2, parts.length);
        assertEquals(30, width(parts[0]));
        assertEquals(50, width(parts[1]));
        home.pause().resume();
        assertEquals("javascript:show_pic(\"" + stored + "\")", lastUrl(web));
        assertEquals("0", PrefUtil.getString("image_path", "0", login));
    }

    @Test
    public void albumSelectionStopsAtTheAmount() throws Exception {
        images = new File[]{png("DCIM/a.png", 30), png("DCIM/b.png", 40), png("DCIM/c.png", 50)};
        ImageActivity album = open(Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("amount", "2")));
        ok(album);
        assertFalse(album.isFinishing());
        tap(album, 0);
        tap(album, 1);
        tap(album, 2);
        assertEquals("选择照片(2/2) ", ((TextView) album.findViewById(R.id.image_uantity)).getText().toString());
        assertFalse(selected(album, 2));
        tap(album, 0);
        tap(album, 2);
        assertTrue(selected(album, 2));
        assertFalse(selected(album, 0));
        assertEquals(View.GONE, mask(album, 0));
        ok(album);
        String[] parts = PrefUtil.getString("image_path", "0", login).split(", @");
        assertEquals(40, width(parts[0]));
        assertEquals(50, width(parts[1]));
    }

    @Test
    public void singleAlbumKeepsOneChoiceAndThePersonImageGetsIt() throws Exception {
        images = new File[]{png("DCIM/a.png", 30), png("DCIM/b.png", 40)};
        bridge(web, "{\"Photo_album\":\"24\"}");
        ImageOneActivity album = open(ImageOneActivity.class);
        tap(album, 1);
        tap(album, 1);
        assertEquals(View.GONE, mask(album, 1));
        tap(album, 1);
        tap(album, 0);
        assertTrue(selected(album, 1));
        assertFalse(selected(album, 0));
        ok(album);
        assertTrue(album.isFinishing());
        String stored = PrefUtil.getString("image_paths", "0", login);
        assertEquals(40, width(stored));
        home.pause().resume();
        assertEquals("javascript:person_img(\"" + stored + "\")", lastUrl(web));
    }

    // Started without an amount (9 allowed); a reload lists each folder once, all photos first.
    @Test
    public void folderListStartsWithAllPhotosAndChoosingAFolderListsOnlyItsImages() throws Exception {
        images = new File[]{png("DCIM/a.png", 30), png("DCIM/b.png", 40), png("Pictures/c.png", 50)};
        bridge(web, "{\"Photo_album\":\"10\",\"amount\":\"\"}");
        ImageActivity album = open(ImageActivity.class);
        // Adding d and signalling loader 0 makes the album reload, so the grid grows to 4 and the
        // folder list counts all 4, 3 in DCIM and 1 in Pictures.
        images = new File[]{images[0], images[1], images[2], png("DCIM/d.png", 60)};
        album.getSupportLoaderManager().getLoader(0).onContentChanged();
        await(() -> {
            settle();
            return grid(album).getChildCount() == 4;
        });
        // Child 0 of the folder view is the header that opens the list in child 1, and each list
        // row shows its label in its own child 1.
        ImageFolderView folders = album.findViewById(R.id.image_folder_view);
        folders.getChildAt(0).performClick();
        settle();
        RecyclerView list = (RecyclerView) folders.getChildAt(1);
        assertEquals(3, list.getChildCount());
        assertEquals("全部照片 (4)", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("DCIM (3)", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getText().toString());
        // Choosing Pictures hides the list, puts the folder name with ▾ in the header and leaves
        // only c in the grid. Choosing the first entry brings all 4 back.
        list.getChildAt(2).performClick();
        settle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Pictures ▾", ((TextView) folders.getChildAt(0)).getText().toString());
        assertEquals(1, grid(album).getAdapter().getItemCount());
        folders.getChildAt(0).performClick();
        settle();
        list.getChildAt(0).performClick();
        settle();
        assertEquals(4, grid(album).getAdapter().getItemCount());
        // Position 0 is a, so the stored picture is 30 wide.
        tap(album, 0);
        assertEquals("选择照片(1/9) ", ((TextView) album.findViewById(R.id.image_uantity)).getText().toString());
        ok(album);
        assertEquals(30, width(PrefUtil.getString("image_path", "0", login)));
    }

    /**
     * Sends Taking_pictures, expects the selector activity, grants it storage permissions and
     * builds it from the intent. Once its grid has one cell per file, it checks each cell in order
     * and confirms. The page gets the result later, so callers await lastUrl.
     */
    private void pick(String code, File... files) throws Exception {
        images = files;
        // The selector ignores a second opening within 800 ms of the system clock.
        Thread.sleep(800);
        bridge(web, "{\"Taking_pictures\":\"" + code + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(PictureSelectorActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity selector = Robolectric.buildActivity(PictureSelectorActivity.class, request).setup().get();
        RecyclerView grid = selector.findViewById(com.luck.picture.lib.R.id.picture_recycler);
        await(() -> {
            settle();
            return grid.getChildCount() == files.length;
        });
        for (int i = 0; i < files.length; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(com.luck.picture.lib.R.id.btnCheck).performClick();
        }
        selector.findViewById(com.luck.picture.lib.R.id.picture_tv_ok).performClick();
    }

    /**
     * Takes the intent the login page started last, checks that it targets type, and opens it.
     */
    private <T extends Activity> T open(Class<T> type) throws Exception {
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(Robolectric.buildActivity(type, next));
    }

    /**
     * Sets up the activity and waits, advancing the looper, until the grid has one child per entry
     * in images, so images must be set first.
     */
    private <T extends Activity> T open(ActivityController<T> controller) throws Exception {
        T activity = controller.setup().get();
        await(() -> {
            settle();
            return grid(activity).getChildCount() == images.length;
        });
        return activity;
    }

    /**
     * Confirms the album selection and runs the queued main-looper tasks, so its results are
     * written before the test reads them.
     */
    private static void ok(Activity album) {
        album.findViewById(R.id.image_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.image_recy);
    }

    /**
     * A cell's iv_selected view is both the tap target and the selection state; the cell must be
     * bound, or a NullPointerException follows.
     */
    private static View check(Activity activity, int position) {
        return grid(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_selected);
    }

    private static void tap(Activity activity, int position) {
        check(activity, position).performClick();
    }

    private static boolean selected(Activity activity, int position) {
        return check(activity, position).isSelected();
    }

    /**
     * Visibility of the mask view of the cell at that position.
     */
    private static int mask(Activity activity, int position) {
        return grid(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mask).getVisibility();
    }

    /**
     * Moves the clock 50 ms on as well as running tasks, so delayed posts fire and the await loops
     * make progress.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Writes a PNG of the given width and height 20 under the app's external files directory. Its
     * parent folder becomes the bucket that Media reports, so DCIM/a.png is listed in DCIM.
     */
    private static File png(String path, int width) throws Exception {
        File file = new File(context().getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Keeps what follows the first JPEG prefix, drops a trailing quote and parenthesis left by a
     * javascript: call, and decodes the Base64. It checks the JPEG start marker FF D8, then
     * returns the decoded width, so both a bare data URI and a full show_pic URL work.
     */
    private static int width(String dataUri) {
        String data = dataUri.substring(dataUri.indexOf(JPEG) + JPEG.length()).replaceAll("\"\\)$", "");
        byte[] jpeg = Base64.decode(data, Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

    /** MediaStore's image table over the test's files. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * A null args bundle also falls through to the full listing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            // The picture selector asks page by page; every image is on the first page.
            return args != null && !args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT, "").endsWith(" offset 0") ? new MatrixCursor(projection)
                    : query(uri, projection, null, null, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < images.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    row[c] = column.equals(MediaStore.Images.Media.DATA) ? images[i].getPath()
                            : column.equals(MediaStore.Images.Media.DISPLAY_NAME) ? images[i].getName()
                            : column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? images[i].getParentFile().getName()
                            : column.equals(MediaStore.Images.Media.MINI_THUMB_MAGIC) ? null
                            : column.equals(MediaStore.Images.Media.MIME_TYPE) ? "image/png"
                            : column.equals(MediaStore.Images.Media.SIZE) ? images[i].length() : i + 1;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * A last path segment of 2 opens images[1] read-only; a segment that is not a number
         * throws NumberFormatException.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(images[Integer.parseInt(uri.getLastPathSegment()) - 1], ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        /**
         * Nothing is stored: insert returns null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
