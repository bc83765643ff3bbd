/*
 * Layout for a notification with an icon, a title and a message, created from XML. onFinishInflate
 * looks up the three child views by id, so the setters work only after inflation and only if the
 * layout contains views with those ids.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BaseNotificationView extends RelativeLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;

    public BaseNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
    }

    public void setIcon(Bitmap icon) {
        iconView.setImageBitmap(icon);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public BaseNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
