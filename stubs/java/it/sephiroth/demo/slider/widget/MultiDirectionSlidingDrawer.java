/*
 * Stand-in for it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer (a small open-source widget no registry
 * serves): a handle and a content child that slide open and shut in one of four directions, by drag, tap or call.
 * Reads declare-styleable MultiDirectionSlidingDrawer (app res/values/attrs.xml): handle, content (reference),
 * direction (enum rightToLeft 0, bottomToTop 1, leftToRight 2, topToBottom 3), bottomOffset, topOffset (dimension),
 * allowSingleTap, animateOnClick (boolean).
 */
package it.sephiroth.demo.slider.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.rendavo.android.mobilemeet.R;

/**
 * Slides a handle and a content child along one axis by keeping how far open it is as a fraction,
 * 0 closed to 1 open, and laying both children at that point between closedPosition() and
 * openPosition(). For a bottom-to-top drawer 800 px tall with a 50 px handle and no offsets, the
 * handle sits at 750 when closed, at 0 when open and at 375 at a fraction of 0.5, with the content
 * just below it. A press on the handle starts tracking in onInterceptTouchEvent. On release,
 * onTouchEvent toggles on a tap, follows a fling or goes to the nearer end, and animateTo() runs a
 * ValueAnimator there. Only openDrawer() and closeDrawer() flip the expanded flag and call the
 * open or close listener, and the content is GONE while shut. Both children are found in
 * onFinishInflate and used unchecked afterwards.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

    public static final int ORIENTATION_RTL = 0;
    public static final int ORIENTATION_BTT = 1;
    public static final int ORIENTATION_LTR = 2;
    public static final int ORIENTATION_TTB = 3;

    /** Duration of a full slide, in ms. */
    private static final int ANIMATION_DURATION = 250;

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public interface OnDrawerScrollListener {
        void onScrollStarted();

        void onScrollEnded();
    }

    private final int m_handleId;
    private final int m_contentId;
    /** BTT/TTB slide along y; reversed (TTB/LTR) opens toward growing coordinates. */
    private final boolean m_vertical;
    private final boolean m_reversed;
    private final int m_bottomOffset;
    private final int m_topOffset;
    private final boolean m_allowSingleTap;
    private final boolean m_animateOnClick;
    private final int m_touchSlop;
    private final int m_flingVelocity;

    private View m_handle;
    private View m_content;
    private boolean m_expanded;
    /** 0 = closed, 1 = open. */
    private float m_fraction;
    private boolean m_tracking;
    private float m_downPos;
    private float m_touchDelta;
    private VelocityTracker m_velocityTracker;
    private ValueAnimator m_animator;

    private OnDrawerOpenListener m_openListener;
    private OnDrawerCloseListener m_closeListener;
    private OnDrawerScrollListener m_scrollListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer, defStyle, 0);
        int direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, ORIENTATION_BTT);
        m_vertical = direction == ORIENTATION_BTT || direction == ORIENTATION_TTB;
        m_reversed = direction == ORIENTATION_TTB || direction == ORIENTATION_LTR;
        m_bottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0f);
        m_topOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0f);
        m_allowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
        m_animateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
        m_handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
        m_contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
        a.recycle();
        if (m_handleId == 0 || m_contentId == 0) {
            throw new IllegalArgumentException("The handle and content attributes are required and must refer to valid children.");
        }
        ViewConfiguration configuration = ViewConfiguration.get(context);
        m_touchSlop = configuration.getScaledTouchSlop();
        m_flingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        m_handle = findViewById(m_handleId);
        m_content = findViewById(m_contentId);
        if (m_handle == null || m_content == null) {
            throw new IllegalArgumentException("The handle and content attributes must refer to existing children.");
        }
        m_content.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(m_handle, widthMeasureSpec, heightMeasureSpec);
        if (m_vertical) {
            int contentHeight = Math.max(0, height - m_handle.getMeasuredHeight() - m_topOffset);
            m_content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        } else {
            int contentWidth = Math.max(0, width - m_handle.getMeasuredWidth() - m_topOffset);
            m_content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        position();
    }

    private int handleSize() {
        return m_vertical ? m_handle.getMeasuredHeight() : m_handle.getMeasuredWidth();
    }

    private int closedPosition() {
        int length = m_vertical ? getHeight() : getWidth();
        return m_reversed ? -m_bottomOffset : length - handleSize() + m_bottomOffset;
    }

    private int openPosition() {
        int length = m_vertical ? getHeight() : getWidth();
        return m_reversed ? length - handleSize() - m_topOffset : m_topOffset;
    }

    private int handlePosition() {
        return Math.round(closedPosition() + (openPosition() - closedPosition()) * m_fraction);
    }

    /** Lays handle and content out at the current fraction; the handle is centred across the slide axis. */
    private void position() {
        int handlePos = handlePosition();
        int contentPos = m_reversed ? handlePos - (m_vertical ? m_content.getMeasuredHeight() : m_content.getMeasuredWidth()) : handlePos + handleSize();
        int handleCross = ((m_vertical ? getWidth() : getHeight()) - (m_vertical ? m_handle.getMeasuredWidth() : m_handle.getMeasuredHeight())) / 2;
        place(m_handle, handlePos, handleCross);
        place(m_content, contentPos, 0);
        invalidate();
    }

    private void place(View view, int pos, int cross) {
        if (m_vertical) {
            view.layout(cross, pos, cross + view.getMeasuredWidth(), pos + view.getMeasuredHeight());
        } else {
            view.layout(pos, cross, pos + view.getMeasuredWidth(), cross + view.getMeasuredHeight());
        }
    }

    /** While a child waits to be measured (e.g. shown while the drawer was shut), the next layout pass places it. */
    private void setFraction(float fraction) {
        m_fraction = Math.max(0f, Math.min(1f, fraction));
        if (m_content.isLayoutRequested() || m_handle.isLayoutRequested()) {
            requestLayout();
        } else {
            position();
        }
    }

    private float axis(MotionEvent event) {
        return m_vertical ? event.getY() : event.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return m_tracking;
        }
        Rect frame = new Rect();
        m_handle.getHitRect(frame);
        if (!frame.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        stopAnimation();
        m_tracking = true;
        m_content.setVisibility(View.VISIBLE);
        m_downPos = axis(event);
        m_touchDelta = m_downPos - handlePosition();
        m_velocityTracker = VelocityTracker.obtain();
        m_velocityTracker.addMovement(event);
        if (m_scrollListener != null) {
            m_scrollListener.onScrollStarted();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!m_tracking) {
            return super.onTouchEvent(event);
        }
        m_velocityTracker.addMovement(event);
        float pos = axis(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setFraction((pos - m_touchDelta - closedPosition()) / (float) (openPosition() - closedPosition()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_tracking = false;
                m_velocityTracker.computeCurrentVelocity(1000);
                float velocity = m_vertical ? m_velocityTracker.getYVelocity() : m_velocityTracker.getXVelocity();
                m_velocityTracker.recycle();
                m_velocityTracker = null;
                if (Math.abs(pos - m_downPos) < m_touchSlop && m_allowSingleTap) {
                    if (m_animateOnClick) {
                        animateTo(!m_expanded);
                    } else if (m_expanded) {
                        closeDrawer();
                    } else {
                        openDrawer();
                    }
                } else if (Math.abs(velocity) > m_flingVelocity) {
                    animateTo((velocity < 0) != m_reversed);
                } else {
                    animateTo(m_fraction >= 0.5f);
                }
                if (m_scrollListener != null) {
                    m_scrollListener.onScrollEnded();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void stopAnimation() {
        ValueAnimator animator = m_animator;
        m_animator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    private void animateTo(final boolean open) {
        stopAnimation();
        m_content.setVisibility(View.VISIBLE);
        float target = open ? 1f : 0f;
        final ValueAnimator animator = ValueAnimator.ofFloat(m_fraction, target);
        animator.setDuration((long) (ANIMATION_DURATION * Math.abs(target - m_fraction)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (m_animator == animator) {
                    setFraction((Float) animation.getAnimatedValue());
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (m_animator == animator) {
                    m_animator = null;
                    if (open) {
                        openDrawer();
                    } else {
                        closeDrawer();
                    }
                }
            }
        });
        m_animator = animator;
        animator.start();
    }

    private void openDrawer() {
        m_content.setVisibility(View.VISIBLE);
        setFraction(1f);
        if (!m_expanded) {
            m_expanded = true;
            if (m_openListener != null) {
                m_openListener.onDrawerOpened();
            }
        }
    }

    private void closeDrawer() {
        setFraction(0f);
        m_content.setVisibility(View.GONE);
        if (m_expanded) {
            m_expanded = false;
            if (m_closeListener != null) {
                m_closeListener.onDrawerClosed();
            }
        }
    }

    /** Closes at once, without animation. */
    public void close() {
        stopAnimation();
        closeDrawer();
        requestLayout();
    }

    public void animateOpen() {
        if (m_scrollListener != null) {
            m_scrollListener.onScrollStarted();
        }
        animateTo(true);
        if (m_scrollListener != null) {
            m_scrollListener.onScrollEnded();
        }
    }

    public void animateClose() {
        if (m_scrollListener != null) {
            m_scrollListener.onScrollStarted();
        }
        animateTo(false);
        if (m_scrollListener != null) {
            m_scrollListener.onScrollEnded();
        }
    }

    public void animateToggle() {
        if (m_expanded) {
            animateClose();
        } else {
            animateOpen();
        }
    }

    public boolean isOpened() {
        return m_expanded;
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        m_openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        m_closeListener = listener;
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
        m_scrollListener = listener;
    }
}
