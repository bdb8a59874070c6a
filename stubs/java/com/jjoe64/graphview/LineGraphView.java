// Replacement for LineGraphView (com.jjoe64.graphview), see GraphView: joins the points with lines.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title, int maxPoints) {
		super(context, title, maxPoints);
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top,
			float width, float height, double minX, double diffX, double maxY, Paint paint) {
		float lastX = 0, lastY = 0;
		for (int n = 0; n < values.length; n++) {
			float x = left + (diffX > 0 ? (float) ((values[n].valueX - minX) / diffX * width) : 0);
			float y = top + height - (float) (values[n].valueY / maxY * height);
			if (n > 0) {
				canvas.drawLine(lastX, lastY, x, y, paint);
			}
			lastX = x;
			lastY = y;
		}
	}
}
