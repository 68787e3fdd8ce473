/*
 * Runs a subclass's loadInBackground off the UI thread as soon as the object is built, and can
 * show a progress dialog meanwhile. When it finishes, the dialog is dismissed and onError receives
 * any thrown exception, or else onResult receives the result.
 */
package ch.sydelin.tvplus.utils;

import android.app.ProgressDialog;
import android.content.Context;

import ch.sydelin.tvplus.R;

public abstract class BackgroundDialog<ResultType> extends AsyncTaskEx<Void, Void, ResultType> {
    private ProgressDialog mProgressDialog;
    public boolean silent = true;
    private Exception mException;
    private final Context mContext;

    /**
     * execute() runs inside the constructor, before any subclass field initializer or constructor
     * body has run.
     */
    public BackgroundDialog() {
        mContext = null;
        execute();
    }

    public BackgroundDialog(Context context) {
        mContext = context;
        execute();
    }

    public BackgroundDialog(Context context, boolean _silent) {
        mContext = context;
        this.silent = _silent;
        execute();
    }

    protected abstract ResultType loadInBackground() throws Exception;

    protected abstract void onError(Exception e);

    protected abstract void onResult(ResultType result);

    @Override
    protected final void onPreExecute() {
    	if (!this.silent && mContext != null)
        mProgressDialog = ProgressDialog.show(mContext, getProgressTitle(),
                getProgressMessage(), true, false);
    }

    @Override
    protected final ResultType doInBackground(Void... params) {
        ResultType result = null;
        try {
            result = loadInBackground();
        } catch (Exception e) {
            mException = e;
        }
        return result;
    }

    @Override
    protected final void onPostExecute(ResultType result) {
        if (!this.silent && mProgressDialog != null) {
            mProgressDialog.dismiss();
        } else {
            mProgressDialog = null;
        }
        if (mException != null) {
            onError(mException);
        } else {
            onResult(result);
        }
    }

    protected String getProgressTitle() {
        return null;
    }

    /**
     * Empty when silent or without a context; otherwise the pleaseWait string resource.
     */
    protected String getProgressMessage() {
        return this.silent || mContext == null ? "" : mContext.getString(R.string.pleaseWait);
    }
}
