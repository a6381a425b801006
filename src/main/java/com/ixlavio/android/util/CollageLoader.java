/*
 * Builds square avatar collages for a set of user ids on one background thread, saves each as a
 * PNG file named by a hash of the current user and the ids, and shows it in an ImageView.
 * displayCollage computes the key, records it as the view's current key, queues a CollageTask and,
 * while no saved file exists, shows a fallback URL through Universal Image Loader. The task reads
 * avatar URLs from the local contact DAO, draws them into a 210-pixel canvas in a layout chosen by
 * image count, writes the file and posts it to the main thread. The shared activeIds set and
 * viewKeys map coordinate tasks with the same key and views that were asked for again. The static
 * fitRect and layoutRects are also used by ImageCollage.drawGrid.
 */
package com.ixlavio.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CollageLoader {
    /**
     * One core and one maximum thread, so collage tasks run strictly one after another.
     */
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    /**
     * Side in pixels of every generated collage; all cell layouts below are computed against it.
     */
    private static final int COLLAGE_SIZE = 210;
    private static final int CELL_SIZE = COLLAGE_SIZE;
    /**
     * Unbounded queue ordered by CollageTask.compareTo, so among waiting tasks the most recently
     * created one is taken first.
     */
    private PriorityBlockingQueue<Runnable> taskQueue = new PriorityBlockingQueue<>();
    private ThreadPoolExecutor executor;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CollageLoader instance;
    /**
     * Keys of collages being built right now; every access is wrapped in synchronized (activeIds).
     */
    private static final Set<String> activeIds = new HashSet<>();
    /**
     * The key most recently requested for each view; only a task with that key may set the view.
     */
    private static final Map<ImageView, String> viewKeys =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Set by the constructor; used both for the fallback display and for the synchronous avatar
     * loads inside tasks.
     */
    private static DisplayImageOptions displayOptions = null;

    private CollageLoader() {
        executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_UNIT,
                taskQueue,
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // With an unbounded queue, rejection comes from a shut-down executor; the
                        // task is then only logged and never runs.
                        UiUtils.logLn("PG: DBThread: rejectedExecution: ");
                    }
                });

        // The avatar drawable covers loading, empty and failed URLs, and loaded images are kept in
        // memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    public static CollageLoader getInstance() {
        if (instance == null) {
            synchronized (CollageLoader.class) {
                if (instance == null) {
                    instance = new CollageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once for a null view or null ids; an empty id array still proceeds, giving a key
     * built from the current user id alone.
     */
    public void displayCollage(String defaultCollageUrl, ImageView imageView, int... userIds) {
        if (userIds == null || imageView == null)
            return;
        String key;
        synchronized (this) {
            // For current user "7" and ids 3, 5 the hashed text is "7,3,5"; ids 5, 3 give a
            // different key and file.
            key = buildCacheKey(userIds);
        }
        File localFile = new File(new File(CommonUtils.getImageFileDirPath()), key);

        // Recorded before the task is queued so the task's check on the main thread matches; a
        // later call on the same view with other ids replaces the key and makes this task's result
        // ignored.
        viewKeys.put(imageView, key);
        CollageImage task = new CollageImage(localFile, key, imageView, userIds);
        CollageTask loader = new CollageTask(task);
        executor.execute(loader);
        // When a file already exists the fallback is skipped, because the task posts that file as
        // soon as it runs.
        if (!localFile.exists()) {
            ImageLoader.getInstance().displayImage(defaultCollageUrl, imageView, displayOptions);
        }
    }

    /**
     * Carries what a task needs: the output file path, the key, the ids and a weak reference to
     * the target view.
     */
    static public class CollageImage {
        private String localPath;
        /**
         * Weak, so a queued task does not keep a discarded view alive; a cleared reference just
         * skips the display.
         */
        private WeakReference<ImageView> imageViewRef;
        private int []userIds;
        private String id;

        public CollageImage(File localFile, String id, ImageView imageView, int []userIds){
            this.localPath = localFile.getAbsolutePath();
            this.userIds = userIds;
            this.id = id;
            imageViewRef = new WeakReference<>(imageView);
        }

        public String getLocalPath() {
            return localPath;
        }

        public int[] getUserIds() {
            return userIds;
        }

        /**
         * Decimal strings are needed because the DAO's UserId "in" condition is given string
         * values.
         */
        public String[] getUserIdStrings() {
            String[] userIdStrings = new String[userIds.length];
            for (int i = 0; i < userIds.length; i ++){
                userIdStrings[i] = "" + userIds[i];
            }
            return userIdStrings;

        }

        public String getId() {
            return id;
        }

        public WeakReference<ImageView> getImageViewRef() {
            return imageViewRef;
        }

        @Override
        public String toString() {
            return "CollargeImage{" +
                    "localPath='" + localPath + '\'' +
                    ", userIds=" + Arrays.toString(userIds) +
                    ", id='" + id + '\'' +
                    ", imageViewReference=" + imageViewRef.get() +
                    '}';
        }
    }

    /**
     * One queued collage build; its priority is its creation time in milliseconds.
     */
    static public class CollageTask implements Comparable, Runnable {
        private long priority = 0;
        private String id;
        CollageImage image;

        @Override
        public int compareTo(Object another) {
            return comparePriority((CollageTask) another);
        }

        public CollageTask(CollageImage image) {
            this.image = image;
            this.priority = System.currentTimeMillis();
            this.id = image.getId();
        }

        public long getPriority() {
            return priority;
        }

        public String getId() {
            return id;
        }

        /**
         * Arguments are reversed, so a newer task (priority 2000) compares below an older one
         * (1000) and leaves the queue first; equal timestamps compare as equal.
         */
        public int comparePriority(CollageTask other) {
            Long a = new Long(this.getPriority());
            Long b = new Long(other.getPriority());
            return b.compareTo(a);
        }

        @Override
        public String toString() {
            return "Collorage{" +
                    "priority=" + priority +
                    ", id='" + id + '\'' +
                    ", image=" + image +
                    '}';
        }

        /**
         * Queries contacts whose user id is among the requested ids and whose owner is the current
         * user, and returns up to six URLs: the user's own picture first, then up to five contact
         * avatars.
         */
        private List<String> loadUserAvatars() {
            final List<UserContact> userContacts = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao()
                    .queryBuilder().where(
                            UserContactDao.Properties.UserId.in(image.getUserIdStrings()),
                            UserContactDao.Properties.ContactOwner.eq(
                                    String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())
                            ))
                    .list();
            // Keyed by user id, so duplicate rows for one user keep only the last URL seen.
            Map<Object, String> avatars = new HashMap<>();
            int i = 0;
            for (UserContact item : userContacts) {
                avatars.put(item.getUserId(), item.getUrl1());
                // Counts rows read, not distinct users, so five rows with one duplicate give only
                // four avatars.
                i++;
                // At most five contacts
                if (i == 5)
                    break;
            }

            // HashMap order is not defined, so the order of contacts across cells is not fixed.
            final List<String> collageUrls = new ArrayList<>(avatars.values());
            if (!collageUrls.isEmpty()) {
                // The current user's own picture goes first
                collageUrls.add(0, OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl());
            }
            return collageUrls;
        }

        @Override
        public void run() {
            OutputStream fOut = null;
            File file = new File(image.getLocalPath());
            // A file from an earlier run is shown right away, before any wait or rebuild.
            if (file.exists()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageView = image.getImageViewRef().get();
                        // Runs on the main thread; the view is set only if it still exists and its
                        // current key is this task's key.
                        if (imageView != null && image.getId().equals(viewKeys.get(imageView))) {
                            imageView.setImageURI(Uri.fromFile(new File(image.getLocalPath())));
                        }
                    }
                });
            }
            // Wait while another task is building the same collage
            int attempts = 10;
            // Polls every second; with attempts starting at 10 the loop checks up to 11 times, so
            // it waits at most about 11 seconds before going on anyway.
            boolean isThere = false;
            do {
                synchronized (activeIds) {
                    isThere = activeIds.contains(id);
                }

                if (isThere) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (--attempts >= 0 && isThere);

            // 1000 * 60 * 60 * 1 is 3,600,000 ms, so a file modified within the last hour is
            // reused and anything older is rebuilt.
            if (file.exists() && System.currentTimeMillis() - file.lastModified() <= 1000 * 60 * 60 * 1) {
                UiUtils.logLn("PM : 3424 : id=" + id + ", Already have ");

            } else {

                synchronized (activeIds) {
                    // Marks the key as in progress so other tasks for it wait in the loop above.
                    activeIds.add(id);
                }
                UiUtils.logLn("PM : 3424 : id=" + id + ", Start ");

                try {
                    List<String> collageUrls = loadUserAvatars();

                    // With no matching contacts nothing is drawn or written, and an older file, if
                    // any, stays in place.
                    if (!collageUrls.isEmpty()) {

                        Bitmap canvasBitmap = Bitmap.createBitmap(COLLAGE_SIZE, COLLAGE_SIZE, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(canvasBitmap);
                        canvas.drawColor(Color.WHITE);

                        final int imageCount = collageUrls.size();
                        // Resolves to CollageTask's own layoutRects, whose cells touch with no
                        // gap.
                        List<Rect> layoutRects = layoutRects(imageCount);
                        for (int i = 0; i < imageCount; i++) {
                            final String imageUrl = collageUrls.get(i);
                            // Blocking load on this worker thread; a null bitmap leaves its cell
                            // white.
                            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl, displayOptions);
                            if (bitmap != null) {
                                Rect rect = layoutRects.get(i);
                                // Turns the cell into a centered crop of the source bitmap with
                                // the cell's aspect ratio, which drawBitmap then scales into the
                                // cell.
                                rect = fitRect(rect, bitmap.getWidth(), bitmap.getHeight());
                                canvas.drawBitmap(bitmap, rect, layoutRects.get(i), null);
                            }
                        }

                        // Overwrites any older file with the new PNG.
                        fOut = new FileOutputStream(file);
                        canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    }
                    UiUtils.logLn("PM : 3424 : id=" + id + ", Complited ");
                } catch (Exception e) {
                    UiUtils.logLn("PM : 3424 : id=" + id + ", Error " + e.getMessage());
                    // Any failure deletes the file, so a partly written or old collage is not
                    // shown later.
                    file.delete();
                } finally {
                    try {
                        if (fOut != null) {
                            fOut.close();
                        }
                    } catch (IOException e) {
                    }
                }

                synchronized (activeIds) {
                    // Reached after both success and failure, so waiting tasks are released.
                    activeIds.remove(id);
                }

            }
            // Posts the file found after building or reusing, under the same key check as above.
            if (file.exists()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageView = image.getImageViewRef().get();
                        if (imageView != null && image.getId().equals(viewKeys.get(imageView))) {
                            imageView.setImageURI(Uri.fromFile(new File(image.getLocalPath())));
                        }
                    }
                });
            }
        }

        /**
         * Returns a centered source rectangle no larger than about 70.7% of the bitmap's width and
         * height, shaped like the cell. For a 200x100 bitmap and a 105x210 cell: rectRatio 2, finH
         * 70.71, finW 141.42; cellRatio 0.5 is not above 2, so finW becomes 35.36, giving (82, 14,
         * 117, 84).
         */
        public Rect fitRect(Rect dstRect, float w, float h) {
            float finW = 0;
            float finH = 0;
            final float k = 0.7071f;// Math.sqrt(2) / 2;
            float rectRatio = w / h;
            float cellRatio = (float) dstRect.width() / (float) dstRect.height();

            if (rectRatio < 1) {
                finW = w * k;
                finH = finW / rectRatio;
            } else if (rectRatio >= 1) {
                finH = h * k;
                finW = finH * rectRatio;
            }
            if (cellRatio > rectRatio) {
                finH = finW / cellRatio;
            } else {
                finW = finH * cellRatio;
            }

            Rect res = new Rect();
            res.left = (int) ((w - finW) / 2);
            res.right = (int) (finW + res.left);
            res.top = (int) ((h - finH) / 2);
            res.bottom = (int) (finH + res.top);
            return res;
        }

        /**
         * Splits the 210-pixel square into count cells with no gaps, in reading order; counts
         * outside 1 to 6 give an empty list, so callers must pass at most six.
         */
        public List<Rect> layoutRects(int count) {
            final int D2 = CELL_SIZE / 2;
            Rect square1 = null;
            Rect square2 = null;
            Rect square3 = null;
            Rect square4 = null;
            Rect square5 = null;
            Rect square6 = null;
            List<Rect> rects = new ArrayList<>();
            if (count == 1) {
                square1 = new Rect(0, 0, CELL_SIZE, CELL_SIZE);
            } else if (count == 2) {
                square1 = new Rect(0, 0, D2, CELL_SIZE);
                square2 = new Rect(D2, 0, CELL_SIZE, CELL_SIZE);
            } else if (count == 3) {
                square1 = new Rect(0, 0, D2, CELL_SIZE);
                square2 = new Rect(D2, 0, CELL_SIZE, D2);
                square3 = new Rect(D2, D2, CELL_SIZE, CELL_SIZE);
            } else if (count == 4) {
                square1 = new Rect(0, 0, D2, D2);
                square2 = new Rect(D2, 0, CELL_SIZE, D2);
                square3 = new Rect(0, D2, D2, CELL_SIZE);
                square4 = new Rect(D2, D2, CELL_SIZE, CELL_SIZE);
            } else if (count == 5) {
                // third is 70, so count 5 gives one full-height left column of width 70 and a 2x2
                // block of 70x105 cells to its right.
                int third = CELL_SIZE / 3;
                square1 = new Rect(0, 0, CELL_SIZE - 2 * third, CELL_SIZE);
                square2 = new Rect(CELL_SIZE - 2 * third, 0, CELL_SIZE - third, D2);

                square3 = new Rect(CELL_SIZE - third, 0, CELL_SIZE, D2);
                square4 = new Rect(CELL_SIZE - 2 * third, D2, CELL_SIZE - third, CELL_SIZE);
                square5 = new Rect(CELL_SIZE - third, D2, CELL_SIZE, CELL_SIZE);
            } else if (count == 6) {
                int third = CELL_SIZE / 3;
                square1 = new Rect(0, 0, CELL_SIZE - 2 * third, D2);
                square2 = new Rect(CELL_SIZE - 2 * third, 0, CELL_SIZE - third, D2);
                square3 = new Rect(CELL_SIZE - third, 0, CELL_SIZE, D2);

                square4 = new Rect(0, D2, CELL_SIZE - 2 * third, CELL_SIZE);
                square5 = new Rect(CELL_SIZE - 2 * third, D2, CELL_SIZE - third, CELL_SIZE);
                square6 = new Rect(CELL_SIZE - third, D2, CELL_SIZE, CELL_SIZE);
            }

            if (square1 != null) rects.add(square1);
            if (square2 != null) rects.add(square2);
            if (square3 != null) rects.add(square3);
            if (square4 != null) rects.add(square4);
            if (square5 != null) rects.add(square5);
            if (square6 != null) rects.add(square6);
            return rects;
        }
    }

    /**
     * Returns the MD5 of the text's default-charset bytes as 32 lowercase hex digits, or the input
     * unchanged if MD5 is not available.
     */
    public String md5(String val) {
        MessageDigest m = null;
        try {
             m = MessageDigest.getInstance("MD5");

            byte[] hash = m.digest(val.getBytes());

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking then OR-ing 0x100 forces three hex digits, and substring keeps the last
                // two; byte 0x0a becomes "10a" and then "0a".
                String hex = Integer.toHexString(0xff & hash[i] | 0x100).substring(1, 3);
                hexString.append(hex);
            }
            val = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return val;
    }

    /**
     * The ids are appended as decimal digits, in the given order and each after a comma, and the
     * result is hashed. The hash also serves as the file name.
     */
    private String buildCacheKey(int... userIds) {
        // Starts from the current user id, so the same ids give different files for different
        // signed-in users.
        final StringBuilder key = new StringBuilder(CommonUtils.getCurrentUserId());
        for (int i = 0; i < userIds.length; i++){
            key.append(',').append(userIds[i]);
        }
        return md5(key.toString());
    }

    /**
     * Same crop computation as CollageTask.fitRect, usable without a task instance.
     */
    public static Rect fitRect(Rect dstRect, float w, float h) {
        float finW = 0;
        float finH = 0;
        final float k = 0.7071f;// Math.sqrt(2) / 2;
        float rectRatio = w / h;
        float cellRatio = (float) dstRect.width() / (float) dstRect.height();

        if (rectRatio < 1) {
            finW = w * k;
            finH = finW / rectRatio;
        } else if (rectRatio >= 1) {
            finH = h * k;
            finW = finH * rectRatio;
        }
        if (cellRatio > rectRatio) {
            finH = finW / cellRatio;
        } else {
            finW = finH * cellRatio;
        }

        Rect res = new Rect();
        res.left = (int) ((w - finW) / 2);
        res.right = (int) (finW + res.left);
        res.top = (int) ((h - finH) / 2);
        res.bottom = (int) (finH + res.top);
        return res;
    }

    // Cells of this layout are separated by a small gap
    public static List<Rect> layoutRects(int count) {
        // Same cell order as CollageTask.layoutRects but with gaps: for two to four images cells
        // end at 104 and restart at 106, and counts outside 1 to 6 give an empty list.
        Rect square1 = null;
        Rect square2 = null;
        Rect square3 = null;
        Rect square4 = null;
        Rect square5 = null;
        Rect square6 = null;
        List<Rect> rects = new ArrayList<>();
        if (count == 1) {
            square1 = new Rect(0, 0, CELL_SIZE, CELL_SIZE);
        } else if (count == 2) {
            square1 = new Rect(0, 0, 104, CELL_SIZE);
            square2 = new Rect(106, 0, CELL_SIZE, CELL_SIZE);
        } else if (count == 3) {
            square1 = new Rect(0, 0, 104, CELL_SIZE);
            square2 = new Rect(106, 0, CELL_SIZE, 104);
            square3 = new Rect(106, 106, CELL_SIZE, CELL_SIZE);
        } else if (count == 4) {
            square1 = new Rect(0, 0, 104, 104);
            square2 = new Rect(106, 0, CELL_SIZE, 104);
            square3 = new Rect(0, 106, 104, CELL_SIZE);
            square4 = new Rect(106, 106, CELL_SIZE, CELL_SIZE);
        } else if (count == 5) {
            // Three columns 0-69, 70-139 and 140-210; the right two are split into rows 0-104 and
            // 105-210.
            square1 = new Rect(0, 0, 69, CELL_SIZE);
            square2 = new Rect(70, 0, 139, 104);

            square3 = new Rect(140, 0, CELL_SIZE, 104);
            square4 = new Rect(70, 105, 139, CELL_SIZE);
            square5 = new Rect(140, 105, CELL_SIZE, CELL_SIZE);
        } else if (count == 6) {
            square1 = new Rect(0, 0, 69, 104);
            square2 = new Rect(70, 0, 139, 104);
            square3 = new Rect(140, 0, CELL_SIZE, 104);

            square4 = new Rect(0, 106, 69, CELL_SIZE);
            square5 = new Rect(70, 106, 139, CELL_SIZE);
            square6 = new Rect(140, 106, CELL_SIZE, CELL_SIZE);
        }

        if (square1 != null) rects.add(square1);
        if (square2 != null) rects.add(square2);
        if (square3 != null) rects.add(square3);
        if (square4 != null) rects.add(square4);
        if (square5 != null) rects.add(square5);
        if (square6 != null) rects.add(square6);
        return rects;
    }


}
