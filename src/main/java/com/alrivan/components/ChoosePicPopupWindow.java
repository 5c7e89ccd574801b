/*
 * Builds a full-screen popup over a translucent dark backdrop with three text options: choose
 * picture, camera and cancel. The two-argument constructor first chains to the one-argument one,
 * which inflates the layout, looks up the option views and sizes the window. It then attaches the
 * caller's single listener to all three options, so that listener has to tell them apart by view
 * id. A click on the root view dismisses the popup.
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

public class ChoosePicPopupWindow extends PopupWindow {

    private Context mContext;
    private View mMenuView;
    private TextView choosePic;
    private TextView camera;
    private TextView cancel;

    public ChoosePicPopupWindow(Context context) {
        super(context);
        mContext = context;
        mMenuView = LayoutInflater.from(context).inflate(R.layout.popupwindow_choose_picture,
                null);
        setContentView(mMenuView);
        initWidget(mMenuView);
        // Clicks on the inflated root view close the popup, but only while that view is on screen.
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
        choosePic = (TextView) mMenuView.findViewById(R.id.tv_choose_pic);
        camera = (TextView) mMenuView.findViewById(R.id.tv_camera);
        cancel = (TextView) mMenuView.findViewById(R.id.tv_cancel);
        // Both dimensions fill the parent, so the backdrop covers the whole window; in 0xb0000000
        // the alpha byte 0xb0 (176 of 255) makes the black about 69% opaque.
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
    }
    public ChoosePicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        // This must run first, because it fills the option fields that the following lines
        // dereference.
        this(context);
        choosePic.setOnClickListener(itemsOnClick);
        camera.setOnClickListener(itemsOnClick);
        cancel.setOnClickListener(itemsOnClick);
    }
}
