/*
 * Draws a donut chart with two percentage arcs and overlays four text views holding the main and
 * secondary values and their percent signs. A filled disc is drawn first, then a stroked ring
 * inside it, then the secondary arc and the main arc on that ring. The main arc starts at the top
 * and sweeps its share of 360 degrees; the secondary arc starts where the main one ends. The XML
 * constructors parse attributes into fields and then call init(context), which builds the paints
 * and text views from those fields. Each setter updates a field plus its paint or text view, then
 * calls invalidate and requestLayout. onMeasure makes the view a square.
 */
package br.org.mivofen.smartcleanup.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;

/**
 * Component CircularGraphComponent used for display a main and a secondary circular percentage graph.
 */
public class CircularGraphComponent extends RelativeLayout {

    /**
     * A full turn, used to turn a percentage into a sweep angle as value × 360 / 100.
     */
    private static final float CIRCULAR_DEGREE_SIZE = 360.0f;
    /**
     * Canvas arc angles count clockwise from the 3 o'clock direction, so -90 degrees puts the
     * start at 12 o'clock.
     */
    private static final float CIRCULAR_DEGREE_START_POSITION = -90.0f;
    private static final float DEFAULT_VALUE = 0f;
    /**
     * These defaults are passed only to the attribute getters; an attribute absent from XML is
     * never read, and its field keeps its initial value, such as 0 for radius and stroke.
     */
    private static final float DEFAULT_LINE_STROKE = 23f;
    private static final float DEFAULT_RADIUS_VALUE = 50f;
    private static final int DEFAULT_FONT_SIZE = 12;

    /**
     * Appended as separate text after each value, so the number and the sign can have different
     * sizes.
     */
    private static final String GRAPH_VALUE_PERCENT = "%";

    //Inner padding of big and small circle
    private float innerPadding;

    //stroke width of the arcs
    private float strokeThickness = DEFAULT_VALUE;

    //Main and secondary color
    private int mainColor = 0;
    private int secondaryColor = 0;
    //Circle color and inner circle color
    private int circleColor;
    private int innerCircleColor;

    //Main and secondary text size
    private float mainTextSize = DEFAULT_VALUE;
    private float secondaryTextSize = DEFAULT_VALUE;

    //Main and secondary percent text size
    private float mainPercentTextSize;
    private float secondaryPercentTextSize;

    //Main and secondary value percent
    private float mainValuePercent = DEFAULT_VALUE;
    /**
     * Both percent values become sweep angles in drawChart; 100 gives a full circle and 0 draws no
     * visible arc.
     */
    private float secondaryValuePercent = DEFAULT_VALUE;

    //Main and secondary percent text view
    private TextView mainTextView;
    private TextView mainPercentTextView;
    private TextView secondaryTextView;
    private TextView secondaryPercentTextView;

    //Main text container
    private LinearLayout textContainer;

    //Main and secondary layout
    private RelativeLayout.LayoutParams mainTextViewLayoutParams;
    private RelativeLayout.LayoutParams mainPercentTextViewLayoutParams;
    private RelativeLayout.LayoutParams secondaryTextViewLayoutParams;
    private RelativeLayout.LayoutParams secondaryPercentTextViewLayoutParams;

    //Main text value
    private String mainValueText;
    private String secondaryValueText;

    //Circles Styles
    private Paint circleStyle;
    /**
     * Shared by both arcs; its color is switched to each arc's color right before that arc is
     * drawn.
     */
    private Paint effectCirclesStyle;
    /**
     * Draws the background ring at the same radius and width as the arcs, so the arcs cover it
     * where they run.
     */
    private Paint innerCircleStyle;

    // circle radius
    private float circleRadius = DEFAULT_VALUE;

    /**
     * Without attributes every field keeps its initial value, so the radius, stroke width and
     * colors start at 0 until setters change those that have one.
     */
    public CircularGraphComponent(Context context) {
        super(context);
        init(context);
    }

    public CircularGraphComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircularGraphComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Init method with attributes.
     *
     * @param context application context.
     * @param attrs   CircularGraphComponent attributes
     */
    private void init(Context context, AttributeSet attrs) {
        // Attributes are read into fields first because init(context) copies those fields into the
        // paints and text views.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularGraphComponent);

        // Visits only the attributes set in XML or style, so a getter's default is used only when
        // a set value does not resolve to that type.
        int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.CircularGraphComponent_circle_radius:
                    circleRadius = typedArray.getDimension(attr, DEFAULT_RADIUS_VALUE);
                    break;
                case R.styleable.CircularGraphComponent_circle_color:
                    circleColor = typedArray.getColor(attr, Color.BLACK);
                    break;
                case R.styleable.CircularGraphComponent_inner_circle_color:
                    innerCircleColor = typedArray.getColor(attr, Color.BLACK);
                    break;
                case R.styleable.CircularGraphComponent_stroke_thickness:
                    strokeThickness = typedArray.getDimension(attr, DEFAULT_LINE_STROKE);
                    break;
                case R.styleable.CircularGraphComponent_main_color:
                    mainColor = typedArray.getColor(attr, Color.GREEN);
                    break;
                case R.styleable.CircularGraphComponent_secondary_color:
                    secondaryColor = typedArray.getColor(attr, Color.BLUE);
                    break;
                case R.styleable.CircularGraphComponent_main_text_size:
                    mainTextSize = typedArray.getDimension(attr, DEFAULT_FONT_SIZE);
                    break;
                case R.styleable.CircularGraphComponent_main_percent_text_size:
                    mainPercentTextSize = typedArray.getDimension(attr, DEFAULT_FONT_SIZE);
                    break;
                case R.styleable.CircularGraphComponent_secondary_text_size:
                    secondaryTextSize = typedArray.getDimension(attr, DEFAULT_FONT_SIZE);
                    break;
                case R.styleable.CircularGraphComponent_secondary_percent_text_size:
                    secondaryPercentTextSize = typedArray.getDimension(attr, DEFAULT_FONT_SIZE);
                    break;
                case R.styleable.CircularGraphComponent_main_value_percent:
                    mainValuePercent = typedArray.getFloat(attr, DEFAULT_LINE_STROKE);
                    break;
                case R.styleable.CircularGraphComponent_secondary_value_percent:
                    secondaryValuePercent = typedArray.getFloat(attr, DEFAULT_VALUE);
                    break;
                case R.styleable.CircularGraphComponent_inner_circle_padding:
                    innerPadding = TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(attr, 0.0f), getResources().getDisplayMetrics());
                    break;
            }

        }
        // The TypedArray is recycled before init(context) runs, since it is no longer needed once
        // every field holds its value.
        typedArray.recycle();
        init(context);
    }


    /**
     * Init the component view tree and render the current values.
     *
     * @param context application context.
     */
    private void init(Context context) {
        // A ViewGroup skips onDraw by default; without this line drawChart would never run and
        // only the texts would show.
        setWillNotDraw(false);

        //Init styles
        circleStyle = new Paint();
        circleStyle.setAntiAlias(true);
        circleStyle.setStyle(Paint.Style.FILL);

        // Round caps make each arc end rounded; the caps reach half a stroke width past the arc's
        // end angle.
        effectCirclesStyle = new Paint();
        effectCirclesStyle.setAntiAlias(true);
        effectCirclesStyle.setStyle(Paint.Style.STROKE);
        effectCirclesStyle.setStrokeCap(Paint.Cap.ROUND);

        innerCircleStyle = new Paint();
        innerCircleStyle.setAntiAlias(true);
        innerCircleStyle.setStyle(Paint.Style.STROKE);
        innerCircleStyle.setStrokeCap(Paint.Cap.ROUND);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added with MATCH_PARENT, so the text layout spans the whole
        // area the chart is drawn on.
        RelativeLayout mainLayout = (RelativeLayout) layoutInflater.inflate(R.layout.circular_graph_value_layout, null);
        LayoutParams mainTextViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mainLayout, mainTextViewLayoutParams);

        // The setters use these four views directly, so the inflated layout must contain all four
        // ids.
        mainTextView = (TextView) mainLayout.findViewById(R.id.main_graphic_text);
        mainPercentTextView = (TextView) mainLayout.findViewById(R.id.main_graphic_percent_text);
        secondaryTextView = (TextView) mainLayout.findViewById(R.id.secondary_graphic_text);
        secondaryPercentTextView = (TextView) mainLayout.findViewById(R.id.secondary_graphic_percent_text);

        //set styles
        circleStyle.setColor(circleColor);
        // Width is set here once; setStrokeThickness later keeps both stroked paints at the same
        // width.
        effectCirclesStyle.setStrokeWidth(strokeThickness);
        innerCircleStyle.setStrokeWidth(strokeThickness);
        innerCircleStyle.setColor(innerCircleColor);

        // Shows the raw float, so 42 appears as "42.0"; setMainValueText can replace it with any
        // string.
        mainTextView.setText(String.valueOf(mainValuePercent));
        mainTextView.setTextColor(mainColor);
        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);

        mainPercentTextView.setText(GRAPH_VALUE_PERCENT);
        mainPercentTextView.setTextColor(mainColor);
        mainPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainPercentTextSize);

        secondaryTextView.setText(String.valueOf(secondaryValuePercent));
        secondaryTextView.setTextColor(secondaryColor);
        secondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);

        secondaryPercentTextView.setText(GRAPH_VALUE_PERCENT);
        secondaryPercentTextView.setTextColor(secondaryColor);
        secondaryPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryPercentTextSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Set view size.
        int min = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawChart(canvas);
    }


    /**
     * @param canvas Draw graphics.
     */
    private void drawChart(Canvas canvas) {

        // Draw a big circle and a small inside.
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, circleRadius, circleStyle);

        // Example: main 25 and secondary 50 give sweeps of 90 and 180 degrees; the secondary arc
        // then starts at -90 + 90 = 0, the 3 o'clock position, and ends at 9 o'clock.
        float mainGraphicDegree = (CIRCULAR_DEGREE_SIZE * mainValuePercent) / 100.0f;
        float secondaryGraphicDegree = (CIRCULAR_DEGREE_SIZE * secondaryValuePercent) / 100.0f;
        float secondaryStartPosition = CIRCULAR_DEGREE_START_POSITION + mainGraphicDegree;

        // The ring has radius circleRadius - innerPadding, the same as the arcs: with width 300,
        // radius 100 and padding 10 the centre is 150 and the arc bounds run from 60 to 240, a
        // radius of 90.
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, circleRadius - innerPadding, innerCircleStyle);

        // The four-float drawArc overload exists only from API 21; older devices get the same
        // bounds through a RectF. On both paths the secondary arc is drawn first, so the main arc
        // lies on top where the two meet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Draw the secondary graphic.
            effectCirclesStyle.setColor(secondaryColor);
            //Secondary arc interior position
            canvas.drawArc((getWidth() / 2.0f - circleRadius) + innerPadding, (getHeight() / 2.0f - circleRadius) + innerPadding, (getWidth() / 2.0f + circleRadius) - innerPadding, (getHeight() / 2.0f + circleRadius) - innerPadding, secondaryStartPosition, secondaryGraphicDegree, false, effectCirclesStyle);

            // Draw the main graphic
            effectCirclesStyle.setColor(mainColor);
            //Main arc interior position
            canvas.drawArc((getWidth() / 2.0f - circleRadius + innerPadding), (getHeight() / 2.0f - circleRadius + innerPadding), (getWidth() / 2.0f + circleRadius - innerPadding), (getHeight() / 2.0f + circleRadius - innerPadding), CIRCULAR_DEGREE_START_POSITION, mainGraphicDegree, false, effectCirclesStyle);
        } else {

            // Draw the secondary graphic.
            effectCirclesStyle.setColor(secondaryColor);
            RectF rectangle = new RectF((getWidth() / 2.0f - circleRadius + innerPadding), (getHeight() / 2.0f - circleRadius + innerPadding), (getWidth() / 2.0f + circleRadius - innerPadding), (getHeight() / 2.0f + circleRadius - innerPadding));
            canvas.drawArc(rectangle, secondaryStartPosition, secondaryGraphicDegree, false, effectCirclesStyle);

            // Draw the main graphic
            effectCirclesStyle.setColor(mainColor);
            canvas.drawArc(rectangle, CIRCULAR_DEGREE_START_POSITION, mainGraphicDegree, false, effectCirclesStyle);
        }
    }

    /**
     * Changes the width of both the arcs and the ring, since both stroked paints get it.
     */
    public void setStrokeThickness(float strokeThickness) {
        this.strokeThickness = strokeThickness;
        // Update styles with latest parameters values.
        effectCirclesStyle.setStrokeWidth(strokeThickness);
        innerCircleStyle.setStrokeWidth(strokeThickness);

        // invalidate schedules drawChart again with the new values; requestLayout asks for a new
        // measure pass as well.
        invalidate();
        requestLayout();
    }

    /**
     * The field is read by drawChart on the next draw, and only the main value text is recolored
     * here; the percent sign view keeps the color it got in init.
     */
    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
        // Update styles with latest parameters values.

        mainTextView.setTextColor(mainColor);
        invalidate();
        requestLayout();
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        // Update styles with latest parameters values.
        secondaryTextView.setTextColor(secondaryColor);

        invalidate();
        requestLayout();
    }

    /**
     * Sizes are in pixels, matching the unit used in init.
     */
    public void setMainTextSize(float mainTextSize) {
        this.mainTextSize = mainTextSize;
        // Update text views with latest parameters values.
        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);

        invalidate();
        requestLayout();
    }

    public void setSecondaryTextSize(float secondaryTextSize) {
        this.secondaryTextSize = secondaryTextSize;
        // Update text views with latest parameters values.

        secondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);

        invalidate();
        requestLayout();
    }

    /**
     * Updates both the arc sweep and the shown number; this replaces any text set through
     * setMainValueText.
     */
    public void setMainValuePercent(float mainValuePercent) {
        this.mainValuePercent = mainValuePercent;
        // Update text views and styles with latest parameters values.

        //Update text view value
        mainTextView.setText(String.valueOf(mainValuePercent));
        invalidate();
        requestLayout();
    }

    public void setSecondaryValuePercent(float secondaryValuePercent) {
        this.secondaryValuePercent = secondaryValuePercent;
        // Update text views and styles with latest parameters values.

        //Update text value
        secondaryTextView.setText(String.valueOf(secondaryValuePercent));
        invalidate();
        requestLayout();
    }

    /**
     * The paint is updated here because drawChart reads the paint, not the field.
     */
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        // Update text views and styles with latest parameters values.
        circleStyle.setColor(circleColor);
        invalidate();
        requestLayout();

    }

    public void setInnerCircleColor(int innerCircleColor) {
        this.innerCircleColor = innerCircleColor;
        // Update text views and styles with latest parameters values.
        innerCircleStyle.setColor(innerCircleColor);
        invalidate();
        requestLayout();
    }

    /**
     * Replaces only the shown text; the arc still follows mainValuePercent, and a later
     * setMainValuePercent overwrites this text.
     */
    public void setMainValueText(String mainValueText) {
        this.mainValueText = mainValueText;
        // Update text views and styles with latest parameters values.
        mainTextView.setText(mainValueText);
        invalidate();
        requestLayout();
    }

    public void setSecondaryValueText(String secondaryValueText) {
        this.secondaryValueText = secondaryValueText;
        // Update text views and styles with latest parameters values.
        secondaryTextView.setText(secondaryValueText);

        invalidate();
        requestLayout();
    }
}
