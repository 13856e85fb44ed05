/*
 * Turns the JVM's os.name into a platform constant once, at class load. The result is cached in
 * currentOS.
 */
package CVS.ExtensionsManager.Platform;

public enum OS
{
    WINDOWS("WIN"), MAC("MAC"), LINUX("LINUX"), UNKNOWN("UNKNOWN"), ALL("ALL");
    
    private String repr;
    private OS(String repr)
    {
        this.repr = repr;
    }
    
    public String getRepr()
    {
        return this.repr;
    }
    
    @Override
    public String toString()
    {
        return repr;
    }
    
    public static OS fromRepr(String repr)
    {
        for (OS os: values())
        {
            // Each repr is matched case-insensitively as a prefix, in declaration order. For
            // example, "WINDOWS 10" matches "WIN" and gives WINDOWS, while an unmatched name gives
            // UNKNOWN.
            if (repr.regionMatches(true, 0, os.repr, 0, os.repr.length()))
            {
                return os;
            }
        }
        return UNKNOWN;
    }
   
    private static OS currentOS;
    
    static
    {
        String strOS = System.getProperty("os.name").toUpperCase();
        currentOS = fromRepr(strOS);
    }
    
    public static OS getCurrentOS()
    {
        return currentOS;
    }
    
    
}
