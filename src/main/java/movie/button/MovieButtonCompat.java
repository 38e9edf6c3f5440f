/*
 * Chooses, once for the life of the process, which movie-button helper the app uses, and defines
 * the contracts its variants fill. Under a static lock, getInstance checks whether the album
 * package is installed and caches either an AlbumMovieButtonCompat or a FallbackMovieButtonCompat.
 * viewAdapterFor is a shortcut to that instance's ViewAdapter. ResourceIds turns a compiled
 * resource id into a runtime id using its name, its type and a shared suffix, and ViewAdapter uses
 * such ids to inflate layouts under a parent view.
 */
package movie.button;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.lorrovia.DigestMovieLauncher;
import app.movie.info.AppLog;
import app.movie.info.PlayerUtil;

public abstract class MovieButtonCompat {

	protected ResourceIds resourceIds;
	protected ViewAdapter viewAdapter;

	protected MovieButtonCompat() {
		AppLog.debug(PlayerUtil.getSimpleClassName(this), "construct");
	}

	/**
	 * Detects the album app by asking PackageManager for its package info. NameNotFoundException
	 * means the package is not installed, and it is logged as a warning.
	 */
	private static boolean hasAlbumApp(Context context) {
		AppLog.verbose("ModelCompat", "existsAlbumApp ..");
		PackageManager mpm = context.getPackageManager();
		boolean exists;
		try {
			String picturemanager="jp.co.welrirel.android.picturemanager";
			mpm.getPackageInfo(picturemanager, 0);
			exists = true;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.warn("ModelCompat", "existsAlbumApp: not found Album app.");
			exists = false;
		}
		return exists;
	}

	/**
	 * Guards creation of the singleton, and it is protected so subclasses can guard their own lazy
	 * fields with it, as the fallback variant does. Because it is static, it serializes work
	 * across all instances.
	 */
	protected static final Object lock = new Object();
	private static MovieButtonCompat instance;

	public static MovieButtonCompat getInstance(Context context) {
		// After the first call, the cached instance is returned and the context is never consulted
		// again. The choice therefore holds even if the album app is installed or removed later.
		synchronized (lock) {
			if (instance == null) {
				// The album variant is used only when the album app is installed
				boolean hasAlbumApp = hasAlbumApp(context);
				if (hasAlbumApp) {
					instance = new AlbumMovieButtonCompat();
				} else {
					instance = new FallbackMovieButtonCompat();
				}
			}
		}
		return instance;
	}

	public abstract ViewAdapter getViewAdapter();

	public static ViewAdapter viewAdapterFor(Context context) {
		return getInstance(context).getViewAdapter();
	}

	public abstract DigestMovieLauncher resolveActionResult(
			Context context,
			Intent intent
	);


	public static abstract class ResourceIds {

		/**
		 * Because it is static, this suffix is shared by every ResourceIds object, and
		 * lookupResourceId appends it to each entry name.
		 */
		protected static String suffix = "";

		protected ResourceIds() {
		}

		/**
		 * Example: R.layout.highlight_button gives the entry name highlight_button and the type
		 * layout, which lookupResourceId then searches for in the context's package after adding
		 * the suffix. A null context or Resources, or an id these resources do not know, yields
		 * Integer.MIN_VALUE.
		 */
		public int resolveResourceId(Context context, int id) {
			AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getResourceId ..");
			Resources resources = context == null ? null : context.getResources();
			if (!PlayerUtil.checkNotNull(
					resources,
					PlayerUtil.getSimpleClassName(this),
					"getResourceId: Resources is null")) {
				return Integer.MIN_VALUE;
			}
			int resourceId = Integer.MIN_VALUE;
			try {
				String entryName = resources.getResourceEntryName(id);
				String typeName = resources.getResourceTypeName(id);
				resourceId = lookupResourceId(context, entryName, typeName);
			} catch (Resources.NotFoundException e) {
				AppLog.warnThrowable(PlayerUtil.getSimpleClassName(this), e, "getResourceId: failed.");
			}
			return resourceId;
		}

		public int lookupResourceId(Context context, String entryName, String typeName) {
			AppLog.verbose(PlayerUtil.getSimpleClassName(this), "getResourceId ..");
			if (context == null) {
				AppLog.warn(PlayerUtil.getSimpleClassName(this),"getResourceId: context is null");
				return Integer.MIN_VALUE;
			}
			String resourceName = entryName + suffix;
			AppLog.debug(PlayerUtil.getSimpleClassName(this), "getResourceId: resourceName = " + resourceName);
			// getIdentifier returns 0 when no resource has this name and type, so callers can see
			// 0 as well as Integer.MIN_VALUE for a failed lookup.
			return context.getResources().getIdentifier(resourceName, typeName, context.getPackageName());

		}

		abstract int getMovieButtonBottomArea(Context context);

		abstract int getShareIcon(Context context);

		abstract int getPlayIcon(Context context);

		abstract int getStopIcon(Context context);

		abstract int getMovieButtonCenterArea(Context context);

		abstract int getHighlightButtonArea(Context context);

	}

	public static abstract class ViewAdapter {
		protected final ResourceIds resourceIds;

		protected ViewAdapter(ResourceIds resourceIds) {
			this.resourceIds = resourceIds;
		}

		public abstract View inflateHighlightButtonView(Activity activity);

		public abstract View inflateMovieButtonBottomAreaView(View parentView);

		public abstract View inflateMovieButtonCenterAreaView(View parentView);

		/**
		 * Callers must pass a non-null parent, because its context supplies the inflater.
		 */
		protected View inflateView(int resourceId, View parentView) {
			AppLog.verbose(PlayerUtil.getSimpleClassName(this), "inflateView ..");
			ViewGroup parentViewGroup = null;
			if (parentView instanceof ViewGroup) {
				AppLog.verbose(PlayerUtil.getSimpleClassName(this), "inflateView: parentView is addable view");
				parentViewGroup = (ViewGroup) parentView;
			}
			LayoutInflater layoutInflater = LayoutInflater.from(parentView.getContext());
			// With a ViewGroup root, inflate attaches the new layout to it and returns the root
			// itself. With a plain View, the layout is inflated unattached and its own root view
			// is returned.
			View view = layoutInflater.inflate(resourceId, parentViewGroup);
			return view;
		}

		public abstract void updateBottomButtons(
				View parentView
		);

		public abstract void setShareButtonInBottomButtonArea(
				Activity activity,
				View.OnClickListener onClickListener
		);

		public abstract void setShareButtonInOptionMenu(
				Context context,
				Menu menu,
				boolean addedCutInPlayback,
				String applicationName
		);

		public abstract void setApplicationTheme(Activity activity);

		public abstract void setThemeForPermissionActivity(Activity activity);

		public abstract Drawable getDrawableForCaptureActionSelectDialog(
				Activity activity, int iconRes
		);

		public abstract void setTextColorForCaptureActionSelectDialog(View view);

		public abstract void setCutInCheckBoxBackground(View imageCheckBox);

		public abstract void setPlayIcon(View imageButton);

		public abstract void setStopIcon(View imageButton);

		public abstract void setShareIcon(View imageButton);

		public abstract void addOnLayoutChangeListenerToActionBarView(Activity activity, View view, View buttonView);

		public abstract void adjustExportButtonInMovieArea(Activity activity, View exportButton, View seePhotosButton);

		/**
		 * Returns true after logging the message when the view is not an ImageView, which includes
		 * null. A false result means the view can be treated as an ImageView.
		 */
		protected boolean checkNotImageView(View view, String message) {
			if (!(view instanceof ImageView)) {
				AppLog.warn(PlayerUtil.getSimpleClassName(this), message);
				return true;
			}
			return false;
		}

		public abstract void hideView(View view);
	}
}
