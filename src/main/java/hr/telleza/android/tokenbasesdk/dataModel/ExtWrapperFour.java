package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/*package*/ final class ExtWrapperFour
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt source = null;
  
  @Override
  public final SecureBuffer generate (final char symbol)
    throws TokenException
  {
    final SecureBuffer emptyBuffer = SecureBuffer.wrap (new char[] {});
    final SecureBuffer writeFontId = source.wrapWithLayerAa ().concat (emptyBuffer, true);
    emptyBuffer.clear ();
    return writeFontId;
  }
  
  
  /*package*/ ExtWrapperFour(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.source = activator;
  }
  
}
