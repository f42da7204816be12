/*
 * Builds a two-item dropdown, with month and list entries split by a divider, on the PopupWindows
 * base and shows it under an anchor view. setRootView must be called first: it finds the items,
 * sets the content and attaches the click handlers, and preShow throws if it was skipped. show
 * sizes the items to the parent's width, configures the base window, picks an enter animation from
 * mAnimStyle and the anchor position, then places the window. An item click reports 1 or 2 to the
 * item listener and sets mDidAction, so onDismiss forwards a dismissal only when the popup closed
 * without a choice.
 */
package com.rendavo.android.mobileassistant;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.rendavo.android.mobilemeet.R;

import net.londatiga.android.PopupWindows;

public class CalendarPopup extends PopupWindows implements PopupWindow.OnDismissListener {
	
	private LinearLayout mRootView;
	
	private RelativeLayout mMonthItem;
	private RelativeLayout mListItem;
	private View mDivider;
	
	private OnActionItemClickListener mItemClickListener;

	private OnDismissListener mDismissListener;

	private int mAnimStyle;
	/**
	 * Reset to false by each show, set by either item click, and read by onDismiss.
	 */
	private boolean mDidAction;
	
	/**
	 * Values for setAnimStyle. ANIM_AUTO, the default, chooses left, center or right from the
	 * anchor's horizontal position.
	 */
	public final static int ANIM_GROW_FROM_LEFT = 1;
	public final static int ANIM_GROW_FROM_RIGHT = 2;
	public final static int ANIM_GROW_FROM_CENTER = 3;
	public final static int ANIM_REFLECT = 4;
	public final static int ANIM_AUTO = 5;
	
	/**
	 * Constructor.
	 * 
	 * @param context Context
	 */
	public CalendarPopup(Context context) {
		super(context);
		
		mAnimStyle 			= ANIM_AUTO;
	}
	
	/**
	 * Set root view.
	 * 
	 * @param rootView Root layout
	 */
	public void setRootView(LinearLayout rootView) {

		mRootView 	= rootView;
		mMonthItem	= (RelativeLayout) mRootView.findViewById(R.id.calendar_dropdown_menu_item1_container);
		mListItem	= (RelativeLayout) mRootView.findViewById(R.id.calendar_dropdown_menu_item2_container);
		mDivider	= (View) mRootView.findViewById(R.id.calendar_dropdown_menu_divider);
		
		//Setup PopupWindow
		setContentView(mRootView);
		setupView();
	}

	/**
	 * Setup listeners for on click
	 */
	public void setupView(){
        // Position 1 is the month item and 2 the list item. mDidAction is set before dismiss() so
        // that onDismiss skips the dismiss listener.
        mMonthItem.setOnClickListener( new View.OnClickListener() {
        	public void onClick(View v) {
        		if ( mItemClickListener != null ) {
	        		mItemClickListener.onItemClick(1);
        		}
        		mDidAction = true;
        		dismiss();
        	}
        });
        
        mListItem.setOnClickListener( new View.OnClickListener() {
        	public void onClick(View v) {
        		if ( mItemClickListener != null ) {
	        		mItemClickListener.onItemClick(2);
        		}
        		mDidAction = true;
        		dismiss();
        	}
        });
        
	}
	
	/**
	 * Set animation style.
	 * 
	 * @param mAnimStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	
	
	/**
	 * Set listener on an item.
	 * 
	 * @param listener {@link OnActionItemClickListener}
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}
	
	/**
	 * Prepare popup window
	 */
	protected void preShow(final int calcWidth, final int calcHeight) {
		// Fails fast when setRootView was never called.
		if (mRootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		
		onShow();
		
		if (mBackground == null) {
			mWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		} else {
			mWindow.setBackgroundDrawable(mBackground);
		}

		mWindow.setWidth(calcWidth);
		mWindow.setHeight(calcHeight);
		// Together these let the popup take clicks and close when the user touches outside it.
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);

		mWindow.setContentView(mRootView);
	}
	
	/**
	 * Set width equal to parent view and remove margin
	 * 
	 * @param parentWidth
	 */
	public void resizeWidth(int parentWidth) {
		// Both items take the parent's width and keep their own heights. The root's height is the
		// sum of the two item heights and the divider height, for example 48 + 48 + 1 = 97. These
		// views therefore need fixed pixel heights in the layout.
		mMonthItem.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, mMonthItem.getLayoutParams().height));
		mListItem.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, mListItem.getLayoutParams().height));
		mRootView.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, mListItem.getLayoutParams().height + mMonthItem.getLayoutParams().height + mDivider.getLayoutParams().height));
	}

	public void show(View parentView, View anchorView) {
		
		// Sizing must come before preShow, because preShow reads the root's layout params for the
		// window size.
		resizeWidth(parentView.getWidth());
		
		preShow(mRootView.getLayoutParams().width,mRootView.getLayoutParams().height);
		
		mDidAction = false;
		
		int[] location    	= new int[2];
		int[] parentlocation    	= new int[2];
		
		parentView.getLocationOnScreen(parentlocation);
		anchorView.getLocationOnScreen(location);
        // The rectangle takes its horizontal span from the parent and its vertical span from the
        // anchor. The window is therefore placed at the parent's left edge, just below the anchor.
        Rect anchorRect = new Rect(parentlocation[0], location[1], parentlocation[0] + parentView.getWidth(), location[1] 
                + anchorView.getHeight());
        
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		int yPos = anchorRect.bottom;
		int xPos = anchorRect.left;

		/* True when there is more room above the anchor than below it */
		boolean onTop = (anchorRect.top + 1) > (screenHeight - anchorRect.bottom);
		// onTop only chooses an upward or downward animation; the window is placed below the
		// anchor either way. On a screen 1920 pixels high, an anchor from 1200 to 1300 gives 1201
		// > 620, so onTop is true.
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		 
		mWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		int arrowPos = requestedX;
		
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
			
		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
			
		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;
			
		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
			
		case ANIM_AUTO:
			// With screenWidth 1080 the quarter is 270. A center x up to 270 grows from the left,
			// 271 to 809 from the center, and 810 or more from the right. Because the anchor
			// rectangle spans the parent, this x is the parent's center. A style value outside the
			// five constants sets no animation.
			if (arrowPos <= screenWidth/4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);				
			}
			
			break;
		}
	}
	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(CalendarPopup.OnDismissListener listener) {
		// this implements PopupWindow.OnDismissListener, not CalendarPopup.OnDismissListener, so
		// the call resolves to the base overload. That routes the window's dismissal to onDismiss
		// below, which forwards it to the stored listener.
		setOnDismissListener(this);
		
		mDismissListener = listener;
	}
	
	@Override
	public void onDismiss() {
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}
	
	/**
	 * Listener for item click
	 *
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(int pos);
	}	
	
	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
