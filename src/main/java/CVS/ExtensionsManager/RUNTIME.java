/*
 * Lists the runtime phases, each with a string form equal to its constant's name.
 */
package CVS.ExtensionsManager;

public enum RUNTIME
{

  STARTUP("STARTUP"), LOGIN("LOGIN"), NORMAL("NORMAL");

  private String repr;

  private RUNTIME(String repr)
  {
    this.repr = repr;
  }

  public String getRepr()
  {
    return repr;
  }

  @Override
  public String toString()
  {
    return repr;
  }

  /**
   * Matches the string form exactly and case-sensitively; unknown or null input returns null.
   */
  public static RUNTIME getRuntime(String repr)
  {
    for (RUNTIME runtime : RUNTIME.values())
      if (runtime.getRepr().equals(repr))
        return runtime;
    return null;
  }

}
