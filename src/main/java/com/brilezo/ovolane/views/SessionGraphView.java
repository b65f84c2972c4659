/*
 * Draws one session's temperature readings as a smoothed curve on a fixed 35.5 to 37.6 degree
 * scale, with dashed hour lines and time labels across the top. init sets up the fonts, the
 * density scale and the paints for each view, and reads the permission profile from shared
 * preferences into a static field. setSession stores the session and caches how many readings
 * count; no graph is drawn until it has been called. onDraw passes to drawRect, which derives all
 * layout from the current view size and then draws, in order: the scale, the optional base
 * temperature line, the hour lines and the curve.
 */
package com.brilezo.ovolane.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;

import com.brilezo.ovolane.AppPermissionProfile;
import com.brilezo.ovolane.AppPermissions;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.SampleSlice;
import com.brilezo.ovolane.Session;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Locale;

public class SessionGraphView extends RoundedImageView {

	private Session _session;

	private Context mContext;

	/**
	 * When true, hour labels are moved from the device's UTC offset to the session's gmtOffset;
	 * the setter invalidates so the change is redrawn.
	 */
	private boolean _useSessionTime=true;

	/**
	 * Passed to every session query and also picks the reading index formula in the curve loop.
	 */
	static final boolean skipHeadAndTail=false;

	// Loaded once from the preferences; 0 means not loaded yet
	private static int appPermissionsProfile = 0;

	private Paint _labelAttributes;
	private Paint _currentLabelAttributes;
	private Paint _boldLabelAttributes;
	private Paint _lineAttributes;
	private Paint _graphAttributes;
	private Paint _significantGraphAttributes;
	private Paint _baseTemperatureLabelAttributes;
	private Paint _baseTemperatureLineAttributes;

	float _labelHeight;

	static final float LOWER_TEMPERATURE_LIMIT=35.5f;
	static final float UPPER_TEMPERATURE_LIMIT=37.6f;
	static final float HIRES_CELSIUS_UNIT=0.0078125f;
	/**
	 * With four high-resolution units this is 0.03125 degrees, the step to which readings are
	 * scaled.
	 */
	static final float LORES_CELSIUS_UNIT=HIRES_CELSIUS_UNIT*4.0f;
	static final float RESOLUTION=LORES_CELSIUS_UNIT;
	static final float RESOLUTION_TRANSLATION_FACTOR=3.2f;
	static final float TEMPERATURE_SCALE_RANGE=UPPER_TEMPERATURE_LIMIT-LOWER_TEMPERATURE_LIMIT;
	static final float SCALE_RESOLUTION=0.1f;
	int _sessionLength;
	/**
	 * 2.1 / 0.03125 = 67.2, which rounds to 67 resolution units over the whole range.
	 */
	final static int TEMPERATURE_UNIT_STEPS=Math.round(TEMPERATURE_SCALE_RANGE/RESOLUTION);
	/**
	 * 67 / 3.2 + 1 = 21.9375, which rounds to 22 scale lines (hi 0 to 21), labelled 35.50 to 37.60
	 * in 0.1 steps; 3.2 is 0.1 / 0.03125.
	 */
	final static int TEMPERATURE_SCALE_STEPS=Math.round(TEMPERATURE_UNIT_STEPS/RESOLUTION_TRANSLATION_FACTOR+1.0f);
	private float _scale;

	public SessionGraphView(Context context) {
		super(context);
		init(context);
	}


	public SessionGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SessionGraphView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}

	public void setUseSessionTime(boolean use)
	{
		_useSessionTime=use;
		invalidate();
	}

	public boolean getUseSessionTime()
	{
		return _useSessionTime;
	}

	private void init(Context context){
		mContext = context;

		// The static field is read again only while it is still 0, so a stored value that maps to
		// 0 is reloaded for every new view.
		if (appPermissionsProfile == 0) {
			SharedPreferences preferences = mContext.getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE);
			appPermissionsProfile = new AppPermissions(preferences.getInt("PREFS_APP_PERMISSIONS", 0)).toInt();
		}

		setBackgroundResource(R.drawable.nightgraph_background);

		final Typeface boldFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Nunito-Bold.ttf");
		final Typeface lightFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Nunito-Light.ttf");
		final Typeface regularFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Nunito-Regular.ttf");
		// Text sizes of 10 and 12 are multiplied by this density so they are in dp.
		_scale = getResources().getDisplayMetrics().density;

		_labelAttributes = new Paint() {
			{
				setColor(Color.BLACK);
				setTypeface(lightFont);
				setTextSize(10 * _scale);
				setAntiAlias(true);
			}
		};

		_boldLabelAttributes = new Paint() {
			{
				setColor(Color.BLACK);
				setTypeface(boldFont);
				setTextSize(10 * _scale);
				setAntiAlias(true);
			}
		};

		_lineAttributes = new Paint() {
			{
				setColor(Color.BLACK);
				setStrokeWidth(1);
				setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
			}
		};


		_baseTemperatureLabelAttributes = new Paint() {
			{
				setColor(Color.RED);
				setTypeface(regularFont);
				setTextSize(12 * _scale);
				setAntiAlias(true);
			}
		};



		_baseTemperatureLineAttributes = new Paint() {
			{
				setStyle(Paint.Style.STROKE);
				setStrokeCap(Paint.Cap.ROUND);
				setColor(Color.RED);
				setStrokeWidth(2);
				setAntiAlias(true);
				setPathEffect(new DashPathEffect(new float[]{16, 10}, 0));
			}
		};

		_graphAttributes = new Paint() {
			{
				setStyle(Style.STROKE);
				setStrokeCap(Paint.Cap.ROUND);
				setColor(ResourcesCompat.getColor(getResources(), R.color.midnightBlue, null));
				setStrokeWidth(4);
				setAntiAlias(true);
			}
		};

		_significantGraphAttributes = new Paint() {
			{
				setStyle(Style.STROKE);
				setStrokeCap(Paint.Cap.ROUND);
				setColor(ResourcesCompat.getColor(getResources(), R.color.red, null)) ;
				setStrokeWidth(2);
				setAntiAlias(true);
			}
		};

	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawRect(canvas);
	}

	/**
	 * Integer division truncates, so (3,5) and (4,8) give (3,6).
	 */
	Point midPoint(Point p1, Point p2)
	{
		return new Point((p1.x+p2.x)/2,(p1.y+p2.y)/2);
	}


	/**
	 * The session must not be null. The length is cached here and this method does not invalidate,
	 * so the caller has to trigger a redraw.
	 */
	void setSession(Session session)
	{
		_session=session;
		_sessionLength=_session.consideredReadingsCount(skipHeadAndTail);
		_session.print();
	}

	/**
	 * Draws the temperature scale, the hour lines and the temperature curve of the session.
	 * 
	 */
	void drawRect(Canvas canvas) {

		final Paint paint=new Paint();
		paint.setStrokeWidth(1.5f);
		final Paint lightPaint = new Paint();
		lightPaint.setColor(Color.LTGRAY);
		lightPaint.setStrokeWidth(1);

		if (_session != null)
		{

			// Integer division, so a 600 px high view gives a header of 40.
			float headerHeight=getHeight()/15;
			// A width of 238 px gives a factor of 1.0 and 938 px gives 2.0; offset below is 5
			// times this scaled by density.
			final float effectiveWidthFactor=((float)getWidth()-238.0f)/700f+1f;
			float effectiveWidthScale = effectiveWidthFactor*_scale;

			float readsPerHour;

			Rect textBounds = new Rect();
			final String maxLabelTextSample="36,50°     ";
			_labelAttributes.getTextBounds(maxLabelTextSample,0,maxLabelTextSample.length(),textBounds);
			// The graph starts twice the width of the widest label, trailing spaces included, from
			// the left edge.
			final int labelXOffset = Math.round(textBounds.width()*2);
			float slice;
			Rect graphBounds = new Rect();
			graphBounds.set(labelXOffset, Math.round(headerHeight), getWidth(), getHeight());
			Rect headerBounds = new Rect();
			headerBounds.set(0,0,getWidth(),(int)Math.round(headerHeight*0.7d));

			{
				int interval= _session.readingInterval();
				// A zero interval is treated as one second, which avoids dividing by zero; an
				// interval of 300 gives 12 reads per hour.
				if (interval==0) interval=1;
				readsPerHour=3600.0f / interval;
			}

			Log.d("TEMP","L: "+_sessionLength+"R:"+readsPerHour);

			// For example, 96 readings at 12 per hour span 8 hours.
			float rangeInHours=(float)_sessionLength/readsPerHour;
			Log.d("RangeInHours","S: "+rangeInHours);
			// Calculate header time unit
			float offset=5*effectiveWidthScale; // From start of session to start of graph

			float timeUnit;
			// Pixels per hour, with 10% spare room. A width of 800 plus an offset of 10 over 8
			// hours gives 810 / 8.8 ≈ 92 px, so slice ≈ 7.7 px per reading. With no readings
			// rangeInHours is 0 and both values become infinite, but neither loop below then runs.
			timeUnit=(offset+(graphBounds.width()))/(rangeInHours*1.1f);

			slice=timeUnit/readsPerHour;

			final Rect timeTextBounds= new Rect();
			_labelAttributes.getTextBounds("000.000",0,7,timeTextBounds);
			// Minutes are shown only when an hour is wider than the sample text.
			boolean mustShowMinutes=timeUnit > timeTextBounds.width();

			Log.d("TIME","t"+timeUnit+" > "+timeTextBounds.width());


			// The y of 35.5 degrees before offset; every point below adds offset as well.
			float nullLevelY = graphBounds.bottom-30;
			// Height of one 0.1 degree step; temperatureUnit is the height of one 0.03125 unit.
			float temperatureScaleHeight = (float)graphBounds.height()/TEMPERATURE_SCALE_STEPS;
			float temperatureUnit = temperatureScaleHeight/RESOLUTION_TRANSLATION_FACTOR;

			Rect textRefRect = new Rect();
			// A value of 0 or less means no base temperature label or line is drawn.
			float fBaseTemperature = _session.baseTemperature(0);
			Path baseTemperaturePath = null;
			if (fBaseTemperature > 0) {
				String sBaseTemperature = String.format(Locale.getDefault()," %.2f° ",fBaseTemperature);
				_baseTemperatureLabelAttributes.getTextBounds(sBaseTemperature,0,sBaseTemperature.length(),textRefRect);
				// For a base of 36.5: 1.0 / 0.03125 = 32 units, which is 10 scale steps, the same
				// height as scale line hi = 10.
				float textYPos=nullLevelY-(((fBaseTemperature-LOWER_TEMPERATURE_LIMIT)/RESOLUTION)*temperatureUnit)+offset;

				int ty=Math.round(textYPos+textRefRect.height()/2);
				textRefRect.offsetTo(textRefRect.left,ty);
				canvas.drawText(sBaseTemperature, textRefRect.left, textRefRect.top, _baseTemperatureLabelAttributes);
				baseTemperaturePath = new Path();
				baseTemperaturePath.moveTo(graphBounds.left, textYPos);
				baseTemperaturePath.lineTo(graphBounds.left+graphBounds.width()-8, textYPos);
			}

			// Widened 10 px up and down so that scale labels close to the base label are skipped.
			// With no base temperature the rect has zero width and never intersects.
			Rect baseTemperatureRect=new Rect(textRefRect);
			baseTemperatureRect.inset(0,-10);


			float textUnit=temperatureScaleHeight/1.25f;

			for (int hi=0; hi < TEMPERATURE_SCALE_STEPS; hi++)
			{
				// Even lines are light grey and unlabelled; odd lines (35.6, 35.8, …, 37.6) get
				// labels.
				final boolean isEven=hi%2==0;
				final float yPos=(nullLevelY-((float)hi*temperatureScaleHeight))+offset;
				final float temperature=(float)hi*SCALE_RESOLUTION+LOWER_TEMPERATURE_LIMIT;
				String temperatureLabel = String.format(Locale.getDefault(),"  %.2f°",temperature);

				// Whole degrees such as 36.00 at hi = 5 are drawn bold and black.
				boolean isFractional = (temperature %1) > 0;

				int ty;

				(isFractional ? _labelAttributes : _boldLabelAttributes).getTextBounds(temperatureLabel,0,temperatureLabel.length(),textRefRect);
				if (isFractional) {
					paint.setColor(Color.LTGRAY);
					_currentLabelAttributes = _labelAttributes;
					textRefRect.left = 1;
				}
				else
				{
					paint.setColor(Color.BLACK);
					_currentLabelAttributes = _boldLabelAttributes;
					textRefRect.left =0;
				}

				ty=Math.round(textUnit+yPos-textRefRect.height()/2);
				textRefRect.offsetTo(textRefRect.left,ty);

				if (!isEven && !Rect.intersects(textRefRect,baseTemperatureRect)) {
					canvas.drawText(temperatureLabel, textRefRect.left, textRefRect.top, _currentLabelAttributes);
				}
				canvas.drawLine(graphBounds.left-offset, yPos, graphBounds.right, yPos, isEven ? lightPaint : paint);
			}


			if (baseTemperaturePath!=null) {
				canvas.drawPath(baseTemperaturePath, _baseTemperatureLineAttributes);
			}

			int baseTimeStamp=_session.firstConsideredUTCTimestamp(skipHeadAndTail);

			if (_useSessionTime) {

				int adjustedBaseTimeStamp = baseTimeStamp;
				// Removing the device's own offset and adding the session's makes the local-time
				// formatting show the session's clock.
				adjustedBaseTimeStamp -= MyGregorianCalendar.getInstance().localUTCOffsetForTimeStamp(adjustedBaseTimeStamp);
				adjustedBaseTimeStamp+=_session.gmtOffset();
				baseTimeStamp = adjustedBaseTimeStamp;

			}
			// Seconds past the full hour; the first hour line is at the next full hour
			int baseOffsetForTimestamp = baseTimeStamp % MyGregorianCalendar.ONE_HOUR;

			// A first reading 40 minutes past the hour moves the first line to the next full hour,
			// placed a third of timeUnit from the graph start. A timestamp exactly on the hour
			// puts the first line one full hour in.
			baseTimeStamp = baseTimeStamp - baseOffsetForTimestamp+MyGregorianCalendar.ONE_HOUR;

			float baseOffset=graphBounds.left+offset+(((float)(MyGregorianCalendar.ONE_HOUR-baseOffsetForTimestamp)/MyGregorianCalendar.ONE_HOUR)*timeUnit);


			// This is a float comparison, so 7.5 hours draws 8 lines.
			for (int ti=0; ti<rangeInHours;ti++)
			{

				float xPos = baseOffset+ti*timeUnit;

				String timeString = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp((ti*MyGregorianCalendar.ONE_HOUR)+baseTimeStamp, mustShowMinutes ? "HH:mm" :"HH");
				_labelAttributes.getTextBounds(timeString,0,timeString.length(),textRefRect);
				textRefRect.offsetTo(Math.round(xPos-textRefRect.width()/2),Math.round(headerBounds.top+(headerHeight-(textRefRect.height()/2)+8)));
				// A label is skipped when it would end within 4 px of the right edge, but its line
				// is still drawn.
				if (textRefRect.right+4 < getWidth()) {
					canvas.drawText(timeString, textRefRect.left, textRefRect.top, _labelAttributes);
				}
				canvas.drawLine(xPos, textRefRect.bottom, xPos, nullLevelY, _lineAttributes);
			}

			int consideredReadingIndex = _session.firstConsideredReadingIndex(skipHeadAndTail);
			float initialTemperature = _session.temperatureAt(consideredReadingIndex, true);

			float adjustedTemperature=0.0f;

			// The first point is clamped to the scale without the one-unit floor applied to later
			// points.
			if (initialTemperature < LOWER_TEMPERATURE_LIMIT) adjustedTemperature=0.0f;
			else if (initialTemperature > UPPER_TEMPERATURE_LIMIT) adjustedTemperature=TEMPERATURE_SCALE_RANGE;
			else adjustedTemperature=initialTemperature-LOWER_TEMPERATURE_LIMIT;

			float fLastVal=(adjustedTemperature / RESOLUTION)*temperatureUnit;
			final SampleSlice significantSlice = _session.significantSlice();
			Point last = new Point();
			last.set(Math.round(graphBounds.left+offset), Math.round(nullLevelY - fLastVal + offset));
			Path linePath = new Path();

			linePath.moveTo(Math.round(graphBounds.left + offset), graphBounds.height() - fLastVal);

			Path significantlinePath = new Path();

			// Starting secondLast at last makes the first midpoint equal to the first point.
			Point secondLast = last;

			for(int i=1; i < _sessionLength; i++)
			{
				int readingIndex = skipHeadAndTail ? consideredReadingIndex + i-1 : consideredReadingIndex+i;
				float fVal=_session.temperatureAt(readingIndex, true);

				if (fVal < LOWER_TEMPERATURE_LIMIT) fVal=0.0f;
				else if (fVal > UPPER_TEMPERATURE_LIMIT) fVal=TEMPERATURE_SCALE_RANGE;
				else fVal-=LOWER_TEMPERATURE_LIMIT;

				// Readings at or below 35.5 sit one unit above the bottom line.
				if (fVal<RESOLUTION) fVal=RESOLUTION;

				fVal/=RESOLUTION;


				Point next = new Point();
				// x advances by one slice per reading from the graph start plus offset.
				next.set(Math.round(graphBounds.left+offset+i*slice), Math.round(nullLevelY - (fVal * temperatureUnit) + offset));

				// Smooth curve: from the middle of the previous segment to the middle of the next one
				Point p1=midPoint(last,secondLast);
				Point p2=midPoint(next,last);

				linePath.moveTo(p1.x,p1.y);
				linePath.quadTo(last.x, last.y, p2.x, p2.y);

				// The slice bounds are compared with the loop index, not with readingIndex.
				if (i >= significantSlice.first && i <= significantSlice.last())
				{
					significantlinePath.moveTo(p1.x, p1.y);
					significantlinePath.quadTo(last.x, last.y, p2.x, p2.y);
				}

				secondLast = last;
				last = next;

			}

			// The significant path is drawn second so it lies on top of the full curve.
			canvas.drawPath(linePath, _graphAttributes);
			// This profile highlights the significant section in its own colour
			if (appPermissionsProfile == AppPermissionProfile.TEST_CLIENT_APP)
				canvas.drawPath(significantlinePath, _significantGraphAttributes);
			else canvas.drawPath(significantlinePath, _graphAttributes);

		}

	}


}
