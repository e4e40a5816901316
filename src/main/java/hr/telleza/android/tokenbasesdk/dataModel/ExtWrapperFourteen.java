package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/*package*/ final class ExtWrapperFourteen
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt writeVdsToSlice = null;
  
  @Override
  public final SecureBuffer generate (final char idx)
    throws TokenException
  {
    final SecureBuffer encrypt = SecureBuffer.wrap (new char[] {});
    final SecureBuffer prepareVolumeEntryForUpdate = writeVdsToSlice.wrapWithLayerAa ().concat (encrypt, true);
    encrypt.clear ();
    return prepareVolumeEntryForUpdate;
  }
  

	ExtWrapperFourteen(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.writeVdsToSlice = activator;
  }

}
