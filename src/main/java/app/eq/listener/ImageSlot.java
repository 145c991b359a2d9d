/*
 * Pairs an integer id with an ImageView, exposed both as public fields and through getters.
 */
package app.eq.listener;

import android.widget.ImageView;

public class ImageSlot {
	public ImageView image;
	public int id;
	
	public ImageSlot(int id, ImageView image) {
		this.image = image;
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public ImageView getImage() {
		return image;
	}
}
