// Stand-in for trinea's AutoScrollViewPager (not served): a support ViewPager that steps to the next
// page every interval once started. Its calls may come from any thread; the steps run on the main looper.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile long interval = 1500;
    /**
     * cycle starts false in this stub, so the pager stops at the last page, unlike trinea's
     * AutoScrollViewPager, where cycling is on by default.
     */
    private volatile boolean scrollable = true, cycle;
    private volatile double durationFactor = 1;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            int next = getCurrentItem() + 1;
            // At the end a cycling pager jumps back to page 0 with no animation, whereas the
            // library animates that border jump by default.
            if (next < count) setCurrentItem(next, true);
            else if (cycle && count > 1) setCurrentItem(0, false);
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewPager keeps its page-change scroller private: swap in one whose durations follow the factor.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(context, new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    t -= 1;
                    return t * t * t * t * t + 1;
                }
            }) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
                }
            });
        } catch (Exception e) {
            Log.w("AutoScrollViewPager", "scroll duration stays the default: " + e);
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScrollDurationFactor(double factor) {
        durationFactor = factor;
    }

    public void startAutoScroll(int delay) {
        handler.removeCallbacks(step);
        handler.postDelayed(step, delay);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(step);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}
