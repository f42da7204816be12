package daldario.log;

import daldario.config.ConfigSource;

import java.io.IOException;

/**
 * The bare formatter of the older logger: date, time, keywords and message joined by " - ",
 * whatever the configuration says.
 */
public class LegacyFormatter extends BasicFormatter {

  public LegacyFormatter(ConfigSource source, String strSection) throws IOException {
    super(source, strSection);
    setSeparator(" - ");
    setAllFields(false);
    setField(LogField.DATE, true);
    setField(LogField.TIME, true);
    setField(LogField.KEYWORDS, true);
    setField(LogField.MESSAGE, true);
  }
}
