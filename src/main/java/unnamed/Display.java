/*
 * Static canvas size and centre, shared by every scene and drawing class.
 */
package unnamed;

// Size of the game's canvas, set once by AppControl.
public class Display {
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
}
