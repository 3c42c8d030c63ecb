package com.norsalio.sdk.transaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.ImageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A singleton class for managing signature capture functionality
 * 
 */
public final class SignatureManager {
    // Internal members
    private static final String TAG = SignatureManager.class.getName();

    // Application level reference
    private static SignatureManager sInstance;

    // Internal members
    private Bitmap mActiveSignature;

    // Defaults to nothing
    private SignatureManager() {
    }

    // Exposed singleton instance
    public static SignatureManager getInstance() {
        if (sInstance == null) {
            synchronized (SignatureManager.class) {
                sInstance = new SignatureManager();
            }
        }
        return sInstance;
    }

    public static String getOfflineSignatureLocation(Context context) {
        // A millisecond timestamp gives each call its own file, for example offline_<millis>.jpeg.
        // Two calls in the same millisecond get the same name.
        return context.getFilesDir().getAbsolutePath() + "/Signatures/offline_" + System.currentTimeMillis() + ".jpeg";
    }

    public static String getSignaturesFolderLocation(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/Signatures/";
    }

    private String getTemporarySignatureFileLocation(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/Signatures/temp.jpeg";
    }

    /**
     * @return The signature bitmap in the active signature view
     */
    public Bitmap getActiveSignature() {
        return mActiveSignature;
    }

    /**
     * A method to read the temporarily saved signature into an int array
     * 
     * @return The signature as an int array, or null if it could not be read
     */
    public int[] getSignatureBlock(Context context) {

        int[] retVal = null;
        // Reads only temp.jpeg, so a signature saved to an offline path is not returned here. The
        // method returns null if that file cannot be decoded.
        Bitmap signatureBitmap = ImageHelper.decodeSampledBitmapFromFile(getTemporarySignatureFileLocation(context), 18, 6);

        if (signatureBitmap != null) {
            retVal = ImageHelper.getBytesAsIntArray(signatureBitmap);
        }

        return retVal;
    }

    /**
     * Sets the active signature and saves it to a file on a background thread
     * 
     * @param signature
     *            The saved signature
     */
    public void setActiveSignature(Context context, Bitmap signature, String offlineSignatureLocation) {
        mActiveSignature = signature;
        // The write happens in the background. A read right after this call may still find the
        // previous file, or none at all.
        AsyncTask.execute(new SignatureSaveTask(context, offlineSignatureLocation));
    }

   

    // An asynchronous task for saving signatures on a background thread
    private class SignatureSaveTask implements Runnable {

        private Context context;
        private String filePath;

        private Bitmap signature;

        SignatureSaveTask(Context context, String filePath) {
            this.context = context;
            this.filePath = filePath;
            this.signature = mActiveSignature;
        }

        @Override
        public void run() {
            // The bitmap is taken when the task is queued, so a later setActiveSignature
            // does not change what this task writes.
            if (signature != null) {
                FileOutputStream fileStream = null;

                try {

                    File signatureFile;

                    // A null or empty path falls back to the shared temp.jpeg file.
                    if(!TextUtils.isEmpty(filePath)){
                        signatureFile = new File(filePath);

                    }else{
                        signatureFile = new File(getTemporarySignatureFileLocation(context));
                    }

                    if (signatureFile.exists()) {
                        signatureFile.delete();
                    }

                    // Creates the Signatures folder on first use, since FileOutputStream does not
                    // create parent folders.
                    signatureFile.getParentFile().mkdirs();

                    fileStream = new FileOutputStream(signatureFile);
                    // Quality 100 keeps the most detail JPEG allows.
                    signature.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
                }
                catch (FileNotFoundException e) {
                    LogHelper.write(TAG, e);
                }
                finally {
                    try {
                        if (fileStream != null) {
                            fileStream.flush();
                            fileStream.close();
                        }
                    }
                    catch (IOException e) {
                        LogHelper.write(TAG, e);
                    }
                }
            }
        }
    }
}
