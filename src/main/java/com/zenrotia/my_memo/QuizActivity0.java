/*
 * Reads a tagged text quiz file line by line with a state machine, turning each block into a
 * QuizGroup of question text and true or false options, and keeps only fully closed groups in the
 * shared list AppState.quizGroups. The screen then shows the file name with the number of groups
 * read. Confirm starts one of four quiz screens, chosen by the checked radio button, and passes
 * along the file name. Any format or read error shows a message with the line number, logs it and
 * ends the activity. onPause flushes the accumulated log.
 */
package com.zenrotia.my_memo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.ui.AppState;
import app.ui.QuizGroup;
import app.ui.QuizOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads a quiz file into AppState.quizGroups as QuizGroup objects, shows how many were read, and
 * opens one of four quiz screens for the chosen option.
 */
public class QuizActivity0 extends AppCompatActivity {
  
  /**
   * Set from the FILE_QUIZ extra in onCreate, then used to open the file, to build the header and
   * as the name passed to every quiz screen.
   */
  public File quizFile;
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_quiz0);

    // The launching intent must carry a NOME_CARTELLA string, shown as the title, and a FILE_QUIZ
    // File.
    Bundle extras        = getIntent().getExtras();
    
    final String cartella = extras.getString("NOME_CARTELLA");
              quizFile  = (File) getIntent().getExtras().get ("FILE_QUIZ");

    setTitle(cartella);
    
    TextView    testata        = (TextView)    findViewById(R.id.id_quiz0_testata);
    RadioGroup  radioGroup     = (RadioGroup)  findViewById(R.id.id_quiz0_radioGroup);
    RadioButton radioButtonOp1 = (RadioButton) findViewById(R.id.id_quiz0_radioButton1);
    RadioButton radioButtonOp2 = (RadioButton) findViewById(R.id.id_quiz0_radioButton2);
    RadioButton radioButtonOp3 = (RadioButton) findViewById(R.id.id_quiz0_radioButton3);
    RadioButton radioButtonOp4 = (RadioButton) findViewById(R.id.id_quiz0_radioButton4);

    // Preselecting the first option means confirm always finds a checked button.
    radioButtonOp1.setChecked(true);
              
    // The list is replaced before parsing so groups from an earlier file are dropped; the parser
    // appends a group only at its closing tag.
    AppState.quizGroups = new ArrayList<>();    
    AppState.addLog("MMM_QuizActivity0 leggiFileQuiz");

    boolean letturaOk = false;
    // States: 0 expects <Q>, 1 expects <D>, 2 the first question line, 3 more question lines or
    // </D>, 4 the first <F> or <V>, 5 and 6 a false answer, 7 and 8 a true answer, 9 another
    // answer or </Q>; -1 stops the read. id_quiz counts <Q> tags from 1.
    int     status = 0, id_quiz=0;
    // One-based number of the line being examined, used in every error message.
    int     nr_riga=0;
    
    // parser a stati: <Q> <D> domanda </D> ( <F> falsa </F> | <V> vera </V> )... </Q>
    BufferedReader reader = null;
    try {
      String riga;
      String domanda="" , risposta="";
      
      reader = new BufferedReader(new InputStreamReader( new FileInputStream(quizFile)));

      QuizOption opzione;
      QuizGroup  gruppo = null;
    
      riga = reader.readLine ();
      nr_riga = 1;

      letturaOk = true;
      
      // The loop ends at end of file or as soon as a state sets status to -1.
      while ( (riga != null) && (status >= 0) ) {
        switch ( status ) {
          case 0:
            // A tag must fill the whole line, in any letter case: "<q>" matches, but " <Q>" with a
            // space or a blank line between groups is an error.
            if ( 0 == riga.compareToIgnoreCase("<Q>") ) {
              status = 1; id_quiz = id_quiz + 1;
            } else {
              segnalaErrore (status, nr_riga);
              status = -1;
            }
            break;
          
          case 1:
            if ( 0 == riga.compareToIgnoreCase("<D>") ) {
              status = 2;
            } else {
              segnalaErrore (status, nr_riga);
              status = -1;
            }
            break;
          
          case 2:
            // An empty line passes the text check, so a question may start with, or consist of, an
            // empty string.
            if ( checkSoloTXT (status, nr_riga, riga.length(), riga) ) {
              status = 3;                      
              domanda = riga;
            } else status = -1;            
            break;
            
          case 3:
            // On </D> the group is created from the joined question text and the current id_quiz.
            if ( 0 == riga.compareToIgnoreCase("</D>") ) {
              // passa al prossimo sub-item
              gruppo = new QuizGroup(domanda, id_quiz);
              status = 4;      
            } else {
              if ( checkSoloTXT (status, nr_riga, riga.length(), riga) ) {                      
                // Question lines are joined with newlines, e.g. "Capital of" then "Italy?" becomes
                // "Capital of\nItaly?".
                domanda = domanda + '\n' + riga;
              } else status = -1;
            } 
            break;
            
          case 4:
            // </Q> is not accepted here, so every group needs at least one answer.
            if ( 0 == riga.compareToIgnoreCase("<F>") ) {
              status = 5; 
            } else if ( 0 == riga.compareToIgnoreCase("<V>") ) {
              status = 7;                       
            } else {
              segnalaErrore (status, nr_riga);
              status = -1;
            }
            break;
            
          case 5:
            if ( checkSoloTXT (status, nr_riga, riga.length(), riga) ) {
              risposta = riga;
              status = 6;                       
            } else status = -1;            
            break;
            
          case 6:
            if ( 0 == riga.compareToIgnoreCase("</F>") ) { 
              // A false answer raises optionCount only, leaving rightCount as it is.
              gruppo.optionCount++;  
              opzione = new QuizOption(risposta, false);
              gruppo.options.add(opzione);
              status = 9;
            } else { 
              if ( checkSoloTXT (status, nr_riga, riga.length(), riga) ) {                      
                risposta = risposta + '\n' + riga;
              }  else status = -1;
            }
            break;
              
          case 7:           
            if ( checkSoloTXT (status, nr_riga, riga.length(), riga) ) {              
              risposta = riga;
              status = 8;
            } else status = -1;                       
            break;               

          case 8:
            if ( 0 == riga.compareToIgnoreCase("</V>") ) {
              // assegna vero ora a true
              opzione = new QuizOption(risposta, true);
              gruppo.options.add (opzione);
              gruppo.optionCount++;  
              // A true answer raises both counters; F, V, F in one group give optionCount 3 and
              // rightCount 1.
              gruppo.rightCount++;
              status = 9;
            } else { 
              if ( checkSoloTXT (status, nr_riga, riga.length(), riga) ) {                      
                risposta = risposta + '\n' + riga;
              }  else status = -1;
            }
            break;            
            
          case 9: 
            if ( 0 == riga.compareToIgnoreCase("<F>") ) {
              status = 5; 
            } else if ( 0 == riga.compareToIgnoreCase("<V>") ) {
              status = 7;                       
            } else if ( 0 == riga.compareToIgnoreCase("</Q>") && gruppo.assignScores() ) {
              status = 0;
              AppState.quizGroups.add(gruppo);
            } else {
              segnalaErrore (status, nr_riga);
              status = -1;
            }
            break;              

          // The transitions above set only states 0 to 9 and the loop stops on -1, so this branch
          // logs an unexpected state.
          default:
            AppState.addLog("MMM_QuizActivity0 leggiFileQuiz, ERRORE status non previsto, su riga : " + nr_riga);
            Log.e          ("MMM_QuizActivity0", "leggiFileQuiz, ERRORE status non previsto, su riga : " + nr_riga);
            Toast.makeText ( this, getString(R.string.quiz0_errore_formale), Toast.LENGTH_LONG).show();
            AppState.addLog("MMM_QuizActivity0 leggiFileQuiz, " + getString(R.string.quiz0_errore_formale) );
            status = -1;
            break;
        }
        
        // Leaving before the increment keeps nr_riga on the line that caused the error.
        if ( status < 0 ) {
          break;
        }
        
        nr_riga++;

        riga = reader.readLine();
      }
      
      // A file that ends inside a group is refused at the line after its last, where a tag is missing.
      if ( status > 0 ) {
        segnalaErrore (status, nr_riga);
        status = -1;
      }

      // On error the reader is left open here and closed by the finally block.
      if ( status < 0 ) {
        letturaOk = false;
      } else {
        // Closing again in finally has no effect on a BufferedReader that is already closed.
        reader.close();      
      }
    } catch (IOException e) {
      AppState.addLog("MMM_QuizActivity0 leggiFileQuiz, IOException su riga : " + nr_riga);
      Log.e          ("MMM_QuizActivity0", "leggiFileQuiz, IOException, su riga : " + nr_riga);
      Toast.makeText ( this, getString(R.string.mrf_errore_lettura), Toast.LENGTH_LONG).show();
      letturaOk = false;
    } catch (Exception e) {
      AppState.addLog("MMM_QuizActivity0 leggiFileQuiz, Exception, su riga : " + nr_riga);
      Log.e          ("MMM_QuizActivity0", "leggiFileQuiz, Exception su riga : " + nr_riga);
      Toast.makeText ( this, getString(R.string.mrf_errore_lettura), Toast.LENGTH_LONG).show();
      letturaOk = false;
    } finally {
      // The reader is closed also when a format error or an exception stops the read.
      try { if ( reader != null ) reader.close(); } catch (IOException ignored) { }
    }      
    
    
    
    // On any failure the activity is asked to finish, so the user returns to the previous screen.
    if ( !letturaOk ) {
      finish();
    }

    // Header example: file "geo.txt" with 12 closed groups shows "geo.txt" and "( 12 )" on the
    // next line.
    testata.setText (quizFile.getName() + "\n( " + AppState.quizGroups.size() + " )" );
    
    final Button btn_conferma = (Button) findViewById(R.id.id_quiz0_conferma); 
    final Button btn_annulla  = (Button) findViewById(R.id.id_quiz0_annulla ); 

    btn_conferma.setOnClickListener(new View.OnClickListener() {
  
      @Override
      public void onClick(View v) {
  
        // verifica quale opzione selezionata
        if ( radioButtonOp1.getId() == radioGroup.getCheckedRadioButtonId() ) {
          Intent intent = new Intent ( QuizActivity0.this, QuizActivity1.class);
          intent.putExtra ("NOME_FILE", quizFile.getName());
          startActivity ( intent );          
        }
        
        if ( radioButtonOp2.getId() == radioGroup.getCheckedRadioButtonId() ) {
          Intent intent = new Intent ( QuizActivity0.this, QuizActivity2.class);
          intent.putExtra ("NOME_FILE", quizFile.getName());
          startActivity ( intent );          
        }          
        
        if ( radioButtonOp3.getId() == radioGroup.getCheckedRadioButtonId() ) {
          Intent intent = new Intent ( QuizActivity0.this, QuizActivity3.class);
          // Only the third quiz screen also gets the folder name.
          intent.putExtra ("NOME_CARTELLA", cartella);
          intent.putExtra ("NOME_FILE"    , quizFile.getName());
          startActivity ( intent );          
        }          

        if ( radioButtonOp4.getId() == radioGroup.getCheckedRadioButtonId() ) {
          Intent intent = new Intent ( QuizActivity0.this, QuizActivity4.class);
          intent.putExtra ("NOME_FILE", quizFile.getName());
          startActivity ( intent );          
        }          
      }
    });   
          
    btn_annulla.setOnClickListener(new View.OnClickListener() {
      // Cancel returns without starting a quiz; the parsed groups stay in AppState.quizGroups.
      public void onClick(View v) {
          finish();
      }
    });    
  }
  
  // ******************************************************************************************
  // *************             parsing 
  // ******************************************************************************************

  /* **************************************************************** 
   * controlla solo caratteri specifici di testo; blocca caratteri
   * di controllo sotto il tab e righe che contengono dei tags
   * **************************************************************** */
  public final boolean checkSoloTXT (int status, int riga, int len, String testoRiga) {
    
    // Callers pass riga.length() as len, so every character of the line is scanned; a false result
    // makes them set status to -1.
    int i;

    // blocca caratteri di controllo
    // ---------------------------------
    for ( i=0; i< len; i++) {
      
      // Codes 0 to 8 are refused, while tab (9) and all higher characters pass; this message,
      // unlike segnalaErrore, shows no line number.
      if ( testoRiga.charAt(i) < 9 ) {
        
        AppState.addLog("MMM_QuizActivity0 checkSoloTXT, ERRORE status : " + status + " su riga : " + riga);
        Log.e          ("MMM_QuizActivity0", "checkSoloTXT, ERRORE status : " + status + " su riga : " + riga);
        Toast.makeText ( this, getString(R.string.file_not_txt), Toast.LENGTH_LONG).show();
        return false;        
      }      
    }
    
    // blocca testo che contiene dei tags
    if ( testoRiga.contains("<Q>") || testoRiga.contains ("</Q>") || testoRiga.contains ("<D>") || testoRiga.contains ("</D>") 
        || testoRiga.contains("<F>") || testoRiga.contains ("</F>") || testoRiga.contains ("<V>") || testoRiga.contains ("</V>")  ) {
      
      segnalaErrore (status, riga);
      return false;
    }

    return true;
    
  } // checkSoloTXT
  

  /* **************************************************************** 
   * error display
   * **************************************************************** */
  public final void segnalaErrore (int status, int riga) {
    
    // Only reports the error; the caller is the one that stops the parser by setting status to -1.
    AppState.addLog("MMM_QuizActivity0 segnalaErrore, ERRORE status : " + status + " su riga : " + riga);
    Log.e          ("MMM_QuizActivity0", "segnalaErrore, ERRORE status : " + status + " su riga : " + riga);
    Toast.makeText ( this, getString(R.string.quiz0_errore_formale) + ", " +
        getString(R.string.riga_num_riga1) + riga , Toast.LENGTH_LONG).show();
       
  } // segnalaErrore  
  
  
  // ******************************************************************************************
  // *************             lifecycle
  // ******************************************************************************************
 
  @Override
  public final void onPause() {
   
    super.onPause();
   
    // Hands the AppState log to flushLogs each time the screen is paused, so parse errors logged
    // just before finish are passed on as well.
    AppState.flushLogs (this, 515);
                         
  }
  
   
  
}  // class
