package norbevik;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the game canvas, shows it and starts its thread.
 */
public final class NorbeVik extends MIDlet
{
    private static NorbeVik midlet;

    private GameCanvas canvas;

    public NorbeVik()
    {
        // getMidlet returns the instance most recently constructed.
        midlet = this;
    }

    public static MIDlet getMidlet()
    {
        return midlet;
    }

    protected final void startApp()
    {
        // startApp is called again after a pause, and the canvas and its thread are kept rather
        // than rebuilt.
        if (canvas != null)
            return;
        canvas = new GameCanvas();
        canvas.init();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }
}
