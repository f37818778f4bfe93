/*
 * Supplies a grid with 32 bitmaps decoded from the drawables f0 to f31, each shown in a plain
 * ImageView. The constructor decodes every bitmap up front into the public bitmaps array. getView
 * reads that array by position, and getCount leaves out only the null slots at its end. Items
 * carry no data or ids of their own.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import mjw.remotecs2.R;

public class BitmapGridAdapter extends BaseAdapter {
    /**
     * Indexed by grid position; it is public, so a slot set to null at the end of the array
     * shrinks the count that getCount reports.
     */
    public Bitmap[] bitmaps;
    private Context context;

    public BitmapGridAdapter(Context context) {
        // Allocates 32 slots, all null until the decodes below fill them; getCount starts from
        // this same length.
        this.bitmaps = new Bitmap[]{
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null};
        this.context = context;
        // BitmapFactory.decodeResource returns null when a resource cannot be decoded, so any slot
        // may stay null; all 32 decodes run on the calling thread before the constructor returns.
        this.bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f0);
        this.bitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f1);
        this.bitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f2);
        this.bitmaps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f3);
        this.bitmaps[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f4);
        this.bitmaps[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f5);
        this.bitmaps[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f6);
        this.bitmaps[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f7);
        this.bitmaps[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f8);
        this.bitmaps[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f9);
        this.bitmaps[10] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f10);
        this.bitmaps[11] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f11);
        this.bitmaps[12] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f12);
        this.bitmaps[13] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f13);
        this.bitmaps[14] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f14);
        this.bitmaps[15] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f15);
        this.bitmaps[16] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f16);
        this.bitmaps[17] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f17);
        this.bitmaps[18] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f18);
        this.bitmaps[19] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f19);
        this.bitmaps[20] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f20);
        this.bitmaps[21] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f21);
        this.bitmaps[22] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f22);
        this.bitmaps[23] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f23);
        this.bitmaps[24] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f24);
        this.bitmaps[25] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f25);
        this.bitmaps[26] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f26);
        this.bitmaps[27] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f27);
        this.bitmaps[28] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f28);
        this.bitmaps[29] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f29);
        this.bitmaps[30] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f30);
        this.bitmaps[31] = BitmapFactory.decodeResource(context.getResources(), R.drawable.f31);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageView imageView;
        // A new ImageView is made only when no recycled view is given; CENTER_INSIDE shrinks a
        // large bitmap to fit the cell but never enlarges a small one, and zero padding lets the
        // image use the whole cell.
        if (view == null) {
            imageView = new ImageView(this.context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setPadding(0, 0, 0, 0);
        } else {
            // A recycled view is cast directly, so it must be an ImageView this adapter created;
            // its old bitmap is replaced below.
            imageView = (ImageView) view;
        }
        imageView.setImageBitmap(this.bitmaps[i]);
        return imageView;
    }

    @Override
    public int getCount() {
        // Only trailing empty slots are left out of the count
        int count = 32;
        // Walks back from the last slot while slots are null. Example: if slots 30 and 31 failed
        // to decode, count ends at 30; a null at slot 5 alone leaves the count at 32.
        for (int i = this.bitmaps.length - 1; i >= 0 && this.bitmaps[i] == null; i--) {
            count--;
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed for any position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }
}
