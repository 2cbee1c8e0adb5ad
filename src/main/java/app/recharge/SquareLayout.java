/*
 * A LinearLayoutCompat whose height is forced to equal its measured width; for example, a 120 by
 * 80 measurement becomes 120 by 120.
 */
package app.recharge;

import androidx.appcompat.widget.LinearLayoutCompat;

import android.content.Context;
import android.util.AttributeSet;

public class SquareLayout extends LinearLayoutCompat
{

    public SquareLayout(Context context)
    {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the normal measure pass, so children keep the sizes from that pass and only
        // this view's own height changes.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
