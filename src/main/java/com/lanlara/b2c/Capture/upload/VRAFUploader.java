package com.lanlara.b2c.Capture.upload;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Uploads a file to the server in chunks.
 */

public class VRAFUploader {

    private VRAFUploaderListener mListener;

    private String mServer;
    private String mAuthCode;
    private String mVideoCode;
    private int mTotalChunks;
    private volatile int mCompletedChunks;

    // list to keep track of the failed chunks
    private List<Integer> retryChunks = Collections.synchronizedList(new ArrayList<Integer>());

    private float mTimeRemaining;

    private Handler mHandler;

    private boolean mInterrupted;

    private boolean haveSentEnd;

    // Chunks that are uploading or not yet contiguous with the last complete one, sorted by index.
    private ArrayList<ChunkStatus> mChunksInProgress = new ArrayList<ChunkStatus>();

    /**
     * This is the upper bound on simultaneous chunk uploads enforced through ThreadCounter.
     */
    public final static int MAX_CONCURRENT_CHUNKS = 5;

    public final static int DEFAULT_CHUNK_SIZE = 1024 * 100; // 100Kb

    /**
     * This matches only lowercase hex-style GUIDs in 8-4-4-4-12 form. Uppercase letters fail the
     * match.
     */
    private final Pattern mGUIDPattern = Pattern.compile("[a-z0-9]{8}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{12}");

    private int mLastCompleteChunk;

    public interface VRAFUploaderListener {

        public void onUploadProgress(float progress, String timeRemaining, int lastCompleteChunk, String videoCode);

        public void onUploadSuccess() throws UnsupportedEncodingException;

        public void onUploadFail(String msg);

        public void onUploadCancelled();

        public void onUploadResetUpload();

    }


    /**
     * A class that will block threads while the given number of concurrent threads is reached
     */
    private class ThreadCounter {

        private int mConcurrentCount = 0;

        public ThreadCounter() {
        }

        public void increment() {
            synchronized (this) {
                mConcurrentCount++;
                this.notifyAll();
            }
        }

        public void decrement() {
            synchronized (this) {
                mConcurrentCount--;
                this.notifyAll();
            }
        }

        /**
         * The wait repeats until a slot frees. An interrupt reports a failure to the listener but
         * does not leave the loop.
         */
        public void waitForFreeThread(int maxThreads) {
            synchronized (this) {
                while (mConcurrentCount >= maxThreads) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        mListener.onUploadFail("Thread Limit Reached.");
                    }
                }
            }
        }
    }

    ThreadCounter mThreadCounter = new ThreadCounter();

    public VRAFUploader(String urlBase) {
        mServer = urlBase;
    }

    /**
     * This returns the response body only on HTTP 200. Any exception or other status yields null.
     */
    private static String formStringPost(String url, String request) {
        try {
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");

            byte[] reqBytes = request.getBytes("UTF-8");
            OutputStream reqOS = conn.getOutputStream();
            reqOS.write(reqBytes);
            reqOS.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == 200)
                return readStream(conn.getInputStream());
        } catch (Exception e) {
        }

        return null;
    }


    /**
     * As with formStringPost, this returns null on any exception or non-200 status, and callers
     * treat that as failure.
     */
    private static String multipost(String url, MultipartEntity entity) {
        try {
            URL obj = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.addRequestProperty("Content-length", entity.getContentLength() + "");
            conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

            OutputStream os = conn.getOutputStream();
            entity.writeTo(conn.getOutputStream());
            os.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == 200)
                return readStream(conn.getInputStream());
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Lines are joined with no separator, so a multi-line reply becomes one string. This lets
     * plain replies like "SUCCESS" be compared directly.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader rd = null;

        try {
            rd = new BufferedReader(new InputStreamReader(is));
            String line = "";

            while ((line = rd.readLine()) != null)
                sb.append(line);
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public void updateProgress(float timeForChunk) throws UnsupportedEncodingException {

        String timeRemaining = "Estimating time remaining";

        // smooth out the reporting
        if (timeForChunk != -1 && mTimeRemaining != -1) {
            // Exponential smoothing with factor 0.1 moves the estimate a tenth of the way toward
            // (chunks left × time for this chunk). For example, with 10 chunks left at 2 s each
            // the target is 20; a current estimate of 30 becomes 30 + 0.1 × (20 − 30) = 29.
            mTimeRemaining += 0.1 * ((mTotalChunks - mCompletedChunks) * timeForChunk - mTimeRemaining);

            if (mTimeRemaining < 60) {
                timeRemaining = (int) mTimeRemaining + " second";
                if ((int) mTimeRemaining != 1)
                    timeRemaining += "s";
                timeRemaining += " remaining";
            } else if (mTimeRemaining < 3600) {
                int minutes = (int) (mTimeRemaining / 60.0);
                timeRemaining = minutes + " minute";
                if (minutes != 1)
                    timeRemaining += "s";
                timeRemaining += " remaining";
            } else {
                int hours = (int) (mTimeRemaining / 3600);
                timeRemaining = hours + " hour";
                if (hours != 1)
                    timeRemaining += "s";
                timeRemaining += " remaining";
            }
        } else {
            // The first real timing seeds the estimate. A value of −1 (passed on resume) keeps the
            // "Estimating" text until a chunk has actually been timed.
            mTimeRemaining = timeForChunk;
        }

        // Percent is completed over total chunks. For example, 3 of 12 gives 25.
        notifyListenersProgress((float) (mCompletedChunks * 100) / mTotalChunks, timeRemaining, mLastCompleteChunk);

        // check if we are done uploading
        if (!haveSentEnd && mCompletedChunks == mTotalChunks) {
            haveSentEnd = true;
            String res;

            try {
                res = callMethod("End2.ashx", "ac=" + mAuthCode + "&mc=" + mVideoCode);
            } catch (IOException e) {
                // If the connection craps out trying to end, just set a fail
                res = "FAIL";
            }

            if ("SUCCESS".equals(res)) {
                notifyListenersSuccess();
            } else {
                notifyListenersFail("Unable to complete upload");
                // TODO try to end one more time?
            }
        }
}

    public void stop() {

        // This only stops new chunks from being queued and makes finishing tasks skip their
        // bookkeeping. Uploads already running still complete.
        this.mInterrupted = true;

    }

    /**
     * Sends one chunk to Middle2.ashx on its own thread and records the result in the shared
     * progress state.
     */
    public class UploadChunkTask implements Runnable {
        byte[] mBuffer;
        private int mChunkNumber;
        private long mStartTime;

        public UploadChunkTask(byte[] buffer, int num, int chunkNumber) {
            // This copies the data because the reader loop reuses one buffer for every chunk. It
            // may overwrite that buffer as soon as this task is created.
            mBuffer = new byte[num];
            System.arraycopy(buffer, 0, mBuffer, 0, num);
            mChunkNumber = chunkNumber;
        }

        public void finishedChunkTask(String res, int chunkNumber) throws UnsupportedEncodingException {
            // The slot is released before the interrupt check so that the reader loop blocked in
            // waitForFreeThread always wakes up, even after stop().
            mThreadCounter.decrement();
            if (mInterrupted)
                return;


            // examine the result.
            if ("SUCCESS".equals(res)) {
                // success
                synchronized (mChunksInProgress) {
                    // The list is sorted by index, so scanning from the front finds the longest
                    // run of finished chunks. For example, with [3, 4, 5] in progress, finishing 4
                    // changes nothing because 3 is still open. Finishing 3 afterwards makes 4 the
                    // last complete chunk and removes 3 and 4.
                    int newLastCompleteIndex = -1;
                    int indexToRemove = -1;

                    boolean isContiguous = true;

                    for (int i = 0; i < mChunksInProgress.size(); ++i) {
                        ChunkStatus chunkStatus = mChunksInProgress.get(i);

                        if (chunkStatus.getIndex() == chunkNumber) {
                            chunkStatus.setIsComplete(true);
                        }

                        // Once an incomplete chunk is seen, isContiguous stays false for the rest
                        // of the scan. Later finished chunks are kept in the list until the gap
                        // closes.
                        if (!chunkStatus.isComplete()) {
                            // This chunk hasn't completed, so stop looking for the latest done one.
                            isContiguous = false;
                        }

                        if (isContiguous) {
                            // up to this chunk is done
                            newLastCompleteIndex = chunkStatus.getIndex();
                            indexToRemove = i;
                        }
                    }

                    // If we are contiguous with the last complete one, remove all
                    // those chunks. We are done with them.
                    if (newLastCompleteIndex > mLastCompleteChunk) {
                        mLastCompleteChunk = newLastCompleteIndex;
                        for (int i = indexToRemove; i >= 0; --i) {
                            mChunksInProgress.remove(i);
                        }
                    }

                    // Counted under the lock, as chunks finish on several threads at once.
                    mCompletedChunks++;
                }

                long timeDiff = System.currentTimeMillis() - mStartTime;

                // Integer division gives whole seconds, so 2500 ms counts as 2 and anything under
                // 1000 ms counts as 0.
                updateProgress(timeDiff / 1000);
            } else {
                // failed
                retryChunks.add(mChunkNumber);
            }
        }

        /**
         * This registers the chunk as in progress and keeps the list sorted by index, which the
         * contiguity scan in finishedChunkTask depends on. The reader loop has already counted it
         * as running.
         */
        public void startChunkTask(int chunkNumber) {
            mStartTime = System.currentTimeMillis();

            synchronized (mChunksInProgress) {
                mChunksInProgress.add(new ChunkStatus(chunkNumber));

                // Sort in increasing order.
                Collections.sort(mChunksInProgress, new Comparator<ChunkStatus>() {
                    public int compare(ChunkStatus objA, ChunkStatus objB) {
                        if (objA.getIndex() < objB.getIndex())
                            return -1;
                        if (objA.getIndex() > objB.getIndex())
                            return 1;
                        return 0;
                    }
                });
            }
        }

        @Override
        public void run() {
            // res stays null if the POST fails, and finishedChunkTask then queues the chunk for
            // retry.
            String res = null;
            startChunkTask(mChunkNumber);
            try {

                MultipartEntity entity = new MultipartEntity();

                entity.addPart(new FormBodyPart("ac", new StringBody(mAuthCode)));
                entity.addPart(new FormBodyPart("mc", new StringBody(mVideoCode)));
                entity.addPart(new FormBodyPart("in", new StringBody(mChunkNumber + "")));
                entity.addPart(new FormBodyPart("md", new ByteArrayBody(mBuffer, "file")));

                // A chunk counts as done only if the server replies exactly "SUCCESS".
                res = multipost(mServer + "/Middle2.ashx", entity);
            } catch (UnsupportedEncodingException e) {
                res = e.getLocalizedMessage();
                mListener.onUploadFail(res);
            }
            try {
                finishedChunkTask(res, mChunkNumber);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Make a call to the server's function on the server
     *
     * @param method The method to call
     * @param entity The POST body to send along with the request
     * @return A string containing the server's response
     * @throws IOException
     */
    public String callMethod(String method, MultipartEntity entity) throws IOException {
        return multipost(mServer + "/" + method, entity);
    }

    /**
     * Make a call to the server's function on the server
     *
     * @param method The method to call
     * @param req    The POST body to send along with the request
     * @return A string containing the server's response
     * @throws IOException
     */
    public String callMethod(String method, String req) throws IOException {
        return formStringPost(mServer + "/" + method, req);
    }

    /**
     * Uploads a file to the server asynchronously.
     *
     * @param username   The name of the user
     * @param password   The password of the user
     * @param filename   Name of the file to upload
     * @param startQuery The query string to send to Start.ashx
     * @param videoCode  Video code to upload to (if null, a new video will be created)
     * @param chunkSize  The size of the chunks
     */
    public void uploadFile(final String username, final String password, final String filename, final String startQuery, String videoCode, final int chunkSize, int lastComplete) {
        // Handler() binds to the calling thread's looper. uploadFile must therefore be called on a
        // looper thread, and all listener callbacks are posted back to that thread.
        mHandler = new Handler();
        mLastCompleteChunk = lastComplete;
        mVideoCode = videoCode;
        haveSentEnd = false;


        // −1 marks "no timing yet" for updateProgress.
        mTimeRemaining = -1;

        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] buffer;
                    FileInputStream fs;

                    File file = new File(filename);

                    // get the length
                    long totalLength = file.length();

                    // stop if we can't find it for some reason
                    if (totalLength == 0)
                        throw new VRAFUploadException("File not found");

                    // how many chunks? A partly filled last chunk counts, an empty one doesn't.
                    mTotalChunks = (int) ((totalLength + chunkSize - 1) / chunkSize);

                    // start after the last complete chunk
                    int chunkNumber = mLastCompleteChunk + 1;

                    // Chunks 0..mLastCompleteChunk are already on the server, so they count as
                    // completed for progress.
                    mCompletedChunks = chunkNumber;

                    // Reset upload if last chunk was the final chunk.
                    if (chunkNumber >= mTotalChunks) {
                        notifyListenersResetUpload();
                        mVideoCode = null;

                        // start completely over again.
                        mLastCompleteChunk = -1;
                        chunkNumber = 0;
                        mCompletedChunks = 0;
                    }

                    // Using the previous video, initialize the progress
                    if (chunkNumber > 0) {
                        updateProgress(-1);
                    }

                    // get auth code
                    mAuthCode = callMethod("LogIn.ashx", "u=" + URLEncoder.encode(username, "UTF-8") + "&p=PASSWORD_PREFIX" + URLEncoder.encode(password, "UTF-8"));

                    // check that it returned something that looks like ac
                    // (sometimes the log in fails)
                    if (!isValidGUID(mAuthCode)) {
                        mAuthCode = callMethod("LogIn.ashx", "u=" + URLEncoder.encode(username, "UTF-8") + "&p=PASSWORD_PREFIX" + URLEncoder.encode(password, "UTF-8"));

                        if (!isValidGUID(mAuthCode))
                            throw new VRAFUploadException("Invalid username or password");
                    }

                    // check to see if we should upload to an existing video
                    // otherwise create a new one
                    if (mVideoCode == null || !isValidGUID(mVideoCode)) {
                        mLastCompleteChunk = -1;
                        mVideoCode = callMethod("Start.ashx", startQuery + "&ac=" + mAuthCode);
                        if (!isValidGUID(mVideoCode))
                            throw new VRAFUploadException("Error starting upload");
                    }

                    // create the chunk sized buffer
                    buffer = new byte[chunkSize];

                    // start uploading; the loop stays until every chunk is complete, so a chunk
                    // that fails after the last new one went out is still sent again.
                    while ((chunkNumber < mTotalChunks || mCompletedChunks < mTotalChunks) && !mInterrupted) {
                        // This blocks while MAX_CONCURRENT_CHUNKS uploads are counted as running,
                        // or, with nothing left to send, while any is. The count is raised here
                        // before each chunk's thread starts and lowered in finishedChunkTask.
                        mThreadCounter.waitForFreeThread(chunkNumber < mTotalChunks || !retryChunks.isEmpty() ? MAX_CONCURRENT_CHUNKS : 1);
                        if (chunkNumber >= mTotalChunks && retryChunks.isEmpty())
                            continue;

                        // get a new file stream
                        fs = new FileInputStream(filename);

                        int readLength = 0;

                        // Failed chunks are resent before any new chunk. chunkNumber does not
                        // advance on a retry, so the loop runs until both retries and new chunks
                        // are sent.
                        if (retryChunks.isEmpty()) {
                            // get the chunk
                            readLength = chunkSize;
                            fs.skip((long) chunkSize * chunkNumber);
                            readLength = fs.read(buffer);

                            // if the read length was -1, we couldn't read the file
                            if (readLength == -1)
                                throw new VRAFUploadException("Error reading file");

                            // upload the chunk to the server
                            mThreadCounter.increment();
                            new Thread(new UploadChunkTask(buffer, readLength, chunkNumber)).start();
                            chunkNumber++;
                        } else {
                            // first item in the list
                            int retryChunkIndex = retryChunks.get(0);

                            // remove it from the list
                            retryChunks.remove(0);

                            // get the chunk
                            fs.skip((long) chunkSize * retryChunkIndex);
                            readLength = fs.read(buffer);

                            // if the read length was -1, we couldn't read the file
                            if (readLength == -1)
                                throw new VRAFUploadException("Error reading file");

                            // upload the chunk to the server
                            mThreadCounter.increment();
                            new Thread(new UploadChunkTask(buffer, readLength, retryChunkIndex)).start();
                        }
                        fs.close();
                    }
                } catch (ClientProtocolException e) {
                    notifyListenersFail(e.getLocalizedMessage());
                } catch (IOException e) {
                    notifyListenersFail(e.getLocalizedMessage());
                } catch (VRAFUploadException e) {
                    notifyListenersFail(e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * A null value counts as invalid, so a failed HTTP call (null response) is caught by the same
     * check.
     */
    private boolean isValidGUID(CharSequence s) {
        if (s == null)
            return false;

        Matcher m = mGUIDPattern.matcher(s);
        return m.matches();
    }

    /**
     * The next chunk to be uploaded has been reset to zero. Upload progress was cleared.
     */
    private void notifyListenersResetUpload() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onUploadResetUpload();
            }
        });
    }

    /**
     * Notify the listeners that the upload progress has changed.
     *
     * @param percentComplete The current upload progress
     */
    private void notifyListenersProgress(final float percentComplete, final String timeRemaining, final int lastCompleteChunk) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onUploadProgress(percentComplete, timeRemaining, lastCompleteChunk, mVideoCode);
            }
        });
    }

    /**
     * Notify the listeners that the upload failed.
     *
     * @param msg Error message
     */
    private void notifyListenersFail(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onUploadFail(msg);
            }
        });
    }

    /**
     * Notify the listener that the upload completed successfully.
     */
    private void notifyListenersSuccess() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mListener.onUploadSuccess();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set an upload listener
     *
     * @param l The listener
     */
    public void setListener(VRAFUploaderListener l) {
        mListener = l;
    }

    /**
     * Tracks one chunk between its start and the point where it becomes part of the contiguous
     * completed prefix.
     */
    private class ChunkStatus {
        private int mIndex;
        private boolean mIsComplete;

        public int getIndex() {
            return mIndex;
        }

        public boolean isComplete() {
            return mIsComplete;
        }

        public void setIsComplete(boolean isComplete) {
            this.mIsComplete = isComplete;
        }

        public ChunkStatus(int index) {
            mIndex = index;
            mIsComplete = false;
        }

        @Override
        public String toString() {
            return "[" + mIndex + " " + (mIsComplete ? "complete" : "in progress") + "]";
        }
    }
}
