package com.mbizglobal.ui;

import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Stands in for the portal SDK's screens, which cannot be had. Every screen is a plain Form with
 * Play and Exit. Its commands go to the MIDlet (MoMIDlet), which ends the MIDlet on Exit and hands
 * Play back here through commandAction(Command). Play gives the display to the game through
 * resumeToMIDlet(), after the user chose it, never from within a show call: the game's canvas
 * must leave the screen and come back to get showNotify().
 */
public class MScreen
{
    private final MoMIDlet midlet;
    private final Command play = new Command("Play", Command.OK, 1);
    private final Command exit = new Command("Exit", Command.EXIT, 1);

    public MScreen(MoMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public void showFirstScreen()
    {
        show("Welcome");
    }

    public void show(int screenId)
    {
        show("Screen " + screenId);
    }

    /** Re-enters the portal, as when the trial time is over. */
    public void start()
    {
        show("Portal");
    }

    /** This stand-in's screens have no menus, so no event needs handling. */
    public void eventAction(int menuId, String eventType)
    {
    }

    public void commandAction(Command command)
    {
        if (command == play)
            midlet.resumeToMIDlet();
    }

    private void show(String title)
    {
        Form form = new Form(title);
        form.append(midlet.getGameMode() == 1 ? "Full version" : "Trial version");
        form.addCommand(play);
        form.addCommand(exit);
        form.setCommandListener(midlet);
        Display.getDisplay(midlet).setCurrent(form);
    }
}
