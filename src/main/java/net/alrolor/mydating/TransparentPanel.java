/*
 * A LinearLayout that draws a white line along its top edge and, behind its children, either the
 * drawable named by its styled attribute or a nearly transparent grey rounded rectangle.
 */
package net.alrolor.mydating;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout {

	int ID;

	private Paint innerPaint, borderPaint;

	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		initializeAttrs(attrs);
	}

	/**
	 * Panels created in code get the default paints and no drawable.
	 */
	public TransparentPanel(Context context) {
		super(context);
		init();
	}

	void initializeAttrs(AttributeSet attrs) {
		if (attrs != null) {

			TypedArray tarr = getContext().obtainStyledAttributes(attrs,
					R.styleable.com_skadate_mydating_TransparentPanel, 0, 0);

			// Index 0 is the first attribute of the styleable, reduced to a file name:
			// "res/drawable/panel_bg.xml" becomes "panel_bg". getIdentifier returns 0 when no
			// drawable has that name, which selects the rounded rectangle.
			String src = tarr.getString(0);

			if (src != null) {
				// Resolve the referenced drawable by its file name
				String sourceName = Uri.parse(src).getLastPathSegment()
						.replace(".xml", "");
				setResource(getResources().getIdentifier(sourceName, "drawable",
						getContext().getPackageName()));
	
				init();
			} else {
				init();
			}
			tarr.recycle();
		}
	}

	void setResource(int ID) {
		this.ID = ID;
	}

	private void init() {
		innerPaint = new Paint();
		// setAlpha(15) replaces the 225 alpha set here, so the fill is nearly transparent.
		innerPaint.setARGB(225, 75, 75, 75); 
		innerPaint.setAlpha(15);
		innerPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		// A stroke width of 0 draws a one-pixel hairline.
		borderPaint.setStrokeWidth(0);
	} 


	public void setInnerPaint(Paint innerPaint) {
		this.innerPaint = innerPaint;
	}

	public void setBorderPaint(Paint borderPaint) {
		this.borderPaint = borderPaint;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		canvas.drawLine(0, 0, getMeasuredWidth(), 0, borderPaint);

		// A set ID is applied as the background on every draw; otherwise a rectangle with a 5
		// pixel corner radius covers the measured size.
		if (ID != 0)
			setBackgroundResource(ID);
		else {

			RectF drawRect = new RectF();

			drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

			canvas.drawRoundRect(drawRect, 5, 5, innerPaint);

		}

		canvas.save();

		super.dispatchDraw(canvas);
	}
}
