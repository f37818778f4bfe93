package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads loco pictures off the UI thread and sets them on an ImageView: from the demo assets when
 * the host is "Demo", else from the files cache ("icons" folder) or from http://host/icons/name,
 * which is then cached there as PNG, as MainActivity.getIconBitmap does.
 */
public class ImageLoader {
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
        view.setImageDrawable(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap b = loadBitmap(name);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (name.equals(view.getTag())) view.setImageBitmap(b);
                    }
                });
            }
        }).start();
    }

    private Bitmap loadBitmap(String name) {
        if (host.compareTo("Demo") == 0) {
            try {
                InputStream in = context.getAssets().open("demo/" + name);
                Bitmap b = BitmapFactory.decodeStream(in);
                in.close();
                return b;
            } catch (IOException e) {
                return null;
            }
        }
        if (name.length() < 2) return null;
        File dir = new File(context.getFilesDir(), "icons");
        File f = new File(dir, name);
        try {
            // Same guard as MainActivity: the name must not lead outside the icons folder.
            if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return null;
        } catch (IOException e) {
            return null;
        }
        if (f.exists()) return BitmapFactory.decodeFile(f.getAbsolutePath());
        Bitmap b = ScreenUtils.downloadBitmap("http://" + host + "/icons/" + name);
        if (b != null) {
            try {
                FileOutputStream out = new FileOutputStream(f, false);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b;
    }
}
