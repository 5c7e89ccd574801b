/*
 * Builds a full-screen, translucent popup with a reload label, used when a page fails to load.
 * Unlike the other popups, the caller's listener goes on the inflated root view itself, so taps
 * anywhere on the content reach that one listener.
 */
package com.alrivan.components;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrivan.mmp.R;

public class LoadErrorPopupWindow extends PopupWindow {
    private Context mContext;
    private View mMenuView;
    private TextView reload;

    public LoadErrorPopupWindow(Context context) {
        super(context);
        mContext = context;
        mMenuView = LayoutInflater.from(context).inflate(R.layout.popupwindow_load_error,
                null);
        setContentView(mMenuView);
        initWidget(mMenuView);
    }

    /**
     * Fills the parent in both directions with the same roughly 69% opaque black backdrop as the
     * other popups.
     */
    private void initWidget(View mMenuView) {
        reload = (TextView) mMenuView.findViewById(R.id.tv_reload);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
    }

    public LoadErrorPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        this(context);
        // The listener receives the root view, so any id check it makes has to match the root's id
        // rather than the reload label's id.
        mMenuView.setOnClickListener(itemsOnClick);
    }
}
