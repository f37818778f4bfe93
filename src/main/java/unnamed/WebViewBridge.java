/*
 * Defines operations for setting up a web view bridge, attaching it to a view and loading URLs.
 */
package unnamed;

import android.view.View;

import java.util.Map;

public interface WebViewBridge {
    void initialize();

    boolean hasBridge();

    BridgeOwner getOwner();

    void attach(View webViewClient);

    void load(String url, Map parameter, int timeout);

    void loadUrl(String url);
}
