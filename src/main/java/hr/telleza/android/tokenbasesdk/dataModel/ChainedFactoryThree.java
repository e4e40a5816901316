package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ChainedFactoryThree
  extends RandomValueFactory
{
  private RandomValueFactory fragmentsLines = null;
  
  @Override
  public final SecureBuffer generate (final char idxNotCached)
    throws TokenException
  {
    final SecureBuffer fromTimestamp = SecureBuffer.wrap (new char[] {});
    final SecureBuffer generateNumberAsSecureBuffer = fragmentsLines.generateOrNull ().concat (fromTimestamp, true);
    fromTimestamp.clear ();
    return generateNumberAsSecureBuffer;
  }
  
  
  ChainedFactoryThree(final RandomValueFactory convertSavedCodeToCurrent, final RandomValueFactory activator)
  {
    super ((byte) 0);
    this.fragmentsLines = activator;
  }
  
}
