/*
 * Displays a remote image in an ImageView through Universal Image Loader, with disk and memory
 * caching. The one static method first cuts the signature query off the URL and builds the display
 * options. It then sets up the shared loader with default settings if that has not been done yet,
 * and starts the load with the caller's listener.
 */
package co.weldevia.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoaderHelper {

	private static final String SIGNATURE = "?Signature";

	/**
	 * Config universal-image-loader
	 * 
	 * @param context
	 * @param imageView
	 * @param url
	 * @param image
	 */
	public static void configureCacheableImage(Context context, ImageView imageView, String url, Integer image,
			ImageLoadingListener listener, boolean circle) {
		// Everything from the first ?Signature onward is dropped, so "a.png?Signature=xyz" becomes
		// "a.png" and is cached under that shorter key.
		if (url != null && url.contains(SIGNATURE)) {
			url = url.substring(0, url.indexOf(SIGNATURE));
		}
		Log.v("ImageLoader", "url -> " + url);
		ImageLoader imageLoader = ImageLoader.getInstance();

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		if (circle) {
			// The large corner radius makes the corners meet, so the bitmap is drawn rounded into
			// a circle or oval.
			RoundedBitmapDisplayer roundedBitmapDisplayer = new RoundedBitmapDisplayer(1000);
			builder.displayer(roundedBitmapDisplayer);
		}
		builder.cacheOnDisk(true).cacheInMemory(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.bitmapConfig(Bitmap.Config.RGB_565);

		// The same resource is used while loading, on failure and for an empty URI; with null, no
		// placeholder is set.
		if (image != null) {
			builder.showImageOnFail(image).showImageForEmptyUri(image).showImageOnLoading(image);
		}

		// Load image, decode it to Bitmap and display Bitmap in ImageView
		// (or
		// any other view
		// which implements ImageAware interface)
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
			imageLoader.init(config);
		}

		imageLoader.displayImage(url, imageView, builder.build(), listener);
	}

}
