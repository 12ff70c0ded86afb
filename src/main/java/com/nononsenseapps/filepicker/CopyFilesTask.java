/*
 * Copies one or more input streams to files on a background thread while a progress dialog is
 * shown, then hands the paths to a delegate. onPreExecute shows the dialog on the UI thread,
 * doInBackground builds one result per parameter in input order, and onPostExecute dismisses the
 * dialog and calls the delegate on the UI thread.
 */
package com.nononsenseapps.filepicker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixnotec.bc.MainActivity;
import com.ixnotec.bc.R;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class CopyFilesTask  extends AsyncTask<CopyFilesTask.CopyParam , Integer, CopyFilesTask.CopyResult[]>{
    ICopyTaskResponse delegate = null;
    private ProgressDialog dialog;
    private Context context;

    public CopyFilesTask(Context _context, ICopyTaskResponse _delegate)
    {
        delegate = _delegate;
        context = _context;
        dialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        // The dialog message is localized only when a language is stored under "language";
        // otherwise it stays the empty string.
        SharedPreferences sharedPreferences = context.getSharedPreferences("LocalStoragePreference", Context.MODE_PRIVATE);
        String currentLang = sharedPreferences.getString("language", "");
        String msgTip = "";
        if(!TextUtils.isEmpty(currentLang))
        {
            Locale locale = new Locale(currentLang);
            msgTip = MainActivity.getLocaleStringResource(locale, R.string.msgAttachFilesFromDevice, context);
        }


        this.dialog.setMessage(msgTip);
        this.dialog.show();
        super.onPreExecute();
    }

    @Override
    protected CopyResult[] doInBackground(CopyFilesTask.CopyParam... copyParams) {

        // One slot per parameter, so results line up with the inputs by index; with zero
        // parameters an empty array is returned.
        CopyResult[] rtnValues =  new   CopyResult[copyParams.length];
        if(copyParams.length > 0)
        {
            // Starts at -1 and is incremented before use, so the first copy lands at index 0, the
            // second at 1, and so on.
            int i=-1;
            for(CopyFilesTask.CopyParam p : copyParams)
            {
                String filePath = FileUtils.copyInputStreamToFile(p.baseDir, p.Input,p.FileName );
                i++;
                CopyResult res = new CopyResult();
                res.Path =  filePath;
                res.uri = p.uri;
                rtnValues[i] = res;
            }
        }
        return rtnValues;
    }

    @Override
    protected void onPostExecute(CopyResult[] copyResults) {
        // dismiss the dialog after the file was copied.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Runs after the dialog is dismissed, on the UI thread, with the same array that
        // doInBackground returned.
        delegate.processFinish(copyResults);
    }

    public static class CopyParam
    {
        public String FileName;
        public File baseDir;
        public InputStream Input;
        public Uri uri;
        public long fileSize;
    }

    public static class CopyResult {
        public String Path;
        public Uri uri;
        public CopyResult()
        {

        }
    }

    //define callback interface
    public interface ICopyTaskResponse {
        void processFinish(CopyFilesTask.CopyResult[] result);
    }
}
