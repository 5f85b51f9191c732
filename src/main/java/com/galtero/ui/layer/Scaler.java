package com.galtero.ui.layer;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Maps a real-coordinate area onto an iWidth x iHeight window with one uniform scale, centred,
 * leaving margins on the looser axis.
 */
public class Scaler
{
	private int iWidth, iHeight;	
	private float fX0, fY0,fShiftX,fShiftY,fCoeff;
	private RectF realRect;
	
	/**
	 * Constructor requires only physical size. 
	 */
	public Scaler(int iWidth, int iHeight)
	{
		this.iWidth = iWidth;
		this.iHeight = iHeight;
	}
	
	/**
	 * Copying constructor
	 */
	public Scaler(Scaler old)
	{
		this.fX0 = old.fX0;
		this.fY0 = old.fY0;
		this.fShiftX = old.fShiftX;
		this.fShiftY = old.fShiftY;
		this.fCoeff  = old.fCoeff;
		this.iWidth = old.iWidth;
		this.iHeight = old.iHeight;	
		this.realRect = new RectF(old.realRect);
	}
	
	/**
	 * Initializing scaling with given bounds.
	 * Input is real rectangle to display in physical window.
	 * @param fXmin Left bound of displayed area
	 * @param fYmin Top  bound of displayed area
	 * @param fXmax Right  bound of displayed area
	 * @param fYmax Bottom bound of displayed area
	 */
	public void init(float fXmin, float fYmin, float fXmax, float fYmax)
	{		
		fX0 = fXmin;
		fY0 = fYmin;
		
		float fWidth  = Math.abs(fXmax - fXmin);
		float fHeight = Math.abs(fYmax - fYmin);
		
		// Example: window 800x600 and area 400x400 give min(2, 1.5) = 1.5. With a zero-width or
		// zero-height area, the float division yields Infinity rather than throwing.
		fCoeff = Math.min(iWidth/fWidth, iHeight/fHeight);
		
		if(fCoeff == 0.0f)  // keep the coefficient non-zero for the divisions below
			fCoeff = Float.MIN_VALUE;
		
		// Continuing the example: fShiftX = 0.5*(800 - 600) = 100 and fShiftY = 0, so the area
		// sits centred horizontally.
		fShiftX = 0.5f*(iWidth  - fCoeff*fWidth);
		fShiftY = 0.5f*(iHeight - fCoeff*fHeight);
		
		// realRect covers the whole window, margins included, so it is larger than the input area
		// on one axis. In the example it spans 100/1.5 beyond each side.
		float winXMin = fX0 + (0.0f - fShiftX)/fCoeff;
		float winYMin = fY0 + (0.0f - fShiftY)/fCoeff;

		float winXMax = fX0 + (iWidth  - fShiftX)/fCoeff;
		float winYMax = fY0 + (iHeight - fShiftY)/fCoeff;		
		this.realRect = new RectF(winXMin, winYMin, winXMax, winYMax);
	}
	

	/**
	 * Initializing scaling with given rectangle bound.
	 * Input is real rectangle to display in physical window.
	 */
	public void init(RectF fRect) {
		init(fRect.left, fRect.top, fRect.right, fRect.bottom);
	}
	
	public int getiWidth() {
		return iWidth;
	}

	/**
	 * Changing the size does not recompute the mapping; call init again afterwards.
	 */
	public void setiWidth(int iWidth) {
		this.iWidth = iWidth;
	}

	public int getiHeight() {
		return iHeight;
	}

	public void setiHeight(int iHeight) {
		this.iHeight = iHeight;
	}

	public RectF getRealRect() {
		return realRect;
	}
	
	/**
	 * Conversion phys->real X.
	 */
	public float getRealX(int iX) {
		return fCoeff != 0.0f ? fX0 + ((iX - fShiftX)/fCoeff) : 0.0f;
	}
	
	/**
	 * Conversion phys->real Y.
	 */
	public float getRealY(int iY) {	
		return fCoeff != 0.0f ? fY0 + ((iY - fShiftY)/fCoeff) : 0.0f;
	}

	/**
	 * Conversion  real->phys. X.
	 */
	public int getScreenX(float fX) {
		// The int cast truncates toward zero, so negative screen values round up, not down.
		return (int) (((fX - fX0)*fCoeff) + fShiftX);
	}

	/**
	 * Conversion  real->phys. Y.
	 */
	public int getScreenY(float fY) {
		return (int) (((fY - fY0)*fCoeff) + fShiftY);
	}
	
	/**
	 * Current scale coefficient.
	 */
	public float getScale() { return fCoeff; }

	/**
	 * Real->physical conversion of given rectangle.
	 */
	public Rect getScreenRect(RectF srcRect) {		
		return new Rect(getScreenX(srcRect.left),
						getScreenY(srcRect.top),
						getScreenX(srcRect.right),
						getScreenY(srcRect.bottom));
	}
	
	/**
	 * Real->physical conversion of given rectangle.
	 */
	public Rect getScreenRect(Rect srcRect) {

		return getScreenRect(new RectF(srcRect));
	}	
	
	// Comparison for equality routine.
	public boolean equals(Scaler sc2) {
		return sc2.iWidth == this.iWidth && 
	       sc2.iHeight == this.iHeight &&
	       this.fX0 == sc2.fX0 && this.fY0 == sc2.fY0 &&
	       this.fCoeff == sc2.fCoeff &&
	       this.fShiftX == sc2.fShiftX && this.fShiftY == sc2.fShiftY;

	}	
	
	/**
	 * Requires init to have run, since realRect is dereferenced.
	 */
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(hashCode());
		builder.append("\nPhysical size: (");
		builder.append(iWidth     + "x" + iHeight);
		builder.append(")\n(fX0, fY0), (fShiftX, fShiftY): (");
		builder.append(fX0        + "," + fY0);
		builder.append("), (");
		builder.append(fShiftX    + "," + fShiftY);
		builder.append(")\n");	
		builder.append("fCoeff==");
		builder.append(fCoeff);
		builder.append("\n");	
		builder.append("realRect ");    
		builder.append(realRect.toString());
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Shifting scaling bounds
	 */
	public void shift(float dx, float dy) {
		// Shifts in real units; on screen the content moves by -dx*fCoeff. realRect is kept in
		// step.
		fX0 += dx;
		fY0 += dy;	
		realRect.offset(dx, dy);
	}
}
