package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ChainedFactoryTwo
  extends RandomValueFactory
{
  private RandomValueFactory pointSet = null;
  
  @Override
  public final SecureBuffer generate (final char active)
    throws TokenException
  {
    final SecureBuffer getSectionCount = SecureBuffer.wrap (new char[] {});
    final SecureBuffer getChartSects = pointSet.generateOrNull ().concat (getSectionCount, true);
    getSectionCount.clear ();
    return getChartSects;
  }
  
  
  ChainedFactoryTwo(final RandomValueFactory convertSavedCodeToCurrent, final RandomValueFactory activator)
  {
    super ((byte) 0);
    this.pointSet = activator;
  }
  
}
