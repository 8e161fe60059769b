package com.bribenex.magayvertv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Título da tela principal: o texto é desenhado com um contorno escuro por baixo. */
public class OutlinedTitleView extends AppCompatTextView {

    private boolean drawingOutline;

    public OutlinedTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onDraw(Canvas canvas) {
        int fill = getCurrentTextColor();
        Paint paint = getPaint();
        // Trocar a cor do texto pede um invalidate; durante o contorno ele é ignorado.
        drawingOutline = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getTextSize() / 6f);
        setTextColor(getContext().getColor(R.color.red_dark));
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(fill);
        drawingOutline = false;
        super.onDraw(canvas);
    }

    @Override public void invalidate() {
        if (!drawingOutline) super.invalidate();
    }
}
