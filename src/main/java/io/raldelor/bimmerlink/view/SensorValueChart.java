package io.raldelor.bimmerlink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import io.raldelor.bimmerlink.R;

import java.util.ArrayList;

public class SensorValueChart extends View {

    private ArrayList entrySet = new ArrayList();
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SensorValueChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        linePaint.setColor(context.getResources().getColor(R.color.sensor_value_chart_line));
    }

    public void setEntrySet(ArrayList entrySet) {
        this.entrySet = entrySet;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entrySet.size() < 2) {
            return;
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Object entry : entrySet) {
            min = Math.min(min, ((Number) entry).doubleValue());
            max = Math.max(max, ((Number) entry).doubleValue());
        }
        double range = max > min ? max - min : 1;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        Path path = new Path();
        for (int i = 0; i < entrySet.size(); i++) {
            float x = getPaddingLeft() + width * i / (entrySet.size() - 1);
            float y = getPaddingTop() + height - (float) ((((Number) entrySet.get(i)).doubleValue() - min) / range * height);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
