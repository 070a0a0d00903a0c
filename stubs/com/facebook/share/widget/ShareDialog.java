// Stand-in for Facebook's share dialog: show() records the dialog and its content, then answers
// the registered callback with onSuccess(result), or onCancel while result is null.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public static final List<ShareDialog> shown = new ArrayList<ShareDialog>();
    public static Sharer.Result result;
    public ShareLinkContent content;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        this.content = content;
        shown.add(this);
        if (result != null)
            callback.onSuccess(result);
        else
            callback.onCancel();
    }
}
