package com.zallaria.androidambiapp.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.zallaria.androidambiapp.common.AmbiAppService;

/**
 * Started by AmbiAppService when screen capture is chosen without a stored permission. It asks the
 * user for screen-capture consent, hands the result to the service and finishes.
 */
public class ProjectionHelperActivity extends Activity {
    public static final int REQUEST_PROJECTION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_PROJECTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PROJECTION && resultCode == RESULT_OK && data != null) {
            // appContext is the running service itself, set in its onCreate.
            AmbiAppService.projectionIntent = data;
            ((AmbiAppService) AmbiAppService.appContext).startProjection();
        } else {
            sendBroadcast(new Intent("com.zallaria.androidambiapp.CLOSE_HELPER"));
        }
        finish();
    }
}
