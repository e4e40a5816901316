package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ChainedFactoryOne
  extends RandomValueFactory
{
  private RandomValueFactory convertSavedCodeToCurrent = null;
  
  @Override
  public final SecureBuffer generate (final char contextualEachProtector)
    throws TokenException
  {
    final SecureBuffer init = SecureBuffer.wrap (new char[] {});
    final SecureBuffer generateNumberAsSecureBuffer = convertSavedCodeToCurrent.generateOrNull ().concat (init, true);
    init.clear ();
    return generateNumberAsSecureBuffer;
  }
  
  
  ChainedFactoryOne(final RandomValueFactory convertSavedCodeToCurrent, final RandomValueFactory activator)
  {
    super ((byte) 0);
    this.convertSavedCodeToCurrent = activator;
  }
  
}
