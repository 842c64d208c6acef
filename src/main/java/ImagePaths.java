/**
 * Holds classpath resource paths for the logo, menu background, HUD, wind vane and four level
 * images, plus an fps setting, all as mutable static fields.
 */
public final class ImagePaths
{
    public static String logoPath = "/bg/lt_logo.png";
    
    public static String menuPath = "/bg/menu.png";
    
    public static String hudPath = "/sprites/hud.png";
    public static String windVanePath = "/sprites/windVane.png";
    
    public static String level1Path = "/levels/level01.png";
    public static String level2Path = "/levels/level02.png";
    public static String level3Path = "/levels/level03.png";
    public static String level4Path = "/levels/level04.png";

    public static int fps = 30;
}
