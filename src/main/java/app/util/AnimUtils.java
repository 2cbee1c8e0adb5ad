/*
 * Static helpers that animate Android views. Height collapse and expand use custom Animation
 * subclasses that rewrite layout params on every frame. Fades, slides, scales and rotation use the
 * ViewPropertyAnimator from view.animate(). Most helpers first reset alpha, translation or
 * visibility so the motion starts from a known state. When a non-null OnFinishListener is passed,
 * they report the end through it. Height animations last one millisecond per density-independent
 * pixel, so taller views take longer but move at the same on-screen speed.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimUtils {
	/**
	 * Shrinks the view from its measured height to zero and sets it to GONE on the last frame, so
	 * it stops taking layout space. The height is read once before starting, so the view must
	 * already be measured.
	 */
	public static void collapse(final View view) {
		final int initialHeight = view.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			public void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					// Height falls linearly with interpolated time; for example, 300 px at time
					// 0.25 gives 300 - 75 = 225.
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(a);
	}

	/**
	 * The listener is called from onAnimationEnd without a null check, so it must be non-null.
	 */
	public static void expandWithListener(View view, OnFinishListener listener) {
		Animation expand = expandHeight(view);
		expand.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listener.onFinished();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(expand);
	}

	/**
	 * Turns the view to 135 degrees when expanding and back to 0 otherwise. It returns the flag it
	 * was given, so callers can store the new state in one expression.
	 */
	public static boolean rotateArrow(View view, boolean isExpanding) {
		view.animate()
				.setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
					}
				})
				.rotation(isExpanding ? 135f : 0f);
		return isExpanding;
	}

	public static void expand(View view) {
		view.startAnimation(expandHeight(view));
	}

	/**
	 * Showing the view at alpha 0 first keeps it drawn while it fades to fully opaque over 200 ms.
	 */
	public static void fadeInWithListener(View view, OnFinishListener listener) {
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0f);
		view.animate()
				.setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.setVisibility(View.VISIBLE);
						if (listener != null) {
							listener.onFinished();
						}
						super.onAnimationEnd(animation);
					}
				})
				.alpha(1f);
	}

	/**
	 * Measures the view at its parent's exact width with unbounded height to get its full content
	 * height. It then sets the height to 0, makes the view visible and grows it back. The parent
	 * must already be laid out, because its width is read. Duration is height divided by density;
	 * for example, 450 px at density 3 gives 150 ms.
	 */
	public static Animation expandHeight(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int initialHeight = view.getMeasuredHeight();

		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);

		Animation animation = new Animation() {
			@Override
			public void applyTransformation(float interpolatedTime, Transformation t) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				// Switching to WRAP_CONTENT on the final frame lets the view resize with its
				// content later, instead of staying fixed at the measured height.
				params.height =
						interpolatedTime == 1.0f ?
								ViewGroup.LayoutParams.WRAP_CONTENT :
								(int) (initialHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// expandHeight 1dp/ms
		animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(animation);
		return animation;
	}

	/**
	 * Fades to transparent over 500 ms without changing visibility, so the view still takes layout
	 * space afterwards.
	 */
	public static void fadeOutWithListener(View view, OnFinishListener listener) {
		view.setAlpha(1f);
		view.animate()
				.setDuration(500)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (listener != null) {
							listener.onFinished();
						}
						super.onAnimationEnd(animation);
					}
				})
				.alpha(0f);
	}

	public static void fadeIn(View view) {
		fadeInWithListener(view, null);
	}

	/**
	 * Para acer que un View se muestre.
	 *
	 * @param view     El uiView a mostrar.
	 * @param listener Un listener que sera llamado despues de completada la animacion.
	 */

	public static void slideInFromTop(final View view, OnFinishListener listener) {
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0f);
		view.setTranslationY(0);
		// The view starts one view height above its resting place and slides down while fading in.
		// If the height is not yet laid out, the slide distance is zero.
		view.setTranslationY(-view.getHeight());
		view.animate()
				.setDuration(200)
				.translationY(0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (listener != null) {
							listener.onFinished();
						}
						super.onAnimationEnd(animation);
					}
				})
				.alpha(1f)
				.start();
	}

	public static void fadeOut(View view) {
		fadeOutWithListener(view, null);
	}

	/**
	 * Para acer que un View empieze a desaparecer.
	 *
	 * @param view     El uiView a ocultar.
	 * @param listener Un listener que sera llamado despues de completada la animacion.
	 */
	public static void slideOutToBottom(final View view, OnFinishListener listener) {
		// Forcing VISIBLE, full alpha and zero offset makes the slide start from the resting place
		// even if an earlier hide left the view moved or transparent. Unlike slideOutToBottomHide,
		// this method leaves the view VISIBLE at the end.
		view.setVisibility(View.VISIBLE);
		view.setAlpha(1f);
		view.setTranslationY(0);
		view.animate()
				.setDuration(200)
				.translationY(view.getHeight())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (listener != null) {
							listener.onFinished();
						}
						super.onAnimationEnd(animation);
					}
				})
				.alpha(0f)
				.start();
	}

	public static void pulseAlpha(View view) {
		view.setAlpha(0);
		AnimatorSet animatorSet = new AnimatorSet();

		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 0.5f, 1f);
		ObjectAnimator animation = ObjectAnimator.ofFloat(view, "alpha", 0.0f);
		animation.start();

		objectAnimator.setDuration(500);
		animatorSet.play(objectAnimator);
		animatorSet.start();
	}

	/**
	 * Shrinks both axes to zero around the pivot. scaleIn restores scale 1, so the two act as hide
	 * and show.
	 */
	public static void scaleOut(final View view, OnFinishListener listener) {
		view.animate().scaleY(0f).scaleX(0f).setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (listener != null) {
							listener.onFinished();
						}
						super.onAnimationEnd(animation);
					}
				})
				.start();
	}

	public static void slideOffScreen(View view) {
		// Moving by twice the height carries the view well past its own bottom edge.
		int displacement = view.getHeight() * 2;
		view.animate()
				.translationY(displacement)
				.setDuration(300)
				.start();
	}

	public static void scaleIn(View view, OnFinishListener listener) {
		view.animate().scaleY(1f).scaleX(1f).setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (listener != null) {
							listener.onFinished();
						}
						super.onAnimationEnd(animation);
					}
				})
				.start();
	}

	public static void scaleInSimple(View view) {
		scaleIn(view, null);
	}

	public static void fadeOutSimple(View view) {
		fadeOutWithListener(view, null);
	}

	/**
	 * Sets the view with no animation to the state slideOutToBottomHide ends in: gone, one height
	 * down and transparent.
	 */
	public static void hideInstantly(View view) {
		view.setVisibility(View.GONE);
		view.setTranslationY(view.getHeight());
		view.setAlpha(0f);
	}

	/**
	 * Only translationY is animated, so alpha and visibility stay as they are.
	 */
	public static void slideToOrigin(View view) {
		view.animate()
				.translationY(0)
				.setDuration(300)
				.start();
	}

	public static void slideInFromBottom(View bottomFragment) {
		bottomFragment.setVisibility(View.VISIBLE);
		bottomFragment.setAlpha(0f);
		bottomFragment.setTranslationY(bottomFragment.getHeight());
		bottomFragment.animate()
				.setDuration(200)
				.translationY(0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
					}
				})
				.alpha(1f)
				.start();
	}

	public static void slideOutToBottomHide(View view) {
		view.setVisibility(View.VISIBLE);
		view.setAlpha(1f);
		view.setTranslationY(0);
		view.animate()
				.setDuration(200)
				.translationY(view.getHeight())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Setting GONE only after the slide keeps the view drawn during the
						// motion, then frees its layout space.
						view.setVisibility(View.GONE);
						super.onAnimationEnd(animation);
					}
				})
				.alpha(0f)
				.start();
	}

	/**
	 * Callback the listener-taking helpers call once their animation ends.
	 */
	public interface OnFinishListener {
		void onFinished();
	}
}
