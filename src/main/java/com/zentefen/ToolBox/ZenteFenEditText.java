/*
 * Extends EditText with an optional clear-text icon on the right edge that empties the field when
 * tapped. A styled XML attribute or the setter switches the feature on. The icon shows while the
 * field holds text, and after a focus change only while it is focused. The overridden
 * setCompoundDrawables stores any right-hand drawable as the delete icon and passes it on only
 * while it is visible. Visibility changes call the superclass directly, so the stored icon is not
 * replaced.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ZenteFenEditText extends EditText {

	private static final int      DefaultDeleteIcon          = android.R.drawable.ic_notification_clear_all;
	
	private boolean               isClearTextEnabled;
	private boolean               isClearTextIconVisible;
	private Drawable              deleteIconDrawable;
	
	// --------------------------------------------------
	// Constructor
	// --------------------------------------------------
	public ZenteFenEditText(Context context) {
		super(context);
		initializeView(context, null);
	}
	
	public ZenteFenEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context, attrs);
		
	}

	public ZenteFenEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeView(context, attrs);
	}
	
	// --------------------------------------------------
	// Implements
	// --------------------------------------------------
	private void initializeView(Context context, AttributeSet attrs)
	{
		Resources resources = context.getResources();
		// The platform clear-all drawable is the fallback; a drawable from the XML attribute
		// replaces it, and the fallback's callback is detached first.
		Drawable deleteIcon = resources.getDrawable(DefaultDeleteIcon);
		boolean  clearTextEnabled = false;
		
		if(attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_zentefen_ToolBox_ZenteFenEditText);
			
			Drawable newDeleteIcon  = a.getDrawable(R.styleable.com_zentefen_ToolBox_ZenteFenEditText_cleartextIconDrwable);

			if(newDeleteIcon != null)
			{
				deleteIcon.setCallback(null);
				deleteIcon = newDeleteIcon;
			}

			// Clear-text stays off unless the layout sets this attribute to true.
			clearTextEnabled = a.getBoolean(R.styleable.com_zentefen_ToolBox_ZenteFenEditText_cleartext, false);
			a.recycle();
		}		
		
		isClearTextIconVisible   = false;
		isClearTextEnabled       = clearTextEnabled;
		deleteIconDrawable       = deleteIcon;

		this.setBackgroundResource(R.drawable.zentefen_edittext_background);
		// Passing nulls here goes through the overridden setCompoundDrawables. If clear-text is
		// enabled, that override keeps the stored icon, gives it 32x32 bounds and hides it,
		// because it is not visible yet.
		this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); 
	}
	
	private void setIsClearTextIconVisible( boolean isVisible )
	{
		
		isClearTextIconVisible = isVisible;
		
		Drawable[] drawables = getCompoundDrawables();
		
		if(isClearTextIconVisible)
		{
			
			// Index 2 is the right-hand slot; the other three current drawables are kept as they
			// are.
			super.setCompoundDrawables(drawables[0], drawables[1], deleteIconDrawable, drawables[3]);
		} 
		else
		{
			super.setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
		}
	}
	
	public void setIsClearTextEnabled( boolean enabled )
	{
		isClearTextEnabled = enabled;
		
		// All four drawables are cleared. When enabled, the override swaps in the stored icon,
		// hidden; when disabled, the right slot stays empty.
		this.setCompoundDrawables(null, null, null, null); 
	}
	
	public boolean getIsClearTextEnabled( )
	{
		return isClearTextEnabled;
	}
	
	// --------------------------------------------------
	// Override
	// --------------------------------------------------
	@Override
	public void setCompoundDrawables (Drawable left, Drawable top, Drawable right, Drawable bottom) 
	{
		if ( isClearTextEnabled ) 
		{
			// Keep the current delete icon when no new one is given
			if (right == null) 
				right = deleteIconDrawable;

			if (deleteIconDrawable != null) 
				deleteIconDrawable.setCallback(null); 
			deleteIconDrawable = right;
			
			// Bounds are fixed at 32x32 pixels whatever the icon's intrinsic size, and the touch
			// hit box in onTouchEvent is derived from these bounds.
			deleteIconDrawable.setBounds(0, 0, 32, 32);				
			
			if (!isClearTextIconVisible)
				right = null;
		}

		// Set the icon
		super.setCompoundDrawables(left, top, right, bottom);
	}	
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) 
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		if(!isClearTextEnabled)
			return;
		
		// Show the icon only while there is text
		if (!isClearTextIconVisible && getText().length() > 0) 
			setIsClearTextIconVisible(true);
		else if (isClearTextIconVisible && getText().length() == 0) 
			setIsClearTextIconVisible(false);		
	}	
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		if(isClearTextEnabled == false )
			return;
		
		// A focused but empty field still hides the icon, and losing focus always hides it.
		if(	getText().length() <= 0 )
			focused = false;
		
		setIsClearTextIconVisible(focused);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (isClearTextEnabled && isClearTextIconVisible && (deleteIconDrawable != null) && (event.getAction() == MotionEvent.ACTION_DOWN)) 
		{
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			Rect rect = new Rect(deleteIconDrawable.getBounds());

			// The hit box is an icon-sized square at the right edge, centred vertically: in a
			// 400x100 view with 32x32 bounds it spans x 368 to 400 and y 34 to 66.
			rect.left = this.getWidth() - rect.width();
			rect.right = this.getWidth();
			rect.top = (this.getHeight() - rect.height()) / 2;
			rect.bottom = rect.top + deleteIconDrawable.getBounds().height();
			
			if (rect.contains(x, y)) 
			{				
				// Clearing the text fires onTextChanged, which hides the icon; the event still
				// reaches the superclass below.
				this.setText("");
			}
		}

		return super.onTouchEvent(event);
	}
	
}
