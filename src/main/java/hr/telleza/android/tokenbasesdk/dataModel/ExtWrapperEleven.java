package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperEleven
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt onChange = null;
  
  @Override
  public final SecureBuffer generate (final char handleRemoveFeed)
    throws TokenException
  {
    final SecureBuffer emptyBuffer = SecureBuffer.wrap (new char[] {});
    final SecureBuffer decodeBase64 = onChange.wrapWithLayerAa ().concat (emptyBuffer, true);
    emptyBuffer.clear ();
    return decodeBase64;
  }
  
  
  ExtWrapperEleven(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.onChange = activator;
  }
  
}
