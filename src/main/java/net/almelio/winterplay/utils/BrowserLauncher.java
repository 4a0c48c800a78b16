package net.almelio.winterplay.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class BrowserLauncher {

    /**
     * Opens the given URL with ACTION_VIEW, which a browser answers.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
