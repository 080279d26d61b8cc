/*
 * Loads shield images into ImageViews through one background AsyncTask, backed by an in-memory
 * BitmapCacher and a file cache under the app cache directory. download runs on the UI thread. It
 * either answers from memory at once or queues a ShieldDownloadElement in the tasks map, starting
 * a worker if none is running. The worker takes queued elements, loads each from disk or the
 * network, and publishes the bitmap back to the UI thread, where onShieldDownloaded applies it.
 * Two view tags record the file id last requested and the file id last shown, so results for an
 * earlier request are dropped.
 */
package com.zennoria.soccer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.zennoria.BitmapCacher;
import com.zennoria.HttpUtil;
import com.zennoria.soccer.R;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ShieldDownload {

	public File cacheDir;
	private ShieldDownloadTask tasker;
	/**
	 * When set, every request shows its default resource, and loadCacheFromDisk reports success
	 * without loading anything.
	 */
	public boolean noShields = false;

	/**
	 * Keyed by target view, so a newer request for the same view replaces or updates the older
	 * one. Shared by the UI thread and the worker.
	 */
	private ConcurrentMap<ImageView, ShieldDownloadElement> tasks = new ConcurrentHashMap<ImageView, ShieldDownloadElement>();
	private BitmapCacher cached = new BitmapCacher(500);
	private HttpUtil hu = new HttpUtil();
	private int mShortAnimationDuration;


	/**
	 * Holds one pending request. The UI thread may rewrite url and defResource while the worker
	 * handles it, and the worker rereads url to notice the change.
	 */
	private class ShieldDownloadElement {

		ImageView iv;
		ImageView ivout;
		String url;
		String fileId;
		int defResource;

		public ShieldDownloadElement(ShieldDownload parent, ImageView iv, ImageView ivout, String url, int defResource, boolean isShield) {
			this.iv = iv;
			this.ivout = ivout;
			this.url = url;

			this.defResource = defResource;
			this.iv.setImageResource(defResource);

			if (this.ivout != null) {
				fadeDefault(this.iv, this.ivout);
			}
		}
	};


	public ShieldDownload(Context context) {
		mShortAnimationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
		tasker = new ShieldDownloadTask();
		tasker.parent = this;

		getCacheDirectory(context);
	}

	public void clear(boolean recycle) {
		cached.clear(recycle);
		System.gc();
	}

	/**
	 * Drops queued requests. A running worker stops once the map stays empty through its idle
	 * wait.
	 */
	public void cancel() {
		tasks.clear();
	}

	public int getCachedCount() {
		return cached.count();
	}

	public int getTasksCount() {
		return tasks.size();
	}

	private void doDefault(ImageView iv, ImageView ivout, int defResource) {
		tasks.remove(iv);

		if (ivout != null) {
			fadeDefault(iv, ivout);
		} else {
			iv.setImageResource(defResource);
		}
	}


	public void download(ImageView iv, ImageView ivout, final String url, final int defResource, final int id, boolean isShield) {
		download(iv, ivout, url, defResource, id, isShield, false);
	}


	/**
	 * ivout, when not null, is a placeholder view cross-faded with iv. onlyIfCached shows only a
	 * bitmap already in memory and never queues a download.
	 */
	public void download(ImageView iv, ImageView ivout, final String url, final int defResource, final int id, boolean isShield, boolean onlyIfCached) {
		final String fileId = calcId(url);


		// Skip it if the download has already been called (or finished already).
		if (fileId.equals(iv.getTag(R.integer.tagImageViewToProcess) + "") && fileId.equals(iv.getTag(R.integer.tagImageViewProcessed) + "")) {
			return;
		}


		// The request is recorded before any early return so that onShieldDownloaded can discard
		// results meant for an earlier url of this view.
		iv.setTag(R.integer.tagImageViewToProcess, fileId);


		if (noShields || url.equals("") || (isShield && SoccerUtils.getDBU(iv.getContext()).isNoShield(id))) {
			doDefault(iv, ivout, defResource);

			iv.setTag(R.integer.tagImageViewProcessed, fileId);
			return;
		}


		// The memory cache is keyed by calcId, so two urls sharing their last 20 characters,
		// slashes aside, share a bitmap.
		Bitmap bitmap = cached.get(fileId);
		if (bitmap != null) {

			tasks.remove(iv);
			iv.setImageBitmap(bitmap);
			iv.setTag(R.integer.tagImageViewProcessed, fileId);

			if (ivout != null) {

				fadeFinish(iv, ivout);
			}
		} else {

			// Both tags are cleared so that the next full download call for this url is not
			// skipped as already done.
			if (onlyIfCached) {
				if (!fileId.equals(iv.getTag(R.integer.tagImageViewProcessed) + "")) {
					doDefault(iv, ivout, defResource);
					iv.setTag(R.integer.tagImageViewProcessed, null);
					iv.setTag(R.integer.tagImageViewToProcess, null);
				}

				return;
			}


			ShieldDownloadElement t = tasks.get(iv);
			if (t != null) {


				// A view that is already queued only gets its url and default swapped. The
				// worker's loop on t.url picks up the new url.
				if (!t.url.equals(url)) {
					t.url = url;
					t.defResource = defResource;
				}
			} else {


				tasks.put(iv, new ShieldDownloadElement(this, iv, ivout, url, defResource, isShield));

				// A FINISHED AsyncTask cannot run again, so a fresh one replaces it. A RUNNING one
				// will reach the new entry itself, and onPostExecute covers a worker that is just
				// ending.
				AsyncTask.Status taskStatus = tasker.getStatus();
				boolean run = false;
				if (taskStatus == AsyncTask.Status.RUNNING) {
					run = false;
				} else if (taskStatus == AsyncTask.Status.FINISHED) {
					run = true;
					tasker = new ShieldDownloadTask();
					tasker.parent = this;
				} else {
					run = true;
				}

				if (run) {
					tasker.execute();
				}
			}
		}
	}


	/**
	 * Progress values are the element and its bitmap, delivered on the UI thread.
	 */
	private class ShieldDownloadTask extends AsyncTask<Void, Object, Void> {

		ShieldDownload parent;

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			parent.onShieldDownloaded(values[0], (Bitmap) values[1]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Boolean stop = tasks.size() == 0;
			ShieldDownloadElement t = null;
			while (true) {
				if (stop) {
					break;
				}

				for (int pass = 0; pass < 2; pass++) {

					try {
						if (t != null) {
							// Removes the element handled in the previous pass before taking the
							// next one, unless a newer request for its view replaced it.
							tasks.remove(t.iv, t);
						}
						t = null;
						// Throws if the map was emptied meanwhile; caught below.
						t = tasks.values().iterator().next();

						String url = "";
						// Repeats while the UI thread has changed t.url during a load, so the view
						// ends with its latest url.
						while (!url.equals(t.url)) {
							url = t.url;

							// "nocache:" urls skip the memory cache and are not stored there. The
							// 8-character prefix is removed before fetching.
							boolean nocache = url.startsWith("nocache:");
							String fileId = calcId(url);

							Bitmap bitmap = nocache ? null : cached.get(fileId);
							if (bitmap == null) {
								File f = new File(cacheDir, fileId);
								// The file cache is tried before the network. A file-cache hit is
								// also added to memory unless the url is nocache.
								bitmap = loadBitmap(f, fileId, !nocache, !nocache);
								if (bitmap == null) {
									// Skips the network fetch, and further down the decode, when
									// the request changed in the meantime.
									if (t.url.equals(url)) {
										try {
											hu.URLToFile(new URL(nocache ? url.substring(8) : url), f);
											if (t.url.equals(url)) {
												bitmap = loadBitmap(f, fileId, !nocache, !nocache);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
							}

							t.fileId = fileId;

							if (bitmap != null) {
								// Only a bitmap for the still-current url is published. A failed
								// load publishes nothing, and its element is removed at the start
								// of the next pass.
								if (t.url.equals(url)) {
									this.publishProgress(t, bitmap);
								}
							}
						}
					} catch (Exception ex) {
						// ignored
					}

					stop = tasks.size() == 0;

					if (stop) {
						// Something might have been added while we were working
						for (int i = 0; i < 5; i++) {
							try {
								// Waits up to five 70 ms intervals, about 350 ms, before letting
								// the worker end.
								Thread.sleep(70);
								if (tasks.size() > 0) {
									stop = false;
									break;
								}
							} catch (Exception ex) {
								break;
							}
						}
					}

					if (stop) {
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// A request queued after the worker stopped, while it still counted as running, gets
			// a new worker.
			if (tasks.size() > 0) {
				tasker = new ShieldDownloadTask();
				tasker.parent = parent;
				tasker.execute();
			}
		}
	}

	/**
	 * Takes the last 20 characters of the url and drops slashes. For example,
	 * "shields/small/123.png" gives "hieldssmall123.png". Other urls shorter than 20 characters
	 * make substring throw.
	 */
	public static String calcId(String url) {
		return (url.equals("") || url.equals("nocache:")) ? "" : url.substring(url.length() - 20).replace("/", "");
	}


	private void getCacheDirectory(Context context) {
		cacheDir = new File(context.getCacheDir().toString() + "/ws/images/");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	private void onShieldDownloaded(Object element, Bitmap bitmap) {
		try {
			ShieldDownloadElement t = (ShieldDownloadElement) element;

			tasks.remove(t.iv, t);
			// The result is applied only if the view still wants this file id and has not shown it
			// yet. A recycled view that now requests another url ignores it.
			if (t.fileId.equals(t.iv.getTag(R.integer.tagImageViewToProcess)) && !t.fileId.equals(t.iv.getTag(R.integer.tagImageViewProcessed))) {
				t.iv.setTag(R.integer.tagImageViewProcessed, t.fileId);
				if (bitmap == null) {
					if (t.ivout != null) {
						fadeDefault(t.iv, t.ivout);
					} else {
						t.iv.setImageResource(t.defResource);
					}
				} else {
					if (t.ivout != null) {
						fadeImageViews(t.iv, t.ivout, bitmap);
					} else {
						t.iv.setImageBitmap(bitmap);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void fadeImageViews(final ImageView iv, final ImageView ivout, final Bitmap bitmap) {
		Animation fadeIn = iv.getAnimation();
		if (fadeIn == null) {

			fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(mShortAnimationDuration);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

					iv.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}

		Animation fadeOut = ivout.getAnimation();
		if (fadeOut == null) {

			fadeOut = new AlphaAnimation(1f, 0f);
			fadeOut.setDuration(mShortAnimationDuration);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					ivout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ivout.setVisibility(View.GONE);
				}
			});
		}

		// The newest bitmap is set at once; a reused fade may already be running with an older one.
		iv.setImageBitmap(bitmap);

		// Both fades start only when none is in progress, so repeated results do not restart a
		// running cross-fade.
		if (!fadeIn.hasStarted() || fadeIn.hasEnded()) {

			iv.startAnimation(fadeIn);
			ivout.startAnimation(fadeOut);
		}
	}

	private void fadeDefault(ImageView iv, ImageView ivout) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ivout.setAlpha(1f);
		}
		ivout.setVisibility(View.VISIBLE);
		iv.setVisibility(View.GONE);
	}

	private void fadeFinish(ImageView iv, ImageView ivout) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			iv.setAlpha(1f);
		}
		iv.setVisibility(View.VISIBLE);
		ivout.setVisibility(View.GONE);
	}

	/**
	 * Returns null when the file is missing or does not decode.
	 */
	private Bitmap loadBitmap(File f, String fileId, boolean cachIt, boolean withAlpha) {
		Bitmap convertedBitmap = null;

		boolean exists = f.exists();
		try {
			if (exists) {
				Bitmap bitmap = BitmapFactory.decodeFile(f.toString());
				if (bitmap != null) {
					// Redraws the decoded image into a new bitmap, ARGB_8888 with alpha or RGB_565
					// without, then recycles the decoded one.
					convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
							bitmap.getHeight(), withAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(convertedBitmap);
					Paint paint = new Paint();
					paint.setColor(Color.WHITE);
					canvas.drawBitmap(bitmap, 0, 0, paint);
					bitmap.recycle();
				}

				if (cachIt) {
					cached.add(fileId, convertedBitmap);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertedBitmap;
	}

	/**
	 * Warms the memory cache from the file cache, so that a later download with onlyIfCached can
	 * show the image. Returns true when the bitmap is in memory afterwards or shields are off.
	 */
	public boolean loadCacheFromDisk(String url) {
		try {
			if (noShields) return true;
			String fileId = calcId(url);
			if (cached.get(fileId) != null) {
				return true;
			}
			File f = new File(cacheDir, fileId);
			Bitmap bitmap = loadBitmap(f, fileId, true, true);
			if (bitmap != null) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

}
