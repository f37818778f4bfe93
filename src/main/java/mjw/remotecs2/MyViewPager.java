/*
 * Gives an unlocked LayoutView, or any GridView while the right control fragment has a pressed
 * function, priority over page swipes by reporting them as scrollable, so a horizontal drag there
 * stays with that view. All other views use the default check.
 */
package mjw.remotecs2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    private Context context;

    public MyViewPager(Context context) {
        super(context);
        this.context = context;
    }
    
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Keep page swipes away from an unlocked layout and from a grid with an active item
        if (v instanceof LayoutView) {
            if (!((LayoutView) v).isLayoutLocked()) {
                return true;
            }
        } else if (v instanceof GridView) {
            // context must be a MainActivity for this cast.
            if (((MainActivity) context).rightControlFragment != null) {
                if (((MainActivity) context).rightControlFragment.pressedFunction != -1) {
                    return true;
                }
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
