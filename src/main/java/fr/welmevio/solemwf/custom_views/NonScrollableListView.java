package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Liste mesurée sur toute sa hauteur, pour empiler plusieurs listes dans un ScrollView.
 */
public class NonScrollableListView extends ListView {

    public NonScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
