/*
 * A sheet that is loaded together with its frames (resource entry 48.0, GameBoard's logoSheet).
 */
public class Assets extends SpriteSheet {
}
