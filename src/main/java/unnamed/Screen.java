package unnamed;

// Another name for Display.
public final class Screen extends Display {
}
