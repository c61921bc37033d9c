/*
 * Makes an image view square by measuring it against its width constraint alone.
 */
package cn.ixvolia.photoimaging.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView whose height always equals its width, for the gallery grid cells.
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both sides, so a cell 120 px wide also comes out 120 px
        // tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
