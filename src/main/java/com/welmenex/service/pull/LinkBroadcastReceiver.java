/*
 * Opens the broadcast's data URI in a viewing activity. When the broadcast carries extras, it also
 * reports the message id to the server. goAsync keeps the broadcast alive until one of the three
 * ApiRequest callbacks finishes the PendingResult.
 */
package com.welmenex.service.pull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welmenex.service.ApiRequest;
import com.welmenex.utils.InstallationId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LinkBroadcastReceiver extends BroadcastReceiver implements
        ApiRequest.Callback {

    /**
     * Set only when extras are present, which is the only branch that sends a request with this
     * receiver as its callback.
     */
    private PendingResult pendingResult;

    @Override
    public final void onSuccess(JSONObject response) {
        pendingResult.finish();
    }

    @Override
    public final boolean onError() {
        pendingResult.finish();
        return false;
    }

    @Override
    public final boolean isHandled(int requestId) {
        pendingResult.finish();
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(intent.getData());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failure to start the viewer, such as having no activity for the URI, is only
            // logged, and the report below still goes out.
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            pendingResult = goAsync();
            // getInt yields 0 when the key is missing, so 0 is then sent as the message id.
            int messageId = bundle.getInt("messageId");
            Map<String, String> params = new HashMap<>();
            params.put("installation_id", InstallationId.getInstallationId(context));
            params.put("message_id", String.valueOf(messageId));
            new ApiRequest(
                    context.getApplicationContext(),
                    params,
                    2,
                    this,
                    (byte) 0
            ).send(LinkBroadcastReceiver.class.getSimpleName());
        }
    }

}
