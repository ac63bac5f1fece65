package com.norlara.BlueDV;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class VUMeter extends View {
    // The paint used to draw our hand.
    Paint mPaint;
    Paint mShadow;
 
    // The angle of the hand, converted to radians.
    float mCurrentAngle;
 
    // How far from the bottom of the view to place the pivot.
    static final float PIVOT_Y_OFFSET = 10;
 
    // How wide we want the shadow for the hand.
    static final float SHADOW_OFFSET = 2;
 
    // The radius of the pivot.
    static final float PIVOT_RADIUS = 3.5f;
 
    // The step size for the dropoff (needed to calculate the dropoff speed).
    static final float DROPOFF_STEP = 0.5f;
 
    // The step size for surges.
    static final float SURGE_STEP = 0.1f;
 
    // The interval between animation updates.
    static final long ANIMATION_INTERVAL = 0;
    

    
    
	public VUMeter(Context context) 
	{
		super(context);
		init(context);
	}


	public VUMeter(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	void init(Context context) 
	{
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.metertje));
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mPaint.setColor(0xffff0000);
	    mPaint.setStrokeWidth(3);
	    mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mShadow.setColor(Color.argb(60, 0, 0, 0));
	    
	    VUValue = 0;
	    mCurrentAngle = 0;
	}

	
	Integer VUValue;
	Float oldVueValue = 0.0f;
	
	public void setRecorder(Integer recorder) {	
	    VUValue = recorder;
	    Log.d("vuMeter", "Invalidate : " + Integer.toString(recorder));
	    invalidate();
	}

	static final double factor = 0.5;
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
	    float avg = (VUValue * 2.3561947f) / 100f + 0.3926991f;

        if (avg > mCurrentAngle) 
        {
            mCurrentAngle = avg; // surging
        }
        else 
        {
            mCurrentAngle = Math.max(avg, mCurrentAngle-DROPOFF_STEP); //dropping off
        }

	    
        float angle = Math.min(2.7488937f, mCurrentAngle);
        mCurrentAngle = angle;
        
	    // Store the width and height of the canvas as floats.
	    float w = getWidth();
	    float h = getHeight();
	 
	    float cX = w / 2f;
	    float cY = h - PIVOT_RADIUS - PIVOT_Y_OFFSET;
	 
	    // Length of hand == distance from center.
	    float handLen = h * 4f / 5f;
	    float sinE = (float)Math.sin(angle);
	    float cosE = (float)Math.cos(angle);
	    float sX = cX - cosE * handLen;
	    float sY = cY - sinE * handLen;
	    float eX = cX + SHADOW_OFFSET;
	    float eY = cY + SHADOW_OFFSET;
	 
	    canvas.drawLine(sX + SHADOW_OFFSET, sY + SHADOW_OFFSET, eX, eY, mShadow);
	    canvas.drawCircle(eX, eY, PIVOT_RADIUS, mShadow);
	 
	    canvas.drawLine(sX, sY, cX, cY, mPaint);
	    canvas.drawCircle(cX, cY, PIVOT_RADIUS, mPaint);
	 
	    // If the current angle is not how the hand is positioned, re-draw.
	    if (mCurrentAngle != oldVueValue) 
	    {
	          postInvalidateDelayed(ANIMATION_INTERVAL);
	          oldVueValue = mCurrentAngle;
	    }
		
		
	}
	
	

}
