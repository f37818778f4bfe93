/*
 * Extends SeekBar only to keep the drawable passed to setThumb, so callers can read it back
 * through getThumbDrawable. The field stays null until setThumb has been called.
 */
package mjw.remotecs2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class HorizontalSeekBar extends SeekBar
	  {
	  //State vars
	  Drawable thumb;

	  @Override
	  public void setThumb(Drawable thumb)
	    {
	    super.setThumb(thumb);

	    this.thumb = thumb;
	    }

	  //Constructors
	  public HorizontalSeekBar(Context context)
	    {
	    super(context);
	    }

	  public HorizontalSeekBar(Context context, AttributeSet attrs)
	    {
	    super(context, attrs);
	    }

	  public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyle)
	    {
	    super(context, attrs, defStyle);
	    }

	  //Access
	  public Drawable getThumbDrawable()
	    {
	    return this.thumb;
	    }
	  }
