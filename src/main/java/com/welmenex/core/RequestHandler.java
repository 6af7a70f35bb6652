package com.welmenex.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.welmenex.resources.AppResources;

import java.lang.ref.WeakReference;
import java.util.Map;

/*
 * Base class for requests: keeps the context, params and
 * request id, shows loading feedback and error toasts.
 *
 * */

public abstract class RequestHandler {

    protected boolean silent = false;
    private boolean showProgress;

    public WeakReference<Context> contextRef;
    public Map<String, String> params;
    private WeakReference<View> loadingView;
    private ProgressDialog progressDialog;
    public int requestId;


    /*
    * Request without progress dialog and with an empty
    * loading view reference
    * */

    private RequestHandler(Context context, Map<String, String> params, int requestId) {
        this(context, params, requestId, false);
        loadingView = new WeakReference<>(null);
    }


    /*
    * Creating a silent request, server string responses
    * and Toast messages won't be shown to user */

    public RequestHandler(Context context, Map<String, String> params, int requestId, byte isSilent) {
        this(context, params, requestId);
        this.silent = true;
    }


    /*
    * progress: whether a progress dialog is shown
    * while the request runs
    *
    * */


    public RequestHandler(Context context, Map<String, String> params, int requestId, boolean progress) {
        this.contextRef = new WeakReference<>(context);
        this.params = params;
        this.requestId = requestId;
        this.showProgress = progress;
    }



    /*
    * Returns the message for preparing progress dialog
    *
    * */

    public String getProgressMessage() {
        return "message";
    }



    /*
    * showing a null response error
    *
    * */

    protected void showNullResponse() {
        // silent only suppresses the toast; subclasses still notify their listeners.
        if (! silent) {
            Toast.makeText(contextRef.get(), AppResources.StringIds.network_null_response, Toast.LENGTH_LONG).show();
        }
    }



    /*
    * Shows a no internet error; can be customized by subclasses
    *
    * */

    protected void showNoInternet() {
        if (! silent) {
            Toast.makeText(contextRef.get(), AppResources.StringIds.toast_no_internet, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds a new dialog on every call, using the context if it has not been collected yet.
     */
    public final void showLoading() {
        if (this.showProgress) {
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(getProgressMessage());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        if (loadingView != null && loadingView.get() != null) {
            loadingView.get().setVisibility(View.VISIBLE);
        }
    }


    /**
     * If showLoading never ran, progressDialog is null; that exception, like any dismiss failure,
     * is caught and printed.
     */
    public final void hideLoading() {
        if (this.showProgress) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (loadingView != null && loadingView.get() != null) {
            loadingView.get().setVisibility(View.GONE);
        }
    }


}
