/*
 * Displays one photo, taken from PhotoThumbnails.photoList at index position. onCreateView
 * inflates the page and, when PhotoThumbnails.hasEnoughMemory(), switches to immersive full
 * screen. onViewCreated then sets caption and counter visibility, reads the EXIF orientation, and
 * calls loadScaledBitmap. That call samples the image down toward PhotoThumbnails.maxWidth and
 * maxHeight and rotates it. The decoded bitmap stays in the bitmap field until onDestroy recycles
 * it.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrotia.my_memo.R;

public final class PhotoPageFragment extends Fragment {
  public static final String TAG = "MMM_" + PhotoPageFragment.class.getSimpleName();

  /**
   * Index into PhotoThumbnails.photoList. The counter shows it one-based, e.g. position 0 of 12
   * photos reads "1/12".
   */
  public final int position;
  public Bitmap bitmap;
  public FileEntry currentItem;

  public ViewGroup rootView;

  public PhotoPageFragment(int position) {
    this.position = position;
  }

  /**
   * Fills the page. The caption follows showCaptions and the counter follows showPhotoCounter. Then the
   * photo is decoded with its EXIF rotation applied.
   */
  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    AppState.addLog(TAG + " onViewCreated");
    TextView textView;
    textView = view.findViewById(R.id.id_didascalia);
    if (AppState.showCaptions == 1) {
      textView.setVisibility(View.VISIBLE);
    } else {
      textView.setVisibility(View.GONE);
    }
    ImageView imageView = view.findViewById(R.id.id_foto);
    // A click on the photo is handed to ExitConfirmClickListener, with this fragment.
    imageView.setOnClickListener(new ExitConfirmClickListener(this));
    textView = view.findViewById(R.id.id_conta_foto);
    if (AppState.showPhotoCounter == 1) {
      textView.setVisibility(View.VISIBLE);
      textView.setText(String.format("   %d/%d", position + 1, PhotoThumbnails.getPhotoCount()));
    } else {
      textView.setVisibility(View.GONE);
    }
    AppState.addLog(PhotoThumbnails.tag + " getElementoLista");
    currentItem = PhotoThumbnails.photoList.get(position);
    Bitmap photoBitmap;
    String photoPath = currentItem.file.getAbsolutePath();
    AppState.addLog(TAG + " getBitmap");
    photoBitmap = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      int orientation = new ExifInterface(photoPath).getAttributeInt(
              ExifInterface.TAG_ORIENTATION,
              -1);
      int gradi = 0;
      if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        gradi = 90;
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        gradi = 180;
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        gradi = 270;
      }
      // If reading EXIF or decoding throws, photoBitmap stays null and the image view is left empty.
      photoBitmap = loadScaledBitmap(gradi, PhotoThumbnails.maxWidth, PhotoThumbnails.maxHeight, photoPath);
    } catch (Exception e) {
      Log.e(TAG, "getBitmap, ERRORE : " + e.getMessage());
    }
    imageView.setImageBitmap(photoBitmap);
    // The caption text is set after the image. Its visibility was already chosen from showCaptions
    // at the top.
    textView = view.findViewById(R.id.id_didascalia);
    textView.setText(currentItem.name);
  }

  /**
   * Decodes the photo at about maxWidth x maxHeight and rotates it by gradi degrees. The result is
   * also kept in bitmap so onDestroy() can recycle it. Returns null after
   * requireActivity().finish() on any error.
   */
  public Bitmap loadScaledBitmap(int gradi, int maxWidth, int maxHeight, String photoPath) {
    BitmapFactory.Options options;
    Bitmap result = null;
    AppState.addLog(TAG + " loadBitmap");
    bitmap = null;
    try {
      options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(photoPath, options);
      int origWidth = options.outWidth;
      int origHeight = options.outHeight;
      // For 90 and 270 degrees width and height are swapped, so the limits are checked against the
      // image as it will appear after rotation.
      if (gradi == 90 || gradi == 270) {
        origWidth = options.outHeight;
        origHeight = options.outWidth;
      }
      int sampleSize;
      if (origWidth > maxWidth || origHeight > maxHeight) {
        // Example: an image 4000 wide and 3000 high with limits 1080 and 1920 gives round(3.70)=4
        // and round(1.56)=2, so sampleSize is 4. The decoder rounds values that are not powers of
        // two down, so 3 acts as 2.
        final int widthRatio = Math.round((float) origWidth / (float) maxWidth);
        final int heightRatio = Math.round((float) origHeight / (float) maxHeight);
        sampleSize = Math.max(widthRatio, heightRatio);
        // When memory is short, at least 4 is used, cutting each side to a quarter.
        if (!PhotoThumbnails.hasEnoughMemory() && sampleSize < 4) {
          sampleSize = 4;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(photoPath, options);
      } else {
        // An image already within the limits is decoded at full size, unless memory is short, in
        // which case it is still sampled by 4.
        if (PhotoThumbnails.hasEnoughMemory()) {
          bitmap = BitmapFactory.decodeFile(photoPath);
        } else {
          options.inJustDecodeBounds = false;
          options.inSampleSize = 4;
          bitmap = BitmapFactory.decodeFile(photoPath, options);
        }
      }
      if (gradi > 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(gradi);
        // createBitmap returns a new rotated bitmap. The field now refers to that copy, which is
        // what onDestroy recycles.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      }
      result = bitmap;
    } catch (OutOfMemoryError outOfMemory) {
      AppState.addLog(TAG + " loadBitmap, ERRORE, OutOfMemoryError : " + photoPath);
      Log.e(TAG, "loadBitmap, ERRORE, OutOfMemoryError : " + photoPath);
      // Out-of-memory and other errors both close the hosting activity, and result stays null.
      requireActivity().finish();
    } catch (Exception e) {
      AppState.addLog(TAG + " loadBitmap, ERRORE, Exception : " + e.getMessage());
      Log.e(TAG, "loadBitmap, ERRORE, Exception : " + e.getMessage());
      requireActivity().finish();
    }
    return result;
  }

  @Override public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    AppState.addLog(TAG + " onCreateView");
    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_foto_page,
        container, false);
    // Immersive sticky mode hides the status and navigation bars. It is only requested when
    // PhotoThumbnails.hasEnoughMemory() is true.
    if (PhotoThumbnails.hasEnoughMemory()) {
      // schermo intero immersivo (sticky), barra di navigazione nascosta
      rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
    return rootView;
  }

  @Override public void onDestroy() {
    AppState.addLog(TAG + " onDestroy");
    // bitmap is null when decoding failed or never ran, so the recycle call is skipped then.
    if (bitmap != null) {
      bitmap.recycle();
    }
    super.onDestroy();
  }
}
