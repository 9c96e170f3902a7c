package com.bradebex.vcemobileandroid.view.htmlview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.util.preference.PreferenceOption;
import com.bradebex.vcemobileandroid.util.preference.Preferences;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Extension for {@link android.widget.TextView} with html formatted content.
 *
 * @see android.widget.TextView
 * @see android.text.Html
 */
public class HtmlView extends TextView {

	/**
	 * Shared by every HtmlView, so conversions run off the UI thread. At most one runs per
	 * available processor at a time, and further requests wait in the queue.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(
			Runtime.getRuntime().availableProcessors()
	);

	private String html;

	/**
	 * Never null. setDefaultImageProvider swaps null for a provider that returns no drawables.
	 */
	private ImageProvider defaultImageProvider = new DefaultImageProvider();

	private ImageClickListener imageClickListener;

	/**
	 * Text size in pixels, read before the font-size preference is applied. Percentages always
	 * scale from this value, so repeated calls don't compound.
	 */
	private float defaultInitialTextSize;

	/**
	 * Bound to the thread that constructs the view, so posted work runs there.
	 */
	private final Handler handler = new Handler();

	public HtmlView(Context context) {
		super(context);
		initialize();
	}

	public HtmlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public HtmlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Sets default image provider. Will be used by setHtml(String) and setHtml(int) methods.
	 *
	 * @param defaultImageProvider default image provider
	 */
	public void setDefaultImageProvider(ImageProvider defaultImageProvider) {
		this.defaultImageProvider = defaultImageProvider == null
				? new DefaultImageProvider()
				: defaultImageProvider;
	}

	/**
	 * Sets {@link ImageClickListener}.
	 *
	 * @param imageClickListener image click listener
	 */
	public void setImageClickListener(ImageClickListener imageClickListener) {
		this.imageClickListener = imageClickListener;
	}

	/**
	 * Sets html text from resources. Uses default image provider.
	 *
	 * @param htmlResourceId html text resource id
	 */
	public void setHtml(int htmlResourceId) {
		setHtml(getContext().getString(htmlResourceId));
	}

	/**
	 * Sets html text. Uses default image provider.
	 *
	 * @param html html text
	 */
	public void setHtml(String html) {
		setHtml(html, defaultImageProvider);
	}

	/**
	 * Sets html text from resources. Uses image provider to handle html img tags.
	 *
	 * @param htmlResourceId html text resource id
	 * @param imageProvider  image provider to handle image tags
	 */
	public void setHtml(int htmlResourceId, ImageProvider imageProvider) {
		setHtml(getContext().getString(htmlResourceId), imageProvider);
	}

	/**
	 * Sets html text. Uses image provider to handle html img tags.
	 *
	 * @param html          html text
	 * @param imageProvider image provider to handle image tags
	 */
	public void setHtml(String html, final ImageProvider imageProvider) {
		this.html = html;
		// The task converts the text set here; its result is shown only while that text is still
		// the current one, so an older conversion finishing later can't overwrite a newer text.
		final String text = getHtml();

		executor.execute(new Runnable() {
			@Override
			public void run() {
				HtmlToSpannedConverter converter = new HtmlToSpannedConverter(
						getContext().getApplicationContext(),
						text
				);
				final Spannable spannable = converter.convert(imageProvider == null
						? new DefaultImageProvider()
						: imageProvider
				);
				// Runs on the worker thread before posting, so the spannable already has its image
				// click spans when it is shown.
				setImageSpansClickListeners(spannable);
				// setText must run on the view's own thread, so the result is posted back through
				// the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (text.equals(getHtml())) {
							setText(spannable);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns true, if html text is set
	 */
	public boolean hasHtml() {
		return html != null;
	}

	/**
	 * Returns html text.
	 */
	public String getHtml() {
		// Returns an empty string instead of null when nothing is set.
		return hasHtml()
				? html
				: "";
	}

	/**
	 * Changes text size in percents, according to default text size
	 *
	 * @param textSizeInPercents must be a positive value
	 */
	public void setTextSizeInPercents(int textSizeInPercents) {
		// The percent is divided as a float, so 50 gives 0.5 rather than 0. Example: an initial
		// 20px at 150 becomes 30px.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultInitialTextSize * (textSizeInPercents / 100f));
	}

	private void initialize() {
		// Taps reach ClickableSpans, ImageClickableSpan included, only through this movement
		// method.
		setMovementMethod(new LinkMovementMethod());
		// Must be read before the preference is applied, or the preference would scale an already
		// scaled size.
		defaultInitialTextSize = getTextSize();
		setTextSizeInPercents(Preferences.getInstance().getIntPreference(getContext(), PreferenceOption.FontSize));
	}

	/**
	 * Any ClickableSpan already covering an image's range is removed first. A tap on the image
	 * then reaches only ImageClickableSpan.
	 */
	private void setImageSpansClickListeners(Spannable spannable) {
		ImageSpan[] imageSpans = spannable.getSpans(0, spannable.length(), ImageSpan.class);
		for (ImageSpan imageSpan : imageSpans) {
			final String imageSrc = imageSpan.getSource();
			final int spanStart = spannable.getSpanStart(imageSpan);
			final int spanEnd = spannable.getSpanEnd(imageSpan);
			for (ClickableSpan clickableSpan : spannable.getSpans(spanStart, spanEnd, ClickableSpan.class)) {
				spannable.removeSpan(clickableSpan);
			}
			spannable.setSpan(new ImageClickableSpan(imageSrc), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public interface ImageClickListener {
		void imageClicked(String src);
	}

	private class DefaultImageProvider implements ImageProvider {
		@Override
		public Drawable getDrawable(Context context, String src) {
			// A null drawable makes ImgTagHandler skip the image entirely.
			return null;
		}
	}

	private class ImageClickableSpan extends ClickableSpan {

		private final String imageSrc;

		private ImageClickableSpan(String imageSrc) {
			this.imageSrc = imageSrc;
		}

		@Override
		public void onClick(View widget) {
			// The listener is read at click time, so one set after the text still receives clicks.
			// With no listener, taps do nothing.
			if (imageClickListener != null) {
				imageClickListener.imageClicked(imageSrc);
			}
		}
	}

}
