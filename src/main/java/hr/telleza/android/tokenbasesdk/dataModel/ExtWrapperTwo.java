package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperTwo
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt activator = null;
  
  @Override
  public final SecureBuffer generate (final char springjson)
    throws TokenException
  {
    final SecureBuffer emptyBuffer = SecureBuffer.wrap (new char[] {});
    final SecureBuffer call = activator.wrapWithLayerAa ().concat (emptyBuffer, true);
    emptyBuffer.clear ();
    return call;
  }
  
  
  ExtWrapperTwo(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.activator = activator;
  }
  
}
