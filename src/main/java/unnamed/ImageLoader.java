package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import mjw.remotecs2.MainActivity;

/**
 * Loads loco pictures off the UI thread and sets them on an ImageView, the way
 * MainActivity.getIconBitmap does: from the demo assets when the host is "Demo", else from the
 * files cache ("icons" folder) or from http://host/icons/name, which is then cached there.
 */
public class ImageLoader {
    /**
     * Posting to the main looper sets the bitmap on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String host;

    public ImageLoader(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    /**
     * The view's tag holds the requested name, so a recycled row only gets the picture it asked
     * for last.
     */
    public void displayImage(final String name, final ImageView view) {
        view.setTag(name);
        // Cleared at once so a recycled view doesn't show its old picture while loading.
        view.setImageDrawable(null);
        // One new thread per call, with no pool and no cancel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap b = MainActivity.loadBitmap(context, host, name, "icons", false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later displayImage on the same view changes the tag, so this result is
                        // dropped.
                        if (name.equals(view.getTag())) view.setImageBitmap(b);
                    }
                });
            }
        }).start();
    }
}
