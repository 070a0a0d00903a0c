package de.raltatia.whatsinthefoto;

import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Host setup for every run (robolectric.properties): Android tells a one-shot PendingIntent from a
 * plain one for the same intent; Robolectric's equals does not.
 */
@Implements(PendingIntent.class)
public class ShadowFlagPendingIntent extends ShadowPendingIntent {
    @Implementation
    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((getFlags() ^ ((ShadowPendingIntent) Shadow.extract(o)).getFlags()) & PendingIntent.FLAG_ONE_SHOT) == 0;
    }
}
