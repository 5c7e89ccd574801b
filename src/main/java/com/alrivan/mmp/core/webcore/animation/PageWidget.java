/*
 * Draws a one-shot page turn. A Scroller runs a value from 0 to 1000 linearly over the given time.
 * Each frame maps the old page's bitmap onto a shrinking quadrilateral over the optional next
 * page, then invalidates to ask for another frame. When the scroller ends, both bitmaps are
 * dropped and nothing more is drawn. setScreen must set the size first, because the quad is built
 * from it.
 */
package com.alrivan.mmp.core.webcore.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

/**
 * 翻页动画：旧页面的截图朝书脊翻走（从左向右翻时书脊在右边，从右向左翻时在左边），翻完后什么也不画
 */
public class PageWidget extends View {
	private int mWidth;
	private int mHeight;
	private boolean mLeftToRight;
	private Bitmap mCurPage;
	private Bitmap mNextPage;
	private final Scroller mScroller;
	private final Matrix mMatrix = new Matrix();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public PageWidget(Context context) {
		super(context);
		mScroller = new Scroller(context, new LinearInterpolator());
	}

	public void setScreen(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	/**
	 * 播放一次翻页：currentPage 在 duration 毫秒内朝 leftToRight 所指方向翻走；nextPage 可为 null，
	 * 不为 null 时画在下面
	 */
	public void startAnimationForOnce(boolean leftToRight, Bitmap currentPage, Bitmap nextPage, int duration) {
		mLeftToRight = leftToRight;
		mCurPage = currentPage;
		mNextPage = nextPage;
		mScroller.startScroll(0, 0, 1000, 0, duration);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPage == null) {
			return;
		}
		if (!mScroller.computeScrollOffset()) {
			// 翻页结束
			mCurPage = null;
			mNextPage = null;
			return;
		}
		if (mNextPage != null) {
			canvas.drawBitmap(mNextPage, 0, 0, null);
		}
		float progress = mScroller.getCurrX() / 1000f;
		// At progress 1 the quad would have zero width, so only the next page is drawn.
		if (progress < 1) {
			// 自由边向书脊移动并略向里收，书脊一边不动
			float w = mWidth, h = mHeight, edge = mLeftToRight ? w * progress : w * (1 - progress), d = h * 0.1f * progress;
			float[] src = {0, 0, mCurPage.getWidth(), 0, mCurPage.getWidth(), mCurPage.getHeight(), 0, mCurPage.getHeight()};
			float[] dst = mLeftToRight ? new float[] {edge, d, w, 0, w, h, edge, h - d}
					: new float[] {0, 0, edge, d, edge, h - d, 0, h};
			mMatrix.setPolyToPoly(src, 0, dst, 0, 4);
			// 越翻越暗
			mPaint.setAlpha((int) (255 * (1 - progress / 2)));
			canvas.drawBitmap(mCurPage, mMatrix, mPaint);
		}
		invalidate();
	}
}
