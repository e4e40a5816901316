package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperSeven
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt prevCheckbox = null;
  
  @Override
  public final SecureBuffer generate (final char handleKeyframeEntry)
    throws TokenException
  {
    final SecureBuffer lineColors = SecureBuffer.wrap (new char[] {});
    final SecureBuffer extWrapperAa = prevCheckbox.wrapWithLayerAa ().concat (lineColors, true);
    lineColors.clear ();
    return extWrapperAa;
  }
  
  
  ExtWrapperSeven(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.prevCheckbox = activator;
  }
  
}
