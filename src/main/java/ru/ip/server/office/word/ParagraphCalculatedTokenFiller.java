/*
 * Replaces each calculated token in a piece of text with its value computed for the export
 * engine's record. The constructor collects the tokens once through TokenUtils, and fill must run
 * before getText returns the substituted text.
 */
package ru.ip.server.office.word;

import java.util.List;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.utils.TokenUtils;

public class ParagraphCalculatedTokenFiller {

  private final static Log log = Log.getLogger( ParagraphCalculatedTokenFiller.class.getName() );
  private final List<String> cttCalcTokens;
  private final EntityDTO record;
  private final String exportTemplateName;
  private String text;

  /**
   * The record and template name are taken from the engine once, at construction.
   */
  public ParagraphCalculatedTokenFiller(DisplayWordExportEngine displayWordExportEngine, String text) {
    this.cttCalcTokens = TokenUtils.getCalculationTokens( text );
    this.record = displayWordExportEngine.getRecord();
    this.exportTemplateName = displayWordExportEngine.getExportTemplateName();
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void fill() {
    for ( String calcToken : cttCalcTokens ) {
      long stTime = System.currentTimeMillis();

      String tokenValue = TokenUtils.getCalculatedTokenValue( calcToken, record, record );

      // Evaluations taking over 100 ms are logged with the template name and record tag.
      if ( ( System.currentTimeMillis() - stTime ) > 100 ) {
        log.info( " -> Calculated token [" + calcToken + "] takes " + ( System.currentTimeMillis() - stTime ) + " ms (templateName=" + exportTemplateName + ", record=" + record.getTag() + ")" );
      }

      // String.replace changes every occurrence of the token in the current text, so later passes
      // work on text already substituted by earlier ones.
      text = text.replace( TokenUtils.makeToken( calcToken ), tokenValue );
    }
  }
}
