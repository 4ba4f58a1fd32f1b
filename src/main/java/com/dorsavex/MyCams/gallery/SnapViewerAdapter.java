/*
 * Feeds a Gallery with the drawables of the list it was given, using each list index as the item
 * id.
 */
package com.dorsavex.MyCams.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dorsavex.MyCams.R;

import java.util.List;

/**
 * Strip of snapshot thumbnails under the big picture of SnapViewer and SnapViewerWindow; each
 * item is an ImageView with a border.
 */
public class SnapViewerAdapter extends BaseAdapter {

	private final Context context;
	private final List<Drawable> drawables;

	public SnapViewerAdapter(Context context, List<Drawable> drawables) {
		this.context = context;
		this.drawables = drawables;
	}

	@Override
	public int getCount() {
		return drawables.size();
	}

	@Override
	public Object getItem(int position) {
		return drawables.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new ImageView on every call instead of reusing convertView. Each one is a fixed
		// 160x120 Gallery cell, stretched with FIT_XY, with 3 px padding so the border drawable
		// shows around the picture.
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(drawables.get(position));
		imageView.setLayoutParams(new Gallery.LayoutParams(160, 120));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(R.drawable.image_border);
		imageView.setPadding(3, 3, 3, 3);
		return imageView;
	}
}
