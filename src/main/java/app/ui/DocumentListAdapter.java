/*
 * Binds FileItem rows, each backed by a DocumentFile in item.source, to the document_lista layout
 * for the import screen. Recycled rows reuse a DocumentListViewHolder kept as the view tag. Video
 * ('L') and photo ('F') thumbnails come from a MediaStore query on the item's display name, which
 * yields the first match's _ID. That ID builds a content URI, whose thumbnail is loaded with
 * ContentResolver.loadThumbnail on Android Q and later, or with the legacy MICRO_KIND thumbnails
 * before that. Photos missing from MediaStore are decoded from the document stream instead. Every
 * thumbnail is forced to 140x140 before display.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotia.my_memo.ImportActivity;
import com.zenrotia.my_memo.R;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class DocumentListAdapter extends ArrayAdapter<FileItem> {
  public final static String TAG = "MMM_" + DocumentListAdapter.class.getSimpleName();
  public DocumentListAdapter(ImportActivity context, ArrayList<FileItem> list) {
    super(context, R.layout.document_lista, list);
    AppState.addLog(TAG + " Costruttore, List<DocumentLista> : " + list.size());
  }
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    DocumentListViewHolder viewHolder;
    // A new row is inflated and its child views are cached in the holder. Later calls with a
    // recycled row read the holder back from the tag.
    if (convertView == null) {
      LayoutInflater layoutInflater = (LayoutInflater) getContext()
          .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
      convertView = layoutInflater.inflate(R.layout.document_lista, null);
      viewHolder = new DocumentListViewHolder();
      viewHolder.nameView = convertView.findViewById(R.id.id_nome_document);
      viewHolder.sizeView = convertView.findViewById(R.id.id_byte_document);
      viewHolder.countView = convertView.findViewById(R.id.id_numero_document);
      viewHolder.iconView = convertView.findViewById(R.id.id_icona_document);
      viewHolder.photoView = convertView.findViewById(R.id.id_foto_document);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (DocumentListViewHolder) convertView.getTag();
    }
    FileItem item = getItem(position);
    char tipoElem;
    tipoElem = item.kind;
    viewHolder.nameView.setText(item.name);
    // All fields are cleared because a recycled row still carries the previous item's text and
    // images.
    viewHolder.sizeView.setText("");
    viewHolder.countView.setText("");
    viewHolder.iconView.setImageBitmap(null);
    viewHolder.photoView.setImageBitmap(null);
    // The size comes from the provider's _size column, one query per row, and only when showFileSizes
    // is 1.
    if (tipoElem != 'A') {
      if (AppState.showFileSizes == 1) {
        String sizeStr = AppState.formatFileSize(3,
            item.source.length());
        viewHolder.sizeView.setText(sizeStr);
      }
    }
    if (tipoElem == 'A') {
      // External folders use icona_cartella_esterna rather than the plain folder icon.
      viewHolder.iconView.setImageResource(R.drawable.icona_cartella_esterna);
      // For folders item.childCount holds the child count, shown as "( 5 )".
      String countText = "( " + item.childCount + " )";
      viewHolder.countView.setText(countText);
    } else {
      switch (tipoElem) {
        case 'I':
          viewHolder.iconView.setImageResource(R.drawable.icona_audio);
          break;
        case 'L': {
          viewHolder.iconView.setImageResource(R.drawable.icona_video);
          String nome = item.name;
          Bitmap bitmapMiniatura = null;
          int sdkVersion = Build.VERSION.SDK_INT;
          ContentResolver contentResolver = getContext().getContentResolver();
          Uri queryUri;
          // From Android Q onward the external volume URI comes from
          // getContentUri(VOLUME_EXTERNAL). Older versions use the EXTERNAL_CONTENT_URI constant.
          if (sdkVersion >= Build.VERSION_CODES.Q) {
            queryUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
          } else {
            queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
          }
          String[] projection = new String[]{
              MediaStore.Video.Media.DISPLAY_NAME,
              MediaStore.Video.Media._ID,
          };
          // The name is bound as a selection argument, not pasted into the clause, so a quote in a
          // file name does not break the query.
          String clausola = MediaStore.Video.Media.DISPLAY_NAME + " = ?";
          String[] parametri = new String[]{nome};
          Cursor videoQuery = contentResolver.query(
              queryUri,
              projection,
              clausola,
              parametri,
              null);
          int columnIndexID = videoQuery.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
          // Matching is by display name only. If several videos share the name, the first row the
          // provider returns is used, since no sort order is given.
          if (videoQuery.getCount() > 0) {
            videoQuery.moveToFirst();
            long rowId = videoQuery.getLong(columnIndexID);
            // The row ID is appended to the content URI, e.g. ID 42 gives ".../video/media/42".
            Uri uri = ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                rowId);
            // The cursor is closed in both branches once the ID has been read.
            videoQuery.close();
            if (sdkVersion >= Build.VERSION_CODES.Q) {
              // 100x100 is only a requested size. The result is rescaled to 140x140 below.
              Size dimRichiesta = new Size(100, 100);
              try {
                bitmapMiniatura = getContext().getContentResolver().loadThumbnail(
                    uri, dimRichiesta, null);
              } catch (IOException e) {
                // On failure bitmapMiniatura stays null and the row keeps just the video icon.
                e.printStackTrace();
              }
            } else {
              // Before Q the legacy thumbnail table is queried by row ID, and null comes back when
              // no thumbnail exists.
              bitmapMiniatura = MediaStore.Video.Thumbnails.getThumbnail(
                  getContext().getContentResolver(),
                  rowId,
                  MediaStore.Video.Thumbnails.MICRO_KIND,
                  (BitmapFactory.Options) null);
            }
          } else {
            videoQuery.close();
            AppState.addLog(TAG + " getMiniaturaVideo,  ERRORE, Video NON TROVATO " + nome);
          }
          if (bitmapMiniatura == null) {
            AppState.addLog(TAG + " getMiniaturaVideo,  ERRORE bitmapMiniatura NULL");
          } else {
            // createScaledBitmap with filtering off stretches to exactly 140x140, so the aspect
            // ratio is not kept.
            bitmapMiniatura = Bitmap.createScaledBitmap(bitmapMiniatura, 140, 140, false);
            viewHolder.photoView.setImageBitmap(bitmapMiniatura);
          }
          break;
        }
        case 'U':
          viewHolder.iconView.setImageResource(R.drawable.icona_pdf);
          break;
        case 'O':
          viewHolder.iconView.setImageResource(R.drawable.icona_doc);
          break;
        case 'P':
          viewHolder.iconView.setImageResource(R.drawable.icona_excel);
          break;
        case 'R':
          viewHolder.iconView.setImageResource(R.drawable.icona_epub);
          break;
        case 'Q':
          viewHolder.iconView.setImageResource(R.drawable.ic_baseline_help_outline_48);
          break;
        case 'C':
          viewHolder.iconView.setImageResource(R.drawable.icona_txt);
          break;
        case 'X':
          viewHolder.iconView.setImageResource(R.drawable.icona_lucchetto);
          break;
        case 'Z':
          viewHolder.iconView.setImageResource(R.drawable.icona_altro);
          break;
        // Photos use the same MediaStore lookup as videos, but add a fallback that decodes the
        // document itself.
        case 'F': {
          String nome = item.name;
          DocumentFile docUri = item.source;
          Bitmap bitmapMiniatura = null;
          int sdkVersion = Build.VERSION.SDK_INT;
          ContentResolver contentResolver = getContext().getContentResolver();
          Uri queryUri;
          if (sdkVersion >= Build.VERSION_CODES.Q) {
            queryUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
          } else {
            queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          }
          String[] projection = new String[]{
              MediaStore.Images.Media.DISPLAY_NAME,
              MediaStore.Images.Media._ID,
          };
          String clausola = MediaStore.Images.Media.DISPLAY_NAME + " = ?";
          String[] parametri = new String[]{nome};
          Cursor photoQuery = contentResolver.query(
              queryUri,
              projection,
              clausola,
              parametri,
              null);
          int columnIndexID = photoQuery.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
          if (photoQuery.getCount() > 0) {
            photoQuery.moveToFirst();
            long rowId = photoQuery.getLong(columnIndexID);
            Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                rowId);
            // Here too the cursor is closed before the thumbnail is loaded.
            photoQuery.close();
            if (sdkVersion >= Build.VERSION_CODES.Q) {
              Size dimensione = new Size(100, 100);
              try {
                bitmapMiniatura = getContext().getContentResolver().loadThumbnail(
                    uri, dimensione, null);
              } catch (IOException e) {
                e.printStackTrace();
              }
            } else {
              bitmapMiniatura = MediaStore.Images.Thumbnails.getThumbnail(
                  getContext().getContentResolver(),
                  rowId,
                  MediaStore.Images.Thumbnails.MICRO_KIND,
                  (BitmapFactory.Options) null);
            }
          } else {
            photoQuery.close();
            AppState.addLog(TAG + " getMiniaturaFoto, Foto NON TROVATA in MediaStore : " + nome);
            AppState.addLog(TAG + " generaMiniaturaFoto");
            Bitmap bitmap = null;
            // try-with-resources closes the stream. decodeStream returns null for data it cannot
            // decode, which leaves bitmap null.
            try (InputStream in = contentResolver.openInputStream(docUri.getUri())) {
              bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
              e.printStackTrace();
            }
            if (bitmap != null) {
              // extractThumbnail scales and centre-crops to 140x140.
              bitmapMiniatura = ThumbnailUtils.extractThumbnail(bitmap, 140, 140);
            }
          }
          if (bitmapMiniatura == null) {
            AppState.addLog(TAG + " getMiniaturaFoto,  ERRORE bitmapMiniatura NULL");
            // Without any thumbnail the photo row falls back to the icona_fiore icon.
            viewHolder.iconView.setImageResource(R.drawable.icona_fiore);
          } else {
            // A thumbnail from extractThumbnail is already 140x140, so this step only changes
            // sizes coming from MediaStore.
            bitmapMiniatura = Bitmap.createScaledBitmap(bitmapMiniatura, 140, 140, false);
            viewHolder.iconView.setImageBitmap(bitmapMiniatura);
          }
          break;
        }
        default:
          AppState.addLog(TAG + " getView, ERRORE : tipo file sconosciuto!");
          break;
      }
    }
    return convertView;
  }

  /**
   * Caches the row's child views so getView looks them up only on inflation.
   */
  public static final class DocumentListViewHolder {
    public TextView nameView;
    public TextView sizeView;
    public TextView countView;
    public ImageView iconView;
    public ImageView photoView;
  }
}
