/*
 * Enumerates the add-in package types by their string forms.
 */
package CVS.ExtensionsManager;

public enum TYPE
{

  OXT("OXT"), COM("COM"), INNO("INNO"), ZIP("ZIP");

  private String repr;

  private TYPE(String repr)
  {
    this.repr = repr;
  }

  @Override
  public String toString()
  {
    return repr;
  }

  /**
   * Matches exactly and case-sensitively; unknown strings return null, and null input throws
   * NullPointerException.
   */
  public static TYPE fromRepr(String str)
  {
    for (TYPE type : TYPE.values())
      if (str.equals(type.repr))
        return type;
    return null;
  }
}
