/*
 * Turns an img tag into an inline image. On tag start it asks the image provider for a drawable
 * for the src attribute and sizes it to fit the screen width, less the question and explanation
 * paddings. It then appends one object replacement character that carries an ImageSpan. The span
 * keeps src as its source, which HtmlView reads back to attach image click handling. Nothing
 * happens at tag end.
 */
package com.bradebex.vcemobileandroid.view.htmlview.taghandler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.view.htmlview.ImageProvider;
import com.bradebex.vcemobileandroid.view.htmlview.TagHandler;
import com.bradebex.vcemobileandroid.view.htmlview.TagHandlerResolver;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class ImgTagHandler extends TagHandler {

	public ImgTagHandler(Context context, WeakReference<TagHandlerResolver> tagHandlerResolverRef, ImageProvider imageProvider) {
		super(context, tagHandlerResolverRef, imageProvider);
	}

	@Override
	public void onTagStart(SpannableStringBuilder spannableStringBuilder, String tag, Attributes attributes) {
		// The value is looked up by empty namespace URI and local name. When src is missing, or
		// the provider returns null, the tag adds no text at all.
		String src = attributes.getValue("", "src");

		Drawable drawable;
		if (src != null
				&& (drawable = getImageProvider().getDrawable(getContext(), src)) != null) {
			scaleDrawable(getContext(), drawable);
			// The start is taken before appending, so the span covers only the single character
			// appended next.
			int startOffset = spannableStringBuilder.length();
			// object replacement character, carries the image span
			spannableStringBuilder.append("\ufffc");
			spannableStringBuilder.setSpan(
					new ImageSpan(drawable, src),
					startOffset,
					spannableStringBuilder.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			);
		}
	}

	@Override
	public void onTagStop(SpannableStringBuilder spannableStringBuilder, String tag) {
		// do nothing
	}

	/**
	 * Only ever shrinks. An image narrower than the limit keeps its intrinsic size; otherwise
	 * width and height are scaled by the same factor, which keeps the aspect ratio. For a 1080 px
	 * wide screen and paddings resolving to 32 and 24 px, the limit is 1080 − 64 − 48 = 968. A
	 * 1936×1000 image then gets scale 0.5 and bounds 968×500, while a 500×300 image stays 500×300.
	 */
	private void scaleDrawable(Context context, Drawable drawable) {
		Resources resources = context.getResources();
		DisplayMetrics resourceDisplayMetrics = resources.getDisplayMetrics();

		// getDimension already gives pixels for the screen's density.
		int maxAllowedDrawableWidth = (int) (
				resourceDisplayMetrics.widthPixels
						- resources.getDimension(R.dimen.questionContainerPadding) * 2
						- resources.getDimension(R.dimen.explanationBlockPadding) * 2
		);

		int alteredDrawableWidth;
		int alteredDrawableHeight;
		int actualDrawableWidth = drawable.getIntrinsicWidth();
		int actualDrawableHeight = drawable.getIntrinsicHeight();
		if (actualDrawableWidth < maxAllowedDrawableWidth) {
			alteredDrawableWidth = actualDrawableWidth;
			alteredDrawableHeight = actualDrawableHeight;
		} else {
			float scale = maxAllowedDrawableWidth / (float) actualDrawableWidth;
			alteredDrawableWidth = (int) (actualDrawableWidth * scale);
			alteredDrawableHeight = (int) (actualDrawableHeight * scale);
		}
		// ImageSpan draws at the drawable's bounds, so these bounds decide the size shown.
		drawable.setBounds(0, 0, alteredDrawableWidth, alteredDrawableHeight);
	}

}
