// Stand-in for the outside GraphView library, written from speedbox's calls: a line graph of
// the values last set, scaled to the view.
package arnodenhond.graphviewdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GraphView extends View {
	private final Paint paint = new Paint();
	private Float[] values = new Float[0];

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.MAGENTA);
		paint.setStrokeWidth(2);
	}

	public void setValues(Float[] values) {
		this.values = values;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Float[] v = values;
		float max = 0;
		for (Float f : v) {
			max = Math.max(max, f);
		}
		if (v.length < 2 || max <= 0) {
			return;
		}
		float dx = (getWidth() - 1f) / (v.length - 1);
		float dy = (getHeight() - 1f) / max;
		for (int i = 1; i < v.length; i++) {
			canvas.drawLine((i - 1) * dx, getHeight() - 1 - v[i - 1] * dy, i * dx, getHeight() - 1 - v[i] * dy, paint);
		}
	}
}
