/*
 * Application variant whose factory override supplies the build-specific tracking adapter created
 * with the given app token.
 */
package de.raltatia.whatsinthefoto.brazil;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.adapter.AdjustAdapter;

public class WhatsInTheFotoBr extends WhatsInTheFoto {

    @Override
    protected AdjustAdapter createAdjustAdapter() {
        return new AdjustAdapterBr(this, "YOUR_ADJUST_APP_TOKEN");
    }
}
