package com.mbizglobal;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Stands in for the portal and billing SDK's MIDlet base class, which cannot be had. The game's
 * MIDlet extends it; the SDK's screens (com.mbizglobal.ui.MScreen) report their commands to it.
 * Billing: the game always runs as a trial. No setting, JAD property or date makes it paid.
 */
public abstract class MoMIDlet extends MIDlet implements CommandListener
{
    /** Platform id this stand-in reports: MicroEmulator is one platform, reported as 7. */
    private static final int PLATFORM = 7;

    /**
     * Billing state: 1 is paid, anything else trial. Nothing in the game can reach it; only tests
     * set it, from package com.mbizglobal under src/test/java.
     */
    static int gameMode = 0;

    protected MoMIDlet()
    {
    }

    public static int getPlatform()
    {
        return PLATFORM;
    }

    /** Answers 1 when paid, anything else for a trial. */
    public int getGameMode()
    {
        return gameMode;
    }

    /** In-game promotion: this stand-in has nothing to promote. */
    public boolean IGPSupport()
    {
        return false;
    }

    /** The SDK calls this to hand the display to the game. */
    public abstract void resumeToMIDlet();

    /** Event from the SDK's screens; the game forwards it back to its MScreen. */
    public void eventAction(int menuId, String eventType)
    {
    }

    /** Command from the SDK's screens; the game forwards it back to its MScreen. */
    public void commandAction(Command command)
    {
    }

    /**
     * Listener of the SDK's screens. Exit ends the MIDlet: destroyApp, which notifies the
     * application manager itself; any other command takes the round trip through commandAction.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command.getCommandType() == Command.EXIT)
        {
            try
            {
                destroyApp(true);
            }
            catch (MIDletStateChangeException e)
            {
                notifyDestroyed();
            }
            return;
        }
        commandAction(command);
    }
}
