// Stand-in for Facebook Messenger's share dialog; it records and answers like ShareDialog.
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends ShareDialog {

    public MessageDialog(Activity activity) {
        super(activity);
    }
}
