/*
 * A LinearLayout that hides itself by playing an animation and shows itself again at once, and
 * keeps its visibility when its state is saved and restored. The constructor reads an optional
 * duration attribute, loads the animation resource, forces that duration onto it and attaches the
 * listener. toggle() either starts the animation or sets the panel VISIBLE. When the animation
 * ends, the listener sets the panel to GONE. Visibility travels through a SavedState parcel in
 * onSaveInstanceState and is read back in onRestoreInstanceState.
 */
package com.midatix;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * Animation length in milliseconds; the constructor may replace it with the layout attribute
	 * before it is applied to the animation.
	 */
	private int duration = 300;
	private boolean isOpen = false;
	private Animation animation = null;
	
	public SlidingPanel( Context context , AttributeSet attrs )
	{
		super( context , attrs );
		
		TypedArray a = context.obtainStyledAttributes( attrs , R.styleable.SlidingPanel , 0 , 0 );
		
		// If the attribute is absent, the 300 ms default is kept.
		duration = a.getInt( R.styleable.SlidingPanel_duration , duration );
		
		// Recycle only after every attribute has been read; the array must not be used afterwards.
		a.recycle();
		
		animation = AnimationUtils.loadAnimation( context , R.anim.fade );
		// Overrides any duration set in the animation resource, so a layout value such as 500 wins
		// over the XML.
		animation.setDuration( duration );
		// Field initializers run before this constructor body, so animationListener is already
		// non-null here.
		animation.setAnimationListener( animationListener );
	}
	
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		SavedState state = new SavedState( super.onSaveInstanceState() );
		state.visibility = getVisibility();
		return state;
	}
	
	
	@Override
	protected void onRestoreInstanceState( Parcelable state )
	{
		// Assumes the state was produced by this class's onSaveInstanceState; any other Parcelable
		// would fail the cast.
		super.onRestoreInstanceState( ( (SavedState) state ).getSuperState() );
		setVisibility( ( (SavedState) state ).visibility );
	}
	
	
	// Fades a shown panel out, and the listener hides it at the fade's end; shows a hidden one.
	public void toggle()
	{
		if( getVisibility() == View.VISIBLE )
		{
			// Visibility stays VISIBLE until the animation ends, so a second toggle during the
			// animation restarts it instead of showing the panel.
			startAnimation( animation );
		}
		else
		{
			setVisibility( View.VISIBLE );
		}
	}
	
	
	// Hides the panel once the animation has finished.
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart( Animation animation )
		{
		
		}
		
		@Override
		public void onAnimationRepeat( Animation animation )
		{
		
		}
		
		@Override
		public void onAnimationEnd( Animation animation )
		{
			// Once the panel is GONE, the next toggle takes the branch that sets it visible again.
			setVisibility( View.GONE );
		}
	};
	
	
	/**
	 * Holds the superclass state plus one visibility int; writeToParcel and the Parcel constructor
	 * must keep the same order.
	 */
	static class SavedState extends BaseSavedState
	{
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			
			@Override
			public SavedState createFromParcel( Parcel in )
			{
				return new SavedState( in );
			}
			
			
			@Override
			public SavedState[] newArray( int size )
			{
				return new SavedState[size];
			}
		};
		
		int visibility;
		
		private SavedState( Parcelable superState )
		{
			super( superState );
		}
		
		private SavedState( Parcel in )
		{
			super( in );
			
			// Read after super(in) so the int comes out in the same position writeToParcel wrote
			// it.
			visibility = in.readInt();
		}
		
		
		@Override
		public void writeToParcel( Parcel out , int flags )
		{
			super.writeToParcel( out , flags );
			
			out.writeInt( visibility );
		}
	}
}
