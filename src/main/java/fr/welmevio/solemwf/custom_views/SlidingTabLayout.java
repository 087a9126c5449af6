/*
 * Keeps a row of icon tabs in step with a ViewPager. setCustomTabView and setDistributeEvenly must
 * be called before setViewPager, since the tabs are built there from their values. setViewPager
 * inflates one tab per adapter page, wires each tab's click to setCurrentItem and registers the
 * page listener. While the pager moves, that listener hands position and offset to TabStrip and
 * scrolls the bar. TabStrip.onDraw then slides the indicator between the current tab and the next
 * one.
 */
package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.welmevio.solemwf.activities.MainActivity;

/**
 * Bandeau d'onglets d'un ViewPager: un onglet par page, fait de la vue donnée par
 * setCustomTabView (une icône: MainActivity.PagerAdapter.getPageIcon), un trait sous l'onglet de
 * la page montrée, de la couleur du TabColorizer, qui suit le glissement. Toucher un onglet montre
 * sa page. Le premier enfant est le LinearLayout des onglets.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewIconId;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;

    /**
     * Called on each frame of a page scroll. position is the page on the left and offset is how
     * far it has moved toward the next page, from 0 up to 1. The bar scrolls by the same fraction
     * of the tab's width: offset 0.5 on a 120 px tab whose left edge is at 240 scrolls to 300.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.moveTo(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width of the bar even when the tabs are narrower, which
        // lets weighted tabs share that width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int viewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewIconId = viewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * Can be called again: the listener is removed from the previous pager and the old tabs are
     * cleared before the new ones are built.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(mPageListener);

        // The adapter must be a MainActivity.PagerAdapter or this cast throws; its getPageIcon
        // gives each tab its image.
        MainActivity.PagerAdapter adapter = (MainActivity.PagerAdapter) viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            ((ImageView) tab.findViewById(mTabViewIconId)).setImageDrawable(adapter.getPageIcon(i));
            // Zero width with weight 1 splits the strip's width equally among the tabs. This
            // relies on LinearLayout params, which inflate produces here because the strip is
            // passed as the parent.
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            // A final copy of the index, so the click listener keeps its own page number.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(page);
                }
            });
            mTabStrip.addView(tab);
        }
        // Puts the indicator under the pager's current page straight away, without waiting for a
        // scroll.
        mTabStrip.moveTo(viewPager.getCurrentItem(), 0);
    }

    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mThickness;
        private TabColorizer mColorizer;
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, and the indicator would never be painted
            // without this.
            setWillNotDraw(false);
            // The indicator is 3 dp thick in pixels, for example 9 px at density 3.
            mThickness = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        void moveTo(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(mPosition);
            // Nothing is drawn until tabs exist and a colorizer has been set.
            if (tab == null || mColorizer == null) return;
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            // The edges move linearly toward the next tab. With tab 0 at 0..100, tab 1 at 100..220
            // and offset 0.25, left becomes 25 and right becomes 130.
            if (next != null && mOffset > 0) {
                left += (int) (mOffset * (next.getLeft() - left));
                right += (int) (mOffset * (next.getRight() - right));
            }
            // The color follows mPosition, so it switches in one step when the page index changes
            // rather than blending.
            mPaint.setColor(mColorizer.getIndicatorColor(mPosition));
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mPaint);
        }
    }
}
