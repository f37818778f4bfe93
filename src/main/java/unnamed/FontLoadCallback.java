package unnamed;

import android.graphics.Typeface;

/**
 * Callback for the result of a font request.
 *
 * @see FontLoadCallback#onFontRetrieved(Typeface, boolean)
 * @see FontLoadCallback#onFontRetrievalFailed(int)
 */
public abstract class FontLoadCallback {

    /**
     * Called when the font has been retrieved.
     *
     * @param typeface      the font provided
     * @param isFromCache   whether the font came from the cache
     */
    public abstract void onFontRetrieved(final Typeface typeface, boolean isFromCache);


    /**
     * Called when the requested font fails to be retrieved
     *
     * @param reason the reason for failure
     */
    public abstract void onFontRetrievalFailed(int reason);
}
