/*
 * Pairs an ImageButton with a checked and an unchecked drawable resource and tracks a checked
 * flag, swapping the image whenever the flag changes; click flips the flag.
 */
package com.rendavo.android.mobileassistant;

import android.widget.ImageButton;

public class ToggleImageButtonHolder{
    private ImageButton m_button;
    private int m_checkedDrawable;
    private int m_uncheckedDrawable;
    private boolean m_isChecked = false;

    public ToggleImageButtonHolder(ImageButton button, int checkedDrawable, int uncheckedDrawable){
        m_button = button;
        m_checkedDrawable = checkedDrawable;
        m_uncheckedDrawable = uncheckedDrawable;
    }

    public void setVisibility(int visible){
        m_button.setVisibility(visible);
    }
    public int getVisibility(){
        return m_button.getVisibility();
    }

    public void click(){
        setChecked(!isChecked());
    }

    public boolean isChecked(){
        return m_isChecked;
    }
    public void setChecked(boolean checked){
       // The image is set only when the state actually changes. A new holder starts unchecked
       // without setting an image, so setChecked(false) leaves the button's existing image in
       // place.
       if(m_isChecked!=checked) {
           if (checked) {
               m_button.setImageResource(m_checkedDrawable);
           }
           else{
               m_button.setImageResource(m_uncheckedDrawable);
           }
       }
        m_isChecked = checked;
    }
    public ImageButton getButton(){
        return m_button;
    }
}
