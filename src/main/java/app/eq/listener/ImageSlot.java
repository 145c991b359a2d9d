package app.eq.listener;

import android.widget.ImageView;

/**
 * Pairs a slot id with its ImageView. The fields are public, so they can also be set directly.
 */
public class ImageSlot {
	public ImageView image;
	public int id;
	
	public ImageSlot(int slot_id, ImageView slot_image) {
		image = slot_image;
		id = slot_id;
	}
	
	public int getId() {
		return id;
	}
	
	public ImageView getImage() {
		return image;
	}
}
