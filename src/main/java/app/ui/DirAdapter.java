/*
 * Binds FileEntry rows to the elemento_lista layout for a folder listing. Recycled rows are reused
 * through a FileListViewHolder kept as the view tag. Each row shows the entry's name, and
 * optionally its size, prefixed for kinds 'I' and 'L' by a text from AppState.mediaDurations. It
 * also shows an icon picked from the entry's kind character. Folders show a child count, and kinds
 * 'L' and 'F' get thumbnails from PhotoThumbnails.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotia.my_memo.DirActivity;
import com.zenrotia.my_memo.R;

import java.util.ArrayList;

public final class DirAdapter extends ArrayAdapter<FileEntry> {
  public final static String TAG = "MMM_" + DirAdapter.class.getSimpleName();

  public DirAdapter(DirActivity context, ArrayList<FileEntry> list) {
    super(context, R.layout.elemento_lista, list);
    AppState.addLog(TAG + " Costruttore, List<ElementoLista> : " + list.size());
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    FileListViewHolder viewHolder;
    String titoloAudio = null;
    // A new row is inflated and its child views are looked up once and cached in the holder. A
    // recycled row reuses that holder and skips the findViewById calls.
    if (convertView == null) {
      LayoutInflater layoutInflater = (LayoutInflater) getContext()
          .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
      convertView = layoutInflater.inflate(R.layout.elemento_lista, null);
      viewHolder = new FileListViewHolder();
      viewHolder.nameView = convertView.findViewById(R.id.id_nome_elemento);
      viewHolder.sizeView = convertView.findViewById(R.id.id_byte_elemento);
      viewHolder.countView = convertView.findViewById(R.id.id_numero_elementi);
      viewHolder.iconView = convertView.findViewById(R.id.id_icona);
      viewHolder.photoView = convertView.findViewById(R.id.id_foto);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (FileListViewHolder) convertView.getTag();
    }
    FileEntry item = getItem(position);
    char tipoElem;
    tipoElem = item.kind;
    viewHolder.nameView.setText(item.name);
    // Every field is cleared first because a recycled row still shows the previous item's text and
    // images.
    viewHolder.sizeView.setText("");
    viewHolder.countView.setText("");
    viewHolder.iconView.setImageBitmap(null);
    viewHolder.photoView.setImageBitmap(null);
    // Sizes appear only when showFileSizes is 1, and never for folders.
    if (AppState.showFileSizes == 1) {
      if (tipoElem != 'A') {
        String sizeStr = AppState.formatFileSize(3, item.file.length());
        if (tipoElem == 'I' || tipoElem == 'L') {
          String filePath = item.file.getAbsolutePath();
          int posizTaglio = filePath.indexOf("/MY_MEMO/");
          // A result of -1 (not found) or 0 only logs. No lookup is done, and the plain size is
          // shown.
          if (posizTaglio <= 0) {
            AppState.addLog(AppState.TAG + " getTempoFileAudio, ERRORE posizTaglio = " + posizTaglio);
            AppState.addLog(AppState.TAG + " getTempoFileAudio, ERRORE    sul path = " + filePath);
          } else {
            // la durata audio si cerca nella tabella interna, con chiave il percorso dopo "/MY_MEMO"
            posizTaglio += 8;
            // For "/sd/MY_MEMO/a.mp3", indexOf gives 3 and adding 8 gives 11, so the key is
            // "/a.mp3" and keeps its leading slash.
            String chiave = filePath.substring(posizTaglio);
            if (AppState.mediaDurations != null) {
              if (AppState.mediaDurations.containsKey(chiave)) {
                titoloAudio = AppState.mediaDurations.get(chiave);
              }
            }
          }
          if (titoloAudio != null) {
            // The row then reads like "<stored text>  -  <size>".
            viewHolder.sizeView.setText(String.format("%s  -  %s", titoloAudio, sizeStr));
          } else {
            viewHolder.sizeView.setText(sizeStr);
          }
        } else {
          viewHolder.sizeView.setText(sizeStr);
        }
      }
    }
    // Kind 'A' is a folder: it gets the folder icon and its child count in parentheses, e.g. "( 5
    // )".
    if (tipoElem == 'A') {
      viewHolder.iconView.setImageResource(R.drawable.icona_cartella);
      String countText = "( " + item.childCount + " )";
      viewHolder.countView.setText(countText);
    } else {
      switch (tipoElem) {
        case 'I':
          viewHolder.iconView.setImageResource(R.drawable.icona_audio);
          break;
        case 'L': {
          viewHolder.iconView.setImageResource(R.drawable.icona_video);
          // For videos the thumbnail goes into photoView, next to the video icon. For photos ('F')
          // the thumbnail replaces the icon itself.
          Bitmap miniaturaVideo = PhotoThumbnails.getThumbnail(tipoElem, item.file);
          if (miniaturaVideo != null) {
            viewHolder.photoView.setImageBitmap(miniaturaVideo);
          } else {
            AppState.addLog(TAG + " getMiniaturaVideo, Miniatura Assente");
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
        case 'F': {
          Bitmap miniaturaFoto = PhotoThumbnails.getThumbnail(tipoElem, item.file);
          if (miniaturaFoto != null) {
            viewHolder.iconView.setImageBitmap(miniaturaFoto);
          } else {
            // When no photo thumbnail is available, icona_fiore is shown instead.
            viewHolder.iconView.setImageResource(R.drawable.icona_fiore);
            AppState.addLog(TAG + " getMiniaturaFoto, Miniatura Assente");
          }
          break;
        }
        // An unknown kind is only logged, and the icon stays empty from the reset above.
        default:
          AppState.addLog(TAG + " getView, ERRORE : tipo file sconosciuto!");
          break;
      }
    }
    return convertView;
  }

  /**
   * Caches the row's child views, so getView looks them up only when a row is first inflated.
   */
  public static final class FileListViewHolder {
    public TextView nameView;
    public TextView sizeView;
    public TextView countView;
    public ImageView iconView;
    public ImageView photoView;
  }
}
