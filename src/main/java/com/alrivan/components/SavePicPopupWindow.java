/*
 * Builds a full-screen popup over a translucent dark backdrop with three text options: save, share
 * and cancel. The two-argument constructor first chains to the one-argument one, which inflates
 * the layout, looks up the option views and sizes the window. It then gives all three options the
 * caller's single listener, which must tell them apart by view id. A click on the root view
 * dismisses the popup.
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

public class SavePicPopupWindow extends PopupWindow {

    private Context mContext;
    private View mMenuView;
    private TextView savePic;
    private TextView sharePic;
    private TextView cancel;

    public SavePicPopupWindow(Context context) {
        super(context);
        mContext = context;
        mMenuView = LayoutInflater.from(context).inflate(R.layout.popupwindow_save_picture,
                null);
        setContentView(mMenuView);
        initWidget(mMenuView);
        // A click on the inflated root view closes the popup, but only while that view is shown.
        mMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMenuView.isShown()) {
                    dismiss();
                }
            }
        });
    }

    private void initWidget(View mMenuView) {
        savePic = (TextView) mMenuView.findViewById(R.id.tv_save_pic);
        sharePic = (TextView) mMenuView.findViewById(R.id.tv_share_pic);
        cancel = (TextView) mMenuView.findViewById(R.id.tv_cancel);
        // Filling the parent in both directions lets the 0xb0-alpha black backdrop, about 69%
        // opaque, cover the whole window.
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
    }

    public SavePicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        // Runs the basic constructor first, because the option fields are null until it has looked
        // them up.
        this(context);
        savePic.setOnClickListener(itemsOnClick);
        sharePic.setOnClickListener(itemsOnClick);
        cancel.setOnClickListener(itemsOnClick);
    }
}
