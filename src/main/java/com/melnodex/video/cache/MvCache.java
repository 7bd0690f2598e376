/*
 * requestUrl picks the play source and, when the video is not cached, starts a CacheJob; the job
 * runs on one worker thread, resumes from the part file's length with an HTTP Range request and
 * reports start, progress and the finished path. The job field is the only state shared between
 * callers and the worker; it holds the newest job, and release cancels by flag, so a stopped job
 * exits after its current chunk. Every start goes through startCaching, which releases first, so
 * only one job is current.
 */
package com.melnodex.video.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.melnodex.base.log.AppLog;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.listener.MvCacheListener;
import com.melnodex.video.messagemgr.MessageCenter;
import com.melnodex.video.messagemgr.MessageID;
import com.melnodex.video.storage.DirManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one file per video and quality in DirManager.MV_CACHE. A video with no complete file is
 * played from its address while one background job copies it to "rid.quality.part", renamed to
 * "rid.quality" when complete. Observers hear through MessageCenter.
 */
public class MvCache {
    /**
     * Passed to onError when a video has no address to play or cache from.
     */
    public static final int ERROR_NO_URL = -1;

    /**
     * One thread runs jobs in order; a new job waits until a cancelled one has returned, so two
     * jobs never write at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Each method reads it once into a local, so a concurrent release setting it to null cannot
     * change it between the check and the use.
     */
    private volatile CacheJob job;

    public void init() {
        // Only asks DirManager for the cache folder; the returned File is not kept.
        DirManager.getDir(DirManager.MV_CACHE);
    }

    /**
     * Tells the observers where to play the video from: its complete cache file, else its address
     * (and caching starts), else an error.
     */
    public void requestUrl(final VideoBean bean, String quality) {
        // e.g. rid 42 in quality "hd" is cached as 42.hd, written first as 42.hd.part.
        final File done = cacheFile(bean, quality);
        if (done.isFile()) {
            notifyListeners(new MessageCenter.Caller<MvCacheListener>() {
                @Override
                public void call(MvCacheListener listener) {
                    listener.onGetMVPlayerCacheFile(Uri.fromFile(done), true);
                }
            });
            return;
        }
        // A null or empty address can be neither played nor cached.
        if (TextUtils.isEmpty(bean.getUrl())) {
            notifyListeners(new MessageCenter.Caller<MvCacheListener>() {
                @Override
                public void call(MvCacheListener listener) {
                    listener.onError(ERROR_NO_URL);
                }
            });
            return;
        }
        // Caching starts before the observers are given the address.
        startCaching(bean, quality);
        notifyListeners(new MessageCenter.Caller<MvCacheListener>() {
            @Override
            public void call(MvCacheListener listener) {
                listener.onGetMVPlayerUrl(Uri.parse(bean.getUrl()));
            }
        });
    }

    /**
     * The complete cache file, else the part being written, else null.
     */
    public String getCacheFilePath(VideoBean bean, String quality) {
        if (bean == null) {
            return null;
        }
        File done = cacheFile(bean, quality);
        // The part path is returned while the file may still be growing, so its data can be
        // incomplete.
        if (done.isFile()) {
            return done.getPath();
        }
        File part = partFile(bean, quality);
        return part.isFile() ? part.getPath() : null;
    }

    public boolean isCaching() {
        // True only from a job's creation to the end of its run, whether it finished, failed or
        // was cancelled.
        CacheJob current = job;
        return current != null && !current.ended;
    }

    /**
     * Starts the current caching job again, going on from what the part file already holds.
     */
    public void restartCache() {
        // A released job is no longer in job, so after release there is nothing to restart.
        CacheJob current = job;
        if (current != null) {
            startCaching(current.bean, current.quality);
        }
    }

    /**
     * After a read error at position: starts over where the video can be played from, which the
     * observers hear as for requestUrl. False when the video has no address to recover from.
     */
    public boolean recoverFrom(final VideoBean bean, String quality, long position) {
        // position goes only into the log line; nothing seeks to it.
        if (bean == null || TextUtils.isEmpty(bean.getUrl())) {
            return false;
        }
        AppLog.d("MvCache", "recover " + bean.rid + " from " + position);
        // Observers first get the new source through requestUrl, then onRecovered.
        requestUrl(bean, quality);
        notifyListeners(new MessageCenter.Caller<MvCacheListener>() {
            @Override
            public void call(MvCacheListener listener) {
                listener.onRecovered(bean.rid);
            }
        });
        return true;
    }

    public void clearCache(VideoBean bean, String quality) {
        if (bean == null) {
            return;
        }
        CacheJob current = job;
        // Compares rid only, so a job for another quality of the same video is stopped too before
        // the files are deleted.
        if (current != null && current.bean.rid == bean.rid) {
            release();
        }
        // Deleting a file that does not exist just returns false, so both deletes run
        // unconditionally.
        cacheFile(bean, quality).delete();
        partFile(bean, quality).delete();
    }

    /**
     * Stops caching; the part file stays for a later job to go on from.
     */
    public void release() {
        CacheJob current = job;
        if (current != null) {
            // The worker checks the flag before connecting and before every read, so at most one
            // more chunk is written.
            current.cancelled = true;
        }
        job = null;
    }

    private void startCaching(VideoBean bean, String quality) {
        release();
        job = new CacheJob(bean, quality);
        worker.execute(job);
    }

    private static File cacheFile(VideoBean bean, String quality) {
        return new File(DirManager.getDir(DirManager.MV_CACHE), bean.rid + "." + quality);
    }

    private static File partFile(VideoBean bean, String quality) {
        return new File(DirManager.getDir(DirManager.MV_CACHE), bean.rid + "." + quality + ".part");
    }

    private static void notifyListeners(MessageCenter.Caller<MvCacheListener> caller) {
        MessageCenter.getInstance().notifyObservers(MessageID.OBSERVER_MVCACHE, caller);
    }

    private static class CacheJob implements Runnable {
        final VideoBean bean;
        final String quality;
        volatile boolean cancelled = false;
        volatile boolean ended = false;

        CacheJob(VideoBean bean, String quality) {
            this.bean = bean;
            this.quality = quality;
        }

        @Override
        public void run() {
            try {
                cache();
            } catch (Exception e) {
                AppLog.e("MvCache", "caching " + bean.rid + " stopped: " + e);
            } finally {
                // Set on every exit, so isCaching turns false after success, failure or
                // cancellation.
                ended = true;
            }
        }

        private void cache() throws Exception {
            // True when release came while this job still waited behind another.
            if (cancelled) {
                return;
            }
            File part = partFile(bean, quality);
            // length is 0 for a missing file, so a first run asks for the whole video.
            long have = part.length();
            HttpURLConnection conn = (HttpURLConnection) new URL(bean.getUrl()).openConnection();
            // Ten seconds each for connecting and for any single read without data.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (have > 0) {
                // e.g. with 1000 bytes kept the header is "bytes=1000-".
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            try {
                int code = conn.getResponseCode();
                // A 206 answer continues the part file; a 200 means the whole video is coming, and
                // the part file is rewritten from the start.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (code != HttpURLConnection.HTTP_OK && !append) {
                    throw new java.io.IOException("HTTP " + code);
                }
                // Called on the worker thread, only after the server accepted the request.
                notifyListeners(new MessageCenter.Caller<MvCacheListener>() {
                    @Override
                    public void call(MvCacheListener listener) {
                        listener.onCacheStart();
                    }
                });
                // e.g. 1000 bytes kept and a 206 with Content-Length 4000 give total 5000 and
                // written 1000; after 1500 more bytes progress is 2500 * 100 / 5000 = 50. An
                // unknown length (-1) on a 200 gives total -1 and progress 0.
                long total = append ? have + conn.getContentLength() : conn.getContentLength();
                long written = append ? have : 0;
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(part, append);
                try {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while (!cancelled && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        written += n;
                        // The product is taken in long, so large files don't overflow before the
                        // division.
                        final int percent = total > 0 ? (int) (written * 100 / total) : 0;
                        notifyListeners(new MessageCenter.Caller<MvCacheListener>() {
                            @Override
                            public void call(MvCacheListener listener) {
                                listener.onCacheProgress(percent);
                            }
                        });
                    }
                } finally {
                    out.close();
                }
                // A cancelled or short download keeps its part file for a later job to resume
                // from; an unknown length counts as complete once the stream ends.
                if (!cancelled && (total <= 0 || written >= total)) {
                    final File done = cacheFile(bean, quality);
                    // Observers hear onCachePath only when the rename succeeds; otherwise the part
                    // file stays.
                    if (part.renameTo(done)) {
                        notifyListeners(new MessageCenter.Caller<MvCacheListener>() {
                            @Override
                            public void call(MvCacheListener listener) {
                                listener.onCachePath(done.getPath());
                            }
                        });
                    }
                }
            } finally {
                conn.disconnect();
            }
        }
    }
}
