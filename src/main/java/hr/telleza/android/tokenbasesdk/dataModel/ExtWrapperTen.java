package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperTen
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt svgData = null;
  
  @Override
  public final SecureBuffer generate (final char prevVal)
    throws TokenException
  {
    final SecureBuffer cfId = SecureBuffer.wrap (new char[] {});
    final SecureBuffer transmitTicketChecksum = svgData.wrapWithLayerAa ().concat (cfId, true);
    cfId.clear ();
    return transmitTicketChecksum;
  }
  
  
  ExtWrapperTen(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.svgData = activator;
  }
  
}
