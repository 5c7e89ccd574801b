/*
 * Turns style strings received through exec into Android view animations for page transitions and
 * stores them for later lookup. Out animations are for the page being left and in animations for
 * the page being shown. Each stored pair keeps the goto animation at index 0 and the goback
 * animation at index 1, either as common defaults or per target url in the special maps.
 * getAnimation parses a style with AnimationSytleSheet and combines the matching alpha, translate,
 * scale and rotate animations into one AnimationSet, while a flipPage type instead records a
 * duration and direction in fields. Three nested Animation subclasses compute camera-based frames
 * of their own.
 */
package com.alrivan.mmp.core.webcore.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.alrivan.mmp.core.componentsManager.BaseComponents;
import com.alrivan.mmp.core.componentsManager.ComponentsResult;
import com.alrivan.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 主要实现跳转动画
 */
public class WebPageAnimationComponents extends BaseComponents {
	private static final String tag = WebPageAnimationComponents.class.getSimpleName();

	/**
	 * 翻页动画时长，默认为-1表示未设置翻页动画
	 */
	public int flipPageDuration = -1;
	/**
	 * True only when the last flipPage style named rightToLeft. It keeps its value through every
	 * clear method.
	 */
	public boolean flipPageDirection;
	/**
	 * 当前页面的跳转动画，包含两个动画，一个为goto, 一个为goback.
	 * */
	public AnimationSet[] commonOutAnimations = new AnimationSet[2];
	/**
	 * 新页面的进入动画，包含两个动画，一个为goto, 一个为goback.
	 * */
	public AnimationSet[] commonInAnimations = new AnimationSet[2];
	/**
	 * 当前页面的跳转动画, key为新页面的url. 包含两个动画，一个为goto, 一个为goback.
	 * */
	public ConcurrentHashMap<String, AnimationSet[]> specialOutAnimationMap = new ConcurrentHashMap<String, AnimationSet[]>();
	/**
	 * 新页面的进入动画， key为新页面的url. 包含两个动画，一个为goto, 一个为goback.
	 * */
	public ConcurrentHashMap<String, AnimationSet[]> specialInAnimationMap = new ConcurrentHashMap<String, AnimationSet[]>();

	/**
	 * A slot becomes null when its style is empty or has no type. The styles are parsed in order,
	 * so a flipPage in styleForBack overrides one in style. If styleForBack holds a bad number,
	 * slot 0 has already been replaced when the NumberFormatException leaves.
	 */
	public void setCommonOutAnimation(String style, String styleForBack) {
		LogUtil.i(tag, "setCommonOutAnimation start, style is: " + style + " ,styleForBack is: " + styleForBack);

		commonOutAnimations[0] = getAnimation(style);

		commonOutAnimations[1] = getAnimation(styleForBack);
	}

	public void setCommonInAnimation(String style, String styleForBack) {
		LogUtil.i(tag, "setCommonInAnimation start, style is: " + style + " ,styleForBack is: " + styleForBack);

		commonInAnimations[0] = getAnimation(style);

		commonInAnimations[1] = getAnimation(styleForBack);
	}

	/**
	 * Returns false and stores nothing when the url is null or empty. Otherwise it replaces any
	 * earlier pair for that url and returns true, even when both built animations are null. A
	 * NumberFormatException from getAnimation is not caught here and reaches the caller.
	 */
	public boolean setSpecialOutAnimation(String targetUrl, String style, String styleForBack) {
		boolean isSet = true;
		LogUtil.i(tag, "setSpecialOutAnimation start, url is: " + targetUrl + " ,style is: " + style + " ,styleForBack is: " + styleForBack);

		if (targetUrl == null || targetUrl.equals("")) {
			LogUtil.w(tag, "setSpecialOutAnimation faile, url is null");

			isSet = false;
		} else {
			AnimationSet[] animations = new AnimationSet[2];

			animations[0] = getAnimation(style);

			animations[1] = getAnimation(styleForBack);

			specialOutAnimationMap.put(targetUrl, animations);
		}

		return isSet;
	}

	/**
	 * Follows the same contract as setSpecialOutAnimation but writes to the in map.
	 */
	public boolean setSpecialInAnimation(String targetUrl, String style, String styleForBack) {
		boolean isSet = true;
		LogUtil.i(tag, "setSpecialInAnimation start, url is: " + targetUrl + " ,style is: " + style + " ,styleForBack is: " + styleForBack);

		if (targetUrl == null || targetUrl.equals("")) {
			LogUtil.w(tag, "setSpecialInAnimation faile, url is null");

			isSet = false;
		} else {

			AnimationSet[] animations = new AnimationSet[2];
			animations[0] = getAnimation(style);

			animations[1] = getAnimation(styleForBack);

			specialInAnimationMap.put(targetUrl, animations);
		}

		return isSet;
	}

	/**
	 * Also puts flipPageDuration back to -1, the not-set marker. clearInAnimation leaves it
	 * untouched, so a flip set through an in style survives clearInAnimation.
	 */
	public void clearOutAnimation() {
		commonOutAnimations[0] = null;
		commonOutAnimations[1] = null;

		specialOutAnimationMap.clear();
		flipPageDuration=-1;
	}

	public void clearInAnimation() {
		commonInAnimations[0] = null;
		commonInAnimations[1] = null;

		specialInAnimationMap.clear();
	}

	public void clearAllAnimation() {
		clearOutAnimation();
		clearInAnimation();
	}

	/**
	 * Returns null when nothing can be built. The style is split on ";", then each part on ":",
	 * for example "animation-type:alpha|scale;animation-alpha-duration:300". The type is matched
	 * by substring, so one type can combine several animations. A non-numeric value throws
	 * NumberFormatException, which exec answers with an error result.
	 */
	private AnimationSet getAnimation(String style) {
		AnimationSet aSet = null;
		if (style == null || style.equals("")) {
			LogUtil.w(tag, "getAnimation faile, style is null");
		} else {
			String[] styles = style.split(";");
			// A string made only of separators, such as ";;", splits to an empty array because
			// trailing empty strings are dropped, and ends up here.
			if (styles == null || styles.length == 0) {
				LogUtil.w(tag, "getAnimation faile, style is null");
			} else {
				AnimationSytleSheet ss = new AnimationSytleSheet();
				ss.parseStyle(styles);
				if (ss.animation_type == null || ss.animation_type.equals("")) {
					LogUtil.w(tag, "getAnimation faile, animation-type is null");

				} else {
					// The kinds are separate contains() tests run in the fixed order alpha,
					// translate, scale, rotate. The children are therefore added in that order
					// whatever order the type string uses, and "rotate|alpha" gives two children
					// with alpha first.
					if (ss.animation_type.contains("alpha")) {
						if (aSet == null) {
							// Passing true makes the children share the set's interpolator, while
							// each child keeps the duration set on it below.
							aSet = new AnimationSet(true);
						}

						aSet.addAnimation(getAlphaAnimation(ss));
					}

					if (ss.animation_type.contains("translate")) {
						if (aSet == null) {
							aSet = new AnimationSet(true);
						}
						aSet.addAnimation(getTranslateAnimation(ss));
					}

					if (ss.animation_type.contains("scale")) {
						if (aSet == null) {
							aSet = new AnimationSet(true);
						}
						aSet.addAnimation(getScaleAnimation(ss));
					}

					if (ss.animation_type.contains("rotate")) {
						if (aSet == null) {
							aSet = new AnimationSet(true);
						}
						aSet.addAnimation(getRotateAnimation(ss));
					}
				
					
					// flipPage overrides the other kinds: the set built above is dropped, so
					// "alpha|flipPage" returns null and changes only the flip fields.
					if (ss.animation_type.contains("flipPage")) {
						// 翻页动画不使用AnimationSet，只记录时长和方向
						aSet = null;
						// The default "2000" becomes 2000, while a value like "2000.0" throws a
						// NumberFormatException.
						flipPageDuration=Integer.parseInt(ss.animation_flipPage_duration);
						if("rightToLeft".equalsIgnoreCase(ss.animation_flipPage_direction)){
							flipPageDirection=true;
						}else{
							flipPageDirection=false;
						}
					}

				}
			}
		}

		return aSet;
	}

	private AlphaAnimation getAlphaAnimation(AnimationSytleSheet ss) {
		float from = Float.parseFloat(ss.animation_alpha_from);
		float to = Float.parseFloat(ss.animation_alpha_to);
		long duration = Long.parseLong(ss.animation_alpha_duration);
		LogUtil.i(tag, "getAlphaAnimation, alpha_from : " + from + " ,alpha_to: " + to + " ,duration: " + duration);

		AlphaAnimation anim = new AlphaAnimation(from, to);
		anim.setDuration(duration);

		return anim;
	}

	private TranslateAnimation getTranslateAnimation(AnimationSytleSheet ss) {
		float x_from = Float.parseFloat(ss.animation_translate_x_from);
		float x_to = Float.parseFloat(ss.animation_translate_x_to);
		float y_from = Float.parseFloat(ss.animation_translate_y_from);
		float y_to = Float.parseFloat(ss.animation_translate_y_to);
		long duration = Long.parseLong(ss.animation_translate_duration);
		LogUtil.i(tag, "getTranslateAnimation, x_from : " + x_from + " ,x_to: " + x_to + " ,y_from: " + y_from + " ,y to:" + y_to + " ,duration: " + duration);

		// RELATIVE_TO_SELF scales each value by the view's own size. For a view 1080 pixels wide,
		// the default x move from 0 to -1 ends 1080 pixels to the left.
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, x_from, Animation.RELATIVE_TO_SELF, x_to, Animation.RELATIVE_TO_SELF,
				y_from, Animation.RELATIVE_TO_SELF, y_to);
		anim.setDuration(duration);

		return anim;
	}

	private ScaleAnimation getScaleAnimation(AnimationSytleSheet ss) {
		float x_from = Float.parseFloat(ss.animation_scale_x_from);
		float x_to = Float.parseFloat(ss.animation_scale_x_to);
		float y_from = Float.parseFloat(ss.animation_scale_y_from);
		float y_to = Float.parseFloat(ss.animation_scale_y_to);

		float center_x = Float.parseFloat(ss.animation_scale_center_x);
		float center_y = Float.parseFloat(ss.animation_scale_center_y);
		long duration = Long.parseLong(ss.animation_scale_duration);
		LogUtil.i(tag, "getScaleAnimation, x_from : " + x_from + " ,x_to: " + x_to + " ,y_from: " + y_from + " ,y to:" + y_to + " ,center_x:" + center_x
				+ " ,center_y:" + center_y + " ,duration: " + duration);

		// With the defaults, the view shrinks from full size to half size in both directions
		// around its middle.
		ScaleAnimation anim = new ScaleAnimation(x_from, x_to, y_from, y_to, Animation.RELATIVE_TO_SELF, center_x, Animation.RELATIVE_TO_SELF, center_y);
		anim.setDuration(duration);

		return anim;
	}

	private RotateAnimation getRotateAnimation(AnimationSytleSheet ss) {
		float degrees_from = Float.parseFloat(ss.animation_rotate_degrees_from);
		float degrees_to = Float.parseFloat(ss.animation_rotate_degrees_to);

		float center_x = Float.parseFloat(ss.animation_rotate_center_x);
		float center_y = Float.parseFloat(ss.animation_rotate_center_y);
		long duration = Long.parseLong(ss.animation_rotate_duration);
		LogUtil.i(tag, "getTranslateAnimation, degrees_from : " + degrees_from + " ,degrees_to: " + degrees_to + " ,center_x:" + center_x + " ,center_y:"
				+ center_y + " ,duration: " + duration);

		// The pivot is relative to the view, so the default 0.0, 1.0 turns the view around its
		// bottom-left corner.
		RotateAnimation anim = new RotateAnimation(degrees_from, degrees_to, Animation.RELATIVE_TO_SELF, center_x, Animation.RELATIVE_TO_SELF, center_y);
		anim.setDuration(duration);

		return anim;
	}

	@Override
	public ComponentsResult exec(String action, String args) {
		LogUtil.i(tag, "exec start, aciton is " + action + " ,args is " + args);

		if ("setOutAnimationStyle".equals(action)) {
			try {
				// For example, the args ["animation-type:alpha", ""] set slot 0 to a fade from 1.0
				// to 0.0 over 500 ms and slot 1 to null.
				JSONArray jsonArray = new JSONArray(args);
				String outStyle = jsonArray.getString(0);
				String outStyleForBack = jsonArray.getString(1);
				setCommonOutAnimation(outStyle, outStyleForBack);

				return new ComponentsResult();
			} catch (JSONException e) {
				LogUtil.e(tag, "exec error", e);
				return new ComponentsResult("JSON error", "");
			} catch (NumberFormatException e) {
				LogUtil.e(tag, "exec error", e);
				return new ComponentsResult("Error", "");
			}
		}

		else if ("setInAnimationStyle".equals(action)) {
			try {
				JSONArray jsonArray = new JSONArray(args);
				String inStyle = jsonArray.getString(0);
				String inStyleForBack = jsonArray.getString(1);
				setCommonInAnimation(inStyle, inStyleForBack);

				return new ComponentsResult();
			} catch (JSONException e) {
				LogUtil.e(tag, "exec error", e);
				return new ComponentsResult("JSON error", "");
			} catch (NumberFormatException e) {
				LogUtil.e(tag, "exec error", e);
				return new ComponentsResult("Error", "");
			}
		}

		else if ("clearOutAnimation".equals(action)) {
			clearOutAnimation();

			return new ComponentsResult();
		} else if ("clearInAnimation".equals(action)) {
			clearInAnimation();

			return new ComponentsResult();
		} else if ("clearAllAnimation".equals(action)) {
			clearAllAnimation();

			return new ComponentsResult();
		} else {
			return new ComponentsResult();
		}
	}

	/**
	 * Turns the view about the x axis with a Camera, moving the angle linearly between the two
	 * given angles: from 0 to 90, it is at 45 when interpolatedTime is 0.5. centerX and centerY
	 * are absolute pixels, unlike the relative pivots used above. With reverse set, the view moves
	 * from depth 0 out to depthZ over the run; otherwise it moves from depthZ back to 0.
	 */
	public class Rotate3dxAnimation extends Animation {
	    private final float mFromDegrees;
	    private final float mToDegrees;
	    private final float mCenterX;
	    private final float mCenterY;
	    private final float mDepthZ;
	    private final boolean mReverse;
	    private Camera mCamera;

	    
	    public Rotate3dxAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, 
	            float depthZ, boolean reverse) {
	        mFromDegrees = fromDegrees;
	        mToDegrees = toDegrees;
	        mCenterX = centerX;
	        mCenterY = centerY;
	        mDepthZ = depthZ;
	        mReverse = reverse;
	        mCamera =new Camera();
	    }

	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	        final float fromDegrees = mFromDegrees;
	        float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

	        final float centerX = mCenterX;
	        final float centerY = mCenterY;
	        final Camera camera = mCamera;

	        final Matrix matrix = t.getMatrix();

	        // The same Camera is reused on every frame, and save and restore keep one frame's
	        // translate and rotate from adding onto the next.
	        camera.save();
	        if (mReverse) {
	            camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
	        } else {
	            camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
	        }
	        camera.rotateX(degrees);
	        camera.getMatrix(matrix);
	        camera.restore();

	        // Moving the pivot to the origin before the camera transform and back after it makes
	        // the turn happen around (centerX, centerY) rather than the top-left corner.
	        matrix.preTranslate(-centerX, -centerY);
	        matrix.postTranslate(centerX, centerY);
	    }
	}
	
	 /**
	  * Works like Rotate3dxAnimation but turns about the y axis, so the view swings around a
	  * vertical line through the pivot, with the same linear angle and the same depth rule.
	  */
	 public class Rotate3dyAnimation extends Animation {
	        private final float mFromDegrees;
	        private final float mToDegrees;
	        private final float mCenterX;
	        private final float mCenterY;
	        private final float mDepthZ;
	        private final boolean mReverse;
	        private Camera mCamera;

	        public Rotate3dyAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, 
	                float depthZ, boolean reverse) {
	            mFromDegrees = fromDegrees;
	            mToDegrees = toDegrees;
	            mCenterX = centerX;
	            mCenterY = centerY;
	            mDepthZ = depthZ;
	            mReverse = reverse;
	            mCamera =new Camera();
	        }

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            final float fromDegrees = mFromDegrees;
	            float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

	            final float centerX = mCenterX;
	            final float centerY = mCenterY;
	            final Camera camera = mCamera;

	            final Matrix matrix = t.getMatrix();

	            camera.save();
	            if (mReverse) {
	                camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
	            } else {
	                camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
	            }
	            // rotateY receives the interpolated angle for this frame, so a run from 0 to -180
	            // stands at -90 halfway through, when the view is edge-on.
	            camera.rotateY(degrees);
	            camera.getMatrix(matrix);
	            camera.restore();

	            matrix.preTranslate(-centerX, -centerY);
	            matrix.postTranslate(centerX, centerY);
	        }
	    }
	
	/**
	 * Moves the x and y skew factors linearly and pushes the view along z the same way the rotate
	 * classes do, with no rotation. The constructor takes start and end for x first, then for y.
	 * For example, (0, 0.2, 0, 0, ...) skews x from 0 to 0.2 and reaches 0.1 when interpolatedTime
	 * is 0.5.
	 */
	public class SkewAnimation extends Animation {
	        private final float mStartSkewX;
	        private final float mStartSkewY;
	        private final float mEndSkewX;
	        private final float mEndSkewY;
	        private final float mCenterX;
	        private final float mCenterY;
	        private final float mDepthZ;
	        private final boolean mReverse;
	        private Camera mCamera;

	        public SkewAnimation(float startSkewX, float endSkewX, float startSkewY, float endSkewY,
	        		float centerX, float centerY, float depthZ, boolean reverse) {
	            mStartSkewX = startSkewX;
	            mStartSkewY = startSkewY;
	            mEndSkewX = endSkewX;
	            mEndSkewY = endSkewY;
	            mCenterX = centerX;
	            mCenterY = centerY;
	            mDepthZ = depthZ;
	            mReverse = reverse;
	            mCamera =new Camera();
	        }

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            final float startSkewX = mStartSkewX;
	            float skewX = startSkewX + ((mEndSkewX - startSkewX) * interpolatedTime);
	            
	            final float startSkewY = mStartSkewY;
	            float skewY = startSkewY + ((mEndSkewY - startSkewY) * interpolatedTime);

	            final float centerX = mCenterX;
	            final float centerY = mCenterY;
	            final Camera camera = mCamera;

	            final Matrix matrix = t.getMatrix();

	            // The camera here contributes only the depth move; the skew is applied to the
	            // matrix directly afterwards.
	            camera.save();
	            if (mReverse) {
	                camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
	            } else {
	                camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
	            }
	            camera.getMatrix(matrix);
	            camera.restore();

	            // The skew is applied once before the camera matrix; the pivot translation then
	            // makes both happen around (centerX, centerY).
	            matrix.preSkew(skewX, skewY);
	            matrix.preTranslate(-centerX, -centerY);
	            matrix.postTranslate(centerX, centerY);
	        }

	    }
	
}
