package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperOne
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt chunkListWrap = null;
  
  @Override
  public final SecureBuffer generate (final char transmitTicketChecksum)
    throws TokenException
  {
    final SecureBuffer emptyBuffer = SecureBuffer.wrap (new char[] {});
    final SecureBuffer makeCharArrayExtToLayerJ = chunkListWrap.wrapWithLayerAa ().concat (emptyBuffer, true);
    emptyBuffer.clear ();
    return makeCharArrayExtToLayerJ;
  }
  
  
  ExtWrapperOne(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.chunkListWrap = activator;
  }
  
}
