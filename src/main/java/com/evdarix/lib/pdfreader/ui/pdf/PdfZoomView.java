/*
 * Shows either one page or two side-by-side pages of a PDF reader in a zoomable view. It starts
 * with a white placeholder and swaps in low-detail bitmaps, then adds tiled and margin renderers.
 * On the first measure with a non-empty size, initialize sets the scales and the placeholder and
 * starts the Picasso loads. The load callbacks install the bitmap drawable and the renderers, and
 * on a double page they wait for both bitmaps. The tiled renderer is enabled according to whether
 * this view holds the reader's current page. getPointInPage maps screen touches back to a page
 * using the same fit-center layout, and destroy stops callbacks and tears down renderers.
 */
package com.evdarix.lib.pdfreader.ui.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.ui.zoom.renderer.MarginZoomRenderer;
import com.evdarix.lib.pdfreader.ui.zoom.renderer.tiled.PdfTiledZoomRenderer;
import com.evdarix.lib.pdfreader.ui.zoom.renderer.tiled.TiledZoomRenderer;
import com.evdarix.lib.pdfreader.ui.zoom.view.ZoomView;
import com.evdarix.lib.pdfreader.utils.drawable.DoubleBitmapDrawable;
import com.evdarix.lib.pdfreader.utils.drawable.SizedColorDrawable;
import com.evdarix.lib.pdfreader.utils.general.Device;
import com.evdarix.lib.pdfreader.utils.general.IDestroyable;
import com.evdarix.lib.pdfreader.utils.general.PRLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;

public class PdfZoomView extends ZoomView implements IDestroyable {

	private static final String TAG = PdfZoomView.class.getSimpleName();


	/**
	 * Measured view size, -1 until onMeasure sees a non-empty spec. The same check makes
	 * initialize run only once.
	 */
	private int mWidth = -1;
	private int mHeight = -1;

	private Page mFirstPage;
	private Page mSecondPage;

	/**
	 * Picasso load targets are kept in fields so they stay referenced while loading. Each is set
	 * to null once its load finishes or its retries run out.
	 */
	private Target mFirstLdImageTarget;
	private Target mSecondLdImageTarget;

	/**
	 * Low-detail bitmaps for a double page, held until both have arrived.
	 */
	private Bitmap mFirstLdBitmap;
	private Bitmap mSecondLdBitmap;

	/**
	 * Set by destroy. Every load callback and retry checks it first, so nothing touches the view
	 * afterwards.
	 */
	private boolean mDestroyed = false;
	/**
	 * Retry budget shared by both page loads, so a double page gets three retries in total rather
	 * than three each.
	 */
	private int mLoadAttemptsLeft = 3;

	public PdfZoomView(Context context, Page page) {
		super(context);
		mFirstPage = page;
	}

	public PdfZoomView(Context context, Page firstPage, Page secondPage) {
		super(context);
		mFirstPage = firstPage;
		mSecondPage = secondPage;
	}

	public Page getFirstPage() {
		return mFirstPage;
	}

	public Page getSecondPage() {
		return mSecondPage;
	}

	public boolean isDoublePage() {
		return mSecondPage != null;
	}

	public boolean isCurrentZoomView() {
		// After the reader closes, no zoom view is current.
		if (PdfReader.getCurrentReader() == null) {
			return false;
		}
		int currentIndex = PdfReader.getCurrentReader().getReaderView().getCurrentPageIndex();
		// Either page of a double spread counts as current.
		return mFirstPage.getIndex() == currentIndex || (mSecondPage != null && mSecondPage.getIndex() == currentIndex);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Without a reader only the default measure runs, so initialize never starts.
		if (PdfReader.getCurrentReader() == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Initialize once, as soon as a non-empty size is known
		if ((mWidth == -1 || mHeight == -1) && specWidth > 0 && specHeight > 0) {
			mWidth = specWidth;
			mHeight = specHeight;
			initialize();
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void initialize() {

		// Set minimum scale
		setMinimumScale(1f);

		// Set scale type
		setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Set background color
		setBackgroundColor(Color.BLACK);

		// Set scales
		if (Device.isSmallScreen()) {
			// Small screens allow one more zoom level (5 versus 4), matching the level later
			// passed to the tiled renderer.
			setMaximumScale(TiledZoomRenderer.getScaleFromZoomLevel(5));
			// The medium scale sits halfway between 1 and the maximum: with maximum M it is (M -
			// 1) * 0.5 + 1.
			setMediumScale(
					(TiledZoomRenderer.getScaleFromZoomLevel(5) - 1) * 0.5f + 1);
		} else {
			setMaximumScale(TiledZoomRenderer.getScaleFromZoomLevel(4));
			setMediumScale(
					(TiledZoomRenderer.getScaleFromZoomLevel(4) - 1) * 0.5f + 1);
		}

		// Set white color drawable
		if (mSecondPage == null) {
			setImageDrawable(new SizedColorDrawable(
					Color.WHITE, Math.round(mFirstPage.getWidth()), Math.round(mFirstPage.getHeight())));
		} else {
			// Scales the shorter page up to the taller page's height so both sit side by side at
			// one height. For example, heights 100 and 200 double the first page's width and
			// height, giving a placeholder of 2*w1 + w2 by 200.
			float w1 = mFirstPage.getWidth();
			float h1 = mFirstPage.getHeight();
			float w2 = mSecondPage.getWidth();
			float h2 = mSecondPage.getHeight();

			if (h1 < h2) {
				float ratio = h2 / h1;
				w1 = w1 * ratio;
				h1 = h1 * ratio;
			} else if (h1 > h2) {
				float ratio = h1 / h2;
				w2 = w2 * ratio;
				h2 = h2 * ratio;
			}

			setImageDrawable(new SizedColorDrawable(
					Color.WHITE, Math.round(w1 + w2), Math.round(h1)));
		}

		// Set bitmap
		mFirstLdImageTarget = new Target() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				if (!mDestroyed) {
					if (mSecondPage != null) {
						// A double page needs both bitmaps, and whichever callback arrives second
						// builds the combined drawable.
						mFirstLdBitmap = bitmap;
						if (mSecondLdBitmap != null) {
							loadDoublePageDrawable();
						}
					} else {
						setImageDrawable(new BitmapDrawable(getResources(), bitmap));
						// Renderers are added only after the bitmap replaces the placeholder. The
						// tiled one starts enabled only if this view is current.
						addRenderer(new PdfTiledZoomRenderer(
								1,
								(Device.isSmallScreen() ? 5 : 4),
								isCurrentZoomView()));
						addRenderer(new MarginZoomRenderer(
								Color.BLACK));
						invalidate();
					}
					mFirstLdImageTarget = null;
				}
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {
				if (!mDestroyed) {
					PRLog.e(TAG, "Failed to load bitmap at page " + mFirstPage.getLdUri().getPath());
					if (mLoadAttemptsLeft > 0) {
						PRLog.i(TAG, "Try again...");
						mLoadAttemptsLeft--;
						// Retries after one second on the main thread, reusing the same target
						// field.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!mDestroyed) {
									Picasso.with(getContext()).load(
											new File(mFirstPage.getLdUri().getPath())).into(
											mFirstLdImageTarget);
								}
							}
						}, 1000);
					} else {
						// With retries exhausted, the white placeholder stays.
						mFirstLdImageTarget = null;
					}
				}
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {}
		};
		// Starts the first page load. Its callbacks may arrive later than the second page's.
		Picasso.with(getContext()).load(new File(mFirstPage.getLdUri().getPath())).into(mFirstLdImageTarget);

		// Second page
		if (mSecondPage != null) {
			mSecondLdImageTarget = new Target() {

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					if (!mDestroyed) {
						mSecondLdBitmap = bitmap;
						if (mFirstLdBitmap != null) {
							loadDoublePageDrawable();
						}
						mSecondLdImageTarget = null;
					}
				}

				@Override
				public void onBitmapFailed(Drawable drawable) {
					if (!mDestroyed) {
						PRLog.e(TAG, "Failed to load bitmap at page " + mSecondPage.getLdUri().getPath());
						if (mLoadAttemptsLeft > 0) {
							PRLog.i(TAG, "Try again...");
							mLoadAttemptsLeft--;
							Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!mDestroyed) {
										Picasso.with(getContext()).load(
												new File(mSecondPage.getLdUri().getPath())).into(
												mSecondLdImageTarget);
									}
								}
							}, 1000);
						} else {
							mSecondLdImageTarget = null;
						}
					}
				}

				@Override
				public void onPrepareLoad(Drawable drawable) {}
			};
			Picasso.with(getContext()).load(new File(mSecondPage.getLdUri().getPath())).into(mSecondLdImageTarget);
		}
	}

	private void loadDoublePageDrawable() {
		// Called only once both bitmaps are set. It adds the same renderer pair as the single-page
		// path.
		setImageDrawable(new DoubleBitmapDrawable(mFirstLdBitmap, mSecondLdBitmap));
		addRenderer(new PdfTiledZoomRenderer(
				1,
				(Device.isSmallScreen() ? 5 : 4),
				isCurrentZoomView()));
		addRenderer(new MarginZoomRenderer(
				Color.BLACK));
		invalidate();
	}

	public void onPageSelected(int position) {
		// Re-evaluates whether this view shows the current page and toggles only the tiled
		// renderers to match.
		boolean enabled = isCurrentZoomView();
		ArrayList<ZoomRenderer> renderers = new ArrayList<>(getRenderers());
		for (ZoomRenderer renderer : renderers) {
			if (renderer instanceof PdfTiledZoomRenderer) {
				((PdfTiledZoomRenderer) renderer).setEnabled(enabled);
			}
		}
	}

	@Override
	public void destroy() {
		if (!mDestroyed) {
			mDestroyed = true;
			// Iterates a copy because removeRenderer changes the renderer list during the loop.
			ArrayList<ZoomRenderer> renderers = new ArrayList<>(getRenderers());
			for (ZoomRenderer renderer : renderers) {
				if (renderer instanceof IDestroyable) {
					((IDestroyable) renderer).destroy();
				}
				removeRenderer(renderer);
			}
		}
	}

	/**
	 * Returns the page and the relative point in it for a point on the screen,
	 * or null if the point is outside the pages.
	 */
	public PagePoint getPointInPage(float x, float y) {

		// Get matrix
		Matrix matrix = getAttacher().getSuppMatrix();
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);

		// Reads only the X scale and the translation, treating the supplementary matrix as a
		// uniform scale plus a translation. nx and ny undo it to give coordinates in the unzoomed
		// view.
		float scale = matrixValues[Matrix.MSCALE_X];
		float tx = matrixValues[Matrix.MTRANS_X];
		float ty = matrixValues[Matrix.MTRANS_Y];

		float nx = (x - tx) / scale;
		float ny = (y - ty) / scale;

		PagePoint result = new PagePoint();

		if (isDoublePage()) {

			float w1 = mFirstPage.getWidth();
			float h1 = mFirstPage.getHeight();
			float w2 = mSecondPage.getWidth();
			float h2 = mSecondPage.getHeight();

			if (h1 < h2) {
				float ratio = h2 / h1;
				w1 = w1 * ratio;
				h1 = h1 * ratio;
			} else if (h1 > h2) {
				float ratio = h1 / h2;
				w2 = w2 * ratio;
				h2 = h2 * ratio;
			}

			// Repeats the fit-center layout of the equal-height pair to find its on-screen size.
			// top holds the horizontal margin and bottom the vertical one.
			float globalRatio = Math.min(mWidth / (w1 + w2), mHeight / h1);
			w1 *= globalRatio;
			h1 *= globalRatio;
			w2 *= globalRatio;
			h2 *= globalRatio;

			float top = (mWidth - (w1 + w2)) / 2;
			float bottom = (mHeight - h1) / 2;
			// A point outside either axis yields null. A point inside becomes relative to the
			// pages' corner.
			if (nx < top || nx > top + w1 + w2) {
				result = null;
			} else {
				nx = nx - top;
			}
			if (ny < bottom || ny > bottom + h1) {
				result = null;
			} else {
				ny = ny - bottom;
			}
			if (result == null) return null;

			// Points past the first page's width belong to the second page. They are shifted by
			// that width and normalised by the second page's size.
			if (nx < w1) {
				result.page = mFirstPage;

			} else {
				result.page = mSecondPage;
				nx = nx - w1;
				w1 = w2;
				h1 = h2;
			}

			result.point.x = nx / w1;
			result.point.y = ny / h1;
		} else {

			float w1 = mFirstPage.getWidth();
			float h1 = mFirstPage.getHeight();
			// Example: a view of 1000x800 and a page of 500x1000 give a ratio of min(2, 0.8) =
			// 0.8, so the page is 400x800 with top 300 and bottom 0. A tap at x=500, y=400 with an
			// identity matrix yields point (0.5, 0.5).
			float globalRatio = Math.min(mWidth / w1, mHeight / h1);
			w1 *= globalRatio;
			h1 *= globalRatio;

			float top = (mWidth - w1) / 2;
			float bottom = (mHeight - h1) / 2;
			if (nx < top || nx > top + w1) {
				result = null;
			} else {
				nx = nx - top;
			}
			if (ny < bottom || ny > bottom + h1) {
				result = null;
			} else {
				ny = ny - bottom;
			}
			if (result == null) return null;

			result.page = mFirstPage;

			result.point.x = nx / w1;
			result.point.y = ny / h1;
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isCurrentZoomView()) {
			// Lets the reader view draw onto this canvas after the page content, only for the
			// current zoom view.
			PdfReader.getCurrentReader().getReaderView().onDrawCurrentZoomView(canvas);
		}
	}

	/**
	 * A page and a point in it, given as fractions of the page's width and height. The copying
	 * constructor stores its own PointF.
	 */
	public static class PagePoint {

		public Page page;
		public PointF point;

		public PagePoint(Page page, PointF point) {
			this.page = page;
			this.point = new PointF(point.x, point.y);
		}

		public PagePoint() {
			this.page = null;
			this.point = new PointF(0f, 0f);
		}

		@Override
		public String toString() {
			return "x=" + point.x + " y=" + point.y + " page=" + (page != null ? page.getLabel() : "null");
		}
	}
}
