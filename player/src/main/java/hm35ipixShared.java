// State shared by the image player's classes.
public class hm35ipixShared {

    // read by hm35ipix; nothing sets it, so it stays 0.
    public static int flowFlag;
}
