/*
 * Output stream that silently discards every byte written to it.
 */
package daldario.common.util;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{

  @Override
  public void write(int b) throws IOException
  {
  }
}
