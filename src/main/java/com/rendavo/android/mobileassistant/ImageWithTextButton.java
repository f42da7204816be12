/*
 * A RelativeLayout compound button made of an ImageView and a TextView from the
 * image_with_text_button2 layout. Every constructor inflates the children first; the attribute
 * constructors then apply an optional drawable attribute with bounds centred on the origin.
 * onFinishInflate caches the inflated drawable and text and sends clicks on either child to the
 * nearest RelativeLayout ancestor that has its own click listener. The setters and the show, hide
 * and tint methods act on the two children by id, so they need the inflation to have happened.
 */
package com.rendavo.android.mobileassistant;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobilemeet.R;

public class ImageWithTextButton extends RelativeLayout {

    private Drawable mImageSource;
    private String mText;

    public ImageWithTextButton(Context context) {
        super(context);
        this.initializeViews(context);
    }

    public ImageWithTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initializeViews(context);
        this.init(context, attrs);
    }

    public ImageWithTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initializeViews(context);
        this.init(context, attrs);
    }

    /**
     * The raise-hand icon is the default, but it only becomes the image when the attribute at
     * index 0 supplies a drawable. Bounds are centred on the origin, so a 48x48 drawable gets
     * (-24, -24, 24, 24). The TypedArray is recycled once it has been read.
     */
    private void init(Context context, AttributeSet attrs) {
        Drawable dwbl = ContextCompat.getDrawable(context,R.drawable.participant_info_icon_raisehand);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageWithTextButton, 0, 0);
            Drawable d = a.getDrawable(0);
            if (d != null) {
                dwbl = d;
            }
            int w = (dwbl.getIntrinsicWidth() / 2);
            int h = (dwbl.getIntrinsicHeight() / 2);
            dwbl.setBounds(-w, -h, w, h);
            if (d != null) {
                this.setImageSource(dwbl);
            }
            a.recycle();
        }
    }
    /**
     * Replaces the text view's layout params with wrap-content params, using margins in raw pixels
     * of top 13 and right -30 for the "..." literal and top 17 and right -28 otherwise. Any layout
     * rules the inflated layout set are dropped.
     */
    private void updateTextPosition(String text) {
        TextView mTextView = (TextView) findViewById(R.id.textView);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(text=="...")
            relativeParams.setMargins(0, 13, -30, 0);
        else
            relativeParams.setMargins(0, 17, -28, 0);
        mTextView.setLayoutParams(relativeParams);
        this.invalidate();
    }

    /**
     * Inflating with this as the root attaches the children directly, which the findViewById calls
     * in every other method rely on.
     */
    private void initializeViews(Context context) {
        inflate(getContext(), R.layout.image_with_text_button2, this);
    }
    public Drawable getImageSource() {
        return this.mImageSource;
    }

    /**
     * Caches the drawable and shows it in the child ImageView, so getImageSource returns what was
     * last set.
     */
    public void setImageSource(Drawable img) {
        this.mImageSource = img;

        ImageView mImageView = (ImageView) findViewById(R.id.imageView);
        mImageView.setImageDrawable(this.mImageSource);
        this.invalidate();
    }

    public String getText() {
        return this.mText;
    }

    public void setText(String text) {
        this.mText = text;

        TextView mTextView = (TextView) findViewById(R.id.textView);
        mTextView.setText(this.mText);
        this.invalidate();
    }

    /**
     * Goes through ImageViewCompat so the tint list also applies on older platform versions;
     * removeImageTint clears it by passing null.
     */
    public void setImageTint(int color){
        ImageView mImageView = (ImageView) findViewById(R.id.imageView);
        ImageViewCompat.setImageTintList(mImageView, ColorStateList.valueOf(color));

    }
    public void removeImageTint(){
        ImageView mImageView = (ImageView) findViewById(R.id.imageView);
        ImageViewCompat.setImageTintList(mImageView, null);


    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View.OnClickListener l =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only RelativeLayout ancestors are checked; the click is dropped if none
                        // of them up the chain holds a listener.
                        ViewParent p = v.getParent();
                        while (p instanceof RelativeLayout && !((RelativeLayout) p).hasOnClickListeners()){
                            p = p.getParent();
                        }
                        if (!(p instanceof RelativeLayout)) {
                            return;
                        }
                        RelativeLayout parentView = (RelativeLayout) p;
                        String child=v.getParent().getClass().getSimpleName();
                        boolean res= parentView.hasOnClickListeners();
                        parentView.performClick();
                    }
                };


        ImageView mImageView = (ImageView) findViewById(R.id.imageView);
        // The constructor's init has already run by now, so this picks up any drawable from the
        // attribute as well as one set in the layout.
        this.mImageSource = mImageView.getDrawable();

        mImageView.setOnClickListener(l);

        TextView mTextView = (TextView) findViewById(R.id.textView);
        this.mText = mTextView.getText().toString();
        mTextView.setOnClickListener(l);
    }

    public void showText(){
        ((TextView) findViewById(R.id.textView)).setVisibility(VISIBLE);


    }
    /**
     * Makes the label visible in white at 10 sp; requestLayout is needed because the text size
     * change affects the view's measured size.
     */
    public void showTextFront() {

        TextView mTextView= (TextView) findViewById(R.id.textView);

        mTextView.setVisibility(VISIBLE);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(10);


        mTextView.requestLayout();


    }
    public void hideText() {
        ((TextView) findViewById(R.id.textView)).setVisibility(INVISIBLE);
    };
    /**
     * Makes the label visible as a side effect before returning it.
     */
    public TextView getTextView() {
        TextView mTextView= (TextView)findViewById(R.id.textView);
        mTextView.setVisibility(VISIBLE);
        return mTextView;
    };
};
