/*
 * Callbacks for a click or long click on a show, plus a hook that lets the listener put a bitmap
 * into an image view.
 */
package ch.sydelin.tvplus.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cylatra.model.dao.TVShowInt;

public interface OnShowInfoSelectedListener {
    void onShowInfoSelected(TVShowInt show);
    void onShowLongClickSelected(TVShowInt show);
    void setImageBitmap(ImageView iv, Bitmap bmp);
}
