/*
 * Keeps the in-memory list of pending approval requests, mirrors it to a private file of
 * pipe-separated lines and publishes it through a LiveData. Construction loads the file, dropping
 * entries older than two minutes, and then rewrites the file with what survived. addRequest
 * rejects duplicate request ids, removes one entry of the same type, appends the new one and
 * schedules an ExpiryRunnable that calls removeRequest two minutes later. addRequest does not
 * write the file itself, so callers follow it with saveToFile. Every post hands observers the same
 * list object rather than a copy.
 */
package com.calsanix.quavevia.push;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ErrorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PendingRequestStore {
    /**
     * Created lazily by getInstance; the context passed on that first call is kept for all later
     * file access.
     */
    private static PendingRequestStore instance;
    private Context context;
    /**
     * Raw list of PendingRequest. Entries loaded from the file get no expiry timer; they pass only
     * the age check applied at load time.
     */
    private ArrayList pendingRequests = new ArrayList();
    private MutableLiveData pendingRequestsData;

    public PendingRequestStore(Context context) {
        this.context = context;
        pendingRequestsData = new MutableLiveData();
        loadFromFile();
        // Rewriting straight after loading leaves the file holding only the entries that passed
        // the age and format checks.
        saveToFile();
    }

    public static PendingRequestStore getInstance(Context context) {
        if (PendingRequestStore.instance == null)
            PendingRequestStore.instance = new PendingRequestStore(context);
        return PendingRequestStore.instance;
    }

    private synchronized void loadFromFile() {
        FileInputStream fis = null;
        try {
            File file = new File(this.context.getApplicationContext().getFilesDir() + "/pendingdata.data");
            fis = this.context.getApplicationContext().openFileInput("pendingdata.data");
            if (file.length() > 0L) {
                // The whole file is read with a single read call into a buffer sized from the file
                // length, then split into lines.
                byte[] fileBytes = new byte[(int) file.length()];
                fis.read(fileBytes);
                String content = new String(fileBytes);
                String[] lines = content.split(System.getProperty("line.separator"));
                if (lines.length > 0)
                    for (int i = 0; i < lines.length; i++) {
                        // The limit of -1 keeps trailing empty fields, so an empty account id
                        // still gives six fields. A name or id that contains a pipe gives more
                        // than six, and that line is skipped.
                        String[] fields = lines[i].split(Pattern.quote("|"), -1);
                        PendingRequest storedRequest;
                        if (fields.length == 6) {
                            try {
                                // Field order matches saveToFile: name, request id, notification
                                // id, timestamp, account id, type. For example n|r1|0|5000|a1|1
                                // restores a request of type 1. A non-number in field 2, 3 or 5,
                                // including the text null, throws, and the catch below skips the
                                // line.
                                storedRequest = new PendingRequest(fields[0], fields[1], Integer.parseInt(fields[2]), Long.parseLong(fields[3]));
                                storedRequest.setAccountId(fields[4]);
                                storedRequest.setType(Integer.parseInt(fields[5]));
                                long createdAt = Long.parseLong(fields[3]);
                                // Two minutes is 120000 ms. A request created 90000 ms ago is
                                // kept; one created 130000 ms ago is dropped.
                                long expiryMs = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.MINUTES);
                                // only keep requests younger than two minutes
                                if (new Date().getTime() - createdAt <= expiryMs) {
                                    this.pendingRequests.add(storedRequest);
                                    this.pendingRequestsData.postValue(this.pendingRequests);
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
            }
        } catch (FileNotFoundException ignored) {

        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Logger.log(Logger.WARNING, getClass(), ErrorUtil.stackTraceToString(unsupportedEncodingException));
        } catch (IOException iOException) {
            Logger.log(Logger.WARNING, getClass(), ErrorUtil.stackTraceToString(iOException));
        } finally {
            try {
                if (null != fis)
                    fis.close();
            } catch (IOException iOException) {
            }
        }
    }

    public synchronized int getPendingCount() {
        int i;
        // Returns 0 for a null list; both remove methods return early when this count is 0.
        if (this.pendingRequests == null) {
            i = 0;
        } else {
            i = this.pendingRequests.size();
        }
        return i;
    }

    public synchronized void addRequest(PendingRequest pendingRequest) {
        // Duplicates are judged by request id only; a duplicate changes nothing and gets no timer.
        if (!isDuplicate(pendingRequest)) {
            // Runs before the add, so the entry replaced is a stored one of the same type and
            // never the new request.
            removeMatchingType(pendingRequest);
            this.pendingRequests.add(pendingRequest);
            this.pendingRequestsData.postValue(this.pendingRequests);
            // The Handler is bound to the main looper, so the expiry runs on the main thread
            // 120000 ms later even when this is called from a worker thread. The runnable holds
            // this exact object because removeRequest matches with ArrayList.remove, and
            // PendingRequest shows no equals override.
            long l = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.MINUTES);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new ExpiryRunnable(this, pendingRequest), l);
        }
    }

    public synchronized void removeRequestById(String requestId) {
        int i = getPendingCount();
        if (i <= 0)
            return;
        // Stops at the first entry whose id matches; any later entry with the same id stays.
        Iterator requestIterator = this.pendingRequests.iterator();
        while (true) {
            if (!requestIterator.hasNext())
                break;
            PendingRequest storedRequest = (PendingRequest) requestIterator.next();
            if ((storedRequest != null) && (storedRequest.getRequestId().equals(requestId))) {
                requestIterator.remove();
                break;
            }
        }
        // The file is rewritten even when no entry matched.
        saveToFile();
        // Unlike the postValue used elsewhere, setValue must run on the main thread, so this
        // method may only be called there.
        this.pendingRequestsData.setValue(this.pendingRequests);
    }

    public MutableLiveData getPendingRequestsData() {
        return this.pendingRequestsData;
    }

    public synchronized boolean isDuplicate(PendingRequest pendingRequest) {
        if (this.pendingRequests != null && this.pendingRequests.size() > 0) {
            Iterator requestIterator = this.pendingRequests.iterator();
            while (true) {
                if (!requestIterator.hasNext()) {
                    // Posted only when the list is non-empty and no id matched; an empty list
                    // returns false without posting.
                    this.pendingRequestsData.postValue(this.pendingRequests);
                    return false;
                }
                PendingRequest storedRequest = (PendingRequest) requestIterator.next();
                // getRequestId never returns null, so this equals compares two strings.
                if (pendingRequest.getRequestId().equals(storedRequest.getRequestId()))
                    return true;
            }
        }
        return false;
    }

    public synchronized void saveToFile() {
        FileOutputStream fos = null;
        StringBuilder sb = new StringBuilder();
        // Builds the whole file text first. Each non-null entry becomes one line of six
        // pipe-separated fields, ending in the platform line separator.
        for (Object val : this.pendingRequests) {
            PendingRequest storedRequest = (PendingRequest) val;
            if (storedRequest != null) {
                sb.append(storedRequest.getName());
                sb.append("|");
                sb.append(storedRequest.getRequestId());
                sb.append("|");
                sb.append(String.valueOf(storedRequest.getNotificationId()));
                sb.append("|");
                sb.append(String.valueOf(storedRequest.getTimestamp()));
                sb.append("|");
                // Account id and type are appended as they are, so a null becomes the text null.
                // The loader keeps a null account id as that text and drops a line whose type is
                // null.
                sb.append(storedRequest.getAccountId());
                sb.append("|");
                sb.append(storedRequest.getType());
                sb.append(System.getProperty("line.separator"));
            }
        }
        try {
            // MODE_PRIVATE replaces the earlier contents, so each save overwrites the file with
            // the current list.
            fos = this.context.getApplicationContext().openFileOutput("pendingdata.data", Context.MODE_PRIVATE);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
        } catch (FileNotFoundException fileNotFoundException1) {
            Logger.log(Logger.ERROR, getClass(), ErrorUtil.stackTraceToString(fileNotFoundException1));
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Logger.log(Logger.ERROR, getClass(), ErrorUtil.stackTraceToString(unsupportedEncodingException));
        } catch (IOException iOException) {
            Logger.log(Logger.ERROR, getClass(), ErrorUtil.stackTraceToString(iOException));
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException iOException2) {
            }
        }
    }

    public synchronized void removeRequest(PendingRequest pendingRequest) {
        int i = getPendingCount();
        if (i <= 0) {
            return;
        }
        // Removes the first entry equal to the argument. When none is equal the list is unchanged,
        // but the post and the file rewrite still happen.
        this.pendingRequests.remove(pendingRequest);
        this.pendingRequestsData.postValue(this.pendingRequests);
        saveToFile();
    }

    public synchronized void removeMatchingType(PendingRequest pendingRequest) {
        if (this.pendingRequests == null || this.pendingRequests.size() <= 0) {
        } else {
            Iterator requestIterator = this.pendingRequests.iterator();
            while (requestIterator.hasNext()) {
                PendingRequest storedRequest = (PendingRequest) requestIterator.next();
                // Removes at most one entry. Returning right after remove keeps the iterator from
                // being used on the changed list, and it also skips the post below.
                if (pendingRequest.getType() == storedRequest.getType()) {
                    this.pendingRequests.remove(storedRequest);
                    return;
                }
            }
            this.pendingRequestsData.postValue(this.pendingRequests);
        }
    }
}
