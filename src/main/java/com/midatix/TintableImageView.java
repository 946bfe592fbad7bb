/*
 * An ImageView that tints its image with a ColorStateList taken from the tint attribute. The
 * colour is applied as a colour filter using tintMode, which defaults to SRC_IN. Both constructors
 * call initTint, which resolves the attribute and applies it. setTint replaces the colours and the
 * mode at runtime. drawableStateChanged applies the tint again when the colours depend on state,
 * such as pressed.
 */
package com.midatix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	private ColorStateList tintColors;
	
	
	public TintableImageView( final Context cxt , final AttributeSet attrs , final int defaultStyle )
	{
		super( cxt , attrs , defaultStyle );
		
		initTint( cxt , attrs , defaultStyle );
	}
	
	
	public TintableImageView( final Context cxt , final AttributeSet attrs )
	{
		super( cxt , attrs );
		
		initTint( cxt , attrs , 0 );
	}
	
	
	private void applyTint()
	{
		if( tintColors != null )
		{
			// Picks the colour matching the current drawable state, or 0 (transparent) when no
			// state matches.
			setColorFilter( tintColors.getColorForState( getDrawableState() , 0 ) , tintMode );
		}
	}
	
	
	private void initTint( final Context c , final AttributeSet attrs , final int defaultStyle )
	{
		try
		{
			if( c != null )
			{
				TintTypedArray a = TintTypedArray.obtainStyledAttributes( c , attrs , R.styleable.TintableImageView , defaultStyle , 0 );
				
				// A resource reference is resolved through AppCompatResources, which also loads
				// colour selector resources. An id of 0 means a literal colour, which is read
				// directly.
				int id = a.getResourceId( R.styleable.TintableImageView_tint , 0 );
				
				try
				{
					if( id != 0 )
					{
						tintColors = AppCompatResources.getColorStateList( c , id );
					}
					else
					{
						tintColors = a.getColorStateList( R.styleable.TintableImageView_tint );
					}
				}
				finally
				{
					// Recycled in finally so the array is released even if resolving the colours
					// throws.
					a.recycle();
				}
				
				applyTint();
			}
		}
		catch( Resources.NotFoundException e )
		{
			// Leave the view untinted if the tint resource is missing.
		}
	}
	
	
	public final void setTint( final ColorStateList colorStateList , final PorterDuff.Mode m )
	{
		this.tintColors = colorStateList;
		this.tintMode = m;
		
		// A null list clears the filter, but the new mode is still stored for later calls.
		if( tintColors != null )
		{
			super.setColorFilter( tintColors.getColorForState( getDrawableState() , 0 ) , tintMode );
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}
	
	
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		
		// A list that is not stateful never changes with state, so it does not need to be applied
		// again.
		if( ( tintColors != null ) && tintColors.isStateful() )
		{
			applyTint();
		}
	}
	
}
