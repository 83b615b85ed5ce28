/*
 * Supplies square grid cells showing thumbnails for NamedFile items. getView reuses cell views
 * through a ViewHolder stored as the view tag, takes the bitmap from PhotoThumbnails.frameBitmaps
 * when that map holds the file's path, and otherwise decodes the file subsampled toward
 * PhotoThumbnails.gridColumnWidth.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zenrotia.my_memo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class FileGridAdapter extends ArrayAdapter<NamedFile> {

  public static final class ViewHolder {

    public ImageView image;
  }

  /**
   * ArrayAdapter keeps the given list and serves getItem from it.
   */
  public FileGridAdapter(Context context, ArrayList entries) {

    super(context, R.layout.grid_view_item, entries);
  }

  @Override
  public final View getView(int position, View root, ViewGroup container) {

    ViewHolder holder = null;

    if (root == null) {

      LayoutInflater inflater = (LayoutInflater)
          getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       root = inflater.inflate(R.layout.grid_view_item, null);

      // The holder caches the ImageView lookup, so recycled views skip findViewById.
      holder = new ViewHolder();
      holder.image = root.findViewById(R.id.id_grid_foto);
      root.setTag(holder);

    } else {

      holder = (ViewHolder) root.getTag();
    }

    NamedFile entry = getItem(position);
    int thumbDim = PhotoThumbnails.gridColumnWidth;

    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // Width and height both come from gridColumnWidth, so cells are square.
    holder.image.getLayoutParams().width  = thumbDim;
    holder.image.getLayoutParams().height = thumbDim;

    File file = entry.file;
    Bitmap bitmap = null;

    if (PhotoThumbnails.frameBitmaps.size() > 0 &&
        PhotoThumbnails.frameBitmaps.containsKey(file.getPath())) {

      bitmap = PhotoThumbnails.frameBitmaps.get(file.getPath());
    } else {

      try {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        // The first pass reads only the image size; a second stream is opened below because this
        // decode consumes the first.
        FileInputStream in = new FileInputStream(file);
        BitmapFactory.decodeStream(in, null, boundsOptions);
        in.close();

        int subDim = PhotoThumbnails.gridColumnWidth;
        int scale = 1;

        //riduzione a potenze di 2 finché l'immagine resta più grande della miniatura
        while (true) {
          // Doubles scale while halving once more still keeps both sides at least subDim. E.g.
          // 4000x3000 with subDim 300: scales 2, 4 and 8 pass, then 4000/8/2 = 250 < 300 stops the
          // loop, so the image decodes at about 500x375.
          if (boundsOptions.outWidth / scale / 2 < subDim || boundsOptions.outHeight / scale / 2 < subDim) {
            break;
          }
          scale *= 2;
        }

        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = scale;
        in = new FileInputStream(file);
        bitmap = BitmapFactory.decodeStream(in, null, sampleOptions);
        in.close();

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // If the file is missing or nothing decodes, the ImageView is left empty.
    if (bitmap != null) {
      holder.image.setImageBitmap(bitmap);
    } else {
      // A recycled view would otherwise keep showing the previous item's image.
      holder.image.setImageDrawable(null);
    }

    return root;
  }
}
