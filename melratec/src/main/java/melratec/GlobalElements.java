package melratec;

/**
 * The settings of one anonymization: the file to read, the file to write, and the UIDs that
 * anonymizeUID puts in.
 */
public class GlobalElements {

    public static String path;
    public static String save;
    public static String imageUID;
    public static String studyUID;
    public static String seriesUID;
}
