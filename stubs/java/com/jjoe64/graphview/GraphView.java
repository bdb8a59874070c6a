// Replacement for GraphView (com.jjoe64.graphview) of the version the app was written against,
// which is not served: a plot of a series of points with value labels on the left. Only the
// members the app calls.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class GraphView extends LinearLayout {

	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	public static class GraphViewSeries {
		final ArrayList<GraphViewData> values_;

		public GraphViewSeries(GraphViewData[] values) {
			values_ = new ArrayList<GraphViewData>(Arrays.asList(values));
		}
	}

	/** The plot. */
	public final View contentView;
	/** The value labels left of the plot. */
	public final View viewVerLabels;

	final String title_;
	final int maxPoints_;
	final ArrayList<GraphViewSeries> series_ = new ArrayList<GraphViewSeries>();
	final Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
	final float density_;
	String[] horLabels_;
	boolean scalable_;
	boolean showLegend_;
	int lineColour_ = Color.BLUE;

	public GraphView(Context context, String title, int maxPoints) {
		super(context);
		title_ = title;
		maxPoints_ = maxPoints;
		density_ = context.getResources().getDisplayMetrics().density;
		paint_.setTextSize(12 * density_);
		setOrientation(HORIZONTAL);
		viewVerLabels = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawVerLabels(canvas, getHeight());
			}
		};
		contentView = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawContent(canvas, getWidth(), getHeight());
			}
		};
		addView(viewVerLabels, new LayoutParams((int) (48 * density_), LayoutParams.MATCH_PARENT));
		addView(contentView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	/** Draws one series' points as this kind of graph. */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top,
			float width, float height, double minX, double diffX, double maxY, Paint paint);

	public void addSeries(GraphViewSeries series) {
		series_.add(series);
	}

	/** Appends a point at the next x to the first series; past maxPoints the oldest goes. */
	public void addFixedValue(float value) {
		ArrayList<GraphViewData> values = series_.get(0).values_;
		double x = values.isEmpty() ? 0 : values.get(values.size() - 1).valueX + 1;
		values.add(new GraphViewData(x, value));
		while (values.size() > maxPoints_) {
			values.remove(0);
		}
	}

	/** Labels spread along the bottom of the plot; null shows none. */
	public void setHorizontalLabels(String[] labels) {
		horLabels_ = labels;
	}

	/** The plot always shows all points; a scalable flag is kept as set, no zoom is offered. */
	public void setScalable(boolean scalable) {
		scalable_ = scalable;
	}

	/** The legend is the title, drawn in the line colour at the top of the plot. */
	public void setShowLegend(boolean showLegend) {
		showLegend_ = showLegend;
	}

	public void setLineColour(int colour) {
		lineColour_ = colour;
	}

	double maxY() {
		double max = 0;
		for (GraphViewSeries s : series_) {
			for (GraphViewData d : s.values_) {
				max = Math.max(max, d.valueY);
			}
		}
		return max > 0 ? max : 1;
	}

	static String label(double v) {
		if (v >= 1000000) return String.format("%.1fM", v / 1000000);
		if (v >= 1000) return String.format("%.1fk", v / 1000);
		return String.format(v < 10 ? "%.1f" : "%.0f", v);
	}

	void drawVerLabels(Canvas canvas, float height) {
		float text = paint_.getTextSize();
		float bottom = height - (horLabels_ != null ? text * 1.5f : 0);
		paint_.setColor(Color.DKGRAY);
		paint_.setTextAlign(Paint.Align.LEFT);
		double max = maxY();
		for (int n = 0; n <= 4; n++) {
			float y = text + (bottom - text) * n / 4;
			canvas.drawText(label(max * (4 - n) / 4), 2, Math.min(y + text / 2, bottom), paint_);
		}
	}

	void drawContent(Canvas canvas, float width, float height) {
		float text = paint_.getTextSize();
		float bottom = height - (horLabels_ != null ? text * 1.5f : 0);
		float top = text;
		paint_.setColor(Color.LTGRAY);
		paint_.setStrokeWidth(1);
		for (int n = 0; n <= 4; n++) {
			float y = top + (bottom - top) * n / 4;
			canvas.drawLine(0, y, width, y, paint_);
		}
		if (horLabels_ != null) {
			paint_.setColor(Color.DKGRAY);
			paint_.setTextAlign(Paint.Align.CENTER);
			for (int n = 0; n < horLabels_.length; n++) {
				float x = horLabels_.length == 1 ? width / 2 : width * n / (horLabels_.length - 1);
				canvas.drawText(horLabels_[n], x, height - text / 4, paint_);
			}
		}
		if (showLegend_) {
			paint_.setColor(lineColour_);
			paint_.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(title_, 4, text, paint_);
		}
		double maxY = maxY();
		paint_.setColor(lineColour_);
		paint_.setStrokeWidth(2 * density_);
		for (GraphViewSeries s : series_) {
			GraphViewData[] values = s.values_.toArray(new GraphViewData[s.values_.size()]);
			if (values.length == 0) continue;
			double minX = values[0].valueX;
			double diffX = values[values.length - 1].valueX - minX;
			drawSeries(canvas, values, 0, top, width, bottom - top, minX, diffX, maxY, paint_);
		}
	}
}
