/*
 * A FrameLayout that shows an image fetched by URL in a single child ImageView. setImage records
 * the wanted URL and asks ImageCacheWithThread for the bytes, passing itself as the
 * LoadImageDelegate. The answer comes back through imageReceived or errorNotify, which decode a
 * down-sampled bitmap or fall back to a default drawable. The child is GONE at first, INVISIBLE
 * while loading and VISIBLE once a bitmap or default is shown. Static pause/resume walks over an
 * activity's views free each view's owned bitmap on pause and re-request it on resume.
 */
package com.dalrovex.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrovex.android.LogWrapper;

public class UrlImageView extends FrameLayout  implements LoadImageDelegate{

	/**
	 * URL of the image currently wanted; callbacks for any other URL are ignored, and null means
	 * no remote image is bound.
	 */
	private String urlpic;

	ImageView image;

	private Drawable def_image;


	/**
	 * Fallback target size for down-sampling while the view has not been laid out and reports zero
	 * width or height.
	 */
	int reqWidth;
	int reqHeight;

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);
		setFocusable(false);
		try {
			image = new ImageView(context,attrs);
			addView(image);
			// Stays hidden until setImage or a bitmap setter gives it something to show.
			image.setVisibility(View.GONE);
		}catch (Throwable ex) {
			LogWrapper.e("===","try-catch",ex);

		}
	}

	public UrlImageView(Context context, String resourceID) {
		super(context);
		image = new ImageView(context);
		addView(image);

		image.setVisibility(View.GONE);
	}


	/**
	 * needResume marks a view whose bitmap was freed on pause; it forces the next setImage to
	 * reload the same URL and makes imageReceived drop results until then.
	 */
	protected boolean needResume = false;
	/**
	 * Only a bitmap stored here by setImageBitmap is owned by the view and recycled later.
	 */
	protected boolean isNeedRecycle = false;
	protected Bitmap picForRecycle = null;
	
	public void OnParentPause() {
		// Views without a URL keep their bitmap, because it could not be fetched again on resume.
		if (urlpic!=null) {
			needResume = true;
			recycleBitmap();
		}
	}
	
	public void OnParentResume() {
		setImage(urlpic);
	}
	
	public static void OnParentPauseForAllInView(Activity activity) {
		View viewroot = activity.findViewById(android.R.id.content);
		if (viewroot instanceof ViewGroup) {
			OnParentPauseForAllInView((ViewGroup)viewroot);
		}
	}
	public static void OnParentPauseForAllInView(ViewGroup group) {
		// Depth-first walk that stops descending at a UrlImageView and recurses into every other
		// ViewGroup.
		for (int i=0; i<group.getChildCount(); i++ ) {
			View v = group.getChildAt(i);
			if (v instanceof UrlImageView) {
				((UrlImageView)v).OnParentPause();
			} else if (v instanceof ViewGroup) {
				OnParentPauseForAllInView((ViewGroup)v);
			}
		}
	}

	
	public static void OnParentResumeForAllInView(Activity activity) {
		View viewroot = activity.findViewById(android.R.id.content);
		if (viewroot instanceof ViewGroup) {
			OnParentResumeForAllInView((ViewGroup)viewroot);
		}
	}
	public static void OnParentResumeForAllInView(ViewGroup group) {
		for (int i=0; i<group.getChildCount(); i++ ) {
			View v = group.getChildAt(i);
			if (v instanceof UrlImageView) {
				((UrlImageView)v).OnParentResume();
			} else if (v instanceof ViewGroup) {
				OnParentResumeForAllInView((ViewGroup)v);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Any failure while drawing clears the bitmap and shows the default drawable instead of
		// letting the error propagate.
		try {
			super.draw(canvas);
		} catch (Throwable t) {
			image.setImageBitmap(null);
			setDefaultImage();
			LogWrapper.e("===","try-catch",t);

		}
	}

	public void setDefImage(Drawable drawable) {
		def_image = drawable;
	}

	public void setDefImage(int resid) {
		def_image = getResources().getDrawable(resid);
	}

	public void clearOldImage() {
		urlpic = null;
	}

	public void setDefImage(Bitmap bmp) {
		def_image = new BitmapDrawable(bmp);
	}

	public void setImage(String url) {
		if ((url!=null)) {
			// Binding the current URL again does nothing unless the view was paused, so repeated
			// binds do not refetch.
			if (url.equals(urlpic)&&(!needResume)) {
				return;
			}
		}
		needResume = false;

		urlpic = url;

		if (url != null) {
			// INVISIBLE keeps the layout space while loading; the old bitmap is freed before the
			// request starts.
			image.setVisibility(View.INVISIBLE);
			recycleBitmap();
			ImageCacheWithThread.getImage(url,this);
		} else {
			try {
				setDefaultImage();
			} catch (Exception ex) {
				LogWrapper.e("===","try-catch",ex);
			}
		}
	}

	public ImageView getImageView() {
		return image;
	}

	protected void setDefaultImage() {
		image.setVisibility(View.VISIBLE);
		// Without a default drawable, the ImageView keeps whatever it showed before.
		if (def_image != null) {
			recycleBitmap();
			image.setImageDrawable(def_image);
		}
	}

	protected void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			image.setVisibility(View.VISIBLE);
			recycleBitmap();
			image.setImageBitmap(bm);
			// Ownership passes to the view, and this bitmap is recycled when the next image
			// replaces it.
			isNeedRecycle = true;
			picForRecycle = bm;
		} else {
			setDefaultImage();
		}
	}
	
	public void setImageBitmapMakeCopy(Bitmap bm) {
		Bitmap bmG = BitmapUtils.cropBitmap(bm,bm.getWidth(),bm.getHeight());
		urlpic = null;
		setImageBitmap(bmG);
	}

	public void setImageBitmapNoCopy(Bitmap bm) {
		// The caller's bitmap becomes owned by the view and is recycled when replaced, so the
		// caller must not draw it afterwards.
		urlpic = null;
		setImageBitmap(bm);
	}
	
	@Override
	public void imageReceived(String url, byte[] data) {
		if ((urlpic!=null) && (url.equals(urlpic))) {
			if (needResume) return;
			if (data != null) {
				Bitmap bmG;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					int width = getWidth();
					int height = getHeight();
					// Uses the setReqSize values only when layout has not produced a size; if
					// neither is known, the image is decoded at full size.
					if (((width==0)||(height==0))&&(reqHeight!=0)&&(reqWidth!=0))  {
						width = reqWidth;
						height = reqHeight;
					}
					if ((width != 0) && (height != 0)) {
						// pick a power-of-two sample size close to the target size
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(data, 0, data.length,
								options);
						int nHeight = options.outHeight;
						int nWidth = options.outWidth;
						int sampleSize = 1;
						// The sample size halves while both sides stay at least 1.8 times the
						// target; a 1000x800 image for 200x150 gives 500x400, then 250x200, and
						// stops with inSampleSize 4.
						while ((nWidth /1.8 >= width)
								&& (nHeight /1.8 >= height)) {
							nWidth /= 2;
							nHeight /= 2;
							sampleSize *= 2;
						}
						options.inJustDecodeBounds = false;
						options.inSampleSize = sampleSize;
					}
					bmG = BitmapFactory.decodeByteArray(data, 0, data.length,
							options);

				} catch (Throwable ex) {
					LogWrapper.e("===","try-catch",ex);
					errorNotify(urlpic);
					return;
				}

				setImageBitmap(bmG);
			} else
				errorNotify(urlpic);
		}
	}

	@Override
	public void errorNotify(String url) {
		if ((urlpic!=null)&&(url.equals(urlpic)))
			setDefaultImage();
	}
	
	public void setReqSize(int width,int height) {
		reqHeight = height;
		reqWidth = width;
	}
	
	protected void recycleBitmap()
	{
		// Clears the ImageView before recycling so it never draws a recycled bitmap; on failure
		// the bitmap is still dropped so it is never recycled twice.
		if (isNeedRecycle&&(picForRecycle!= null)) {
			try {
				image.setImageURI(null);
				image.setImageBitmap(null);
				isNeedRecycle = false;
				picForRecycle.recycle();
				picForRecycle = null;
			} catch (Throwable ex) { 
				picForRecycle = null;
				isNeedRecycle = false;
				LogWrapper.e("===","try-catch",ex);
			}
		}
			
	}
}
