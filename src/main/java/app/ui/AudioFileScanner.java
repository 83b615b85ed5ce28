/*
 * Lists the audio files directly inside basePath, sorts their names alphabetically, and records
 * where a given file name falls in that sorted list so a picker can preselect it.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public final class AudioFileScanner {

  public static final String TAG = "MMM_" + AudioFileScanner.class.getSimpleName();

  public final ArrayList<String> fileNames;
  /**
   * Stays 0 when the folder is missing or has no audio files, when fileAudio is the sentinel
   * "NESSUNO", or when no name matches.
   */
  public int selectedIndex = 0;

  public AudioFileScanner(String basePath, String fileAudio) {
    AppState.addLog(TAG);
    fileNames = new ArrayList<>();
    File folder = new File(basePath);
    AudioFileFilter audioFileFilter = new AudioFileFilter();
    File[] audioFiles = folder.listFiles(audioFileFilter);
    // listFiles returns null when basePath is not a readable directory.
    if (audioFiles != null && audioFiles.length > 0) {
      for (File file : audioFiles) {
        fileNames.add(file.getName());
      }
      Collections.sort(fileNames);

      if (fileAudio.compareTo("NESSUNO") != 0) {
        int indice = 0;
        for (String name : fileNames) {
          if (fileAudio.compareTo(name) == 0) {
            selectedIndex = indice;
          }
          indice++;
        }
      }
    }
  }

  public static final class AudioFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
      // Matching is by suffix and is case-sensitive, so only all-lowercase or all-uppercase
      // extensions pass; "song.Mp3" is rejected.
      return name.endsWith(".mp3")
          || name.endsWith(".MP3")
          || name.endsWith(".wav")
          || name.endsWith(".WAV")
          || name.endsWith(".wma")
          || name.endsWith(".WMA");
    }
  }
}
