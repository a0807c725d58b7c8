/*
 * Holds a mutable integer rectangle, used both as a frame on a sheet and as a hit box on screen,
 * with in-place set and move and with point and overlap tests.
 */
package norbevik;

/**
 * A rectangle: a frame's place and size on its sheet, or a hit box in screen pixels.
 */
public final class Frame
{
    public int x;

    public int y;

    public int width;

    public int height;

    public Frame()
    {
    }

    public Frame(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void translate(int dx, int dy)
    {
        x += dx;
        y += dy;
    }

    public final boolean contains(int px, int py)
    {
        // Half-open on the far sides: x 10 with width 5 holds px 10 to 14, but not 15.
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public final boolean intersects(Frame other)
    {
        // Every comparison is strict, so boxes that only share an edge do not intersect.
        return other.x < x + width && x < other.x + other.width
            && other.y < y + height && y < other.y + other.height;
    }
}
