/*
 * Builds and starts a request queue that uses a 5 MB disk cache in the application's cache
 * directory and a URL-connection network stack.
 */
package unnamed;

import android.content.Context;

public abstract class CacheFactory {
    public static HttpRequestQueue createCache(Context context, NetworkConfig config) {
        HttpNetwork httpNetwork = new HttpNetwork(new UrlConnectionStack());

        // The application context is used so the cache does not hold on to a shorter-lived context
        // such as an activity.
        Context appContext = context.getApplicationContext();
        CacheDirProvider cache = new CacheDirProvider(appContext);
        // 5 MB disk cache
        HttpRequestQueue queue =
                new HttpRequestQueue(new SizedDiskCache(cache, 5242880), httpNetwork, 4);
        queue.start();
        return queue;
    }
}
